// Stand-in for the Google Maps SDK's GroundOverlay (Google Play services is not on this machine):
// an image over a box of the map, kept in its map's memory.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private final String id;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private boolean visible;

    public GroundOverlay(GoogleMap map, String id, GroundOverlayOptions options) {
        if (options.image == null || options.bounds == null) {
            throw new IllegalArgumentException("Options doesn't specify an image or a position");
        }
        this.map = map;
        this.id = id;
        image = options.image;
        bounds = options.bounds;
        visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void remove() {
        map.groundOverlays.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
