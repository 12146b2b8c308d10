/*
 * Dialog button handler that clears the activity's isRouteDirty flag and then starts a location
 * permission request through requestLocationPermission2.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class ResetPendingClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        // Cleared first, so the flag already reads false while the permission request runs.
        mainActivity.isRouteDirty = false;
        mainActivity.requestLocationPermission2();
    }

    public ResetPendingClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
