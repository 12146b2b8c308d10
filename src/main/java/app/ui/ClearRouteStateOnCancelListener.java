/*
 * Cancel handler that discards the activity's currentRoute and pendingVehicle, then cancels the
 * route job, drops the progressDialog reference and calls MapUtils.setOrientationLocked with
 * false.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.route.map.MapUtils;

public final class ClearRouteStateOnCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public ClearRouteStateOnCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // There is no null check on the activity here, so a null activity throws at the first
        // field write.
        MainActivity mainActivity = this.activity;
        mainActivity.currentRoute = null;
        mainActivity.pendingVehicle = null;
        RouteJobIntentService.cancel();
        mainActivity.progressDialog = null;
        MapUtils.setOrientationLocked(mainActivity, false);
    }
}
