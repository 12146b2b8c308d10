/*
 * Runs point-of-interest (POI) lookups and updates against a content provider on a
 * JobIntentService worker, and reports every result through local broadcasts. The static enqueue
 * helpers pack their parameters into one nested Bundle stored under EXTRA_PARAM_BUNDLE and enqueue
 * it under the shared JOB_ID. onHandleWork unpacks that bundle by action and dispatches to a
 * handler, and each handler reaches the provider through URIs built from PoiContract.PoiColumns.
 * Results go out as ACTION_BROADCAST intents whose extras identify the result kind, or as
 * ACTION_BROADCAST_ERROR when storage is full. A static cancelled flag, set by cancelAll and
 * cleared when its queued cancel intent is handled, makes queued work and outgoing broadcasts drop
 * in between, while handleActionQueryInBounds publishes the visible POIs through the static
 * cachedPois list.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.geo.math.GeoMath;
import app.billing.CrashHandler;
import app.billing.RoutePoint;
import app.teltavex.PoiContract;
import app.teltavex.RouteRepository;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smartbusroute4.R;

import app.settings.PoiSettingsFragment;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * JobIntentService hands work to onHandleWork one intent at a time on a background thread. That is
 * why the handlers below can block on provider queries and on Tasks.await without stalling the UI.
 * It also means queued intents are handled in the order they were enqueued, which the cancel
 * mechanism relies on.
 */
public class PoiJobIntentService extends JobIntentService {

    static final String TAG = "PoiService";

    /**
     * Every enqueue helper passes this same id. JobIntentService expects all work for one service
     * class to share a single job id.
     */
    private static final int JOB_ID = 2147472647;
    /**
     * This key is passed both to checkSubscription in getPlaceById and to getHashedSerial in
     * handleActionQueryCategories, so both calls look up the same entry in RouteRepository.
     */
    private static final String SUBSCRIPTION = "ttt";

    /**
     * These are the actions onHandleWork dispatches on. The enqueue helpers below set only some of
     * them; the others must be set by callers that build their own intents around the same
     * EXTRA_PARAM_BUNDLE layout.
     */
    public static final String ACTION_QUERY_POI = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_poi";
    public static final String ACTION_QUERY_POI_ON_SERVER = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_poi_on_server";
    public static final String ACTION_QUERY_POI_AMENITIES = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_poi_AMENITIES";
    public static final String ACTION_QUERY_CATEGORIES = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_categories";
    public static final String ACTION_QUERY_IN_BOUNDS = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_in_bounds";
    public static final String ACTION_UPDATE_CATEGORY_VISIBILITY = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.update_category_visibility";
    public static final String ACTION_UPDATE_CORRIDOR = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.update_corridor";
    public static final String ACTION_CANCEL_INTENTS = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.cancel_intents";
    public static final String ACTION_QUERY_POI_TYPE_IN_RANGE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_poi_type_in_range";
    /**
     * Each action's parameters travel together in one Bundle stored under this key. onHandleWork
     * silently skips any action that needs the bundle when it is missing.
     */
    public static final String EXTRA_PARAM_BUNDLE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle";


    /**
     * This is the minimum search radius for the two route-corridor types in
     * handleActionQueryPoiTypeInRange. A positive speed can only widen it, never shrink it.
     */
    private static final float EXTRA_VALUE_NEARBY_POI_MAX_DISTANCE = 500.0f;

    /**
     * This is the upper bound on the first element returned by findNearestPoint for the two
     * route-corridor types in handleActionQueryPoiTypeInRange. Candidates above this bound are
     * dropped from the result.
     */
    private static final double CORRIDOR_RADIUS = 8.0;

    /**
     * POIs of this type get their name reformatted in buildPoiIntent. In
     * handleActionQueryInBounds, those that also have chain 9900003 get their accept radius
     * enlarged.
     */
    private static final int POI_MILE_MARKER_ID = 10000001;

    public static final String ACTION_GET_PLACE_BY_ID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.get_place_by_id";
    public static final String ACTION_IS_POI_ON_ROUTE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.is_poi_on_route";
    /**
     * These keys are used only inside the nested EXTRA_PARAM_BUNDLE, never directly on the intent.
     */
    private static final String EXTRA_PARAM_LATLON = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlon";
    private static final String EXTRA_PARAM_LATLON_TO = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlon_to";
    private static final String EXTRA_PARAM_LATLONBOUNDS_N = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_n";
    private static final String EXTRA_PARAM_LATLONBOUNDS_E = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_e";
    private static final String EXTRA_PARAM_LATLONBOUNDS_S = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_s";
    private static final String EXTRA_PARAM_LATLONBOUNDS_W = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlonbounds_w";
    private static final String EXTRA_PARAM_SEARCH_FROM = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_search_from";
    private static final String EXTRA_PARAM_RADIUS = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_radius";
    private static final String EXTRA_PARAM_TYPE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_type";
    private static final String EXTRA_PARAM_SHOW = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_show";
    private static final String EXTRA_PARAM_CHAIN_ID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_chainid";
    private static final String EXTRA_PARAM_BUNDLES = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_bundles";
    private static final String EXTRA_PARAM_POIID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_poiid";
    private static final String EXTRA_PARAM_SILENT = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_silent";
    private static final String EXTRA_PARAM_PLACE_ID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_place_id";
    private static final String EXTRA_PARAM_REQUEST_CODE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_request_code";
    private static final String EXTRA_PARAM_SPEED = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_speed";

    /**
     * All result broadcasts share this one action, so receivers must tell result kinds apart by
     * which extras are present. For example, BROADCAST_EXTRA_RESULT_POIID marks a single-POI
     * result, while BROADCAST_EXTRA_RESULT_COUNT together with BROADCAST_EXTRA_RESULT_ORIG_ZOOM
     * marks a bounds query.
     */
    public static final String ACTION_BROADCAST = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service";
    /**
     * handleActionQueryCategories sends this extra carrying the category type. It sends it without
     * a progress value when a category starts, with progress -1 when the insert fails, with
     * progress 100 when it finishes, and with type 0 once after all rows.
     */
    public static final String BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update";
    public static final String BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE_PROGRESS = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress";
    public static final String BROADCAST_EXTRA_RESULT_POIID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid";
    /**
     * queryPoiFromServer sets this extra to 1. handleActionQueryPoi sets it to 2 when a local row
     * exists but has no timestamp, in which case the broadcast carries only the POI id.
     */
    public static final String BROADCAST_EXTRA_RESULT_POIID_SERVER = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid_server";
    public static final String BROADCAST_EXTRA_RESULT_POIID_AMENITY = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid_amenity";
    public static final String BROADCAST_EXTRA_RESULT_SEARCH_FROM = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_search_from";
    public static final String BROADCAST_EXTRA_RESULT_TELTAVEX = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex";
    public static final String BROADCAST_EXTRA_RESULT_AMENITIES = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_amenities";
    public static final String BROADCAST_EXTRA_RESULT_RESID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_resid";
    public static final String BROADCAST_EXTRA_RESULT_COUNT = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_count";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLES = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_bundles";
    public static final String BROADCAST_EXTRA_RESULT_DISTANCE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance";
    public static final String BROADCAST_EXTRA_RESULT_HEADING = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading";
    public static final String BROADCAST_EXTRA_RESULT_TYPE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type";
    public static final String BROADCAST_EXTRA_RESULT_CHAIN_ID = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_chain_id";
    public static final String BROADCAST_EXTRA_RESULT_SURVEY_IS_OPEN = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_survey_is_open";
    public static final String BROADCAST_EXTRA_RESULT_SURVEY_TIMESTAMP = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_survey_timestamp";
    public static final String BROADCAST_EXTRA_RESULT_ORIG_ZOOM = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_orig_zoom";
    /**
     * handleActionUpdateCorridor sends CORRIDOR_START before its update and CORRIDOR with the
     * count afterwards, but only when called with returnCount true.
     */
    public static final String BROADCAST_EXTRA_RESULT_CORRIDOR = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor";
    public static final String BROADCAST_EXTRA_RESULT_CORRIDOR_START = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor_start";
    /**
     * applyCategoryVisibility sends these two extras together, carrying the type and chain id,
     * only when a category is being hidden.
     */
    public static final String BROADCAST_EXTRA_RESULT_CATEGORY_HIDE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_hide";
    public static final String BROADCAST_EXTRA_RESULT_CATEGORY_CHAIN_HIDE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_chain_hide";
    public static final String BROADCAST_EXTRA_RESULT_POIS_ON_ROUTE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route";
    public static final String BROADCAST_EXTRA_RESULT_REQUEST_CODE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_request_code";
    public static final String BROADCAST_EXTRA_RESULT_PLACE = "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_place";

