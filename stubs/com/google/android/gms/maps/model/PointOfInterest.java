// Stand-in for the Google Maps SDK's PointOfInterest (Google Play services is not on this
// machine): a place on the base map, holding what it is given.
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }
}
