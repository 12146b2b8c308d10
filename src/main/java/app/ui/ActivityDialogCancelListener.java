/*
 * When the progress dialog is cancelled, drops the activity's current route and pending vehicle,
 * cancels the route job service, forgets the dialog and unlocks screen orientation.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

public final class ActivityDialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public ActivityDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        // Clearing these first means a later result from the cancelled job finds no route or
        // vehicle waiting for it.
        activity.currentRoute = null;
        activity.pendingVehicle = null;
        RouteJobIntentService.cancel();
        activity.progressDialog = null;
        MapUtils.setOrientationLocked(activity, false);
    }
}
