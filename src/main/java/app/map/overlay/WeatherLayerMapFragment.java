/*
 * Shows a weather radar image as a single GroundOverlay on the map and places wind alert markers
 * along the current route, both fed by broadcasts from WeatherGovJobIntentService. onMapReady
 * stores the map, registers resultReceiver2 along with the receivers and delayed start tasks of
 * the other map layers, and starts a route weather refresh when high winds along the route is
 * enabled. unimplemented re-queries radar when the last result is too old, shows or hides the
 * overlay by zoom and tracking, and debounces the other layer refreshes. refreshTask and
 * resultReceiver2 share routeWeatherReady, routeScanPending and forceRefresh to keep one route
 * weather query in flight and to reschedule the next one 15 minutes after each finishes.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.billing.MapLoadedListener;
import app.billing.RoutePoint;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.util.IntentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Map fragment that shows weather.gov radar as a GroundOverlay and high wind alert markers
 * along the current route. Radar and route weather results arrive as broadcasts from
 * WeatherGovJobIntentService.
 */
public class WeatherLayerMapFragment extends UnreadMessagesFragment {

    /**
     * Implemented by the attached activity, which onAttach casts into listener3; the fragment
     * calls it whenever the radar overlay's visibility changes or a radar result cannot be drawn.
     */
    public interface OverlayListener {
        void onOverlayShown();
        void onOverlayHidden();

        /** Called if radar data cannot be displayed on the map
         * @param reason Either STATUS_RADAR_DATA_NOT_AVAILABLE or STATUS_CANNOT_LOAD_DATA */
        void onRadarStatus(int reason);
    }

    /**
     * Holds the route wind markers, keyed by Google Maps marker id; resultReceiver2 finds,
     * replaces and ages them out, and both the clear broadcast and onDestroyView empty it.
     */
    public final MapItemRegistry markers3 = new MapItemRegistry();
    public OverlayListener listener3;

    /**
     * Set by setWeatherEnabled and also forced to false when a radar overlay cannot be built, so a
     * failed image turns the radar layer off.
     */
    public boolean weatherEnabled = false;
    /**
     * Rewritten on every radar broadcast; it chooses which re-query window unimplemented applies
     * (the service's cache window when data exists, 2 minutes when it does not).
     */
    public boolean hasRadarData = false;
    /**
     * At most one overlay exists at a time: a new result replaces it and onDestroyView removes it.
     */
    public GroundOverlay radarOverlay;

    /**
     * Null before onMapReady and after onDestroyView; resultReceiver2 drops every broadcast while
     * it is null, so results that arrive without a map are lost.
     */
    public GoogleMap map5;
    /**
     * An elapsedRealtime timestamp of the last radar request, compared against the re-query
     * windows in unimplemented.
     */
    public long lastQueryTime;

    /**
     * Turning the layer on requests radar the first time and later goes through the normal refresh
     * path; turning it off hides the overlay but keeps it, so re-enabling can show it again
     * without a new query.
     */
    public void setWeatherEnabled(boolean isEnabled) {

        weatherEnabled = isEnabled;

        if (weatherEnabled) {
            // Request the first overlay, or refresh the existing one
            if (radarOverlay == null) {
                final Context context = getContext();
                if (context == null) return;
                // Stamped before the request so that an unimplemented call made while the query
                // runs does not send a second one straight away.
                lastQueryTime = SystemClock.elapsedRealtime();
                WeatherGovJobIntentService.enqueueRadarQuery(context); // Result arrives through resultReceiver2
            } else {
                // With an overlay already present, unimplemented decides whether to re-query stale
                // data or simply make the overlay visible at the current zoom.
                unimplemented();
            }
        } else {
            // Only a visible overlay is hidden, so onOverlayHidden is not sent twice for the same
            // state.
            if (radarOverlay != null && radarOverlay.isVisible()) {
                radarOverlay.setVisible(false);
                listener3.onOverlayHidden();
            }
        }
    }

    /** Boolean extra: remove all route weather markers from the map */
    private static final String EXTRA_CLEAR_WEATHER_MARKERS = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_clear_weather_for_route_and_map";

    /** Boolean extra sent when the service begins querying weather along the route */
    private static final String EXTRA_START_WEATHER_ALONG_ROUTE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_start_weather_along_route";

