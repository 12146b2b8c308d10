/*
 * Runs background work for load-board data: static helpers pack a request into an Intent and
 * enqueue it, and onHandleWork picks a branch by the Intent's action. Each branch talks to a
 * content provider rooted at TrulosColumns.CONTENT_URI, using a path segment to pick the
 * operation. The branches then report back through a local broadcast under the single
 * RESULT_ACTION, and receivers tell results apart by the extras present. Two branches also replace
 * a static list cache, each guarded by its own lock object, for callers to read after the
 * broadcast arrives.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.TrulosLoad;

import app.billing.RoutePoint;
import app.teltavex.TrulosContract.TrulosColumns;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * JobIntentService runs onHandleWork on a background thread and handles queued Intents one at a
 * time, so the branches below may block on provider queries and network-backed provider calls.
 */
public class TrulosJobIntentService extends JobIntentService {
    /**
     * Prefix for every action and parameter-extra key below, joined with a suffix so keys from
     * different actions cannot collide.
     */
    private final static String ACTION_ROOT = "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service";

    private static final String ACTION_QUERY_LOADBOARDS =
            TextUtils.concat(ACTION_ROOT, ".action.query_loadboards").toString();
    private static final String EXTRA_PARAM_LOAD_ID =
            TextUtils.concat(ACTION_ROOT, ".extra.param_load_id").toString();

    private static final String ACTION_QUERY_LOADBOARDS_IN_BOUNDS =
            TextUtils.concat(ACTION_ROOT, ".action.query_loadboards_in_bounds").toString();
    private static final String EXTRA_PARAM_NORTHEAST_LAT =
            TextUtils.concat(ACTION_ROOT, ".extra.param_northeast_lat").toString();
    private static final String EXTRA_PARAM_NORTHEAST_LON =
            TextUtils.concat(ACTION_ROOT, ".extra.param_northeast_lon").toString();
    private static final String EXTRA_PARAM_SOUTHWEST_LAT =
            TextUtils.concat(ACTION_ROOT, ".extra.param_southwest_lat").toString();
    private static final String EXTRA_PARAM_SOUTHWEST_LON =
            TextUtils.concat(ACTION_ROOT, ".extra.param_southwest_lon").toString();
    /**
     * Shared key: queryLoadboardsInBounds stores a double here, while updateVisibility stores a
     * boolean, and each branch reads it back with the matching typed getter.
     */
    private static final String EXTRA_PARAM_VISIBILITY =
            TextUtils.concat(ACTION_ROOT, ".extra.param_visibility").toString();
    /**
     * Shared by the in-bounds query and the refresh action; both read it as a String, and null or
     * empty means no equipment filter.
     */
    private static final String EXTRA_PARAM_EQUIPMENT =
            TextUtils.concat(ACTION_ROOT, ".extra.param_equipment").toString();

    private static final String ACTION_REFRESH_LOADBOARDS =
            TextUtils.concat(ACTION_ROOT, ".action.refresh_loadboards").toString();
    private static final String EXTRA_PARAM_CENTER_LAT =
            TextUtils.concat(ACTION_ROOT, ".extra.param_center_lat").toString();
    private static final String EXTRA_PARAM_CENTER_LON =
            TextUtils.concat(ACTION_ROOT, ".extra.param_center_lon").toString();
    private static final String EXTRA_PARAM_RADIUS =
            TextUtils.concat(ACTION_ROOT, ".extra.param_radius").toString();
    private static final String EXTRA_PARAM_DATE =
            TextUtils.concat(ACTION_ROOT, ".extra.param_date").toString();

    /**
     * No helper in this class enqueues this action; the branch that handles it expects a String
     * array under EXTRA_PARAM_LOAD_ID.
     */
    private static final String ACTION_QUERY_LOADBOARDS_BY_ID =
            TextUtils.concat(ACTION_ROOT, ".action.query_loadboards_by_id").toString();

    private static final String ACTION_UPDATE_VISIBILITY =
            TextUtils.concat(ACTION_ROOT, ".action.update_visibility").toString();

