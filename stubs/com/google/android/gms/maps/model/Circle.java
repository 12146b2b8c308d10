// Stand-in for the Google Maps SDK's Circle (Google Play services is not on this machine): a
// circle kept in its map's memory, holding what it is given.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Fill, stroke and z-index are fixed at creation here, with no getter or setter, while the Maps
 * SDK's Circle lets each be read and changed.
 */
public final class Circle {
    private final GoogleMap map;
    private final String id;
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final boolean clickable;
    private boolean visible;
    private final float zIndex;

    public Circle(GoogleMap map, String id, CircleOptions options) {
        this.map = map;
        this.id = id;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        clickable = options.clickable;
        visible = options.visible;
        zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.circles.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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
}
