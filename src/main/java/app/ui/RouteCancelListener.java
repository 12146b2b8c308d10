/*
 * When the route progress dialog is cancelled, stops the running route job, drops the activity's
 * progress dialog reference and unlocks screen orientation.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.route.map.MapUtils;

import java.util.Objects;

public final class RouteCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public RouteCancelListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Checked first, so a missing activity throws before the route job is cancelled.
        Objects.requireNonNull(activity);
        RouteJobIntentService.cancel();
        activity.progressDialog = null;
        MapUtils.setOrientationLocked(activity, false);
    }
}
