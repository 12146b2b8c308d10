package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.MainActivity;

/**
 * Opens this app's system settings page and marks the route dirty so it is rebuilt on return.
 */
public final class AppSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public AppSettingsClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    /***
     * this method is invoked when the user presses a button on a dialog
     * @param dialog dialog invoking this listener
     * @param which which button on the dialog was pressed, e.g. DialogInterface.BUTTON_POSITIVE
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.isRouteDirty = true;
        activity.startActivity(new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
