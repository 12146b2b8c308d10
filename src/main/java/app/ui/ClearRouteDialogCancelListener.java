/*
 * On cancelling the progress dialog, stops the route job service, drops the activity's dialog
 * reference and unlocks orientation. The activity's current route and pending vehicle are left
 * untouched.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

public final class ClearRouteDialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public ClearRouteDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        RouteJobIntentService.cancel();
        activity.progressDialog = null;
        MapUtils.setOrientationLocked(activity, false);
    }
}
