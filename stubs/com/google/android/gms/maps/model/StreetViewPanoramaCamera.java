// Stand-in for the Google Maps SDK's StreetViewPanoramaCamera (Google Play services is not on
// this machine): holds what it is given.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Both values are stored as given; the SDK rejects a tilt outside -90 to 90 and wraps the
     * bearing into 0 to 360.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