    /** Boolean extra sent when the service ends querying weather along the route */
    private static final String EXTRA_END_WEATHER_ALONG_ROUTE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_end_weather_along_route";

    /** Boolean extra: route weather was empty before this query (then a Toast with the result is shown) */
    private static final String EXTRA_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_previously_empty_weather_along_route";

    /** Bundle with the radar bounds and bitmap path; empty if no radar data is available */
    private static final String EXTRA_RADAR_SUCCESS = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_radar";
    /**
     * Edges of the radar image in degrees, read from the radar bundle and turned into the
     * LatLngBounds of the overlay.
     */
    private static final String EXTRA_NORTH = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_north";
    private static final String EXTRA_EAST = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_east";
    private static final String EXTRA_SOUTH = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_south";
    private static final String EXTRA_WEST = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_west";
    /**
     * Local file path of the radar bitmap; the file is deleted if an overlay cannot be built from
     * it.
     */
    private static final String EXTRA_BITMAP_PATH = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_bitmap";

    /** Bundle with one weather result along the route */
    private static final String EXTRA_WEATHER_ALONG_ROUTE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_along_route";
    /**
     * With Integer.MAX_VALUE as the default, a missing latitude or longitude can be told apart
     * from a real coordinate, so incomplete bundles are skipped.
     */
    private static final String EXTRA_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_latitude";
    private static final String EXTRA_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_longitude";
    /**
     * A long query timestamp that is split across the RoutePoint's rank and type and later rebuilt
     * to compare result ages.
     */
    private static final String EXTRA_LAST_QUERIED = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried";
    /**
     * Wind speed and gust values are compared with mph thresholds and converted only when
     * displayed.
     */
    private static final String KEY_WIND_SPEED = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd";
    private static final String KEY_WIND_DIRECTION = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir";
    private static final String KEY_WIND_GUST = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust";

    /** Registers the receivers of this fragment and its parents */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the receiver is registered, because resultReceiver2 ignores broadcasts
        // while map5 is null.
        map5 = googleMap;

        final Context context = getContext();
        if (context != null) {
            // The same action string is matched again inside resultReceiver2 before any extra is
            // read.
            final IntentFilter weatherFilter =
                    IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(resultReceiver2, weatherFilter);
        }

        // Unread messages receiver
        final Context context1 = getContext();
        // The unread messages receiver and the later unread loader both depend on this context
        // being non-null.
        if (context1 != null) {
            final IntentFilter unreadFilter =
                    IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(unreadReceiver, unreadFilter);
        }

        {
            // Shapes receiver
            map4 = googleMap;
            if (getContext() != null) {
                final IntentFilter loadFilter =
                        IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(shapesReceiver, loadFilter);

                // Each layer posts its start task 2.5 seconds after the map is ready, on the main
                // looper, instead of loading right away.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new ShapesReadyTask(this), 2500L);
            }
        }

