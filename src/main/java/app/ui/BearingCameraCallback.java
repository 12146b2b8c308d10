/*
 * After an earlier camera animation ends, turns the map to face from the step's end position
 * toward its previous placemark. It then hands off to the activity's zoom-out callback aimed at
 * that placemark. This is the same chain as the fixed-bearing callback, but here the bearing is
 * computed from the step.
 */
package app.ui;

import android.location.Location;

import app.teltavex.RouteStep;
import app.route.map.MapUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.albetia.smarttruckroute4.MainActivity;

public class BearingCameraCallback implements GoogleMap.CancelableCallback {

    public final MainActivity activity;
    public final RouteStep cameraState;

    public BearingCameraCallback(MainActivity activity, RouteStep step) {
        this.activity = activity;
        this.cameraState = step;
    }

    @Override
    public void onFinish() {
        // A bearing needs both positions; if either is missing, or the map is gone, the callback
        // does nothing.
        if ((activity.googleMap != null)
                && (cameraState.endPosition != null)
                && (cameraState.prevPlacemark != null)) {
            // Location.distanceBetween writes the distance in metres to index 0 and the initial
            // bearing in degrees to index 1; only the bearing is used, so two slots are enough.
            final float[] results = new float[2];
            Location.distanceBetween(
                    cameraState.endPosition.latitude,
                    cameraState.endPosition.longitude,
                    cameraState.prevPlacemark.position.latitude,
                    cameraState.prevPlacemark.position.longitude,
                    results);
            // Only the bearing of the current camera position is replaced, animated over 100 ms.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder(activity.googleMap.getCameraPosition())
                            .bearing(results[1])
                            .build());
            activity.googleMap.animateCamera(cameraUpdate,
                    100,
                    activity.new CameraZoomOutCallback(MapUtils.toLatLng(cameraState.prevPlacemark.position)));
        }
    }

    @Override
    public void onCancel() {

    }
}
