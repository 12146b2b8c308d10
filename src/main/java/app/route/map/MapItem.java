/*
 * Wraps the shapes drawn on a Google map for one piece of data, together with a kind code, an
 * expiry countdown, an index and an optional group id. Each constructor fixes the kind from the
 * shape and data types it receives. The getters cast data back only for the kinds that hold that
 * type. MapItemRegistry counts remainingTicks down with tick, raises it when an item is looked up
 * again, and calls removeFromMap once the item expires.
 */
package app.route.map;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;

import app.billing.RoutePoint;
import app.teltavex.Placemark;

/**
 * Represents a map item (marker, circle or polyline).
 */
public class MapItem {
    public final Marker marker;
    public final Circle circle;
    public final Polyline polyline;
    /**
     * Its runtime type depends on kind: TeltaVex for 2, 3 and 5, Placemark for 1, LatLon for 6,
     * and RoutePoint for 4, 7 and 8.
     */
    public final Object data;
    // 1 placemark, 2 place, 3 place with circle, 4 route point, 5 marker-only place,
    // 6 location with circle, 7 route point circle, 8 route point polyline
    public final int kind;

    public MapItem(Marker marker_, int index_, Integer groupId_, TeltaVex data_) {
        marker = marker_;
        circle = null;
        polyline = null;
        data = data_;
        kind = 2;
        remainingTicks = 3;
        index = index_;
        groupId = groupId_;
    }

    public MapItem(Marker marker_, TeltaVex data_) {
        marker = marker_;
        circle = null;
        polyline = null;
        data = data_;
        kind = 5;
        remainingTicks = 3;
        index = 0;
        groupId = null;
    }

    public MapItem(Marker marker_, int index_, Integer groupId_, Placemark data_) {
        marker = marker_;
        circle = null;
        polyline = null;
        data = data_;
        kind = 1;
        remainingTicks = 3;
        index = index_;
        groupId = null;
    }

    public MapItem(Marker marker_, int index_, Integer groupId_, Circle circle_, TeltaVex data_) {
        marker = marker_;
        circle = circle_;
        polyline = null;
        data = data_;
        kind = 3;
        remainingTicks = 3;
        index = index_;
        groupId = groupId_;
    }

    public MapItem(Marker marker_, int index_, Integer groupId_, Circle circle_, LatLon data_) {
        marker = marker_;
        circle = circle_;
        polyline = null;
        data = data_;
        kind = 6;
        remainingTicks = 3;
        index = index_;
        groupId = null;
    }

    /**
     * Route point items start with 5 ticks, the cap MapItemRegistry applies on refresh; the other
     * kinds start with 3.
     */
    public MapItem(Circle circle_, RoutePoint data_) {
        marker = null;
        circle = circle_;
        polyline = null;
        data = data_;
        kind = 7;
        remainingTicks = 5;
        groupId = null;
        index = 0;
    }

    public MapItem(Polyline polyline_, RoutePoint data_) {
        marker = null;
        circle = null;
        polyline = polyline_;
        data = data_;
        kind = 8;
        remainingTicks = 5;
        index = 0;
        groupId = null;
    }

    public MapItem(Marker marker_, int index_, Integer groupId_, RoutePoint data_) {
        marker = marker_;
        circle = null;
        polyline = null;
        data = data_;
        kind = 4;
        remainingTicks = 5;
        index = index_;
        groupId = null;
    }

    /**
     * Not final because the registry raises it when an item is found again and sets it to 0 to
     * force expiry.
     */
    public int remainingTicks;
    public final int index;
    public final Integer groupId;

    /**
     * Decrements before testing, so an item with 3 ticks reports expiry on its third call, and one
     * already at 0 or below reports it on the next call.
     */
    public boolean tick() {
        return --remainingTicks <= 0;
    }

    /**
     * Only kinds 2 and 3 return a place; kind 5 also holds a TeltaVex but yields null.
     */
    public TeltaVex getPlace() {
        switch (kind) {
            case 2:
            case 3:
                return (TeltaVex)data;
            default:
                return null;
        }
    }

    /**
     * Only kind 4 is indexed by timeStamp in the registry, but kinds 7 and 8 also return their
     * route point here.
     */
    public RoutePoint getRoute() {
        switch (kind) {

            case 4:
            case 7:
            case 8: {
                return (RoutePoint) data;
            }

            default: {
                return null;
            }
        }
    }

    public Placemark getPoint() {
        switch (kind) {

            case 1: {
                return (Placemark)data;
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Setting remainingTicks to 0 makes any later tick return true. Each shape that is present is
     * hidden and then removed, and absent shapes are skipped.
     */
    public void removeFromMap() {
        remainingTicks = 0;
        if (marker != null) {
            marker.setVisible(false);
            marker.remove();
        }
        if (circle != null) {
            circle.setVisible(false);
            circle.remove();
        }
        if (polyline != null) {
            polyline.setVisible(false);
            polyline.remove();
        }
    }
}
