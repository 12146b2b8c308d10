/*
 * Cancel handler for a progress dialog on the main activity. Cancelling the dialog cancels the
 * route job, clears the activity's progressDialog field and unlocks the screen orientation, the
 * same steps the receiver-based cancel listeners take.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Objects;

public final class RouteJobCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        RouteJobIntentService.cancel();
        mainActivity.progressDialog = null;
        // Orientation is unlocked only after the job is cancelled and the field is cleared.
        MapUtils.setOrientationLocked(mainActivity, false);
    }

    public RouteJobCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
