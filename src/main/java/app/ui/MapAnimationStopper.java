/*
 * Runnable that stops any camera animation on the main activity's map, reaching the activity
 * through the receiver. It does nothing if that activity is finishing or the map is not set yet.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.route.map.MapUtils;

public final class MapAnimationStopper implements Runnable {
  public final MainActivityReceiver receiver;


  @Override
  public final void run() {
    MainActivityReceiver receiver = this.receiver;
    MainActivity activity = receiver.activity;
    if (!MapUtils.isActivityFinished(activity)) {
      GoogleMap map = receiver.activity.googleMap;
      if (map != null) {
        map.stopAnimation();
      }
    }
  }

  public MapAnimationStopper(MainActivityReceiver receiver) {
    this.receiver = receiver;
  }
}
