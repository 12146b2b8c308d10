/*
 * On cancelling the route progress dialog, cancels the route job service, clears the activity's
 * dialog reference and unlocks orientation. The activity is reached through the receiver rather
 * than held directly.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

public final class RouteDialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity.MainActivityReceiver receiver;

    public RouteDialogCancelListener(MainActivity.MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity.MainActivityReceiver receiver = this.receiver;
        RouteJobIntentService.cancel();
        MainActivity activity = receiver.activity;
        activity.progressDialog = null;
        MapUtils.setOrientationLocked(activity, false);
    }
}
