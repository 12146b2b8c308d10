/*
 * Draws circles and dashed restriction polylines on a Google map from shapes that
 * MapShapesJobIntentService caches and announces by local broadcast, and asks that service for new
 * shapes. onMapReady keeps the map and registers the receiver, and 2500 ms later a ShapesReadyTask
 * sets readyToUpdate and runs refreshShapes; refreshes before that do nothing. Later refreshes
 * come from onResume, unimplemented and a cleared broadcast, all through a 200 ms debounce on
 * handler8. The receiver reads the service's static cachedShapes list, adds only shapes not
 * already in overlayStore, and may move the camera to the bounds sent with the broadcast.
 * onDestroyView clears the store, drops the map and unregisters the receiver.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import app.billing.RoutePoint;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overlays map shapes (air mile circles and restriction lines) on the map
 * <p>Observes intents broadcasts from the {@link MapShapesJobIntentService} when new shapes become available</p>
 */
public class MapShapesFragment extends LoadPickupFragment {
    /** The map the shapes are drawn on */
    public GoogleMap map4;

    /** Schedules the delayed shape refresh */
    public final Handler handler8 = new Handler(Looper.getMainLooper());

    /** Update shapes if the timeout has expired */
    public final Runnable updateShapesTask = new Runnable() {
        // Runs on the main looper through handler8, so refreshShapes runs on the UI thread.
        @Override
        public void run() {
            refreshShapes(MapShapesFragment.this);
        }
    };

    /** Receive and process intent broadcasts from the map shapes service */
    public final BroadcastReceiver shapesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final FragmentActivity activity = getActivity();

            // Broadcasts that arrive after the activity finishes, or after onDestroyView has set
            // map4 to null, are dropped before anything is drawn or removed.
            if (MapUtils.isActivityFinished(activity) || map4 == null) {
                return;
            }

            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service":
                    // A broadcast carries either a result count for new shapes or a cleared flag;
                    // if both are present, the count wins and the flag is ignored.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_count")) {
                        final int count = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_count", 0);
                        final LatLonBounds bounds = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_bounds");

