// Stand-in for the Google Maps SDK's StreetViewPanorama (Google Play services is not on this
// machine): with no imagery to look up, it stands where it is put and keeps its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position, null);
    }

    public void setPosition(String panoId) {
        location = new StreetViewPanoramaLocation(null, panoId);
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }
}
