/*
 * Dialog button handler that opens the device's system settings screen from the given
 * MainActivity.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.albetia.smarttruckroute4.MainActivity;

// This implementation of on-click listener opens
// the system settings UI.
public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final MainActivity /* not null */ activity;

    public OpenSettingsListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        try {
            final Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
