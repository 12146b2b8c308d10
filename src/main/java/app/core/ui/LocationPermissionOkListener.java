package app.core.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.route.map.MapUtils;

/**
 * OK on the location rationale dialog: asks for the permission again.
 */
public final class LocationPermissionOkListener implements DialogInterface.OnClickListener {
    public final MainActivityReceiver receiver;

    public LocationPermissionOkListener(MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The flag set when the dialog was shown is cleared, so a later refusal can show it again.
        receiver.activity.locationPermissionDialogShown = false;
        // The flag is cleared even when the activity has finished. Only the new permission request
        // is skipped.
        if (!MapUtils.isActivityFinished(receiver.activity)) {
            receiver.activity.requestLocationPermission();
        }
        // Dismissed in every case, including a finished activity.
        dialog.dismiss();
    }
}
