/*
 * Dialog listener that opens the settings screen on any button. It passes an extra whose key is
 * the package name plus ".prefs" and whose value names the driving-assists header.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;

public final class DrivingAssistsDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity host;

    public DrivingAssistsDialogListener(final MainActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        final MainActivity host = this.host;

        host.startActivity(new Intent(host, SettingsActivity.class)
                .putExtra(host.getPackageName() + ".prefs", "pref_header_driving_assists"));
    }
}
