// Stand-in for the Google Maps SDK's Marker (Google Play services is not on this machine): a
// marker kept in its map's memory, holding what it is given.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Alpha and z-index come only from the options here, while the Maps SDK's Marker also has
 * setAlpha, setZIndex and getZIndex.
 */
public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU, anchorV;
    private float alpha;
    private boolean flat;
    private boolean visible;
    private float zIndex;
    private float rotation;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position set for the marker");
        }
        this.map = map;
        this.id = id;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        alpha = options.alpha;
        flat = options.flat;
        visible = options.visible;
        zIndex = options.zIndex;
        rotation = options.rotation;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void showInfoWindow() {
        if (visible) {
            infoWindowShown = true;
            map.showInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
