// Stand-in for the Google Maps SDK's StreetViewPanoramaLocation (Google Play services is not on
// this machine): holds what it is given.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