    /**
     * Every result broadcast uses this one action string, so a receiver must inspect which of the
     * EXTRA_RESULT_* keys are present to know which request finished.
     */
    private static final String RESULT_ACTION =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service";
    // results
    private static final String EXTRA_RESULT_LOAD_ID =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_load_id";
    /**
     * Holds the TrulosLoad built from a single-load query, sent together with
     * EXTRA_RESULT_LOAD_ID.
     */
    private static final String EXTRA_RESULT_LOAD =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_load";
    private static final String EXTRA_RESULT_BOUNDS =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_bounds";
    /**
     * Carries an int count: rows inserted for a refresh (-1 when the provider returned nothing),
     * or rows matched for an in-bounds query.
     */
    private static final String EXTRA_RESULT_COUNT =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_count";
    /**
     * Sent as boolean true only when a by-id query found rows; the rows themselves are in
     * cachedLoadBundles, not in the broadcast.
     */
    private static final String EXTRA_RESULT_LOAD_IDS =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_load_ids";
    private static final String EXTRA_RESULT_UPDATE_VISIBILITY =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_update_visibility";
    private static final String EXTRA_RESULT_ORIG_RADIUS =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_orig_radius";
    //for ACTION_QUERY_LOADBOARDS_IN_BOUNDS
    private static final String EXTRA_RESULT_ORIG_ZOOM =
            "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_orig_zoom";

    /**
     * Replaced by the by-id branch with one Bundle per row; read and swap it while holding
     * bundlesLock.
     */
    public static List<Bundle> cachedLoadBundles;
    public static final Object bundlesLock = new Object();
    /**
     * Replaced by the in-bounds branch with the points found on the last query; read and swap it
     * while holding loadsLock.
     */
    public static List<RoutePoint> cachedLoads;
    public static final Object loadsLock = new Object();

    /**
     * Queues a single-load lookup; the result broadcast arrives only if the provider returns a row
     * for loadId.
     */
    public static void queryLoadboard(Context context, String loadId) {
        // Switching to the application context keeps the queued work from holding the caller's
        // context, such as an Activity.
        context = context.getApplicationContext();
        // All four helpers pass the same job id for this service class, as JobIntentService
        // requires a consistent id per service.
        JobIntentService.enqueueWork(context, TrulosJobIntentService.class, 2147476647,
                new Intent(context, TrulosJobIntentService.class)
                        .setAction(ACTION_QUERY_LOADBOARDS).putExtra(EXTRA_PARAM_LOAD_ID, loadId));
    }