                        // With no results nothing is drawn and the camera stays where it is; only
                        // removeExpired runs on the store.
                        if (count == 0) {
                            overlayStore.removeExpired();
                        } else {
                            // Restriction polylines are drawn only when this preference is false,
                            // which is its default; circles are drawn either way.
                            final boolean liveMap = MapUtils.getAppPreferences(activity).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                            // Iterates a read-only view of the service's static cache, so this
                            // loop cannot modify the cache through it.
                            final List<RoutePoint> routes = Collections.unmodifiableList(MapShapesJobIntentService.cachedShapes);
                            for (final RoutePoint route : routes) {
                                MapItem overlay = null;

                                // Linear search for an existing item of kind 7 or 8 whose route
                                // label equals this shape's label; the first match wins, so each
                                // cached shape costs one pass over the store.
                                for (final MapItem item : overlayStore.values()) {
                                    final int kind = item.kind;

                                    if (7 == kind || 8 == kind) {
                                        final RoutePoint overlayRoute = item.getRoute();

                                        if (route.label.equals(overlayRoute.label)) {
                                            overlay = item;
                                            break;
                                        }
                                    }
                                }

                                // A shape that is already drawn is not drawn again; instead its
                                // remainingTicks grows by one and is capped at 5, e.g. 4 becomes
                                // 5, while 5 becomes 6 and is set back to 5.
                                if (overlay != null && ++overlay.remainingTicks > 5) {
                                    overlay.remainingTicks = 5;
                                }

                                if (overlay == null) {
                                    // Rank 20000001 becomes a clickable circle centred on the
                                    // shape's position, with route.altitude as the radius in
                                    // metres, the unit CircleOptions uses; it is stored under the
                                    // circle's id so deleteShape can find it by that id.
                                    if (20000001 == route.rank) {
                                        final Circle circle = map4.addCircle(new CircleOptions()
                                                .center(route.position)
                                                .zIndex(10f)
                                                .fillColor(ContextCompat.getColor(activity, R.color.colorAirMileCircleFill))
                                                .strokeColor(ContextCompat.getColor(activity, R.color.colorAirMileCircleStroke))
                                                .strokeWidth(2f * MapUtils.getDisplayDensity(activity))
                                                .radius(route.altitude)
                                                .clickable(true)
                                                .visible(true));

                                        overlayStore.put(circle.getId(), new MapItem(circle, route));
                                    } else {
                                        // Rank 20000002 with a restriction becomes polylines, but
                                        // only while the traffic preference is off; any other
                                        // rank, or a missing restriction, draws nothing for this
                                        // shape.
                                        if (!liveMap && 20000002 == route.rank && route.restriction != null) {
                                            // A restriction named "-1" gets 8 px dashes with 10 px
                                            // gaps and non-clickable lines in the avoid colour;
                                            // other restrictions get 8 px dashes with 2 px gaps
                                            // and clickable lines.
                                            if (route.restriction.name.equals("-1")) {
                                                final List<PatternItem> patternAvoid = new ArrayList<>();
                                                patternAvoid.add(new Dash(8f));
                                                patternAvoid.add(new Gap(10f));

                                                // Each path becomes its own polyline and its own
                                                // store entry, all sharing the same route, so one
                                                // shape can own several entries.
                                                for (final List<LatLon> restriction : route.restriction.getPaths()) {
                                                    final Polyline polyline = map4.addPolyline(new PolylineOptions()
                                                            .color(ContextCompat.getColor(activity, R.color.colorAvoidStroke))
                                                            .width(2f * MapUtils.getDisplayDensity(activity))
                                                            .geodesic(true)
                                                            .addAll(MapUtils.toLatLngList(restriction))
                                                            .pattern(patternAvoid)
                                                            .zIndex(6f)
                                                            .visible(true));

                                                    overlayStore.put(polyline.getId(), new MapItem(polyline, route));
                                                }
                                            } else {
                                                // Width and colour are computed once for all paths;
                                                // the stroke is 2 dp, e.g. 4 px at density 2.
                                                final float strokeWidth = 2f * MapUtils.getDisplayDensity(activity);
                                                final int strokeColor = ContextCompat.getColor(activity, R.color.colorRestriction);
                                                final List<PatternItem> patternRestriction = new ArrayList<>();
                                                patternRestriction.add(new Dash(8f));
                                                patternRestriction.add(new Gap(2f));

                                                for (final List<LatLon> restriction : route.restriction.getPaths()) {
                                                    final Polyline polyline = map4.addPolyline(new PolylineOptions()
                                                            .color(strokeColor)
                                                            .width(strokeWidth)
                                                            .geodesic(true)
                                                            .addAll(MapUtils.toLatLngList(restriction))
                                                            .pattern(patternRestriction)
                                                            .zIndex(6f)
                                                            .clickable(true)
                                                            .visible(true));

                                                    overlayStore.put(polyline.getId(), new MapItem(polyline, route));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Without bounds in the broadcast the store is pruned; with bounds the
                            // camera moves instead, and removeExpired is not called for this
                            // broadcast.
                            if (bounds == null) {
                                overlayStore.removeExpired();
                            } else {
                                final LatLngBounds latLngBounds = MapUtils.toLatLngBounds(bounds);

                                // Pads the bounds by 48 dp, rounded to whole pixels: density 2.625
                                // gives 126 px.
                                final int padding = Math.round(48f * MapUtils.getDisplayDensity(activity));
                                CameraUpdate cu;

                                // The two-argument newLatLngBounds fails with
                                // IllegalStateException when the map view has not been laid out
                                // yet; the fallback passes the full screen width and height in
                                // pixels as the map size.
                                try {
                                    cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
                                    map4.animateCamera(cu);
                                } catch (IllegalStateException ignore) {
                                    final DisplayMetrics dm = getResources().getDisplayMetrics();

                                    cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, dm.widthPixels, dm.heightPixels, padding);
                                    map4.animateCamera(cu);
                                }
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_cleared")) {
                        final boolean cleared = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_cleared", false);

                        // When the service reports that restrictions were cleared, the restriction
                        // polylines are removed and a refresh is debounced so the visible bounds
                        // are queried again.
                        if (cleared) {
                            clearRestrictions();

                            scheduleUpdate();
                        }
                    }

                    break;
            }
        }
    };

    /** Whether the next refresh deletes the stored circles instead of querying the visible bounds */
    public boolean shouldDeleteCircles = Application.isAutoUpdateEnabled();
    /**
     * Set true only by ShapesReadyTask, 2500 ms after onMapReady, and set false in onDestroyView;
     * refreshShapes returns early while it is false.
     */
    public boolean readyToUpdate = false;

    /** Stores the shapes drawn on the map */
    public final MapItemRegistry overlayStore = new MapItemRegistry();

    /**
     * Deletes the stored circles on the first refresh, otherwise requests the shapes within the visible bounds
     *
     * @param frag the fragment to refresh
     */
    public static void refreshShapes(final MapShapesFragment frag) {
        final FragmentActivity activity = frag.getActivity();

        // Does nothing until the map is set, the 2500 ms delay has passed and the activity is
        // still alive.
        if (MapUtils.isActivityFinished(activity) || frag.map4 == null || !frag.readyToUpdate) {
            return;
        }

        // When the flag starts true, the first refresh only enqueues circle deletion and clears
        // the flag, so this call sends no bounds query; later refreshes do.
        if (frag.shouldDeleteCircles) {
            MapShapesJobIntentService.enqueueCircleDeletion(activity);
            frag.shouldDeleteCircles = false;
        } else {
            try {
                final LatLngBounds bounds = frag.getVisibleBounds();

                // getVisibleBounds can return null, in which case no query is sent.
                if (bounds != null) {
                    MapShapesJobIntentService.enqueueQueryInBounds(activity, MapUtils.toLatLonBounds(bounds));
                }
            } catch (RuntimeRemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Debounces a shape refresh 200 ms ahead before handing on to the superclass.
     */
    @Override
    public void unimplemented() {
        handler8.removeCallbacks(updateShapesTask);
        handler8.postDelayed(updateShapesTask, 200L);

        super.unimplemented();
    }

    @Override
    public void onDestroyView() {
        // readyToUpdate is cleared and pending refreshes are removed first; the ShapesReadyTask
        // from onMapReady sits on its own Handler and is not cancelled here, but its refreshShapes
        // call returns early once map4 is null.
        readyToUpdate = false;

        handler8.removeCallbacks(updateShapesTask);

        // Stored shapes are cleared before the map reference is dropped.
        overlayStore.clear();

        if (map4 != null) {
            map4 = null;
        }

        final Context context = getContext();

        if (context != null) {
            // Pairs with the registration in onMapReady.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(shapesReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map4 = googleMap;

        // Registering the receiver and posting the ready task both need a context; without one the
        // map is kept, but readyToUpdate stays false and shapes are never requested.
        if (getContext() != null) {
            final IntentFilter shapesFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(shapesReceiver, shapesFilter);

            final Handler handler = new Handler(Looper.getMainLooper());
            // Uses a fresh Handler, so handler8.removeCallbacks never cancels this 2500 ms task.
            handler.postDelayed(new ShapesReadyTask(this), 2500L);
        }

        super.onMapReady(googleMap);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending refreshes are dropped while paused; onResume schedules a new one.
        handler8.removeCallbacks(updateShapesTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleUpdate();
    }

    /** Removes the shape with the given id, deleting its stored circle if it has one */
    public void deleteShape(final Context context, final String labelId) {
        // The id is the map object id that was used as the key when the circle or polyline was
        // stored.
        final MapItem item = overlayStore.get(labelId);

        if (item != null) {
            final RoutePoint route = item.getRoute();

            // Only shapes whose route has a timeStamp are deleted in the service, with that
            // timestamp as the id; the store entry is removed either way.
            if (route != null && route.timeStamp != null) {
                final long id = route.timeStamp;

                MapShapesJobIntentService.enqueueCircleDeletion(context, id);
            }

            overlayStore.remove(item);
        }
    }

    /** Removes the restriction shapes */
    public void clearRestrictions() {
        // Removes entries matching rank 20000002, the rank the receiver draws as restriction
        // polylines, with -1 as the second argument.
        overlayStore.removeMatching(20000002, -1);
    }

    /** Resets the timeout handler for shape update check */
    public void scheduleUpdate() {
        // Removing before posting collapses a burst of calls into one refreshShapes, 200 ms after
        // the last call.
        handler8.removeCallbacks(updateShapesTask);
        handler8.postDelayed(updateShapesTask, 200L);
    }
}
