// Stand-in for the Google Maps SDK's Projection (Google Play services is not on this machine):
// screen points to coordinates and back with Web-Mercator math for the map's camera, size and
// padding. The world is 256 dp wide at zoom 0; the camera target sits at the centre of the padded
// area and the bearing turns the map about it. Tilt is not drawn: the projection stays flat.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density,
               int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.worldSize = worldSize(density, camera.zoom);
    }

    static double worldSize(float density, float zoom) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Mercator x and y in [0, 1) of the world, y growing southward. */
    static double[] toWorld(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return new double[] {
                (latLng.longitude + 180.0) / 360.0,
                0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)
        };
    }

    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    Point center() {
        return new Point(paddingLeft + (width - paddingLeft - paddingRight) / 2,
                paddingTop + (height - paddingTop - paddingBottom) / 2);
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = toWorld(location);
        double[] t = toWorld(camera.target);
        double dx = p[0] - t[0];
        // the shorter way round the world
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        dx *= worldSize;
        double dy = (p[1] - t[1]) * worldSize;
        double b = Math.toRadians(camera.bearing);
        Point c = center();
        return new Point((int) Math.round(c.x + dx * Math.cos(b) + dy * Math.sin(b)),
                (int) Math.round(c.y - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public LatLng fromScreenLocation(Point point) {
        Point c = center();
        double sx = point.x - c.x;
        double sy = point.y - c.y;
        double b = Math.toRadians(camera.bearing);
        double dx = (sx * Math.cos(b) - sy * Math.sin(b)) / worldSize;
        double dy = (sx * Math.sin(b) + sy * Math.cos(b)) / worldSize;
        double[] t = toWorld(camera.target);
        double y = Math.max(0, Math.min(1, t[1] + dy));
        return fromWorld(t[0] + dx, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds.Builder().include(nearLeft).include(nearRight)
                .include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