    /**
     * Queues a search of cached loads inside the map rectangle; bounds must carry non-null
     * northeast and southwest corners, since their fields are read here.
     */
    public static void queryLoadboardsInBounds(Context context, LatLonBounds bounds,
                                               double visibility, String equipment) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, TrulosJobIntentService.class);
        intent.setAction(ACTION_QUERY_LOADBOARDS_IN_BOUNDS);
        intent.putExtra(EXTRA_PARAM_NORTHEAST_LAT, bounds.northeast.latitude);
        intent.putExtra(EXTRA_PARAM_NORTHEAST_LON, bounds.northeast.longitude);
        intent.putExtra(EXTRA_PARAM_SOUTHWEST_LAT, bounds.southwest.latitude);
        intent.putExtra(EXTRA_PARAM_SOUTHWEST_LON, bounds.southwest.longitude);
        intent.putExtra(EXTRA_PARAM_VISIBILITY, visibility);
        // A null equipment is stored as is and later means no equipment filter.
        intent.putExtra(EXTRA_PARAM_EQUIPMENT, equipment);

        JobIntentService.enqueueWork(context, TrulosJobIntentService.class, 2147476647, intent);
    }

    /**
     * Queues a server fetch around center; center must be non-null, and radius and date are
     * forwarded to the provider unchanged.
     */
    public static void refreshLoadboards(Context context,
                                         LatLon center, String equipment, int radius, String date) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, TrulosJobIntentService.class);
        intent.setAction(ACTION_REFRESH_LOADBOARDS);
        intent.putExtra(EXTRA_PARAM_CENTER_LAT, center.latitude);
        intent.putExtra(EXTRA_PARAM_CENTER_LON, center.longitude);
        intent.putExtra(EXTRA_PARAM_EQUIPMENT, equipment);
        intent.putExtra(EXTRA_PARAM_RADIUS, radius);
        intent.putExtra(EXTRA_PARAM_DATE, date);

        JobIntentService.enqueueWork(context, TrulosJobIntentService.class, 2147476647, intent);
    }

    /**
     * Queues a visibility switch for load pins; the result carries 1 for true and 0 for false.
     */
    public static void updateVisibility(Context context, boolean visibility) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, TrulosJobIntentService.class);
        intent.setAction(ACTION_UPDATE_VISIBILITY);
        intent.putExtra(EXTRA_PARAM_VISIBILITY, visibility);

        JobIntentService.enqueueWork(context, TrulosJobIntentService.class, 2147476647, intent);
    }

    @SuppressWarnings({"SpellCheckingInspection", "deprecation"})
    @Override
    public void onHandleWork(final Intent intent) {
        LocalBroadcastManager localBroadcastManager;

        final String action = intent.getAction();
        if (ACTION_REFRESH_LOADBOARDS.equals(action)) {
            // Integer.MAX_VALUE marks a missing coordinate
            final double centerLat = intent.getDoubleExtra(EXTRA_PARAM_CENTER_LAT, Integer.MAX_VALUE);
            final double centerLon = intent.getDoubleExtra(EXTRA_PARAM_CENTER_LON, Integer.MAX_VALUE);
            // A missing extra comes back as the default 2147483647.0, which equals
            // Integer.MAX_VALUE after widening, so a request without both center coordinates is
            // dropped and sends no broadcast.
            if (centerLat != Integer.MAX_VALUE && centerLon != Integer.MAX_VALUE) {
                final LatLon center = new LatLon(centerLat, centerLon);
                String equipment = intent.getStringExtra(EXTRA_PARAM_EQUIPMENT);
                // A missing radius becomes 0 and is still sent to the provider.
                int radius = intent.getIntExtra(EXTRA_PARAM_RADIUS, 0);
                String date = intent.getStringExtra(EXTRA_PARAM_DATE);

                // remove old loadboard pins
                {
                    // Expired loads are removed first, before the server fetch below, so stale
                    // pins are gone regardless of whether the fetch succeeds.
                    Uri deleteExpiredLoadsUri = TrulosColumns.CONTENT_URI.buildUpon()
                            .appendPath("delete_expired_loads").build();
                    getContentResolver().delete(deleteExpiredLoadsUri, null, null);
                }

                // -1 stays in place when the provider returns no cursor or an empty one, so
                // receivers can tell "no answer" apart from "zero inserted".
                int loadsInserted = -1;
                // Stays null unless the provider's first row supplies the four bound columns.
                LatLonBounds bounds = null;

                // request new loadboard pins
                {
                    // Null and empty equipment or date both become an empty query parameter; for
                    // example a center of 40.5, -74.2 with radius 50 yields PARAM_LAT=40.5,
                    // PARAM_LON=-74.2, PARAM_RADIUS=50.
                    Uri queryLoadsUri = TrulosColumns.CONTENT_URI.buildUpon()
                            .appendPath("query_loads_from_server")
                            .appendQueryParameter("PARAM_LAT", Double.toString(center.latitude))
                            .appendQueryParameter("PARAM_LON", Double.toString(center.longitude))
                            .appendQueryParameter("PARAM_EQUIPMENT",
                                    TextUtils.isEmpty(equipment) ? "" : equipment)
                            .appendQueryParameter("PARAM_RADIUS", Integer.toString(radius))
                            .appendQueryParameter("PARAM_DATE",
                                    TextUtils.isEmpty(date) ? "" : date).build();
                    Cursor c = getContentResolver().query(queryLoadsUri, null, null, null, null);
                    if (c != null) {
                        try {
                            // Only the first row is read; it carries the insert count and the
                            // extent of the loads.
                            if (MapUtils.moveToFirstSafe(c)) {
                                loadsInserted = c.getInt(c.getColumnIndexOrThrow("loads_inserted"));
                                {
                                    // South and west form the southwest corner and north and east
                                    // the northeast corner, in the same southwest-then-northeast
                                    // order that LatLonBounds takes.
                                    double loadsBoundsSouth = c.getDouble(
                                            c.getColumnIndexOrThrow("_LOADS_BOUNDS_SOUTH"));
                                    double loadsBoundsWest = c.getDouble(
                                            c.getColumnIndexOrThrow("_LOADS_BOUNDS_WEST"));
                                    double loadsBoundsNorth = c.getDouble(
                                            c.getColumnIndexOrThrow("_LOADS_BOUNDS_NORTH"));
                                    double loadsBoundsEast = c.getDouble(
                                            c.getColumnIndexOrThrow("_LOADS_BOUNDS_EAST"));

                                    bounds = new LatLonBounds(
                                            new LatLon(loadsBoundsSouth, loadsBoundsWest),
                                            new LatLon(loadsBoundsNorth, loadsBoundsEast));
                                }

                                // Turns the load layer's POI visibility on only when at least one
                                // load was inserted, so a zero or -1 result leaves the setting
                                // alone.
                                if (loadsInserted > 0) {
                                    SettingsPrefs.setPoiVisibility(this, 10000004, null, true);
                                }
                            }
                        } finally {
                            // The cursor is closed even if a column lookup throws.
                            c.close();
                        }
                    }
                }

                // Sent even when the fetch failed, so a receiver always gets an answer for a valid
                // center.
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
                localBroadcastManager.sendBroadcast(
                        new Intent(RESULT_ACTION)
                                .putExtra(EXTRA_RESULT_BOUNDS, bounds == null ?
                                        new LatLonBounds(new LatLon(0, 0), new LatLon(0, 0))
                                        : bounds)
                                .putExtra(EXTRA_RESULT_ORIG_RADIUS, radius)
                                .putExtra(EXTRA_RESULT_COUNT, loadsInserted)
                );
            }
        } else if (ACTION_QUERY_LOADBOARDS.equals(action)) {
            // The id is sent to the provider as PARAM_LOAD_ID and also copied into the built load
            // and the result.
            final String loadId = intent.getStringExtra(EXTRA_PARAM_LOAD_ID);
            Uri queryLoadsUri = TrulosColumns.CONTENT_URI.buildUpon()
                    .appendPath("query_loads")
                    .appendQueryParameter("PARAM_LOAD_ID", loadId).build();
            // Only these columns are requested; each is read below by name with
            // getColumnIndexOrThrow, so a provider that drops one makes the lookup throw.
            String[] projection = new String[] {
                    "_data24",
                    "_data1",
                    "_data2",
                    "_data4",
                    "_data1b",
                    "_data2b",
                    "_data4b",
                    "_data300",
                    "_data301",
                    "_data302",
                    "_data303",
                    "_data304",
                    "_data13",
                    "_data305",
            };
            Cursor cursor = getContentResolver().query(queryLoadsUri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // Nothing is broadcast when the provider has no row for the id, so a receiver
                    // waiting for this load hears nothing.
                    if (MapUtils.moveToFirstSafe(cursor)) {
                        // Fills the builder field by field from the first row: _data24 as a long
                        // date, origin and destination coordinates as doubles, and the rest as
                        // strings.
                        final TrulosLoad.Builder builder = new TrulosLoad.Builder();
                        builder.id = loadId;
                        builder.date = cursor.getLong(
                                cursor.getColumnIndexOrThrow("_data24"));
                        builder.originLatitude = cursor.getDouble(
                                cursor.getColumnIndexOrThrow("_data1"));
                        builder.originLongitude = cursor.getDouble(
                                cursor.getColumnIndexOrThrow("_data2"));
                        builder.originName = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data4"));
                        builder.destinationLatitude = cursor.getDouble(
                                cursor.getColumnIndexOrThrow("_data1b"));
                        builder.destinationLongitude2 = cursor.getDouble(
                                cursor.getColumnIndexOrThrow("_data2b"));
                        builder.destinationName = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data4b"));
                        builder.extra1 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data300"));
                        builder.extra2 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data301"));
                        builder.extra3 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data302"));
                        builder.extra4 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data303"));
                        builder.extra5 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data304"));
                        builder.extra6 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data13"));
                        builder.extra7 = cursor.getString(
                                cursor.getColumnIndexOrThrow("_data305"));
                        // The built TrulosLoad is placed into the Intent as an extra, so it must
                        // be a type Intent.putExtra accepts.
                        TrulosLoad load = builder.build();
                        localBroadcastManager = LocalBroadcastManager.getInstance(this);
                        localBroadcastManager.sendBroadcast(
                                new Intent(RESULT_ACTION)
                            .putExtra(EXTRA_RESULT_LOAD_ID, loadId)
                            .putExtra(EXTRA_RESULT_LOAD, load));
                    }
                } finally {
                    cursor.close();
                }
            }
        } else if (ACTION_QUERY_LOADBOARDS_IN_BOUNDS.equals(action)) {
            // Each corner value falls back to the Integer.MAX_VALUE marker, and all four must be
            // present or the request is dropped without a broadcast.
            final double northEastLat = intent.getDoubleExtra(EXTRA_PARAM_NORTHEAST_LAT, Integer.MAX_VALUE);
            final double northEastLon = intent.getDoubleExtra(EXTRA_PARAM_NORTHEAST_LON, Integer.MAX_VALUE);
            final double southWestLat = intent.getDoubleExtra(EXTRA_PARAM_SOUTHWEST_LAT, Integer.MAX_VALUE);
            final double southWestLon = intent.getDoubleExtra(EXTRA_PARAM_SOUTHWEST_LON, Integer.MAX_VALUE);
            if (northEastLat != Integer.MAX_VALUE && northEastLon != Integer.MAX_VALUE
                    && southWestLat != Integer.MAX_VALUE && southWestLon != Integer.MAX_VALUE) {
                final LatLon northeast = new LatLon(northEastLat, northEastLon);
                final LatLon southwest = new LatLon(southWestLat, southWestLon);
                // LatLonBounds takes the southwest corner first and the northeast corner second.
                final LatLonBounds bounds = new LatLonBounds(southwest, northeast);
                // A missing visibility becomes 0, so only rows whose _data27 is at most 0 pass the
                // filter below.
                final double visibility = intent.getDoubleExtra(EXTRA_PARAM_VISIBILITY, 0);
                String equipment = intent.getStringExtra(EXTRA_PARAM_EQUIPMENT);

                // The rectangle is sent as four URI parameters, while the visibility, time and
                // equipment filters go in the selection.
                Uri queryLoadsUri = TrulosColumns.CONTENT_URI.buildUpon()
                        .appendPath("query_loads_in_bounds")
                        .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                        .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                        .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                        .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude)).build();
                // loads visible at this zoom level that are not yet past their time stamp
                String selection;
                String[] args;
                // With no equipment only two placeholders are used; for example visibility 8.0
                // keeps rows whose _data27 is at most 8.0 and whose _data24 is not earlier than
                // the current time in milliseconds.
                if (TextUtils.isEmpty(equipment)) {
                    selection = String.format(
                            "`%s` <= ? AND `%s` >= ?", "_data27", "_data24");
                    args = new String[] {
                            Double.toString(visibility),
                            Long.toString(System.currentTimeMillis())
                    };
                } else {
                    // The third placeholder adds a substring match on _data302, so the args array
                    // must have three entries here.
                    selection = String.format(
                            "`%s` <= ? AND `%s` >= ? AND `%s` LIKE ?", "_data27", "_data24", "_data302");
                    // For equipment "Van" the LIKE argument is %Van%, matching any _data302 that
                    // contains "Van".
                    args = new String[] {
                            Double.toString(visibility),
                            Long.toString(System.currentTimeMillis()),
                            String.format("%%%s%%", equipment)};
                }

                String[] projection = new String[] {
                        "_data14",
                        "_data1",
                        "_data2",
                        "_data300",
                        "_data27"
                };
                // The selection and its arguments are passed separately, so the equipment text is
                // bound as a value and not pasted into the SQL.
                Cursor c = getContentResolver().query(queryLoadsUri, projection, selection, args, null);

                if (c != null) {
                    // The count is taken before iteration and broadcast as is, including zero when
                    // nothing matched.
                    final int count = c.getCount();
                    try {
                        // Sized to the row count so the list grows no further while rows are
                        // added.
                        List<RoutePoint> routePoints = new ArrayList<>(count);
                        if (MapUtils.moveToFirstSafe(c)) {
                            // Column indexes are looked up once, outside the loop, and reused for
                            // every row.
                            int idColumn = c.getColumnIndexOrThrow("_data14"),
                                    latitudeColumn = c.getColumnIndexOrThrow("_data1"),
                                    longitudeColumn = c.getColumnIndexOrThrow("_data2"),
                                    equipmentColumn = c.getColumnIndexOrThrow("_data300"),
                                    zoomLevelColumn = c.getColumnIndexOrThrow("_data27");

                            do {
                                String id = c.getString(idColumn);
                                double lat = c.getDouble(latitudeColumn);
                                double lon = c.getDouble(longitudeColumn);
                                String equipmentString = c.getString(equipmentColumn);
                                // A row whose _data300 is null or lacks the text "specific
                                // equipment" gets flag 0, otherwise 1.
                                boolean hasSpecificEquipment = equipmentString != null
                                        && equipmentString.contains("specific equipment");
                                double zoom;
                                // A null _data27 falls back to zoom 4.0 instead of the 0 that
                                // getDouble would return for a null value.
                                if (c.isNull(zoomLevelColumn)) {
                                    zoom = 4.0;
                                } else {
                                    zoom = c.getDouble(zoomLevelColumn);
                                }
                                // A numeric id uses the long-id RoutePoint constructor; for
                                // example "123" becomes 123L, while "ab12" throws
                                // NumberFormatException and falls to the String-id constructor
                                // below.
                                try {
                                    routePoints.add(new RoutePoint(
                                            lat, lon, Long.parseLong(id),
                                            hasSpecificEquipment ? 1 : 0, 10000004, zoom));
                                } catch (NumberFormatException e) {
                                    routePoints.add(new RoutePoint(
                                            lat, lon, id,
                                            hasSpecificEquipment ? 1 : 0, 10000004, zoom));
                                }
                            } while (c.moveToNext());
                        }
                        // The new list is swapped in while holding loadsLock, and even an empty
                        // result replaces the old list.
                        synchronized (loadsLock) {
                            // Clearing the previous list empties it for any holder who still has a
                            // reference to it, not only for readers of the field.
                            if (cachedLoads != null) cachedLoads.clear();
                            cachedLoads = routePoints;
                        }

                        // The broadcast goes out after the cache swap, so a receiver that reads
                        // cachedLoads under loadsLock sees the new points.
                        localBroadcastManager = LocalBroadcastManager.getInstance(this);
                        localBroadcastManager.sendBroadcast(
                                new Intent(RESULT_ACTION)
                                        .putExtra(EXTRA_RESULT_COUNT, count)
                                        .putExtra(EXTRA_RESULT_ORIG_ZOOM, visibility)
                        );
                    } finally {
                        c.close();
                    }
                }
            }
        } else if (ACTION_QUERY_LOADBOARDS_BY_ID.equals(action)) {
            // Unlike the single-load action, this branch reads a String array under the same
            // EXTRA_PARAM_LOAD_ID key; without one nothing happens.
            final String[] loadIds = intent.getStringArrayExtra(EXTRA_PARAM_LOAD_ID);
            if (loadIds != null) {
                Uri queryLoadsAroundUri = TrulosColumns.CONTENT_URI.buildUpon()
                        .appendPath("query_loads_by_ids").build();
                String[] projection = new String[] {
                        "_data14",
                        "_data24",
                        "_data4",
                        "_data4b",
                        "_data300",
                        "_data304"
                };

                // Builds one placeholder per id, joined by ", "; for three ids the selection
                // becomes _data14 IN (?, ?, ?).
                StringBuilder questionMarks = new StringBuilder();
                // Counting down only sets how many placeholders are added; the ids themselves are
                // passed in their own order as the selection arguments.
                for (int i = loadIds.length - 1; i >= 0; --i) {
                    if (questionMarks.length() > 0) questionMarks.append(", ");
                    questionMarks.append("?");
                }

                String selection = "_data14 IN (" + questionMarks.toString() + ")";

                // Rows come back ordered by _data24.
                Cursor c = getContentResolver().query(queryLoadsAroundUri, projection,
                        selection, loadIds, "_data24");

                if (c != null) {
                    try {
                        // With no matching rows the cache is left as it was and no broadcast is
                        // sent.
                        if (MapUtils.moveToFirstSafe(c)) {
                            List<Bundle> loadBundles = new ArrayList<>(c.getCount());

                            // Each row becomes a Bundle keyed by its column names, with _data24
                            // stored as a long and the rest as strings.
                            do {
                                Bundle loadDetails = new Bundle();
                                loadDetails.putString("_data14", c.getString(
                                        c.getColumnIndexOrThrow("_data14")));
                                loadDetails.putLong("_data24", c.getLong(
                                        c.getColumnIndexOrThrow("_data24")));
                                loadDetails.putString("_data4", c.getString(
                                        c.getColumnIndexOrThrow("_data4")));
                                loadDetails.putString("_data4b", c.getString(
                                        c.getColumnIndexOrThrow("_data4b")));
                                loadDetails.putString("_data300", c.getString(
                                        c.getColumnIndexOrThrow("_data300")));
                                loadDetails.putString("_data304", c.getString(
                                        c.getColumnIndexOrThrow("_data304")));
                                loadBundles.add(loadDetails);
                            } while (c.moveToNext());

                            // Swapped in while holding bundlesLock, and the old list is cleared,
                            // so earlier holders of it see an empty list.
                            synchronized (bundlesLock) {
                                if (cachedLoadBundles != null) cachedLoadBundles.clear();
                                cachedLoadBundles = loadBundles;
                            }

                            // Only a true flag is sent; receivers fetch the rows from
                            // cachedLoadBundles.
                            localBroadcastManager = LocalBroadcastManager.getInstance(this);
                            localBroadcastManager.sendBroadcast(
                                    new Intent(RESULT_ACTION)
                                            .putExtra(EXTRA_RESULT_LOAD_IDS, true));
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } else if (ACTION_UPDATE_VISIBILITY.equals(action)) {
            // A missing flag defaults to true, so a bare request turns visibility on.
            boolean visibility = intent.getBooleanExtra(EXTRA_PARAM_VISIBILITY, true);
            // The flag is sent to the provider as PARAM_VISIBILITY, "1" for true and "0" for
            // false.
            Uri updateVisibilityUri = TrulosColumns.CONTENT_URI.buildUpon()
                    .appendPath("update_visibility")
                    .appendQueryParameter("PARAM_VISIBILITY", visibility ? "1" : "0")
                    .build();

            // Only a full database is caught; any other exception from update leaves this method
            // without a broadcast.
            try {
                getContentResolver().update(updateVisibilityUri, null, null, null);
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
                // The success broadcast is sent only after update returns, and carries the same 1
                // or 0 as the request.
                localBroadcastManager.sendBroadcast(
                        new Intent(RESULT_ACTION).putExtra(EXTRA_RESULT_UPDATE_VISIBILITY,
                                visibility ? 1 : 0));
            } catch (SQLiteFullException e) {
                // A full database is reported on a separate error action, with the exception
                // attached as an extra, and no visibility result is sent.
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("com.albetia.smartbusroute4.broadcast.error")
                                .putExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception", e));
            }
        }
    }
}
