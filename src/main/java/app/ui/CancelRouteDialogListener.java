/*
 * On cancel of a dialog, calls RouteJobIntentService.cancel(), clears the activity's
 * progressDialog field and then calls MapUtils.setOrientationLocked with false, in that order.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Objects;

import app.route.map.MapUtils;

public final class CancelRouteDialogListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelRouteDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity mainActivity = this.activity;
        // A null activity throws here, before the route job is cancelled.
        Objects.requireNonNull(mainActivity);
        RouteJobIntentService.cancel();
        mainActivity.progressDialog = null;
        MapUtils.setOrientationLocked(mainActivity, false);
    }
}
