// Stand-in for the Google Maps SDK's Polyline (Google Play services is not on this machine): a
// line kept in its map's memory, holding what it is given.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final String id;
    private List<LatLng> points;
    private int color;
    /**
     * width, clickable and zIndex are fixed at creation in this stub, unlike the Maps SDK's
     * Polyline, which has setWidth, setClickable and setZIndex.
     */
    private final float width;
    private final boolean clickable;
    private boolean visible;
    private final float zIndex;

    public Polyline(GoogleMap map, String id, PolylineOptions options) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        clickable = options.clickable;
        visible = options.visible;
        zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.polylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
