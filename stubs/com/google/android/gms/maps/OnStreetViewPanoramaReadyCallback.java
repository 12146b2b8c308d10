// Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback (Google Play services is
// not on this machine).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
