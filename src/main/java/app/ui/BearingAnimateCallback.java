/*
 * Map camera callback that waits for an earlier camera animation to finish. It then turns the
 * camera to a fixed bearing and chains into the activity's zoom-out callback for the stored
 * target. A cancelled animation does nothing.
 */
package app.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;

public class BearingAnimateCallback implements GoogleMap.CancelableCallback {

    public final MainActivity activity;
    public final float bearing;
    public final LatLng target;

    public BearingAnimateCallback(MainActivity activity, float bearing, LatLng target) {
        this.activity = activity;
        this.bearing = bearing;
        this.target = target;
    }

    @Override
    public void onFinish() {
        // The map may be gone by the time the animation ends, so the step is skipped instead of
        // dereferencing null.
        if (activity.googleMap == null) {
            return;
        }
        // Starts from the current camera position so zoom, tilt and target stay as they are and
        // only the bearing changes, over a 100 ms animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder(activity.googleMap.getCameraPosition())
                        .bearing(bearing)
                        .build());
        activity.googleMap.animateCamera(cameraUpdate,
                100,
                activity.new CameraZoomOutCallback(target));
    }

    @Override
    public void onCancel() {

    }
}
