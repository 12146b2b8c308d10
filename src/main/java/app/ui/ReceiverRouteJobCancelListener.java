/*
 * Cancel handler for a progress dialog, reached through the main activity's receiver. Cancelling
 * the dialog cancels the route job, drops the activity's reference to the progress dialog and
 * unlocks the screen orientation.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Objects;

public final class ReceiverRouteJobCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivityReceiver receiver;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivityReceiver mainActivityReceiver = this.receiver;
        Objects.requireNonNull(mainActivityReceiver);
        RouteJobIntentService.cancel();
        MainActivity mainActivity = mainActivityReceiver.activity;
        // After this the activity no longer holds the cancelled dialog in progressDialog.
        mainActivity.progressDialog = null;
        // Orientation is unlocked only after the job is cancelled and the field is cleared.
        MapUtils.setOrientationLocked(mainActivity, false);
    }

    public ReceiverRouteJobCancelListener(MainActivityReceiver mainActivityReceiver) {
        this.receiver = mainActivityReceiver;
    }
}
