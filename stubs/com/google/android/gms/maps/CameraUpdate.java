// Stand-in for the Google Maps SDK's CameraUpdate (Google Play services is not on this machine):
// a camera change that the map applies to its current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
