/*
 * Click handler for the data setting button. It shows a message dialog whose OK button opens the
 * system settings screen through OpenSettingsListener.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

// DataSetting button On click.
public final class DataSettingClickListener implements View.OnClickListener {
    public final MainActivity /* not null */ activity;

    public DataSettingClickListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final AlertDialog.Builder /* not null */ builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.permissions_data_setting);
        // The dialog has no negative button, so it is closed only by OK or by cancelling it.
        builder.setPositiveButton(android.R.string.ok, new OpenSettingsListener(activity));
        builder.show();
    }
}
