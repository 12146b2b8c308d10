/*
 * Cancel callback that stops the route job with RouteJobIntentService.cancel(), forgets the
 * activity's progressDialog and passes false to MapUtils.setOrientationLocked for that activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Objects;

import app.route.map.MapUtils;

public final class CancelRouteJobListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelRouteJobListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity mainActivity = this.activity;
        // The null check runs first, so a listener built without an activity fails before touching
        // any state.
        Objects.requireNonNull(mainActivity);
        RouteJobIntentService.cancel();
        mainActivity.progressDialog = null;
        MapUtils.setOrientationLocked(mainActivity, false);
    }
}