    /**
     * A separate action used only to report SQLiteFullException. The exception itself travels as a
     * Serializable extra under BROADCAST_EXTRA_ERROR_EXCEPTION.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.albetia.smartbusroute4.broadcast.error";
    private static final String BROADCAST_EXTRA_ERROR_EXCEPTION = "com.albetia.smartbusroute4.broadcast.error.extra_error_exception";

    /**
     * This flag is read and written only while holding cancelLock. While it is true, onHandleWork
     * skips every action except the cancel action, and broadcast() sends nothing.
     */
    public static boolean cancelled;
    /**
     * handleActionQueryInBounds replaces this list while holding poisLock, and clears the old list
     * first. Any reader still holding the previous reference will therefore see that list become
     * empty, so readers should also take poisLock.
     */
    public static List<RoutePoint> cachedPois;
    public static final Object poisLock = new Object();
    public static final Object cancelLock = new Object();

    /**
     * Enqueues a recalculation of the POI corridor along the route.
     */
    public static void updateCorridor(final Context context, final boolean show) {
        // The intent and the enqueue call use the application context rather than the caller's
        // context, so queued work does not keep the caller alive.
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_UPDATE_CORRIDOR);
        // onHandleWork reads this flag as returnCount for handleActionUpdateCorridor. When it is
        // true, the corridor start and result broadcasts are sent; when it is false, the update
        // runs without any broadcast.
        intent.putExtra(EXTRA_PARAM_BUNDLE, MapUtils.newBundle(EXTRA_PARAM_SHOW, show));
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Marks queued work as cancelled. The flag is cleared again once the
     * enqueued cancel action is handled.
     */
    public static void cancelAll(final Context context) {
        Context appContext = context.getApplicationContext();
        // The flag is set before the cancel intent is enqueued. Work that was already queued
        // therefore reaches onHandleWork while the flag is still true and gets skipped. Only when
        // the cancel intent itself is handled, after that earlier work, does the flag reset.
        synchronized (cancelLock) {
            cancelled = true;
        }
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_CANCEL_INTENTS);
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a query for a single POI whose result is broadcast.
     */
    public static void queryPoi(final Context context, final long poiId, final boolean searchFrom) {
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_QUERY_POI);
        // SILENT is always true here, and handleActionQueryPoi treats true as "broadcast the
        // result". For example, queryPoi(ctx, 42, true) produces the bundle {POIID=42,
        // SILENT=true, SEARCH_FROM=true}. With searchFrom false the SEARCH_FROM key is left out,
        // and the handler's default of false applies.
        if (searchFrom) {
            intent.putExtra(EXTRA_PARAM_BUNDLE, MapUtils.bundleOf(
                    new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT, EXTRA_PARAM_SEARCH_FROM},
                    poiId, true, true));
        } else {
            intent.putExtra(EXTRA_PARAM_BUNDLE, MapUtils.bundleOf(
                    new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT},
                    poiId, true));
        }
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a request to fetch a single POI from the server.
     */
    public static void queryPoiOnServer(final Context context, final long poiId) {
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_QUERY_POI_ON_SERVER);
        // The handler passes this id to requestPoi, which only inserts a row and sends no result
        // broadcast.
        intent.putExtra(EXTRA_PARAM_BUNDLE, MapUtils.newBundle(EXTRA_PARAM_POIID, poiId));
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a query for the POIs inside the given bounds.
     */
    public static void queryInBounds(final Context context, final LatLonBounds latLonBounds, final double showWithMaxVisibility) {
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_QUERY_IN_BOUNDS);
        // The keys map as follows: N to northeast latitude, E to northeast longitude, S to
        // southwest latitude and W to southwest longitude. onHandleWork rebuilds the bounds with
        // (S, W) as the southwest corner and (N, E) as the northeast corner. The SHOW key carries
        // the maximum visibility as a double, not a boolean.
        intent.putExtra(
                EXTRA_PARAM_BUNDLE,
                MapUtils.bundleOf(
                        new String[]{
                                EXTRA_PARAM_LATLONBOUNDS_N,
                                EXTRA_PARAM_LATLONBOUNDS_E,
                                EXTRA_PARAM_LATLONBOUNDS_S,
                                EXTRA_PARAM_LATLONBOUNDS_W,
                                EXTRA_PARAM_SHOW
                        },
                        latLonBounds.northeast.latitude,
                        latLonBounds.northeast.longitude,
                        latLonBounds.southwest.latitude,
                        latLonBounds.southwest.longitude,
                        showWithMaxVisibility
                ));
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a query for a single POI without broadcasting the result.
     */
    public static void queryPoiNotSilent(final Context context, final long poiId) {
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_QUERY_POI);
        // With SILENT false, handleActionQueryPoi still queries the local row and may still query
        // the server, but neither path broadcasts a result.
        intent.putExtra(EXTRA_PARAM_BUNDLE, MapUtils.bundleOf(new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT}, poiId, false));
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues a visibility change for one POI category. A chainID above zero targets that chain
     * alone. Other chainID values select the chain-wide or remainder rules that
     * applyCategoryVisibility defines for each type. The handler ignores the request when type is
     * -1.
     */
    public static void updateCategoryVisibility(final Context context, final int type, final int chainID, final boolean visible) {
        Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, PoiJobIntentService.class);
        intent.setAction(ACTION_UPDATE_CATEGORY_VISIBILITY);
        intent.putExtra(
                EXTRA_PARAM_BUNDLE,
                MapUtils.bundleOf(
                        new String[]{
                                EXTRA_PARAM_TYPE,
                                EXTRA_PARAM_CHAIN_ID,
                                EXTRA_PARAM_SHOW
                        },
                        type, chainID, visible
                ));
        enqueueWork(appContext, PoiJobIntentService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        try {
            // Custom Parcelables inside the extras, such as LatLon, can only be unparceled with
            // the app's class loader, so it is set before any bundle is read.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            final String action = intent.getAction();
            // The cancel action is checked before the cancellation flag. It is the only action
            // that still runs while cancelled is true, which is how the flag gets cleared.
            if (ACTION_CANCEL_INTENTS.equals(action)) {
                synchronized (cancelLock) {
                    cancelled = false;
                }
            } else if (isNotCancelled()) {
                if (ACTION_UPDATE_CATEGORY_VISIBILITY.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        // -1 serves as the "missing" marker for the type, so a request without
                        // EXTRA_PARAM_TYPE is dropped. The chain id is passed through with the
                        // same -1 default.
                        final int type = bundle.getInt(EXTRA_PARAM_TYPE, -1);
                        final boolean visible = bundle.getBoolean(EXTRA_PARAM_SHOW, false);
                        if (type != -1) {
                            applyCategoryVisibility(type, bundle.getInt(EXTRA_PARAM_CHAIN_ID, -1), visible);
                        }
                    }
                } else if (ACTION_UPDATE_CORRIDOR.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        handleActionUpdateCorridor(bundle.getBoolean(EXTRA_PARAM_SHOW, false));
                    }
                } else if (ACTION_QUERY_POI_ON_SERVER.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        // A missing id is passed on as -1, and requestPoi then inserts at path
                        // "poiid/-1".
                        requestPoi(bundle.getLong(EXTRA_PARAM_POIID, -1));
                    }
                } else if (ACTION_QUERY_POI.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        handleActionQueryPoi(
                                bundle.getLong(EXTRA_PARAM_POIID, -1),
                                bundle.getBoolean(EXTRA_PARAM_SILENT, true),
                                bundle.getBoolean(EXTRA_PARAM_SEARCH_FROM, false));
                    }
                } else if (ACTION_QUERY_POI_AMENITIES.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        handleActionQueryPoiAmenities(bundle.getLong(EXTRA_PARAM_POIID, -1));
                    }
                } else if (ACTION_QUERY_CATEGORIES.equals(action)) {
                    handleActionQueryCategories();
                } else if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        // Integer.MAX_VALUE is a marker that no real latitude or longitude can
                        // reach. All four sides must be present, or the bounds query is skipped.
                        double n = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_N, Integer.MAX_VALUE);
                        double e = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_E, Integer.MAX_VALUE);
                        double s = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_S, Integer.MAX_VALUE);
                        double w = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_W, Integer.MAX_VALUE);
                        if (n != Integer.MAX_VALUE && e != Integer.MAX_VALUE && s != Integer.MAX_VALUE && w != Integer.MAX_VALUE) {
                            handleActionQueryInBounds(
                                    new LatLonBounds(
                                            new LatLon(s, w),
                                            new LatLon(n, e)
                                    ),
                                    bundle.getDouble(EXTRA_PARAM_SHOW, 0.0)
                            );
                        }
                    }
                } else if (ACTION_QUERY_POI_TYPE_IN_RANGE.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        // The nested bundle needs its own class loader before LatLon values can be
                        // read back from it.
                        bundle.setClassLoader(LatLon.class.getClassLoader());
                        Parcelable parcelable = bundle.getParcelable(EXTRA_PARAM_LATLON);
                        // The instanceof checks reject both absent values and values of the wrong
                        // type. Both the centre point and the target point must be LatLon,
                        // otherwise nothing is queried.
                        if (parcelable instanceof LatLon) {
                            LatLon latLon1 = (LatLon) parcelable;
                            parcelable = bundle.getParcelable(EXTRA_PARAM_LATLON_TO);
                            if (parcelable instanceof LatLon) {
                                LatLon latLon2 = (LatLon) parcelable;
                                // A missing radius or speed arrives as -1.0f. A negative speed
                                // leaves the corridor search at
                                // EXTRA_VALUE_NEARBY_POI_MAX_DISTANCE, and a missing type array
                                // makes the handler return without broadcasting.
                                handleActionQueryPoiTypeInRange(
                                        latLon1,
                                        bundle.getFloat(EXTRA_PARAM_RADIUS, -1.0f),
                                        bundle.getIntArray(EXTRA_PARAM_TYPE),
                                        latLon2,
                                        bundle.getFloat(EXTRA_PARAM_SPEED, -1.0f)
                                );
                            }
                        }
                    }
                } else if (ACTION_GET_PLACE_BY_ID.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        // The request code is boxed only when the key is present, and is null
                        // otherwise. getPlaceById then echoes it back only in the first case, so
                        // receivers can match replies to requests.
                        getPlaceById(
                                bundle.getString(EXTRA_PARAM_PLACE_ID),
                                bundle.containsKey(EXTRA_PARAM_REQUEST_CODE) ? bundle.getLong(EXTRA_PARAM_REQUEST_CODE, 0) : null
                        );
                    }
                } else if (ACTION_IS_POI_ON_ROUTE.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                    if (bundle != null) {
                        ArrayList<Bundle> bundles = bundle.getParcelableArrayList(EXTRA_PARAM_BUNDLES);
                        // A missing or empty list skips the filter entirely, so no
                        // BROADCAST_EXTRA_RESULT_POIS_ON_ROUTE broadcast is sent in that case.
                        if (bundles != null && !bundles.isEmpty()) {
                            filterPoisOnRoute(
                                    bundles,
                                    bundle.getDouble(EXTRA_PARAM_RADIUS, -1.0)
                            );
                        }
                    }
                }
            }
            // The class loader is reset only on the normal path. When BadParcelableException is
            // thrown, this line is skipped.
            intent.setExtrasClassLoader(null);
        } catch (BadParcelableException e) {
            CrashHandler crashHandler = new CrashHandler(this);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(e, true);
        }
    }

    /**
     * Turns the first row of a POI cursor into a result intent. The POI id is always set. The
     * TeltaVex place, the amenities and the icon resource are added only when both coordinates are
     * non-null. Columns are matched by name, so the caller's projection decides which builder
     * fields get filled, and any unknown column is ignored.
     */
    public final Intent buildPoiIntent(final long poiID,
                                       final Cursor cursorRef) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(BROADCAST_EXTRA_RESULT_POIID, poiID);
        // An empty or null cursor yields an intent that carries only BROADCAST_EXTRA_RESULT_POIID.
        // Receivers can use this to tell that the lookup found nothing.
        if (MapUtils.moveToFirstSafe(cursorRef)) {
            TeltaVex.Builder builder = new TeltaVex.Builder();
            // This builder is created only when the first non-null amenity column is seen. If all
            // amenity columns are null, no amenities extra is attached.
            PoiAmenities.Builder aBuilder = null;
            int colCount = cursorRef.getColumnCount();
            Double latitude = null;
            Double longitude = null;
            int type = 0;
            String name = null;
            Double fuzzy = null;
            Integer chain = null;
            for (int i = 0; i < colCount; i++) {
                String colName = cursorRef.getColumnName(i);
                switch (colName) {
                    // The coordinates are kept as boxed values so that a NULL column stays null. A
                    // NULL coordinate blocks the whole place extra further below.
                    case "_data1":
                        if (!cursorRef.isNull(i)) {
                            latitude = cursorRef.getDouble(i);
                        }
                        break;
                    case "_data2":
                        if (!cursorRef.isNull(i)) {
                            longitude = cursorRef.getDouble(i);
                        }
                        break;
                    case "_data3":
                        name = cursorRef.getString(i);
                        builder.name = name;
                        break;
                    case "_data6":
                        builder.address = cursorRef.getString(i);
                        break;
                    case "_data13":
                        builder.phone = cursorRef.getString(i);
                        break;
                    case "_data9":
                        builder.locality = cursorRef.getString(i);
                        break;
                    case "_data10":
                        builder.region = cursorRef.getString(i);
                        break;
                    case "_data11":
                        builder.postalCode = cursorRef.getString(i);
                        break;
                    case "_data15":
                        builder.id = cursorRef.getString(i);
                        break;
                    case "_data22":
                        if (!cursorRef.isNull(i)) {
                            chain = cursorRef.getInt(i);
                        }
                        break;
                    case "_data23":
                        // A NULL type reads back as 0 through getInt, which matches neither
                        // POI_MILE_MARKER_ID nor any special case.
                        type = cursorRef.getInt(i);
                        break;
                    case "_data27":
                        if (!cursorRef.isNull(i)) {
                            fuzzy = cursorRef.getDouble(i);
                        }
                        break;

                    // The boolean amenities are false only for the exact string "0". Any other
                    // non-null value, such as "1" or "yes", counts as true.
                    case "_data100":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            aBuilder.hasWifi = !"0".equals(cursorRef.getString(i));
                        }
                        break;
                    case "_data101":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            aBuilder.hasTSE = !"0".equals(cursorRef.getString(i));
                        }
                        break;
                    case "_data102":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            aBuilder.hasTruckScales = !"0".equals(cursorRef.getString(i));
                        }
                        break;
                    case "_data103":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            aBuilder.hasTruckRepairs = !"0".equals(cursorRef.getString(i));
                        }
                        break;
                    case "_data104":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            aBuilder.hasTruckWash = !"0".equals(cursorRef.getString(i));
                        }
                        break;
                    case "_data105":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            // Numeric amenity columns are stored as text and parsed. A value that
                            // does not parse, such as "n/a", is logged and leaves that builder
                            // field at its default, while the other amenities are still filled.
                            try {
                                aBuilder.showerStalls = Integer.parseInt(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data106":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.parkingSpaces = Integer.parseInt(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data106a":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.parkingSpacesAvailable = Integer.parseInt(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data106b":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.parkingSpacesTimestamp = Long.parseLong(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data107":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.restaurants = cursorRef.getString(i);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data108":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.gasPriceUnleaded = Double.parseDouble(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data109":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.gasPriceMidgrade = Double.parseDouble(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data110":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.gasPricePremium = Double.parseDouble(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data111":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.gasPriceDiesel = Double.parseDouble(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data200":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.surveyIsOpen = Integer.parseInt(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "_data201":
                        if (!cursorRef.isNull(i)) {
                            if (aBuilder == null) {
                                aBuilder = new PoiAmenities.Builder();
                            }
                            try {
                                aBuilder.surveyTimestamp = Long.parseLong(cursorRef.getString(i));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
            // Both coordinates are required. A row with a NULL latitude or longitude produces no
            // TeltaVex, no amenities and no icon, only the POI id.
            if (latitude != null && longitude != null) {
                // POI_MILE_MARKER_ID POIs with a non-empty name get that name formatted through
                // the route_instr_mile_marker string resource. Other types keep the raw name.
                if (type == POI_MILE_MARKER_ID && !TextUtils.isEmpty(name)) {
                    builder.name = getString(R.string.route_instr_mile_marker, name);
                }
                builder.position = new LatLon(latitude, longitude);
                intent.putExtra(BROADCAST_EXTRA_RESULT_TELTAVEX, builder.build());
                if (aBuilder != null) {
                    intent.putExtra(BROADCAST_EXTRA_RESULT_AMENITIES, aBuilder.build());
                }
                // The icon resource is attached only when the row's _data27 value is NULL or
                // exactly 100.0, or when a route is loaded. A missing chain is passed to
                // getPoiIconRes as -1.
                if (fuzzy == null || fuzzy == 100.0 || RouteRepository.getInstance2().hasRoute()) {
                    intent.putExtra(BROADCAST_EXTRA_RESULT_RESID,
                            MapUtils.getPoiIconRes(chain == null ? -1 : chain, type));
                }
            }
        }
        return intent;
    }

    /**
     * Fetches a place from the Google Places API and broadcasts it. The broadcast is always sent,
     * even when the subscription check fails or the fetch throws. In those cases it simply lacks
     * BROADCAST_EXTRA_RESULT_PLACE, so receivers detect failure by that extra's absence.
     */
    public final void getPlaceById(final String placeId, final Long requestCode) {
        final Intent intent = new Intent(ACTION_BROADCAST);
        // The Places request is made only when the subscription status is 1. For any other status,
        // only the request code, if any, is broadcast.
        if (RouteRepository.getInstance2().checkSubscription(SUBSCRIPTION).status == 1) {
            // Places must be initialized with the API key before createClient can be called.
            // Checking first avoids re-initializing on every request.
            if (!Places.isInitialized()) {
                Places.initialize(this, getString(R.string.places_api_key));
            }
            // The field list limits the fetched Place to id, coordinates, name, address, photo
            // metadata and viewport. Reading any other field from the result will not yield data.
            final PlacesClient placesClient = Places.createClient(this);
            final FetchPlaceRequest fetchRequest = FetchPlaceRequest.builder(
                    placeId,
                    Arrays.asList(
                            Place.Field.ID,
                            Place.Field.LAT_LNG,
                            Place.Field.NAME,
                            Place.Field.ADDRESS,
                            Place.Field.PHOTO_METADATAS,
                            Place.Field.VIEWPORT
                    )
            ).build();
            //noinspection EmptyCatchBlock
            try {
                // Tasks.await blocks this worker thread until the fetch completes, which is only
                // allowed off the main thread. That holds here because onHandleWork runs in the
                // background.
                FetchPlaceResponse fetchResponse = Tasks.await(placesClient.fetchPlace(fetchRequest));
                intent.putExtra(BROADCAST_EXTRA_RESULT_PLACE, fetchResponse.getPlace());
            } catch (ExecutionException | InterruptedException e) {
            }
        }
        if (requestCode != null) {
            intent.putExtra(BROADCAST_EXTRA_RESULT_REQUEST_CODE, requestCode.longValue());
        }
        // This sends directly through LocalBroadcastManager rather than through broadcast(), so
        // the cancellation flag is not checked again here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Keeps the candidate bundles whose place lies near the loaded route and broadcasts them as
     * BROADCAST_EXTRA_RESULT_POIS_ON_ROUTE, in their original order. Each bundle must carry a
     * TeltaVex place under BROADCAST_EXTRA_RESULT_TELTAVEX, and may carry its type under
     * BROADCAST_EXTRA_RESULT_TYPE.
     */
    public final void filterPoisOnRoute(final List<Bundle> arrayList,
                                        final double radius) {
        RouteRepository repository = RouteRepository.getInstance2();
        // Without a route nothing is broadcast at all, not even an empty list. Receivers waiting
        // for a reply in that state get none.
        if (!repository.hasRoute()) {
            return;
        }
        final ArrayList<Bundle> onRoute = new ArrayList<>();
        for (Bundle bundle : arrayList) {
            TeltaVex place = bundle.getParcelable(BROADCAST_EXTRA_RESULT_TELTAVEX);
            // Places without an id are skipped, because the id is needed for the server lookup
            // below.
            if (place != null && !TextUtils.isEmpty(place.id)) {
                int type = bundle.getInt(BROADCAST_EXTRA_RESULT_TYPE, -1);
                LatLon latLon = place.position;
                // The first element of the result is compared with radius, and the fourth must be
                // below 180.0. For example, with radius 50, a result of {30, _, _, 90} keeps the
                // place, while {30, _, _, 200} or {60, …} drops it.
                double[] distances = repository.findNearestPoint(
                        latLon.latitude,
                        latLon.longitude
                );
                if (distances != null && distances[0] <= radius) {
                    if (distances[3] < 180.0) {
                        // For type 9710 the survey columns are read through the poiid_server path,
                        // and added to the caller's own bundle when they are non-null. The input
                        // bundle is therefore modified in place.
                        if (9710 == type) {
                            final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                                    .appendPath("poiid_server")
                                    .appendPath(place.id);

                            final Uri uri = builder.build();
                            final Cursor cursor = getContentResolver().query(
                                    uri,
                                    new String[]{
                                            "_data200",
                                            "_data201"
                                    },
                                    null,
                                    null,
                                    null
                            );
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        int indexOfSurveyIsOpen = cursor.getColumnIndexOrThrow("_data200");
                                        int indexOfSurveyTimestamp = cursor.getColumnIndexOrThrow("_data201");
                                        Integer isOpen = cursor.isNull(indexOfSurveyIsOpen) ? null : cursor.getInt(indexOfSurveyIsOpen);
                                        Long timestamp = cursor.isNull(indexOfSurveyTimestamp) ? null : cursor.getLong(indexOfSurveyTimestamp);
                                        if (isOpen != null) {
                                            bundle.putInt(BROADCAST_EXTRA_RESULT_SURVEY_IS_OPEN, isOpen);
                                        }
                                        if (timestamp != null) {
                                            bundle.putLong(BROADCAST_EXTRA_RESULT_SURVEY_TIMESTAMP, timestamp);
                                        }
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                        // Places that pass the distance and angle checks are kept whether or not
                        // the survey lookup found a row.
                        onRoute.add(bundle);
                    }
                }
            }
        }
        // The list is broadcast even when it is empty, and it bypasses the cancellation check in
        // broadcast().
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putParcelableArrayListExtra(BROADCAST_EXTRA_RESULT_POIS_ON_ROUTE, onRoute);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Refreshes every POI category the provider lists for the hashed serial. For each row it
     * announces the start, inserts the type and its _data24 value, reapplies the saved visibility
     * for that type's chains, and announces progress. After the last row it recomputes the
     * corridor quietly and sends a final update carrying type 0.
     */
    public final void handleActionQueryCategories() {
        final long startTime = SystemClock.elapsedRealtime();
        final String hashedSerial = RouteRepository.getInstance2().getHashedSerial(SUBSCRIPTION);
        // The hashed serial travels as a query parameter on the category URI. The same URI is used
        // again for the insert of each category.
        final Uri typeUri = PoiContract.PoiColumns.POI_CATEGORY_URI.buildUpon().appendQueryParameter("PARAM_SERIAL", hashedSerial).build();
        final ContentResolver resolver = getContentResolver();
        final Cursor cursor = resolver.query(typeUri, null, null, null, null);
        if (cursor != null) {
            try {
                // An empty or unreadable category cursor produces no broadcasts and skips the
                // corridor update.
                if (MapUtils.moveToFirstSafe(cursor)) {
                    do {
                        try {
                            long callTime = SystemClock.elapsedRealtime();
                            // getColumnIndexOrThrow throws IllegalArgumentException when a column
                            // is missing. The catch below logs it and moves on to the next
                            // category instead of aborting the loop.
                            int type = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));

                            // This start broadcast carries the type without a progress value.
                            // Receivers can recognise the start of a category by that missing
                            // progress extra.
                            broadcast(new Intent(PoiJobIntentService.ACTION_BROADCAST)
                                    .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE, type));

                            Log.i(TAG, String.format(Locale.US, "Start %d", type));

                            ContentValues cValues = new ContentValues(2);
                            cValues.put("_data23", type);
                            cValues.put("_data24", cursor.getLong(cursor.getColumnIndexOrThrow("_data24")));

                            // A null result from insert means the provider did not store the
                            // category. Progress -1 is then broadcast, and the visibility pass for
                            // that type is skipped.
                            Uri resUri = resolver.insert(typeUri, cValues);
                            if (resUri == null) {

                                broadcast(new Intent(PoiJobIntentService.ACTION_BROADCAST)
                                        .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE,
                                                type)
                                        .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE_PROGRESS, -1));

                            } else {
                                // These chain lists must stay in step with the NOT IN lists in
                                // applyCategoryVisibility. For 9720, chain 2704 and the -1
                                // remainder call split the rows in two. For 9522, the seven named
                                // chains and the chain-0 remainder split them in eight. Every
                                // other type is updated as a whole with chain -1.
                                switch (type) {
                                    case 9720:
                                        applyCategoryVisibility(type, 2704, PoiSettingsFragment.isPoiEnabled(this, type, 2704));
                                        applyCategoryVisibility(type, -1, PoiSettingsFragment.isPoiEnabled(this, type, null));
                                        break;
                                    case 9522:
                                        applyCategoryVisibility(type, 573, PoiSettingsFragment.isPoiEnabled(this, type, 573));
                                        applyCategoryVisibility(type, 138, PoiSettingsFragment.isPoiEnabled(this, type, 138));
                                        applyCategoryVisibility(type, 4798, PoiSettingsFragment.isPoiEnabled(this, type, 4798));
                                        applyCategoryVisibility(type, 9900000, PoiSettingsFragment.isPoiEnabled(this, type, 9900000));
                                        applyCategoryVisibility(type, 5001, PoiSettingsFragment.isPoiEnabled(this, type, 5001));
                                        applyCategoryVisibility(type, 5002, PoiSettingsFragment.isPoiEnabled(this, type, 5002));
                                        applyCategoryVisibility(type, 21, PoiSettingsFragment.isPoiEnabled(this, type, 21));
                                        applyCategoryVisibility(type, 0, PoiSettingsFragment.isPoiEnabled(this, type, 0));
                                        break;
                                    default:
                                        applyCategoryVisibility(type, -1, PoiSettingsFragment.isPoiEnabled(this, type, null));
                                        break;
                                }
                                // Progress 100 is sent only after the visibility updates for this
                                // type have run.
                                broadcast(new Intent(PoiJobIntentService.ACTION_BROADCAST)
                                        .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE,
                                                type)
                                        .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE_PROGRESS, 100));
                            }
                            Log.i(TAG, String.format(Locale.US, "End %d: %.1f sec",
                                    type, (SystemClock.elapsedRealtime() - callTime) / 1000.0));

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SQLiteFullException e) {
                            broadcast(new Intent(ACTION_BROADCAST_ERROR)
                                    .putExtra(BROADCAST_EXTRA_ERROR_EXCEPTION, e));
                            return;
                        }
                    } while (cursor.moveToNext());
                    Log.i(TAG, String.format(Locale.US, "Total: %.1f sec", (SystemClock.elapsedRealtime() - startTime) / 1000.0));
                    // The corridor is recalculated with returnCount false, so no corridor start or
                    // count broadcast accompanies a category refresh.
                    handleActionUpdateCorridor(false);

                    // A category update with type 0 is sent after all rows have been processed.
                    broadcast(new Intent(PoiJobIntentService.ACTION_BROADCAST)
                            .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CATEGORY_UPDATE, 0));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Answers a single-POI query from the local row when that row is fresh, and falls back to the
     * server when the row is missing, stale or of a type that is always refreshed. The silent flag
     * decides whether any result is broadcast. When it is true, a fresh row can produce one
     * broadcast and a stale row two: the local one first, then one from the server.
     */
    public final void handleActionQueryPoi(final long poiID,
                                           final boolean silent,
                                           final boolean searchAlong) {
        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("poiid")
                .appendPath(Long.toString(poiID));

        final Uri uri = builder.build();
        // This projection must include every column buildPoiIntent maps, plus _data25, which is
        // the timestamp used for the age check. The same array is reused for the server query.
        final String[] fields = {"_data1",
                "_data2",
                "_data3",
                "_data6",
                "_data9",
                "_data10",
                "_data11",
                "_data13",
                "_data15",
                "_data23",
                "_data22",
                "_data27",
                "_data25",
                "_data100",
                "_data101",
                "_data102",
                "_data103",
                "_data104",
                "_data105",
                "_data106",
                "_data106a",
                "_data106b",
                "_data107",
                "_data108",
                "_data109",
                "_data110",
                "_data111",
                "_data200",
                "_data201",
        };
        final Cursor cursor = getContentResolver().query(uri, fields, null, null, null);
        // A null cursor means the local lookup could not run at all, so the server path is taken
        // directly.
        if (cursor == null) {
            queryPoiFromServer(poiID, fields, silent, searchAlong);
        } else {
            try {
                // The flag starts true so that an empty cursor, meaning no local row, falls
                // through to the server query.
                boolean fetchOnServer = true;
                if (MapUtils.moveToFirstSafe(cursor)) {
                    fetchOnServer = false;
                    int columnTimestamp = cursor.getColumnIndexOrThrow("_data25");
                    boolean noTimestamp = cursor.isNull(columnTimestamp);
                    // A row is stale when _data25 is NULL or older than MAX_AGE_MILLIS. For
                    // example, if MAX_AGE_MILLIS were one day, a row stamped two days ago would
                    // trigger a server fetch, although the local data is still broadcast first.
                    if (noTimestamp || System.currentTimeMillis() - cursor.getLong(columnTimestamp) > PoiContract.PoiColumns.MAX_AGE_MILLIS) {
                        fetchOnServer = true;
                    } else {
                        int columnType = cursor.getColumnIndexOrThrow("_data23");
                        long type = cursor.getLong(columnType);
                        // Rows of type 9522 or 9710 always trigger a server fetch, even when
                        // fresh, on top of the local broadcast.
                        if (9522 == type || 9710 == type) {
                            fetchOnServer = true;
                        }
                    }
                    if (silent) {
                        Intent intent;
                        // A row without a timestamp is not converted into a place. Only the id is
                        // sent, with POIID_SERVER 2, and the server result follows.
                        if (noTimestamp) {
                            intent = new Intent(ACTION_BROADCAST).putExtra(
                                    BROADCAST_EXTRA_RESULT_POIID, poiID).putExtra(
                                    BROADCAST_EXTRA_RESULT_POIID_SERVER,
                                    2);
                        } else {
                            intent = buildPoiIntent(poiID, cursor);
                        }
                        // Every local broadcast echoes searchAlong under
                        // BROADCAST_EXTRA_RESULT_SEARCH_FROM, so receivers can route the reply to
                        // the search that started it.
                        broadcast(intent.putExtra(BROADCAST_EXTRA_RESULT_SEARCH_FROM, searchAlong));
                    }
                }
                if (fetchOnServer) {
                    queryPoiFromServer(poiID, fields, silent, searchAlong);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Reads only the amenity columns of one POI and broadcasts them under
     * BROADCAST_EXTRA_RESULT_POIID_AMENITY. A broadcast is sent whenever the row exists, even if
     * all amenities are NULL. When there is no row, nothing is sent.
     */
    public final void handleActionQueryPoiAmenities(final long poiID) {
        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("poiid")
                .appendPath(Long.toString(poiID));

        final Uri uri = builder.build();
        // The parsing below follows the same rules as buildPoiIntent. A change to one of them must
        // be mirrored in the other, so that both broadcasts agree.
        final String[] fields = {"_data100",
                "_data101",
                "_data102",
                "_data103",
                "_data104",
                "_data105",
                "_data106",
                "_data106a",
                "_data106b",
                "_data107",
                "_data108",
                "_data109",
                "_data110",
                "_data111",
                "_data200",
                "_data201",
        };
        final Cursor cursor = getContentResolver().query(uri, fields, null, null, null);
        if (cursor != null) {
            try {
                if (MapUtils.moveToFirstSafe(cursor)) {
                    Intent intent = new Intent(ACTION_BROADCAST).putExtra(
                            BROADCAST_EXTRA_RESULT_POIID_AMENITY, poiID);
                    PoiAmenities.Builder aBuilder = null;

                    int colCount = cursor.getColumnCount();
                    for (int i = 0; i < colCount; i++) {
                        String colName = cursor.getColumnName(i);
                        switch (colName) {
                            case "_data100":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    aBuilder.hasWifi = !"0".equals(cursor.getString(i));
                                }
                                break;
                            case "_data101":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    aBuilder.hasTSE = !"0".equals(cursor.getString(i));
                                }
                                break;
                            case "_data102":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    aBuilder.hasTruckScales = !"0".equals(cursor.getString(i));
                                }
                                break;
                            case "_data103":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    aBuilder.hasTruckRepairs = !"0".equals(cursor.getString(i));
                                }
                                break;
                            case "_data104":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    aBuilder.hasTruckWash = !"0".equals(cursor.getString(i));
                                }
                                break;
                            case "_data105":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.showerStalls = Integer.parseInt(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data106":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.parkingSpaces = Integer.parseInt(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data106a":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data106b":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data107":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.restaurants = cursor.getString(i);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data108":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.gasPriceUnleaded = Double.parseDouble(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data109":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.gasPriceMidgrade = Double.parseDouble(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data110":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.gasPricePremium = Double.parseDouble(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data111":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.gasPriceDiesel = Double.parseDouble(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data200":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.surveyIsOpen = Integer.parseInt(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "_data201":
                                if (!cursor.isNull(i)) {
                                    if (aBuilder == null) {
                                        aBuilder = new PoiAmenities.Builder();
                                    }
                                    try {
                                        aBuilder.surveyTimestamp = Long.parseLong(cursor.getString(i));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }
                    if (aBuilder != null) {
                        intent.putExtra(BROADCAST_EXTRA_RESULT_AMENITIES, aBuilder.build());
                    }
                    // This checks the cancellation flag the same way broadcast() does, just
                    // sending directly.
                    if (isNotCancelled()) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Inserts an empty row for the POI so the provider fetches it.
     */
    public final void requestPoi(final long poiID) {
        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("poiid")
                .appendPath(Long.toString(poiID));

        final Uri uri = builder.build();

        try {
            // Null ContentValues are passed to insert, so only the URI's POI id reaches the
            // provider. Nothing is broadcast on success.
            getContentResolver().insert(uri, null);
        } catch (SQLiteFullException e) {
            broadcast(new Intent(ACTION_BROADCAST_ERROR)
                    .putExtra(BROADCAST_EXTRA_ERROR_EXCEPTION, e));
        }
    }

    /**
     * Query server for a single POI
     */
    public final void queryPoiFromServer(final long poiID,
                                         final String[] fields,
                                         final boolean broadcast,
                                         final boolean searchFrom) {
        // The query runs whether or not broadcast is true, so a non-broadcasting call still goes
        // through the provider's poiid_server path.
        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("poiid_server")
                .appendPath(Long.toString(poiID));

        final Uri uri = builder.build();
        final Cursor cursor = getContentResolver().query(uri, fields, null, null, null);
        // A null cursor is reported with only the id and POIID_SERVER 1. The missing TeltaVex
        // extra tells receivers that the server returned nothing.
        if (cursor == null) {
            if (broadcast) {
                broadcast(new Intent(ACTION_BROADCAST).putExtra(
                        BROADCAST_EXTRA_RESULT_POIID, poiID)
                        .putExtra(BROADCAST_EXTRA_RESULT_POIID_SERVER,
                                1)
                        .putExtra(BROADCAST_EXTRA_RESULT_SEARCH_FROM, searchFrom));
            }
        } else {
            try {
                if (broadcast) {
                    // buildPoiIntent is called even for an empty cursor. In that case the reply
                    // carries the id, POIID_SERVER 1 and SEARCH_FROM, but no place.
                    broadcast(buildPoiIntent(poiID, cursor)
                            .putExtra(BROADCAST_EXTRA_RESULT_POIID_SERVER,
                                    1)
                            .putExtra(BROADCAST_EXTRA_RESULT_SEARCH_FROM, searchFrom));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Loads up to 1000 POIs inside the bounds whose _data27 value does not exceed maxVisibility,
     * stores them in cachedPois, and broadcasts the row count together with maxVisibility under
     * BROADCAST_EXTRA_RESULT_ORIG_ZOOM. The list is replaced only when the cursor is non-null.
     */
    public final void handleActionQueryInBounds(final LatLonBounds params,
                                                final double maxVisibility) {

        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(params.southwest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(params.southwest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(params.northeast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(params.northeast.longitude))
                .appendQueryParameter("PARAM_LIMIT", "1000");

        final Uri uri = builder.build();
        final String selection = "`_data27` <= ?";
        final String[] selectionArgs = {Double.toString(maxVisibility)};
        final String where;
        // With a route loaded, only rows whose _data28 is non-null are returned. Without a route,
        // the visibility filter alone applies.
        if (RouteRepository.getInstance2().hasRoute()) {
            where = String.format("(%s) AND (`%s` IS NOT NULL)", selection, "_data28");
        } else {
            where = selection;
        }
        // Rows are read by position below, in the order latitude, longitude, POI id, chain, type
        // and _data27. Reordering this projection changes what each index means. Rows come sorted
        // by type.
        final Cursor cursor = getContentResolver().query(
                uri,
                new String[]{"_data1",
                        "_data2",
                        "_data15",
                        "_data22",
                        "_data23",
                        "_data27",
                },
                where,
                selectionArgs,
                "_data23");

        if (cursor != null) {
            try {
                final ArrayList<RoutePoint> pois = new ArrayList<>();
                if (MapUtils.moveToFirstSafe(cursor)) {
                    do {
                        double latitude = cursor.getDouble(0);
                        double longitude = cursor.getDouble(1);
                        long poiID = cursor.getLong(2);
                        int chainId = cursor.isNull(3) ? -1 : cursor.getInt(3);
                        int markerId = cursor.getInt(4);
                        // A NULL _data27 value falls back to 4.0 as the accept radius. For other
                        // rows the stored value is used.
                        double acceptRadius = cursor.isNull(5) ? 4.0 : cursor.getDouble(5);
                        // POI_MILE_MARKER_ID rows with chain 9900003 get 2.5 added to the radius
                        // and are dropped if the sum exceeds maxVisibility. For example, a stored
                        // 3.0 passes the SQL filter at maxVisibility 5.0, but 5.5 is over the
                        // limit, so the row is skipped.
                        if (markerId == POI_MILE_MARKER_ID && chainId == 9900003) {
                            acceptRadius += 2.5;
                            if (acceptRadius > maxVisibility) {
                                // In a do-while loop, continue jumps to the moveToNext condition,
                                // so the skipped row is still stepped over.
                                continue;
                            }
                        }
                        pois.add(new RoutePoint(latitude, longitude, poiID, chainId, markerId, acceptRadius));
                    } while (cursor.moveToNext());
                }

                // The old list is cleared before the new one is published, so holders of the old
                // reference see it empty rather than stale.
                synchronized (poisLock) {
                    if (cachedPois != null) {
                        cachedPois.clear();
                    }
                    cachedPois = pois;
                }

                // getCount counts every row the query returned, including any row the loop
                // skipped, so it can be larger than the cachedPois size.
                int count = cursor.getCount();

                broadcast(new Intent(ACTION_BROADCAST)
                        .putExtra(BROADCAST_EXTRA_RESULT_COUNT, count)
                        .putExtra(BROADCAST_EXTRA_RESULT_ORIG_ZOOM, maxVisibility));
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Finds POIs of the requested types around a centre point and broadcasts them as bundles. Each
     * bundle carries a place, a type and a chain, and, when latLonTo is given, the distance and
     * bearing from it. Two types are handled in a separate pass with its own box and the route
     * check.
     */
    public final void handleActionQueryPoiTypeInRange(final LatLon centerMRRS,
                                                      final float radiusM,
                                                      final int[] types,
                                                      final LatLon latLonTo,
                                                      final float ratePH) {
        // With no types, the method returns without a broadcast.
        if (types == null || types.length == 0) {
            return;
        }

        // destinationPoint fills each array as latitude at [0] and longitude at [1], matching how
        // the LatLon constructions read them. Bearings 45 and 225 give the northeast and southwest
        // corners. The box edges therefore lie about 0.707 × radiusM from the centre: a radius of
        // 1000 reaches about 707 in each direction.
        final double[] latlon_n = new double[2], latlon_s = new double[2];
        GeoMath.destinationPoint(
                centerMRRS.latitude,
                centerMRRS.longitude,
                45, radiusM, null, latlon_n);
        GeoMath.destinationPoint(centerMRRS.latitude,
                centerMRRS.longitude,
                225, radiusM, null, latlon_s);
        final LatLonBounds latLonBounds = new LatLonBounds(new LatLon(latlon_s[0], latlon_s[1]), new LatLon(latlon_n[0], latlon_n[1]));

        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(latLonBounds.southwest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(latLonBounds.southwest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(latLonBounds.northeast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(latLonBounds.northeast.longitude));
        // The target coordinates are added to the URI only when latLonTo is present.
        if (latLonTo != null) {
            builder.appendQueryParameter("PARAM_LAT", Double.toString(latLonTo.latitude))
                    .appendQueryParameter("PARAM_LON", Double.toString(latLonTo.longitude));
        }
        final Uri uri = builder.build();

        final ArrayList<String> selectionArgLitsts = new ArrayList<>();
        StringBuilder selectionBuilder = new StringBuilder();
        // These two types are only returned when they lie close to the route
        boolean wantsType10000005 = false;
        boolean wantsType10000009 = false;
        // Ordinary types are joined with OR, one placeholder each. For example, {5, 7} yields
        // "_data23 = ? OR _data23 = ?" with arguments "5" and "7". The two special types only set
        // flags and do not enter this selection.
        for (int type : types) {
            switch (type) {
                case 10000005:
                    wantsType10000005 = true;
                    break;
                case 10000009:
                    wantsType10000009 = true;
                    break;
                default:
                    if (selectionBuilder.length() > 0) {
                        selectionBuilder.append(" OR ");
                    }
                    selectionBuilder.append("_data23").append(" = ?");
                    selectionArgLitsts.add(Integer.toString(type));
                    break;
            }
        }

        int count = 0;
        ArrayList<Bundle> arrayList = null;
        // When only special types were requested, this query is skipped, leaving count at 0 and
        // arrayList null until the corridor pass.
        if (selectionArgLitsts.size() > 0) {
            // The parentheses keep the OR group intact if the provider adds further conditions to
            // the selection.
            selectionBuilder.insert(0, "(").append(")");

            String[] selectionArgs = new String[selectionArgLitsts.size()];
            selectionArgLitsts.toArray(selectionArgs);
            final Cursor cursor = getContentResolver().query(
                    uri,
                    new String[]{"_data1",
                            "_data2",
                            "_data15",
                            "_data23",
                            "_data3",
                            "_data22"
                    },
                    selectionBuilder.toString(),
                    selectionArgs,
                    null);

            if (cursor != null) {
                try {
                    count = cursor.getCount();
                    if (count > 0) {
                        arrayList = new ArrayList<>(count);
                        float[] results = new float[2];
                        if (MapUtils.moveToFirstSafe(cursor)) {
                            do {
                                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                                long poiID = cursor.getLong(cursor.getColumnIndexOrThrow("_data15"));
                                int type = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                String placeName = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                                int chain = cursor.getColumnIndexOrThrow("_data22");
                                Integer chainId = cursor.isNull(chain) ? -1 : cursor.getInt(chain);
                                // A row without a name gets one more provider query through the
                                // poiid_server path, reading only _data3.
                                if (TextUtils.isEmpty(placeName)) {
                                    final Uri.Builder builder1 = PoiContract.PoiColumns.POI_URI.buildUpon()
                                            .appendPath("poiid_server")
                                            .appendPath(Long.toString(poiID));

                                    final Uri newUri = builder1.build();
                                    final Cursor newCursor = getContentResolver().query(
                                            newUri,
                                            new String[]{"_data3"},
                                            null, null, null);
                                    if (newCursor != null) {
                                        try {
                                            if (MapUtils.moveToFirstSafe(newCursor)) {
                                                placeName = newCursor.getString(
                                                        newCursor.getColumnIndexOrThrow("_data3"));
                                            }
                                        } finally {
                                            newCursor.close();
                                        }
                                    }
                                }
                                // Rows still without a name after the server lookup are left out,
                                // and count is decremented so that it keeps matching the list
                                // size.
                                if (!TextUtils.isEmpty(placeName)) {
                                    Bundle bundle = new Bundle();
                                    TeltaVex.Builder gBuilder = new TeltaVex.Builder();
                                    gBuilder.setLatLon(latitude, longitude);
                                    gBuilder.id = Long.toString(poiID);
                                    gBuilder.name = placeName;
                                    bundle.putParcelable(BROADCAST_EXTRA_RESULT_TELTAVEX, gBuilder.build());
                                    // Location.distanceBetween writes the distance in metres to
                                    // results[0] and the initial bearing in degrees to results[1].
                                    // The bearing is normalized before it is stored.
                                    if (latLonTo != null) {
                                        Location.distanceBetween(latLonTo.latitude, latLonTo.longitude, latitude, longitude, results);
                                        bundle.putDouble(BROADCAST_EXTRA_RESULT_DISTANCE, results[0]);
                                        bundle.putFloat(BROADCAST_EXTRA_RESULT_HEADING, GeoMath.normalizeBearing(results[1]));
                                    }
                                    bundle.putInt(BROADCAST_EXTRA_RESULT_TYPE, type);
                                    bundle.putInt(BROADCAST_EXTRA_RESULT_CHAIN_ID, chainId);
                                    arrayList.add(bundle);
                                } else {
                                    --count;
                                }
                            } while (cursor.moveToNext());
                        }
                        // When every row was dropped, the list is set to null, so the broadcast
                        // extra is null rather than an empty list.
                        if (count == 0) {
                            arrayList = null;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // The special types are collected in a fixed order: 10000005 first, then 10000009.
        final ArrayList<Integer> misc = new ArrayList<>();
        if (wantsType10000005) {
            misc.add(10000005);
        }
        if (wantsType10000009) {
            misc.add(10000009);
        }

        if (misc.size() > 0) {
            // The radius is the larger of EXTRA_VALUE_NEARBY_POI_MAX_DISTANCE and 60 times ratePH.
            // For example, ratePH 20 gives 1200, while ratePH 5 (300) or the missing-value -1
            // stays at 500.
            float miscRadius = EXTRA_VALUE_NEARBY_POI_MAX_DISTANCE;
            if (ratePH > 0) {
                miscRadius = Math.max(EXTRA_VALUE_NEARBY_POI_MAX_DISTANCE, (float) (ratePH * 60.0 * 1.0));
            }
            int miscSize = misc.size();
            if (miscSize > 0) {
                int[] otherTypes = new int[miscSize];
                for (int i = 0; i < miscSize; i++) {
                    otherTypes[i] = misc.get(i);
                }
                ArrayList<Bundle> listMileMarkers = null;
                if (otherTypes.length != 0) {

                    // latlon_n and latlon_s are overwritten here, because the first query's bounds
                    // were already copied into its URI.
                    GeoMath.destinationPoint(
                            centerMRRS.latitude,
                            centerMRRS.longitude,
                            45, miscRadius, null, latlon_n);
                    GeoMath.destinationPoint(centerMRRS.latitude,
                            centerMRRS.longitude,
                            225, miscRadius, null, latlon_s);
                    final LatLonBounds bounds = new LatLonBounds(new LatLon(latlon_s[0], latlon_s[1]), new LatLon(latlon_n[0], latlon_n[1]));

                    final Uri.Builder builder1 = PoiContract.PoiColumns.POI_URI.buildUpon()
                            .appendPath("in_bounds")
                            .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                            .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                            .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                            .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude));

                    if (latLonTo != null) {
                        builder1.appendQueryParameter("PARAM_LAT", Double.toString(latLonTo.latitude))
                                .appendQueryParameter("PARAM_LON", Double.toString(latLonTo.longitude));
                    }
                    final Uri uri1 = builder1.build();

                    final ArrayList<String> selectionArgLitsts1 = new ArrayList<>();
                    StringBuilder selectionBuilder1 = new StringBuilder();
                    for (int type : otherTypes) {
                        if (selectionBuilder1.length() > 0) {
                            selectionBuilder1.append(" OR ");
                        }
                        selectionBuilder1.append("_data23").append(" = ?");
                        selectionArgLitsts1.add(Integer.toString(type));
                    }
                    selectionBuilder1.insert(0, "(").append(")");

                    String[] selectionArgs1 = new String[selectionArgLitsts1.size()];
                    selectionArgLitsts1.toArray(selectionArgs1);

                    final Cursor cursor1 = getContentResolver().query(
                            uri1,
                            new String[]{"_data1",
                                    "_data2",
                                    "_data15",
                                    "_data23",
                                    "_data3",
                                    "_data22"
                            },
                            selectionBuilder1.toString(),
                            selectionArgs1,
                            null);

                    if (cursor1 != null) {
                        try {
                            int itemsNum = cursor1.getCount();
                            if (itemsNum > 0) {
                                listMileMarkers = new ArrayList<>(itemsNum);
                                final float[] results = new float[2];
                                RouteRepository repository = RouteRepository.getInstance2();
                                if (MapUtils.moveToFirstSafe(cursor1)) {
                                    do {
                                        double latitude = cursor1.getDouble(cursor1.getColumnIndexOrThrow("_data1"));
                                        double longitude = cursor1.getDouble(cursor1.getColumnIndexOrThrow("_data2"));
                                        double[] distances = repository.findNearestPoint(latitude, longitude);
                                        // Candidates must have a non-null result with more than
                                        // one element, and a first element no larger than
                                        // CORRIDOR_RADIUS (8.0). Any other row is dropped and
                                        // counted down from itemsNum.
                                        if (distances != null && distances.length > 1 && distances[0] <= CORRIDOR_RADIUS) {
                                            long poiID = cursor1.getLong(cursor1.getColumnIndexOrThrow("_data15"));
                                            int type = cursor1.getInt(cursor1.getColumnIndexOrThrow("_data23"));
                                            String placeName = cursor1.getString(cursor1.getColumnIndexOrThrow("_data3"));
                                            int column = cursor1.getColumnIndexOrThrow("_data22");
                                            Integer chainId = cursor1.isNull(column) ? -1 : cursor1.getInt(column);
                                            if (TextUtils.isEmpty(placeName)) {
                                                final Uri.Builder builder2 = PoiContract.PoiColumns.POI_URI.buildUpon()
                                                        .appendPath("poiid_server")
                                                        .appendPath(Long.toString(poiID));

                                                final Uri newUri = builder2.build();
                                                final Cursor newCursor = getContentResolver().query(
                                                        newUri,
                                                        new String[]{"_data3"},
                                                        null, null, null);
                                                if (newCursor != null) {
                                                    try {
                                                        if (MapUtils.moveToFirstSafe(newCursor)) {
                                                            placeName = newCursor.getString(
                                                                    newCursor.getColumnIndexOrThrow("_data3"));
                                                        }
                                                    } finally {
                                                        newCursor.close();
                                                    }
                                                }
                                            }
                                            if (!TextUtils.isEmpty(placeName)) {
                                                Bundle bundle = new Bundle();
                                                TeltaVex.Builder gBuilder = new TeltaVex.Builder();
                                                gBuilder.setLatLon(latitude, longitude);
                                                gBuilder.id = Long.toString(poiID);
                                                gBuilder.name = placeName;
                                                bundle.putParcelable(BROADCAST_EXTRA_RESULT_TELTAVEX, gBuilder.build());
                                                if (latLonTo != null) {
                                                    Location.distanceBetween(latLonTo.latitude, latLonTo.longitude, latitude, longitude, results);
                                                    bundle.putDouble(BROADCAST_EXTRA_RESULT_DISTANCE, results[0]);
                                                    bundle.putFloat(BROADCAST_EXTRA_RESULT_HEADING, GeoMath.normalizeBearing(results[1]));
                                                }
                                                bundle.putInt(BROADCAST_EXTRA_RESULT_TYPE, type);
                                                bundle.putInt(BROADCAST_EXTRA_RESULT_CHAIN_ID, chainId);
                                                listMileMarkers.add(bundle);
                                                new LatLon(latitude, longitude).toString();
                                            } else {
                                                --itemsNum;
                                            }
                                        } else {
                                            --itemsNum;
                                        }
                                    } while (cursor1.moveToNext());
                                }
                                // itemsNum is decremented for every dropped row, so zero here
                                // means nothing survived, and the list is discarded.
                                if (itemsNum == 0) {
                                    listMileMarkers = null;
                                }
                            }
                        } finally {
                            cursor1.close();
                        }
                    }
                }

                // The special-type results are appended after the ordinary ones, and count grows
                // by their number. The final count therefore equals the size of the combined list.
                if (listMileMarkers != null) {
                    count += listMileMarkers.size();
                    if (count > 0) {
                        if (arrayList == null) {
                            arrayList = listMileMarkers;
                        } else {
                            arrayList.addAll(listMileMarkers);
                        }
                    }
                }
            }
        }
        // The broadcast is sent even when both passes found nothing, carrying count 0 and a null
        // list.
        broadcast(new Intent(ACTION_BROADCAST)
                .putExtra(BROADCAST_EXTRA_RESULT_COUNT, count)
                .putParcelableArrayListExtra(BROADCAST_EXTRA_RESULT_BUNDLES, arrayList));
    }

    /**
     * Sets the visibility flag for one POI type, optionally narrowed to a chain, through a
     * provider update whose URI carries PARAM_VISIBILITY as "1" or "0". Hiding also broadcasts the
     * type and chain, so map layers can drop the markers.
     */
    public final void applyCategoryVisibility(final int type,
                                              final int chainID,
                                              final boolean visible) {
        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("type")
                .appendPath(Long.toString(type))
                .appendQueryParameter("PARAM_VISIBILITY",
                        visible ? "1" : "0");
        final Uri uri = builder.build();
        final String[] selectionArgs;
        final String selection;
        // A positive chainID always targets that chain alone, whatever the type. For example,
        // (9522, 573) updates only rows with _data22 = 573.
        if (chainID > 0) {
            selectionArgs = new String[]{Integer.toString(chainID)};
            selection = "_data22 = ?";
        } else if (9720 == type) {
            if (chainID == -1) {
                selectionArgs = new String[]{Integer.toString(2704)};
                selection = "(_data22 NOT IN (?)) OR (_data22 IS NULL)";
            } else {
                selectionArgs = null;
                selection = null;
            }
        } else if (9522 == type && chainID == 0) {
            selectionArgs = new String[]{
                    Integer.toString(573),
                    Integer.toString(138),
                    Integer.toString(4798),
                    Integer.toString(9900000),
                    Integer.toString(5001),
                    Integer.toString(5002),
                    Integer.toString(21)
            };
            selection = "(_data22 NOT IN (?,?,?,?,?,?,?)) OR (_data22 IS NULL)";
        } else {
            selectionArgs = null;
            selection = null;
        }
        try {
            // The update passes null ContentValues; the provider gets the visibility only from
            // PARAM_VISIBILITY in the URI.
            getContentResolver().update(
                    uri,
                    null,
                    selection,
                    selectionArgs
            );
            // Making a category visible sends no broadcast here. Only hiding is announced.
            if (!visible) {
                broadcast(new Intent(ACTION_BROADCAST)
                        .putExtra(BROADCAST_EXTRA_RESULT_CATEGORY_HIDE, type)
                        .putExtra(BROADCAST_EXTRA_RESULT_CATEGORY_CHAIN_HIDE, chainID));
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            broadcast(new Intent(ACTION_BROADCAST_ERROR)
                    .putExtra(BROADCAST_EXTRA_ERROR_EXCEPTION, e));
        }
    }

    /**
     * Asks the provider to recompute the corridor. If any rows changed, it marks type-9710 POIs
     * that already have _data28 set and lie near the route by setting _data28 to 3. returnCount
     * controls only the start and result broadcasts, not the work itself.
     */
    public final void handleActionUpdateCorridor(final boolean returnCount) {
        final Uri.Builder builder = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("corridor");
        final Uri uri = builder.build();
        if (returnCount) {
            broadcast(new Intent(ACTION_BROADCAST)
                    .putExtra(BROADCAST_EXTRA_RESULT_CORRIDOR_START, 1));
        }
        try {
            ContentResolver resolver = getContentResolver();
            // The update passes null values and no selection. The returned count decides whether
            // the marking pass below runs, and it is the value broadcast as
            // BROADCAST_EXTRA_RESULT_COUNT.
            int count = resolver.update(
                    uri,
                    null,
                    null,
                    null
            );
            if (count > 0) {
                Uri.Builder uBuilder = PoiContract.PoiColumns.POI_URI.buildUpon();
                final Uri queryUri = uBuilder.build();
                // This query runs against the base POI URI, without any path, and selects type
                // 9710 rows whose _data28 is non-null.
                final Cursor cursor = resolver.query(
                        queryUri,
                        new String[]{"_id",
                                "_data1",
                                "_data2",},
                        String.format(
                                "(`%s` = ?) AND (`%s` IS NOT NULL)",
                                "_data23",
                                "_data28"
                        ),
                        new String[]{Integer.toString(9710)},
                        null
                );
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            ContentValues cValues = new ContentValues(1);
                            cValues.put("_data28", 3);
                            RouteRepository repository = RouteRepository.getInstance2();
                            StringBuilder selectionBuilder = new StringBuilder();
                            int columnOfId = cursor.getColumnIndexOrThrow("_id");
                            int columnOfLat = cursor.getColumnIndexOrThrow("_data1");
                            int columnOfLon = cursor.getColumnIndexOrThrow("_data2");
                            do {
                                double latitude = cursor.getDouble(columnOfLat);
                                double longitude = cursor.getDouble(columnOfLon);
                                double[] distances = repository.findNearestPoint(latitude, longitude);
                                // A row qualifies when the first element of findNearestPoint is at
                                // most 61.0 and the fourth is below 180.0. For example, {40, _, _,
                                // 90} qualifies, while {40, _, _, 270} does not.
                                if (distances != null && distances[0] <= 61.0) {
                                    if (distances[3] < 180.0) {
                                        if (selectionBuilder.length() > 0) {
                                            selectionBuilder.append(",");
                                        }
                                        selectionBuilder.append(cursor.getLong(columnOfId));
                                    }
                                }
                            } while (cursor.moveToNext());
                            // The ids come from getLong, so the IN list holds only digits and
                            // commas, as in "12,57,90". A single update then marks every
                            // qualifying row at once, and with no qualifying rows the update is
                            // skipped.
                            if (selectionBuilder.length() > 0) {
                                resolver.update(
                                        queryUri,
                                        cValues,
                                        String.format("`%s` in (%s)", "_id", selectionBuilder.toString()),
                                        null
                                );
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // The count reported is the number of rows changed by the corridor update, not the
            // number of rows marked with 3.
            if (returnCount) {
                broadcast(new Intent(ACTION_BROADCAST)
                        .putExtra(BROADCAST_EXTRA_RESULT_CORRIDOR, 1)
                        .putExtra(BROADCAST_EXTRA_RESULT_COUNT, count));
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            broadcast(new Intent(ACTION_BROADCAST_ERROR)
                    .putExtra(BROADCAST_EXTRA_ERROR_EXCEPTION, e));
        }
    }

    /**
     * The flag is read while holding cancelLock, matching the writers in cancelAll and
     * onHandleWork.
     */
    public final boolean isNotCancelled() {
        synchronized (PoiJobIntentService.cancelLock) {
            return !PoiJobIntentService.cancelled;
        }
    }

    /**
     * Every result sent through this method is dropped while the cancellation flag is set. Sending
     * directly through LocalBroadcastManager skips this check.
     */
    public final void broadcast(final Intent intent) {
        if (isNotCancelled()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
