/*
 * Interpolates between two LatLng values for property animations. Latitude moves linearly, and
 * longitude takes the shorter way around, across the 180 meridian if needed. INSTANCE is a shared
 * evaluator that keeps no state.
 */
package app.route.map;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngEvaluator implements TypeEvaluator {

    @Override
    public Object evaluate(float animation, Object from, Object to) {
        final LatLng fromLatLng = (LatLng)from, toLatLng = (LatLng)to;

        double lat = (toLatLng.latitude - fromLatLng.latitude) * animation + fromLatLng.latitude;

        double deltaLongitude = toLatLng.longitude - fromLatLng.longitude;
        // From 170 to -170 the raw delta of -340 becomes 20, so the animation crosses 180 instead
        // of sweeping back through 0.
        if (Math.abs(deltaLongitude) > 180.0) {
            deltaLongitude -= Math.signum(deltaLongitude)*360.0;
        }
        double lng = deltaLongitude * animation + fromLatLng.longitude;

        return new LatLng(lat, lng);
    }
    public static final LatLngEvaluator INSTANCE = new LatLngEvaluator();
}