        {
            // Trulos receiver
            googleMap2 = googleMap;
            final Context context2 = getContext();
            if (context2 != null) {
                final IntentFilter loadFilter =
                        IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service");
                LocalBroadcastManager.getInstance(context2).registerReceiver(loadReceiver, loadFilter);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new ReloadRunnable(this), 2500L);
            }
        }

        {
            // Traffic points receiver
            this.googleMap = googleMap;
            if (getContext() != null) {
                final IntentFilter loadFilter =
                        IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(trafficReceiver, loadFilter);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new TrafficReadyTask(this), 2500L);
            }
        }

        {
            // POI markers receiver
            map3 = googleMap;
            if (getContext() != null) {
                final IntentFilter loadFilter =
                        IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(poisReceiver, loadFilter);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new PoiReadyTask(this), 2500L);
            }
        }

        {
            // Geo places receiver
            map2 = googleMap;
            final Context context2 = getContext();
            if (context2 != null) {
                final IntentFilter loadFilter =
                        IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
                LocalBroadcastManager.getInstance(context2).registerReceiver(resultReceiver, loadFilter);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new LoaderStartRunnable(this), 2500L);
            }
        }

        // The map-loaded callback is set only when a camera listener exists, since that listener
        // is what the camera updates in unimplemented report to.
        if (listener != null) {
            backupMap = googleMap;
            googleMap.setOnMapLoadedCallback(new MapLoadedListener(this));
        }

        // Loader id 3 is initialised and forced to load at once, so unread counts are fetched
        // without waiting for content changes.
        if (context1 != null) {
            // Unread messages loader
            LoaderManager.getInstance(this).initLoader(
                    3, null, new UnreadLoaderCallbacks(this, context1)).forceLoad();
        }

        // Weather along the route: if enabled and a route exists, show the markers and refresh now
        if (context != null && RouteRepository.getInstance2().hasRoute() && SettingsPrefs.isHighWindsAlongRoute(context)) {
            // Markers are made visible before the refresh so that markers already in markers3 show
            // at once, while new ones wait for the query result.
            setMarkersVisible(true);
            requestRefresh(false);
        }
    }

    /** Re-queries stale radar data, updates the overlay visibility and reschedules the layer refreshes */
    @Override
    public void unimplemented() {
        // Radar is re-queried when stale: with data, once elapsedRealtime has moved past
        // lastQueryTime by more than the service's cache window; without data, after 2 minutes, so
        // a query sent at 100,000 ms is retried by a call at 220,001 ms but not at 220,000 ms.
        if (weatherEnabled) {

            // Re-query radar when the cached data is stale, or after 2 minutes when there was none
            if ( (hasRadarData && SystemClock.elapsedRealtime() - lastQueryTime > WeatherGovJobIntentService.cacheWindowMillis) ||
                ( !hasRadarData && SystemClock.elapsedRealtime() - lastQueryTime > TimeUnit.MINUTES.toMillis(2)) ) {
                final Context context = getContext();
                if (context != null) {
                    lastQueryTime = SystemClock.elapsedRealtime();
                    WeatherGovJobIntentService.enqueueRadarQuery(context); // Result arrives through resultReceiver2
                    // Returning here skips the overlay visibility update and the layer
                    // rescheduling; the radar result broadcast sets the overlay visibility when it
                    // arrives.
                    return;
                }
            }
        }

        if (map5 != null && radarOverlay != null) {
            // The radar image is hidden when the map is zoomed closer than level 10 or tracking is
            // on; at zoom 10.0 or less with tracking off it is shown again.
            if (map5.getCameraPosition().zoom > 10F || Application.isTrackingEnabled()) {
                if (radarOverlay.isVisible()) {
                    radarOverlay.setVisible(false);
                    listener3.onOverlayHidden();
                }
            } else {
                // Even at a suitable zoom the overlay is shown only while weatherEnabled, so a
                // layer the user turned off stays hidden.
                if ( !radarOverlay.isVisible() && weatherEnabled) {
                    radarOverlay.setVisible(true);
                    listener3.onOverlayShown();
                }
            }
        }

        // Each removeCallbacks and postDelayed pair debounces a layer refresh: repeated calls
        // within 200 ms leave only the last one pending.
        handler8.removeCallbacks(updateShapesTask);
        handler8.postDelayed(updateShapesTask, 200L);

        handler7.removeCallbacks(refreshRunnable3);
        handler7.postDelayed(refreshRunnable3, 200L);
        handler6.removeCallbacks(refreshRunnable2);
        handler6.postDelayed(refreshRunnable2, 200L);

        handler5.removeCallbacks(updatePoisTask);
        handler5.postDelayed(updatePoisTask, 200L);

        handler4.removeCallbacks(refreshRunnable);
        handler4.postDelayed(refreshRunnable, 200L);

        if (map != null) {
            final CameraPosition pos = map.getCameraPosition();

            // While the user is moving the camera, the idle task is pushed back to 250 ms after
            // the latest call.
            if (userMoving) {
                handler.removeCallbacks(idleRunnable);
                handler.postDelayed(idleRunnable, 250L);
            }
            // The camera position is reported on every call whenever map is set, whether or not
            // the user is moving it.
            listener.onCameraChange(pos);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Parent activity must implement this fragment's listener interface
        try {
            // A context that does not implement OverlayListener makes attachment fail at once
            // rather than failing later when a callback is made.
            listener3 = (OverlayListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException( context.toString() +
                    " must implement WeatherLayerMapFragment.WeatherLayerMapFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the overlay from the map before the view goes, so a later onMapReady starts with
        // no stale radar image.
        if (radarOverlay != null) {
            radarOverlay.remove();
            radarOverlay = null;
        }
        if (map5 != null) {
            map5 = null;
        }

        final Context context = getContext();
        if (context != null) {
            // Only resultReceiver2 is unregistered here, matching the registration in onMapReady.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver2);
        }

        // Stop the route weather refresh
        handler9.removeCallbacks(refreshTask);
        // Resetting all three flags after cancelling refreshTask lets the next requestRefresh run
        // right away.
        routeScanPending = false;
        routeWeatherReady = false;
        forceRefresh = false;
        // Clearing markers3 also lets a recreated view start its marker cache empty.
        markers3.clear();

        super.onDestroyView();
    }

    /** Runs refreshTask now unless a route weather query is running or scheduled, or if forced */
    public void requestRefresh(boolean force) {
        // The force flag is stored even when no refresh is started, so a running refreshTask or
        // the next scheduled one still passes it to its query.
        forceRefresh = force;
        // A forced request always restarts; otherwise it runs only when no query is running and
        // none is scheduled, for example right after an end broadcast scheduled the next run,
        // where it does nothing.
        if (force || !routeWeatherReady && !routeScanPending) {
            handler9.removeCallbacks(refreshTask);
            routeWeatherReady = false;
            routeScanPending = false;
            handler9.post(refreshTask);
        }
    }

    /**
     * Changes only markers already in markers3; markers added later take their visibility from the
     * high winds setting.
     */
    public void setMarkersVisible(boolean visible) {
        for (MapItem mapItem : markers3.values()) {
            Marker marker = mapItem.marker;
            if (marker != null) {
                marker.setVisible(visible);
            }
        }
    }

    /** Every 15 mins */
    public static final long REFRESH_DELAY_MS = TimeUnit.MINUTES.toMillis(15L);

    /** Age after which a route weather marker is stale */
    public static final long STALE_AGE_MS = REFRESH_DELAY_MS *2L;

    /** Runs refreshTask, which queries weather along the route */
    public final Handler handler9 = new Handler(Looper.getMainLooper());

    /**
     * Sends one route weather query from a single position and marks a query as running; the end
     * broadcast in resultReceiver2 then schedules the next run.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The force flag is consumed once, so only this query is forced and later scheduled
            // runs are not.
            final boolean hasForceRefresh = forceRefresh;
            forceRefresh = false;
            routeScanPending = false;

            final FragmentActivity a = getActivity();
            // Skips everything when the activity is finished, which leaves routeWeatherReady
            // unchanged.
            if (MapUtils.isActivityFinished(a)) return;

            RouteRepository repo = RouteRepository.getInstance2();
            Route route = repo.getRoute();
            // With no route or with high winds along the route turned off, nothing is queried and
            // routeWeatherReady stays false.
            if (route != null && SettingsPrefs.isHighWindsAlongRoute(a)) {

                // Query from the route start, or from the end position of the last route step
                if (route.preserveStart) {
                    LatLon latLon = route.startPlace.position;
                    WeatherGovJobIntentService.enqueueRouteWeatherQuery(a, latLon.latitude, latLon.longitude, hasForceRefresh);
                } else {
                    RouteStep lastStep = null;
                    // The last step is copied while RouteRepository.lock is held, so the fields
                    // read below cannot change while they are checked.
                    synchronized (RouteRepository.lock) {
                        if (repo.lastResult != null) lastStep = new RouteStep(repo.lastResult);
                    }

                    // The last step's end position is used only when its routeId is 0 and it has a
                    // previous placemark; every other case falls back to the route's start
                    // position.
                    if (lastStep != null && lastStep.routeId == 0 && lastStep.prevPlacemark != null) {
                        if (lastStep.endPosition != null) {
                            LatLon latLon = lastStep.endPosition;
                            WeatherGovJobIntentService.enqueueRouteWeatherQuery(a, latLon.latitude, latLon.longitude, hasForceRefresh);
                        } else {
                            LatLon latLon = route.startPlace.position;
                            WeatherGovJobIntentService.enqueueRouteWeatherQuery(a, latLon.latitude, latLon.longitude, hasForceRefresh);
                        }
                    } else {
                        LatLon latLon = route.startPlace.position;
                        WeatherGovJobIntentService.enqueueRouteWeatherQuery(a, latLon.latitude, latLon.longitude, hasForceRefresh);
                    }
                }

                // Marked as running only after a query was actually enqueued, so requestRefresh
                // will not start another one until the end broadcast.
                routeWeatherReady = true;


            }
        }
    };

    /** True while a route weather query is running */
    public boolean routeWeatherReady = false;
    /** Passed to the next route weather query as its force flag */
    public boolean forceRefresh = false;
    /** True while the next route weather refresh is scheduled */
    public boolean routeScanPending = false;

    /**
     * Receives radar and route weather results from WeatherGovJobIntentService.
     */
    public final BroadcastReceiver resultReceiver2 = new BroadcastReceiver() {
        // Handles six kinds of result, told apart by which extra is present and checked in a fixed
        // order, so an intent carrying several of them is handled only as the first match.
        @Override
        public void onReceive(Context context, Intent intent) {

            final FragmentActivity a = getActivity();
            // Results that arrive after the activity finished or before the map exists are
            // dropped, including radar images whose files stay on disk.
            if (MapUtils.isActivityFinished(a) || map5 == null) return;

            final String action = intent.getAction();
            if (action == null) return;

            if ("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service".equals(action)) {

                if (intent.hasExtra(EXTRA_RADAR_SUCCESS)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_RADAR_SUCCESS);
                    // An empty or null radar bundle means no data, which leaves hasRadarData false
                    // and makes unimplemented retry after 2 minutes.
                    hasRadarData = bundle != null && !bundle.isEmpty();

                    if (hasRadarData) {
                        final double north = bundle.getDouble(EXTRA_NORTH);
                        final double east = bundle.getDouble(EXTRA_EAST);
                        final double south = bundle.getDouble(EXTRA_SOUTH);
                        final double west = bundle.getDouble(EXTRA_WEST);
                        final String bitmapPath = bundle.getString(EXTRA_BITMAP_PATH);

                        try {
                            // Add the new GroundOverlay, then remove the old one
                            final boolean visible = (weatherEnabled && map5.getCameraPosition().zoom <= 10F);
                            // The new overlay starts visible only when radar is enabled and the
                            // zoom is 10 or less, which is the same rule unimplemented applies.
                            final GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                    .image(BitmapDescriptorFactory.fromPath(bitmapPath))
                                    .visible(visible)
                                    .positionFromBounds(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
                            // The new overlay is added before the old one is removed, so the map
                            // is never left without an image while the replacement is built.
                            final GroundOverlay newOverlay = map5.addGroundOverlay(groundOverlayOptions);

                            // Only one storm overlay at a time
                            if (radarOverlay != null) {
                                radarOverlay.remove();
                                radarOverlay = null;
                            }
                            radarOverlay = newOverlay;

                            // The listener is told the new overlay's state every time, even when
                            // that state is the same as before.
                            if (visible) {
                                listener3.onOverlayShown();
                            } else {
                                listener3.onOverlayHidden();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while building the overlay, such as a missing or
                            // unreadable bitmap, turns the layer off and clears the data flag.
                            hasRadarData = false;
                            weatherEnabled = false;

                            if (bitmapPath != null) {
                                try {
                                    // Removes the image file that could not be drawn; a
                                    // SecurityException raised by the delete is only printed.
                                    new File(bitmapPath).delete();
                                } catch (SecurityException se) {
                                    se.printStackTrace();
                                }
                            }
                            // The activity learns the reason through onRadarStatus and is not sent
                            // onOverlayHidden in this case.
                            listener3.onRadarStatus(STATUS_CANNOT_LOAD_DATA);
                        }
                    } else {
                        listener3.onRadarStatus(STATUS_RADAR_DATA_NOT_AVAILABLE);
                    }
                } else if (intent.hasExtra(EXTRA_CLEAR_WEATHER_MARKERS)) {
                    // Clears only the markers held in markers3; the stored radar overlay is not
                    // affected.
                    markers3.clear();
                } else if (intent.hasExtra(EXTRA_START_WEATHER_ALONG_ROUTE)) {

                    // A start signal cancels any scheduled refresh and marks a query as running,
                    // so requestRefresh without force does not overlap a scan the service already
                    // began.
                    if (intent.getBooleanExtra(EXTRA_START_WEATHER_ALONG_ROUTE, false)) {
                        handler9.removeCallbacks(refreshTask);
                        routeScanPending = false;
                        routeWeatherReady = true;
                    }

                } else if (intent.hasExtra(EXTRA_END_WEATHER_ALONG_ROUTE)) {

                    if (intent.getBooleanExtra(EXTRA_END_WEATHER_ALONG_ROUTE, false)) {

                        // Read before stale markers are removed, so the Toast below is based on
                        // the markers that remain after cleanup.
                        final boolean previouslyEmpty = intent.getBooleanExtra(EXTRA_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE, false);

                        // Remove stale markers that have not been updated in a while
                        {
                            // Removal is done in a second pass so that markers3 is not changed
                            // while its values are being iterated.
                            List<MapItem> exes = new ArrayList<>();

                            for (MapItem mapItem : markers3.values()) {
                                RoutePoint rp = mapItem.getRoute();
                                if (rp != null) {
                                    // The query time is rebuilt from rank (high half) and type
                                    // (low half); for example rank 1 and type 5 give 4294967301.
                                    // The 0xFFFFFFFFL mask stops a negative type from setting the
                                    // high bits.
                                    long oldKey = ((long) rp.rank << 32) | (rp.type & 0xFFFFFFFFL);
                                    // A marker counts as stale when elapsedRealtime is more than
                                    // STALE_AGE_MS (30 minutes, two refresh periods) past its
                                    // rebuilt query time; markers without a RoutePoint are never
                                    // removed.
                                    if ((SystemClock.elapsedRealtime() - oldKey) > STALE_AGE_MS) {
                                        exes.add(mapItem);
                                    }
                                }
                            }
                            for (MapItem mapItem : exes) {
                                markers3.remove(mapItem);
                            }
                            exes.clear();
                        }

                        // Rerun after REFRESH_DELAY_MS
                        routeWeatherReady = false;
                        // The next query runs 15 minutes after this one ends, not after it
                        // started, so the gap between queries does not depend on how long a scan
                        // takes.
                        handler9.postDelayed(refreshTask, REFRESH_DELAY_MS);

                        // Marks the refresh as scheduled so that requestRefresh without force does
                        // not run an extra query before it.
                        routeScanPending = true;

                        // The result Toast appears only when the service reports that the route
                        // had no weather before this query, so regular refreshes stay silent.
                        if (previouslyEmpty) {
                            if (markers3.values().size() > 0) {
                                Toast.makeText(a, "Warning! High Wind Alerts found along the route.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(a, "No High Wind Alerts found along the route.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else if (intent.hasExtra(EXTRA_WEATHER_ALONG_ROUTE)) {
                    // Add this weather alert result as a marker onto the map

                    Bundle bundle = intent.getBundleExtra(EXTRA_WEATHER_ALONG_ROUTE);
                    if (bundle != null) {
                        final double lat = bundle.getDouble(EXTRA_LATITUDE, Integer.MAX_VALUE);
                        final double lon = bundle.getDouble(EXTRA_LONGITUDE, Integer.MAX_VALUE);

                        // Both coordinates are required; a bundle missing either one adds no
                        // marker.
                        if (lat != Integer.MAX_VALUE && lon != Integer.MAX_VALUE) {

                            // The query time is split into its low and high 32 bits
                            final long lastQueried = bundle.getLong(EXTRA_LAST_QUERIED, 0L);
                            // The low 32 bits of lastQueried go into the costClass argument, kept
                            // as type, and the high 32 bits into the cost argument, kept as rank;
                            // the age checks read rank as the high half and type as the low half.
                            // Any change to this packing has to be matched in both age calculations
                            // and in the RoutePoint constructor order.
                            final RoutePoint rp = new RoutePoint(lat, lon,
                                    String.format(Locale.US, "%f,%f", lat, lon),
                                    (int) lastQueried, (int) (lastQueried >> 32), -1);

                            // Looks up a marker already cached for the same RoutePoint, the lookup
                            // key built from this result's coordinates and query time.
                            MapItem searchMap = markers3.find(rp);

                            // Either ADD new uncached or UPDATE stale cached entries
                            {
                                if (searchMap != null) {
                                    RoutePoint existingRp = searchMap.getRoute();

                                    // A cached marker without a RoutePoint keeps a key of 0, so
                                    // any result with a positive query time replaces it.
                                    long oldKey = 0;
                                    if (existingRp != null) {
                                        // Older has lower key
                                        oldKey = ((long) existingRp.rank << 32) | (existingRp.type & 0xFFFFFFFFL);
                                    }

                                    // Only a strictly newer query time replaces the cached marker;
                                    // an equal or older result leaves it in place and is dropped.
                                    if (lastQueried > oldKey) {
                                        // Newer result: remove the cached marker so it gets replaced below
                                        markers3.remove(searchMap);
                                        searchMap = null;
                                    }
                                }
                            }

                            if (searchMap == null) {
                                // Values stay in mph for the threshold checks and are multiplied
                                // by 1.60934 only for display, so 50 mph is shown as about 80.5
                                // km/h.
                                final boolean isMetric = SettingsPrefs.isUseMetric(a);
                                String windSpeedString = null; // Combines speed and, if present, direction
                                double windSpeed = 0;
                                {
                                    if (bundle.containsKey(KEY_WIND_SPEED)) {
                                        windSpeed = bundle.getDouble(KEY_WIND_SPEED);

                                        // Below the minimum speed from settings no speed text is
                                        // built, so this value alone cannot create a marker.
                                        if (windSpeed >= SettingsPrefs.getHighWindsMinSpeedMph(a)) {
                                            if (bundle.containsKey(KEY_WIND_DIRECTION)) {
                                                double winDirection = bundle.getDouble(KEY_WIND_DIRECTION);
                                                // The direction in degrees becomes a cardinal label;
                                                // without a direction the same format string is
                                                // filled with an empty label.
                                                windSpeedString = getString(isMetric ? R.string.infocard_weather_wind_metric : R.string.infocard_weather_wind_us,
                                                        MapUtils.getDetailedCardinalLabel(context, winDirection), isMetric ? (windSpeed * 1.60934D) : windSpeed); // Kph, Mph
                                            } else {
                                                windSpeedString = getString(isMetric ? R.string.infocard_weather_wind_metric : R.string.infocard_weather_wind_us,
                                                        "", isMetric ? (windSpeed * 1.60934D) : windSpeed); // Kph, Mph
                                            }
                                        }
                                    }
                                }

                                String windGustString = null;
                                {
                                    if (bundle.containsKey(KEY_WIND_GUST)) {
                                        double gust = bundle.getDouble(KEY_WIND_GUST);
                                        // Gusts have their own minimum from settings, so a strong
                                        // gust can add a marker even when the steady speed is
                                        // under its threshold.
                                        if (gust >= SettingsPrefs.getWindGustsMinSpeedMph(a)) {
                                            windGustString = getString(isMetric ? R.string.infocard_weather_gust_metric : R.string.infocard_weather_gust_us,
                                                    isMetric ? (gust * 1.60934D) : gust); // Kph, Mph
                                        }
                                    }
                                }

                                // Only add a marker if wind speed or gust reached its threshold
                                if (!TextUtils.isEmpty(windSpeedString) || !TextUtils.isEmpty(windGustString)) {

                                    // The marker's initial visibility follows the high winds
                                    // setting, so results that arrive while the setting is off are
                                    // stored but hidden.
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(rp.position)
                                            .draggable(false).alpha(0.90F).flat(false)
                                            .anchor(0.5F, 0.5F)
                                            .zIndex(20.0F)
                                            .icon(MapUtils.getMarkerDescriptor(a, R.drawable.vec_ic_truck_rollover, 48, 48, null))
                                            .visible(SettingsPrefs.isHighWindsAlongRoute(a));
                                    Marker marker = map5.addMarker(markerOptions);
                                    MapItem mapItem = new MapItem(marker, R.drawable.vec_ic_truck_rollover, null, rp);
                                    // Keyed by the Google Maps marker id, which is unique per
                                    // added marker, so a replaced result is stored under a new
                                    // key.
                                    markers3.put(marker.getId(), mapItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The two values passed to OverlayListener.onRadarStatus: 0 when the service returned no radar
     * data and 1 when the returned image could not be put on the map.
     */
    private static final int STATUS_RADAR_DATA_NOT_AVAILABLE = 0;
    private static final int STATUS_CANNOT_LOAD_DATA = 1;
}
