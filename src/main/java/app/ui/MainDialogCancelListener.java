/*
 * When the dialog is cancelled, it calls RouteJobIntentService.cancel(), clears the activity's
 * progressDialog field and unlocks the screen orientation.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Objects;

public final class MainDialogCancelListener implements DialogInterface.OnCancelListener {
  public final MainActivity activity;


  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    MainActivity activity = this.activity;
    Objects.requireNonNull(activity);
    RouteJobIntentService.cancel();
    activity.progressDialog = null;
    // It passes false, the reverse of the lock that AccountSyncClickListener sets before it queues
    // its job.
    MapUtils.setOrientationLocked(activity, false);
  }

  public MainDialogCancelListener(MainActivity activity) {
    this.activity = activity;
  }
}
