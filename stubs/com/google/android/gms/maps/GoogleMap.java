// Stand-in for the Google Maps SDK's GoogleMap (Google Play services is not on this machine).
// It draws no tiles: it keeps its markers, shapes, overlays, camera, map type and listeners in
// memory, moves the camera with Web-Mercator math (Projection), and calls its listeners as a map
// does: camera moves and idle after a camera change, marker, shape, base-map POI and map clicks
// and long clicks from taps on its view, pans from drags. The base map's POIs are the Google
// places of the stand-in server (stubs/server/AppServer.java) at the app.server address.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();

    final Handler handler = new Handler(Looper.getMainLooper());
    View view;
    float density;
    int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private int nextId;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCircleClickListener onCircleClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnPoiClickListener onPoiClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean loaded;

    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;

    GoogleMap(View view) {
        attach(view);
    }

    /** The map lives on in a retained fragment; each new view of the fragment shows it. */
    void attach(View view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
        // Only taps, long presses and one-finger drags are handled here; a Google map also zooms
        // on pinch and double tap, and rotates and tilts with two fingers.
        final GestureDetector gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (onMapLongClickListener != null) {
                    onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Projection projection = getProjection();
                Point center = projection.center();
                LatLng target = projection.fromScreenLocation(new Point(center.x + Math.round(distanceX), center.y + Math.round(distanceY)));
                setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), 0, null);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestures.onTouchEvent(event);
            }
        });
    }

    /** Called once the view has its size, as a map calls back when its first frame is drawn. */
    void onLaidOut() {
        loaded = true;
        if (onMapLoadedCallback != null) {
            final OnMapLoadedCallback callback = onMapLoadedCallback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    private void tap(int x, int y) {
        Projection projection = getProjection();
        // A marker is hit within a fixed 24 dp square around its position here, not by its icon's
        // bounds and anchor as on a Google map.
        float slop = 24 * density;
        // Markers, then circles, then polylines are tried, each newest first; z-index, which picks
        // the top one on a Google map, plays no part here.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    // the default: the camera goes to the marker and its info window opens
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        LatLng point = projection.fromScreenLocation(new Point(x, y));
        for (int i = circles.size() - 1; i >= 0; i--) {
            Circle circle = circles.get(i);
            float[] distance = new float[1];
            android.location.Location.distanceBetween(point.latitude, point.longitude,
                    circle.getCenter().latitude, circle.getCenter().longitude, distance);
            if (circle.isVisible() && circle.isClickable() && distance[0] <= circle.getRadius()) {
                if (onCircleClickListener != null) onCircleClickListener.onCircleClick(circle);
                return;
            }
        }
        for (int i = polylines.size() - 1; i >= 0; i--) {
            Polyline polyline = polylines.get(i);
            if (polyline.isVisible() && polyline.isClickable() && near(projection, polyline.getPoints(), x, y, slop)) {
                if (onPolylineClickListener != null) onPolylineClickListener.onPolylineClick(polyline);
                return;
            }
        }
        PointOfInterest poi = onPoiClickListener == null ? null : poiAt(point, projection.fromScreenLocation(new Point(x + Math.round(slop), y)));
        if (poi != null) {
            onPoiClickListener.onPoiClick(poi);
            return;
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** The base map's POI nearest the point, no farther than the edge point; none where app.server is not set. */
    private static PointOfInterest poiAt(LatLng point, LatLng edge) {
        String server = System.getProperty("app.server");
        if (server == null) return null;
        float[] radius = new float[1];
        android.location.Location.distanceBetween(point.latitude, point.longitude, edge.latitude, edge.longitude, radius);
        try (InputStream in = new URL(server + "/google-places/nearby?lat=" + point.latitude + "&lng=" + point.longitude + "&radius=" + radius[0]).openStream()) {
            JSONArray places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
            if (places.length() == 0) return null;
            JSONObject place = places.getJSONObject(0);
            return new PointOfInterest(new LatLng(place.getDouble("lat"), place.getDouble("lng")), place.getString("id"), place.getString("name"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static boolean near(Projection projection, List<LatLng> points, int x, int y, float slop) {
        Point a = null;
        for (LatLng latLng : points) {
            Point b = projection.toScreenLocation(latLng);
            if (a != null) {
                double dx = b.x - a.x, dy = b.y - a.y;
                double len2 = dx * dx + dy * dy;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len2));
                if (Math.hypot(a.x + t * dx - x, a.y + t * dy - y) <= slop) return true;
            }
            a = b;
        }
        return false;
    }

    String nextId(String prefix) {
        return prefix + nextId++;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, nextId("m"), options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, nextId("pl"), options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, nextId("ci"), options);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, nextId("go"), options);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Called by a marker asked to show its info window: the adapter makes its view. */
    public void showInfoWindow(Marker marker) {
        // The adapter's view is made and dropped, so nothing shows; with no adapter, no default
        // title window is made either.
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * A fixed 21 here; a Google map's maximum zoom depends on the place and the map type.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density,
                paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this), 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 250, callback);
    }

    /** The camera is at its end at once; the move ends, with its callbacks, after durationMs. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera(update.apply(this), durationMs, callback);
    }

    public void stopAnimation() {
        if (pendingAnimation != null) {
            handler.removeCallbacks(pendingAnimation);
            pendingAnimation = null;
            CancelableCallback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) callback.onCancel();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        }
    }

    private void setCamera(CameraPosition position, int durationMs, final CancelableCallback callback) {
        stopAnimation();
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        // Tilt is clamped to 0 to 90 here, while a Google map allows less tilt at low zoom.
        camera = new CameraPosition(position.target, zoom, Math.max(0f, Math.min(90f, position.tilt)), position.bearing);
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                pendingAnimation = null;
                pendingCallback = null;
                // Camera-move fires once, when the delay ends, and not for a stopped move; a
                // Google map calls it repeatedly while the camera moves.
                if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
                if (callback != null) callback.onFinish();
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            }
        };
        handler.postDelayed(pendingAnimation, durationMs);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        // The style is kept unparsed and true returned, where a Google map returns false for a
        // style it cannot parse.
        mapStyle = style;
        return true;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        // Always true here; a Google map returns false when indoor mode cannot be turned on, as
        // when another map already has it.
        indoorEnabled = enabled;
        return true;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        onCircleClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        onPoiClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    /** A map already drawn calls back at once; otherwise when its view is first laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
