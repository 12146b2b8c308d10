/*
 * Runs route work on the JobIntentService background queue: callers enqueue intents, onHandleWork
 * reads the action and extras and hands off to createRoute, startRoute, previewRoute or
 * switchToAltRoute, each of which drives RouteRepository and reports through LocalBroadcastManager
 * broadcasts on ACTION_BROADCAST. Two static flags, each behind its own lock object, are shared by
 * all jobs and callers. While inProgress is set, isIdle is false, and both enqueue methods and
 * onHandleWork drop new work. The cancelled flag lets cancel() turn the result of the running
 * repository step into -1. Each handler sends its result broadcast from a finally block, so
 * receivers get one even when a step throws.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import app.billing.CrashHandler;
import app.teltavex.RouteRepository;
import app.route.map.MapUtils;
import app.route.map.TimeConstants;
import app.settings.AdvancedSettingsFragment;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;

public class RouteJobIntentService extends JobIntentService {

    private static final String ACTION_CREATE_ROUTE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.create_route";
    private static final String ACTION_ROUTE_PREVIEW = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.route_preview";
    private static final String ACTION_SWAP_SHAPES = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.switch_to_alt_route";

    /**
     * The private EXTRA_PARAM_* keys carry job input from the enqueue methods to onHandleWork; the
     * public keys below are what broadcast receivers read.
     */
    private static final String EXTRA_PARAM_ROUTE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_route";
    private static final String EXTRA_PARAM_VEHICLE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_vehicle";
    private static final String EXTRA_PARAM_SPEED = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_speed";
    private static final String EXTRA_PARAM_HEADING = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_heading";
    private static final String EXTRA_PARAM_HINT = "com.albetia.smartbusroute4.services.broadcast.route_intent_services.extra.param_hint";

    public static final String ACTION_BROADCAST = "com.albetia.smartbusroute4.services.broadcast.route_intent_service";

    public static final String EXTRA_EVENT = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_event";

    public static final String EXTRA_BOUNDS = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_bounds";

    public static final String EXTRA_TYPE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_type";

    public static final String EXTRA_RESULT = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_code";
    public static final String EXTRA_DISTANCE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_results_distance";
    public static final String EXTRA_TIME = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_results_time";
    public static final String EXTRA_HINT = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hint";

    /**
     * Values sent in EXTRA_EVENT. createRoute reports its outcome under SYNC_SUCCESS, while
     * startRoute and switchToAltRoute report theirs under SYNC_ERROR. Receivers must read
     * EXTRA_RESULT to learn whether the work succeeded.
     */
    public static final int EVENT_TYPE_SYNC_STARTED = 6;
    public static final int EVENT_TYPE_SYNC_ERROR = 7;
    public static final int EVENT_TYPE_SYNC_SUCCESS = 5;
    public static final int EVENT_TYPE_PREVIEW_COMPLETE = 8;
    public static final int EVENT_TYPE_BOUNDS_COMPUTED = 3;
    public static final int EVENT_TYPE_ROUTE_REFRESH_CACHE = 4;

    /**
     * Each final result broadcast echoes its inputs under these keys. For createRoute and
     * previewRoute the echoed route is the one with resolved positions, not the route the caller
     * passed in.
     */
    public static final String EXTRA_ORIG_ROUTE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_route";
    public static final String EXTRA_ORIG_VEHICLE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_vehicle";
    public static final String EXTRA_ORIG_SPEED = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_speed";
    public static final String EXTRA_ORIG_HEADING = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_heading";

    public static final Object cancelLock = new Object();
    /**
     * Read only through isCancelled and written under cancelLock. Because it is static, the flag
     * is seen by whichever job is running, not by one particular request.
     */
    public static boolean cancelled = false;

    public static final Object progressLock = new Object();
    /**
     * Set by onHandleWork just before startRoute and by switchToAltRoute, then cleared in their
     * finally blocks. createRoute and previewRoute never touch it, so isIdle stays true while they
     * run.
     */
    public static boolean inProgress = false;

    /**
     * Sets the flag that running jobs check after each repository step. The step already under way
     * still finishes; only its result is turned into -1. The flag stays set until the next
     * create-route or preview job clears it.
     */
    public static void cancel() {
        synchronized (cancelLock) {
            cancelled = true;
        }
    }

    /**
     * Callers use this check to decide whether work may be queued, and onHandleWork checks it
     * again when the job actually runs.
     */
    public static boolean isIdle() {
        synchronized (progressLock) {
            return !inProgress;
        }
    }

    // Queues a route calculation; does nothing while a route sync is running.
    public static void enqueueRoute(Context context, Route route, Vehicle vehicle, Float speed, Float heading, Integer hint) {
        // Returning here drops the request without any broadcast, so a caller only ever learns of
        // the drop by not seeing a result.
        if (!isIdle()) return;

        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, RouteJobIntentService.class);
        intent.setAction(ACTION_CREATE_ROUTE);
        intent.putExtra(EXTRA_PARAM_ROUTE, route);
        intent.putExtra(EXTRA_PARAM_VEHICLE, vehicle);
        // Boxed arguments are stored as primitive extras only when non-null, so their absence
        // means null. For example, a null speed adds no extra, hasExtra is then false in
        // onHandleWork, and speed stays null instead of becoming 0.0f.
        if (speed != null)
            intent.putExtra(EXTRA_PARAM_SPEED, (float) speed);
        if (heading != null)
            intent.putExtra(EXTRA_PARAM_HEADING, (float) heading);
        if (hint != null)
            intent.putExtra(EXTRA_PARAM_HINT, (int) hint);
        // Both enqueue methods pass the same job id, which JobIntentService requires for all work
        // sent to one service class.
        enqueueWork(appContext, RouteJobIntentService.class, 2147470647, intent);
    }

    public static void enqueueSwitchToAltRoute(Context context) {
        if (!isIdle()) return;

        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, RouteJobIntentService.class);
        intent.setAction(ACTION_SWAP_SHAPES);
        enqueueWork(appContext, RouteJobIntentService.class, 2147470647, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        // A second check at run time, since a sync or swap may have started after this job was
        // queued. A job skipped here sends no broadcast.
        if (!isIdle()) return;

        try {
            // Route and Vehicle are parcelables, so the extras need this class's loader to
            // unmarshal them. The loader is reset once the work finishes.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            final String action = intent.getAction();
            if (ACTION_CREATE_ROUTE.equals(action)) {
                final Route route = intent.getParcelableExtra(EXTRA_PARAM_ROUTE);
                final Vehicle vehicle = intent.getParcelableExtra(EXTRA_PARAM_VEHICLE);
                // If the route or the vehicle is missing, nothing runs and nothing is broadcast.
                if (route != null && vehicle != null) {
                    Float speed = null, heading = null;
                    Integer hint = null;
                    if (intent.hasExtra(EXTRA_PARAM_SPEED))
                        speed = intent.getFloatExtra(EXTRA_PARAM_SPEED, 0.0f);
                    if (intent.hasExtra(EXTRA_PARAM_HEADING))
                        heading = intent.getFloatExtra(EXTRA_PARAM_HEADING, 0.0f);
                    if (intent.hasExtra(EXTRA_PARAM_HINT))
                        hint = intent.getIntExtra(EXTRA_PARAM_HINT, 0);
                    // cancelled is cleared here, before create-route work, and likewise before
                    // preview work.
                    synchronized (cancelLock) {
                        cancelled = false;
                    }
                    // Hints 1 through 7 select the sync path in startRoute, which marks the
                    // service busy. A null hint or any other value takes the plain createRoute
                    // path.
                    if (hint != null && (hint == 1 || hint == 2 ||
                            hint == 3 || hint == 4 ||
                            hint == 5 || hint == 6 ||
                            hint == 7)) {
                        // Hint 1 is throttled against the last completed hint-1 sync. Only
                        // startRoute with hint 1 stores a real timestamp; other runs store 0,
                        // which makes the difference equal to the whole time since boot. For
                        // example, if the last hint-1 sync finished 5 s ago and
                        // CONNECT_TIMEOUT_MILLIS is larger than that, the job returns here without
                        // setting inProgress and without any broadcast.
                        if (hint == 1) {
                            final long currentTime = SystemClock.elapsedRealtime();
                            long lastSyncTime;
                            synchronized (Application.syncTimeLock) {
                                lastSyncTime = Application.lastSyncTime;
                            }
                            if (currentTime - lastSyncTime < TimeConstants.CONNECT_TIMEOUT_MILLIS)
                                return; //don't sync
                        }
                        // inProgress is set before startRoute runs, and startRoute's finally block
                        // is what clears it.
                        synchronized (progressLock) {
                            inProgress = true;
                        }
                        startRoute(route, vehicle, speed, heading, hint);
                    } else {
                        createRoute(route, vehicle, speed, heading, hint);
                    }
                }
            } else if (ACTION_ROUTE_PREVIEW.equals(action)) {
                final Route route = intent.getParcelableExtra(EXTRA_PARAM_ROUTE);
                if (route != null) {
                    // Unlike the create path, preview runs with a null vehicle if none was
                    // supplied.
                    final Vehicle vehicle = intent.getParcelableExtra(EXTRA_PARAM_VEHICLE);
                    synchronized (cancelLock) {
                        cancelled = false;
                    }
                    previewRoute(route, vehicle);
                }
            } else if (ACTION_SWAP_SHAPES.equals(action)) {
                switchToAltRoute();
            }
            intent.setExtrasClassLoader(null);
        } catch (BadParcelableException err) {
            final CrashHandler crashHandler = new CrashHandler(this);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(err, true);
        }
    }

    /**
     * Plans a route without marking the service busy. It first gives positions to the via places
     * and the end place, then runs request, load and refresh as a chain in which each step runs
     * only if the step before it returned 0 and the job was not cancelled.
     */
    public final void createRoute(Route origRoute, Vehicle origVehicle, Float origSpeed, Float origHeading, Integer hint) {
        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(this);

        int error = -1;

        int type = origRoute.routeType;
        // A hazmatClass of 0 counts as no hazmat. The resulting flag and the route type travel
        // with the listener.
        boolean hasHazmat = origVehicle.hazMatClass != 0;

        Route route = origRoute;
        try {
            // When offline, error becomes 8 and no lookup or repository call is made. The finally
            // block still sends that code.
            if (MapUtils.isOffline(this)) {
                error = 8;
            } else {
                TeltaVex routeEndPlace;
                boolean synced = false;
                // Each via place without a position is looked up through
                // StreetViewJobIntentService. If the lookup returns null, the place is kept
                // without a position. Every via place, resolved or not, is added to place history
                // with no parent.
                if (route.hasViaPlaces()) {
                    Route.Builder viaBuilder = new Route.Builder(route);
                    List<TeltaVex> viaPlaces = route.getViaPlaces();
                    ArrayList<TeltaVex> synchedPlaces = new ArrayList<>(viaPlaces.size());
                    for (TeltaVex viaPlace : viaPlaces) {
                        if (viaPlace.position == null) {
                            LatLon latLon = StreetViewJobIntentService.getStreetViewLocation(this, viaPlace);
                            if (latLon != null) {
                                TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder(viaPlace);
                                teltaVexBuilder.position = latLon;
                                viaPlace = teltaVexBuilder.build();
                            }
                        }
                        synchedPlaces.add(viaPlace);
                        GeoPlacesJobIntentService.updateHistory(this, viaPlace, null);
                    }
                    viaBuilder.viaPlaces = new ArrayList<>(synchedPlaces);
                    route = viaBuilder.build();
                }
                routeEndPlace = route.endPlace;
                // The end place gets the same lookup, and the route is rebuilt only when a
                // position came back.
                if (routeEndPlace.position == null) {
                    LatLon latLon = StreetViewJobIntentService.getStreetViewLocation(this, routeEndPlace);
                    if (latLon != null) {
                        Route.Builder routeBuilder = new Route.Builder(route);
                        TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder(route.endPlace);
                        teltaVexBuilder.position = latLon;
                        routeBuilder.endPlace = teltaVexBuilder.build();
                        route = routeBuilder.build();
                    }
                }
                GeoPlacesJobIntentService.updateHistory(this, route.endPlace, null);

                RouteRepository routeRepository = RouteRepository.getInstance2();
                String minDistanceThreshold = AdvancedSettingsFragment.minDistanceThreshold;
                // This listener's only override sends SYNC_STARTED tagged with the route type when
                // the repository begins the request.
                RouteRepository.RouteListener routeListener = new RouteBroadcastListener(broadcastHelper, hasHazmat, type) {
                    @Override
                    public void onRouteRequestStart() {
                        broadcastHelper.sendBroadcast(new Intent(ACTION_BROADCAST)
                                .putExtra(EXTRA_EVENT, EVENT_TYPE_SYNC_STARTED)//top level routing started
                                .putExtra(EXTRA_TYPE, type));
                    }
                };
                // The synced argument is always false on this path. Unlike startRoute, this call
                // passes no auto-remove-via setting.
                error = routeRepository.requestRoute("ttt", route, origVehicle, origSpeed, origHeading, hint, null, synced, routeListener);

                // Check whether the job was cancelled
                if (isCancelled()) {
                    error = -1;
                }

                if (error == 0) {
                    // The bounds cover the start, the end and every via position. They are
                    // broadcast before the saved route is loaded, so a map can frame the area
                    // early.
                    LatLonBounds.Builder builder = new LatLonBounds.Builder();
                    builder.includePoint(route.startPlace.position);
                    builder.includePoint(route.endPlace.position);
                    if (route.hasViaPlaces()) {
                        List<TeltaVex> places = route.getViaPlaces();
                        for (TeltaVex place : places) {
                            builder.includePoint(place.position);
                        }
                    }
                    broadcastHelper.sendBroadcast(new Intent(ACTION_BROADCAST)
                            .putExtra(EXTRA_EVENT, EVENT_TYPE_BOUNDS_COMPUTED)
                            .putExtra(EXTRA_BOUNDS, builder.build()));

                    error = routeRepository.loadSavedRoute();

                    // Check whether the job was cancelled
                    if (isCancelled()) {
                        error = -1;
                    }

                    if (error == 0) {
                        // REFRESH_CACHE goes out before refreshRoute runs, not after it finishes.
                        broadcastHelper.sendBroadcast(new Intent(ACTION_BROADCAST)
                                .putExtra(EXTRA_EVENT, EVENT_TYPE_ROUTE_REFRESH_CACHE));
                        error = routeRepository.refreshRoute("ttt");

                        // Check whether the job was cancelled
                        if (isCancelled()) {
                            error = -1;
                        }
                    }
                }
            }
        } finally {
            // The current place and the last sync time are reset after every create run. Resetting
            // the time to 0 means the next hint-1 job is not held back by the throttle in
            // onHandleWork.
            Application.setCurrentTeltaVex(null, 0);//invalidate the routed place
            Application.setLastSyncTime(0);
            Intent resultsIntent = new Intent(ACTION_BROADCAST)
                    .putExtra(EXTRA_EVENT, EVENT_TYPE_SYNC_SUCCESS)
                    .putExtra(EXTRA_RESULT, error)
                    .putExtra(EXTRA_ORIG_ROUTE, route)
                    .putExtra(EXTRA_ORIG_VEHICLE, origVehicle);
            if (origSpeed != null)
                resultsIntent.putExtra(EXTRA_ORIG_SPEED, (float) origSpeed);
            if (origHeading != null)
                resultsIntent.putExtra(EXTRA_ORIG_HEADING, (float) origHeading);
            broadcastHelper.sendBroadcast(resultsIntent);
        }
    }

    /**
     * Runs the sync chain for hints 1 to 7. The caller must have set inProgress; this method
     * clears it in its finally block.
     */
    public final void startRoute(Route origRoute, Vehicle origVehicle, Float origSpeed, Float origHeading, Integer hint) {
        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(this);

        Route route = origRoute;
        int error = -1;

        try {
            // The start event carries the hint and the route type so receivers can match it to the
            // result broadcast.
            broadcastHelper.sendBroadcast(new Intent(ACTION_BROADCAST)
                    .putExtra(EXTRA_EVENT, EVENT_TYPE_SYNC_STARTED)//top level routing started
                    .putExtra(EXTRA_HINT, hint)
                    .putExtra(EXTRA_TYPE, route.routeType));

            RouteRepository routeRepository = RouteRepository.getInstance2();
            // For routes with alternates, a shape cache is built before the request. After a fully
            // successful chain it is repaired if stale.
            if (route.showAlternate)
                routeRepository.buildShapeCache();

            Boolean autoRemoveVia = SettingsPrefs.isAutoRemoveViaEnabled(this);
            String minDistanceThreshold = AdvancedSettingsFragment.minDistanceThreshold;
            // Unlike createRoute, this passes the auto-remove-via setting and no listener.
            error = routeRepository.requestRoute("ttt", route, origVehicle, origSpeed, origHeading, hint, autoRemoveVia, false, null);

            // Check whether the job was cancelled
            if (isCancelled()) {
                error = -1;
            }

            if (error == 0) {
                error = routeRepository.loadSavedRoute();

                // Check whether the job was cancelled
                if (isCancelled()) {
                    error = -1;
                }

                if (error == 0) {
                    error = routeRepository.refreshRoute("ttt");

                    // Check whether the job was cancelled
                    if (isCancelled()) {
                        error = -1;
                    }

                    if (error == 0 && route.showAlternate) {
                        routeRepository.repairCacheIfStale();
                    }
                }
            }
        } finally {
            // inProgress is cleared before the result broadcast, so a receiver that reacts by
            // queuing more work already sees isIdle as true.
            synchronized (progressLock) {
                inProgress = false;
            }

            // Only a hint-1 run records the current time, which is what lets onHandleWork throttle
            // the next hint-1 request. Any other hint stores 0, which turns the throttle off.
            if (hint != null && hint == 1)
                Application.setLastSyncTime(SystemClock.elapsedRealtime());
            else
                Application.setLastSyncTime(0);
            // The result is sent under EVENT_TYPE_SYNC_ERROR whatever the outcome, with the code
            // in EXTRA_RESULT: 0 when every step succeeded, -1 when cancelled or never set,
            // otherwise the code from the failing step.
            Intent resultsIntent = app.util.IntentFactory.newIntent(ACTION_BROADCAST,
                    EXTRA_EVENT, EVENT_TYPE_SYNC_ERROR,
                    EXTRA_RESULT, error)
                    .putExtra(EXTRA_HINT, hint)
                    .putExtra(EXTRA_ORIG_ROUTE, route)
                    .putExtra(EXTRA_ORIG_VEHICLE, origVehicle);
            if (origSpeed != null)
                resultsIntent.putExtra(EXTRA_ORIG_SPEED, (float) origSpeed);
            if (origHeading != null)
                resultsIntent.putExtra(EXTRA_ORIG_HEADING, (float) origHeading);
            broadcastHelper.sendBroadcast(resultsIntent);
        }
    }

    /**
     * Computes a preview without marking the service busy and without changing the last sync time.
     * Positions are resolved and history is updated the same way as in createRoute, then a single
     * preview request is made.
     */
    public final void previewRoute(Route origRoute, Vehicle vehicle) {
        // Index 0 goes out as EXTRA_DISTANCE and index 1 as EXTRA_TIME. They are handed to
        // requestRoutePreview, and if it never writes them, -1 is broadcast for both.
        double[] results = new double[]{-1, -1};
        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(this);

        Route route = origRoute;
        int error = -1;

        try {
            RouteRepository routeRepository = RouteRepository.getInstance2();
            // Always null here, so history entries are written with no parent.
            Long parentTeltaVex = null;
            if (route.hasViaPlaces()) {
                Route.Builder routeBuilder = new Route.Builder(route);
                List<TeltaVex> viaPlaces = route.getViaPlaces();
                ArrayList<TeltaVex> synchedPlaces = new ArrayList<>(viaPlaces.size());
                for (TeltaVex viaPlace : viaPlaces) {
                    if (viaPlace.position == null) {
                        LatLon latLon = StreetViewJobIntentService.getStreetViewLocation(this, viaPlace);
                        if (latLon != null) {
                            TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder(viaPlace);
                            teltaVexBuilder.position = latLon;
                            viaPlace = teltaVexBuilder.build();
                        }
                    }
                    synchedPlaces.add(viaPlace);
                    GeoPlacesJobIntentService.updateHistory(this, viaPlace, parentTeltaVex);
                }
                routeBuilder.viaPlaces = new ArrayList<>(synchedPlaces);
                route = routeBuilder.build();
            }
            if (route.endPlace.position == null) {
                LatLon latLon = StreetViewJobIntentService.getStreetViewLocation(this, route.endPlace);
                if (latLon != null) {
                    Route.Builder routeBuilder = new Route.Builder(route);
                    TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder(route.endPlace);
                    teltaVexBuilder.position = latLon;
                    routeBuilder.endPlace = teltaVexBuilder.build();
                    route = routeBuilder.build();
                }
            }
            GeoPlacesJobIntentService.updateHistory(this, route.endPlace, parentTeltaVex);
            String minDistanceThreshold = AdvancedSettingsFragment.minDistanceThreshold;
            error = routeRepository.requestRoutePreview("ttt", route, vehicle, false, results);

            // Check whether the job was cancelled
            if (isCancelled()) {
                // A cancelled preview reports -1 in EXTRA_RESULT, while the distance and time keep
                // whatever values requestRoutePreview wrote.
                error = -1;
            }
        } finally {
            Intent resultsIntent = new Intent(ACTION_BROADCAST)
                    .putExtra(EXTRA_EVENT, EVENT_TYPE_PREVIEW_COMPLETE)
                    .putExtra(EXTRA_DISTANCE, results[0])
                    .putExtra(EXTRA_TIME, results[1])
                    .putExtra(EXTRA_RESULT, error)
                    .putExtra(EXTRA_ORIG_ROUTE, route)
                    .putExtra(EXTRA_ORIG_VEHICLE, vehicle);
            broadcastHelper.sendBroadcast(resultsIntent);
        }
    }

    /**
     * Swaps to the alternate shapes while holding inProgress, so enqueue calls and queued jobs are
     * dropped during the swap.
     */
    public final void switchToAltRoute() {
        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(this);

        int result = -1;
        try {

            synchronized (progressLock) {
                inProgress = true;
            }
            // Hint 8 is outside the 1 to 7 range that onHandleWork sends to startRoute. Both this
            // start broadcast and the result broadcast carry it, and neither includes EXTRA_TYPE.
            broadcastHelper.sendBroadcast(new Intent(ACTION_BROADCAST)
                    .putExtra(EXTRA_EVENT, EVENT_TYPE_SYNC_STARTED)
                    .putExtra(EXTRA_HINT, 8));

            try {
                // Waits 250 ms before the swap. If the wait is interrupted, the stack trace is
                // printed and the swap still goes ahead.
                Thread.sleep(250);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }

            RouteRepository routeRepository = RouteRepository.getInstance2();
            result = routeRepository.swapShapeTables(1);
        } finally {
            synchronized (progressLock) {
                inProgress = false;
            }

            // As in startRoute, the result is sent as SYNC_ERROR with the swap's return code in
            // EXTRA_RESULT, or -1 if swapShapeTables threw.
            Intent resultsIntent = app.util.IntentFactory.newIntent(ACTION_BROADCAST,
                    EXTRA_EVENT, EVENT_TYPE_SYNC_ERROR,
                    EXTRA_RESULT, result)
                    .putExtra(EXTRA_HINT, 8);
            broadcastHelper.sendBroadcast(resultsIntent);
        }
    }

    /**
     * Called between repository steps. Reading under cancelLock keeps this in step with cancel()
     * and with the clears in onHandleWork.
     */
    public final boolean isCancelled() {
        synchronized (cancelLock) {
            return cancelled;
        }
    }

    /**
     * Route listener that also carries what RouteEventBroadcaster puts on its request and response
     * broadcasts: the route type, the hazmat flag and whether the response is still to be
     * announced (only the first one is).
     */
    public abstract static class RouteBroadcastListener implements RouteRepository.RouteListener {
        public final LocalBroadcastManager broadcaster;
        public final boolean hazmat;
        public final int routeType;
        /**
         * A one-element array lets the flag change while the field itself stays final, for example
         * from an anonymous subclass.
         */
        public final boolean[] announce = {true};

        public RouteBroadcastListener(LocalBroadcastManager broadcaster, boolean hazmat, int routeType) {
            this.broadcaster = broadcaster;
            this.hazmat = hazmat;
            this.routeType = routeType;
        }
    }
}
