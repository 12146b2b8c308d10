/*
 * Queues map-shape work (adding and deleting circles, clearing restrictions, listing shapes inside
 * a box, counting restrictions around a point) and runs it on the JobIntentService worker thread
 * against the MapShapesContract content provider. The static enqueue methods put their parameters
 * in a nested Bundle under one extra key and all use the same job id, so their work shares one
 * queue. onHandleWork picks a branch by intent action and reads that Bundle back. Results go out
 * as local broadcasts on one action and differ only in their result extras. queryShapesInBounds
 * replaces the shared static cachedShapes list under cacheLock. queryPending under queryLock lets
 * only one restriction-count query be in flight at a time.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;

import app.util.IntentFactory;
import app.geo.math.GeoMath;
import app.billing.CrashHandler;
import app.billing.RoutePoint;
import app.teltavex.MapShapesContract;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Фоновые асинхронные задачи для работы с графическими элементами на карте.
 */

public class MapShapesJobIntentService extends JobIntentService {

    /**
     * Latest circles and restrictions collected by queryShapesInBounds; null until the first query
     * finishes. It is swapped as a whole under cacheLock, and the previous list is cleared first,
     * so a reader still holding the old reference sees it empty.
     */
    public static List<RoutePoint> cachedShapes = null;

    public static final Object cacheLock = new Object();
    /**
     * Set true when enqueueQueryRestrictions claims the slot. It goes back to false when
     * countRestrictionsAround finishes, when onHandleWork finds bad parameters, or when enqueuing
     * throws. Read and written only inside queryLock.
     */
    public static boolean queryPending = false;
    public static final Object queryLock = new Object();

    //----------------------------------------------------------------------------------------------

    public static void enqueueQueryInBounds(@NonNull final Context context, @NonNull final LatLonBounds queryBounds) {
        // The application context is what gets queued, so the work holds no reference to the
        // caller's own context.
        Context appContext = context.getApplicationContext();
        final String action = "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.query_in_bounds";
        Intent intent = IntentFactory.createIntent(appContext, MapShapesJobIntentService.class, action);
        // The four corners travel as separate doubles keyed n, e, s, w. onHandleWork reads them
        // back and rebuilds the bounds with southwest (s, w) and northeast (n, e).
        Bundle extras = MapUtils.bundleOf(
                new String[]{
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_n",
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_e",
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_s",
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_w"
                },
                queryBounds.northeast.latitude, queryBounds.northeast.longitude,
                queryBounds.southwest.latitude, queryBounds.southwest.longitude
        );
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle", extras);
        // Every enqueue method here uses this same job id, so all their intents land in one work
        // queue.
        JobIntentService.enqueueWork(
                appContext,
                MapShapesJobIntentService.class,
                2147473647,
                intent
        );
    }

    public static boolean enqueueQueryRestrictions(@NonNull final Context context, @NonNull final LatLon queryPoint, final double radiusMeters) {
        // The check and the set happen in one synchronized block, so two concurrent callers cannot
        // both pass. The second caller gets false and nothing is queued.
        synchronized (queryLock) {
            if (queryPending) {
                return false;
            }
            queryPending = true;
        }
        Context appContext = context.getApplicationContext();
        final String action = "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.query_restrictions";
        Intent intent = IntentFactory.createIntent(appContext, MapShapesJobIntentService.class, action);
        // onHandleWork reads the point back with getParcelable and the radius with getDouble, so
        // the keys here must match those reads.
        Bundle extras = MapUtils.bundleOf(
                new String[]{
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlon",
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_radius"
                },
                queryPoint, radiusMeters
        );
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle", extras);
        try {
            JobIntentService.enqueueWork(
                    appContext,
                    MapShapesJobIntentService.class,
                    2147473647,
                    intent
            );
            return true;
        } catch (Exception e) {
            synchronized (queryLock) {
                queryPending = false;
            }
            return false;
        }
    }

    /**
     * Deletes the circle with this row id.
     */
    public static void enqueueCircleDeletion(@NonNull final Context context, final long id) {
        Context appContext = context.getApplicationContext();
        final String action = "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.delete_circle";
        Intent intent = IntentFactory.createIntent(appContext, MapShapesJobIntentService.class, action);
        Bundle extras = new Bundle();
        // The handler reads this id with a default of -1, so an id of -1 deletes nothing.
        extras.putLong("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_id", id);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle", extras);
        JobIntentService.enqueueWork(appContext, MapShapesJobIntentService.class, 2147473647, intent);
    }

    /**
     * Deletes every circle, and with them the restrictions.
     */
    public static void enqueueCircleDeletion(@NonNull final Context context) {
        Context appContext = context.getApplicationContext();
        final String action = "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.delete_circles";
        // No extras are needed: the handler deletes the whole circles table and then the whole
        // restrictions table.
        JobIntentService.enqueueWork(appContext, MapShapesJobIntentService.class, 2147473647,
                IntentFactory.createIntent(appContext, MapShapesJobIntentService.class, action));
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        try {
            // The extras can hold LatLon parcelables; without the app's class loader, unparceling
            // can fail with the BadParcelableException caught below.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            final String action = intent.getAction();
            if ("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.insert_circle".equals(action)) {
                Bundle extras = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle");
                if (extras != null) {
                    extras.setClassLoader(LatLon.class.getClassLoader());
                    Parcelable obj1 = extras.getParcelable("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlon");
                    if (obj1 instanceof LatLon) {
                        LatLon centerPoint = (LatLon) obj1;
                        // -1 marks a missing radius. Any other value, including zero or a negative
                        // number, is inserted as given.
                        double circleRadius = extras.getDouble("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_radius", -1.0);
                        if (circleRadius != -1) {
                            insertCircle(centerPoint, circleRadius);
                        }
                    }
                }
            } else if ("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.delete_circle".equals(action)) {
                Bundle extras = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle");
                if (extras != null) {
                    long rowId = extras.getLong("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_id", -1L);
                    if (rowId != -1 && rowId != -1) {
                        // A single row is addressed by appending its id to the table URI, e.g. id
                        // 42 gives circlesUri/42.
                        Uri uri = MapShapesContract.MapShapes.circlesUri;
                        uri = Uri.withAppendedPath(uri, Long.toString(rowId));
                        getContentResolver().delete(uri, null, null);
                    }
                }
            } else if ("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.delete_circles".equals(action)) {
                getContentResolver().delete(MapShapesContract.MapShapes.circlesUri, null, null);
                getContentResolver().delete(MapShapesContract.MapShapes.restrictionsUri, null, null);
            } else if ("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.delete_restrictions".equals(action)) {
                getContentResolver().delete(MapShapesContract.MapShapes.restrictionsUri, null, null);
                // Listeners learn about this clear from the result_cleared flag, not from a count.
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(
                        new Intent("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service")
                                .putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_cleared", true)
                );
            } else if ("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.query_in_bounds".equals(action)) {
                Bundle extras = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle");
                if (extras != null) {
                    // Integer.MAX_VALUE as a double lies far outside any latitude or longitude, so
                    // it flags a missing corner. The query runs only when all four corners are
                    // present.
                    final double intNone = Integer.MAX_VALUE;
                    double n = extras.getDouble("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_n", intNone);
                    double e = extras.getDouble("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_e", intNone);
                    double s = extras.getDouble("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_s", intNone);
                    double w = extras.getDouble("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_w", intNone);
                    if (n != intNone && e != intNone && s != intNone && w != intNone) {
                        // false: the broadcast carries only the count, with no bounds to show on
                        // the map.
                        queryShapesInBounds(new LatLonBounds(new LatLon(s, w), new LatLon(n, e)), false);
                    }
                }
            } else if ("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.query_restrictions".equals(action)) {
                boolean parametersOk = false;
                final Bundle extras = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle");
                if (extras != null) {
                    extras.setClassLoader(LatLon.class.getClassLoader());
                    Parcelable obj1 = extras.getParcelable("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlon");
                    if (obj1 instanceof LatLon) {
                        // The default of 0 fails the > 0 check, so a missing, zero or negative
                        // radius skips the query.
                        double circleRadius = extras.getDouble("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_radius", 0);
                        if (circleRadius > 0) {
                            parametersOk = true;
                            countRestrictionsAround((LatLon) obj1, circleRadius);
                        }
                    }
                }
                // When countRestrictionsAround runs, it releases the flag itself. When it was
                // never called, the flag must be released here, or further queries would be
                // refused.
                if (!parametersOk) {
                    synchronized (queryLock) {
                        queryPending = false;
                    }
                }
            }
            // Resets the class loader set at the start of this method.
            intent.setExtrasClassLoader(null);
        } catch (BadParcelableException e) {
            final Context context = MapShapesJobIntentService.this;
            CrashHandler crashHandler = new CrashHandler(context);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(e, true);
        }
    }

    //----------------------------------------------------------------------------------------------

    public final void insertCircle(final @NonNull LatLon center, final double radius) {
        // Inserts a circle row with its center and radius. When the provider returns a URI ending
        // in a numeric id, shapes are re-queried in the circle's bounding box with showOnMap set,
        // so listeners receive bounds they can show on the map.
        final Uri tableUri = MapShapesContract.MapShapes.circlesUri;
        final ContentValues values = new ContentValues(3);
        values.put("_data1", center.latitude);
        values.put("_data2", center.longitude);
        values.put("_data26", radius);
        try {
            Uri resultUri = getContentResolver().insert(tableUri, values);
            if (resultUri != null) {
                long newShapeId = -1L;
                try {
                    // The returned URI ends in the new row id, e.g. …/circles/42 gives 42. A
                    // missing or non-numeric segment leaves -1 and skips the refresh.
                    String newId = resultUri.getLastPathSegment();
                    Objects.requireNonNull(newId);
                    newShapeId = Long.parseLong(newId);
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
                if (newShapeId != -1) {
                    // The bounding box covers the center plus the points at distance r on bearings
                    // 0, 90, 180 and 270, which are the circle's north, east, south and west
                    // extremes. destinationPoint writes latitude then longitude into pointNSEW,
                    // which is reused for each bearing.
                    LatLonBounds.Builder builder = new LatLonBounds.Builder();
                    builder.includePoint(center);
                    // The radius is narrowed to float for destinationPoint.
                    float r = Double.valueOf(radius).floatValue();
                    double[] pointNSEW = new double[2];
                    GeoMath.destinationPoint(center.latitude, center.longitude, 0, r, null, pointNSEW);
                    builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
                    GeoMath.destinationPoint(center.latitude, center.longitude, 90, r, null, pointNSEW);
                    builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
                    GeoMath.destinationPoint(center.latitude, center.longitude, 180, r, null, pointNSEW);
                    builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
                    GeoMath.destinationPoint(center.latitude, center.longitude, 270, r, null, pointNSEW);
                    builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
                    LatLonBounds bounds = builder.build();
                    queryShapesInBounds(bounds, true);
                }
            }
        } catch (SQLiteFullException e) {
            // A full database is reported to listeners as an error broadcast, and insertCircle
            // returns normally.
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", e, LocalBroadcastManager.getInstance(MapShapesJobIntentService.this));
        }
    }

    /**
     * Runs two provider queries over the same box: circles, then restrictions whose _data20 is
     * "0". Rows from both are merged into one new list of RoutePoint, with circle rows given
     * 20000001 and restriction rows given 20000002. The merged list then replaces cachedShapes,
     * and a broadcast reports the total count.
     */
    public final void queryShapesInBounds(final @NonNull LatLonBounds bounds, final boolean showOnMap) {
        int circlesCount = 0;
        int restrictionsCount = 0;
        List<RoutePoint> cache = new ArrayList<>();
        // The box goes to the provider as query parameters on an in_bounds path under the circles
        // table.
        Uri uri = MapShapesContract.MapShapes.circlesUri.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
                .build();
        String[] projection = new String[]{
                "_id",
                "_data19",
                "_data1",
                "_data2",
                "_data26"
        };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                // When moveToFirstSafe returns false, no circles are added, and the count still
                // comes from getCount.
                if (MapUtils.moveToFirstSafe(cursor)) {
                    do {
                        cache.add(
                            new RoutePoint(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data1")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data2")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data26")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("_data19")),
                                20000001,
                                -1.0
                            )
                        );
                    } while (cursor.moveToNext());
                }
                // The count is the cursor's row count, so it equals the number of circle rows
                // added above.
                circlesCount = cursor.getCount();
            } finally {
                // Closed in finally so the cursor is released even when a getColumnIndexOrThrow
                // call throws.
                cursor.close();
            }
        }
        uri = MapShapesContract.MapShapes.restrictionsUri.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
                .build();
        projection = new String[]{
                "_id",
                "_data15",
                "_data5",
                "_cdms38",
                "_cdms39",
                "_cdms41",
                "_cdms42",
                "_cdms43",
                "_cdms44",
                "_cdms45",
                "_cdms46",
                "_cdms53",
                "_cdms75",
                "_cdms81",
                "_cdms82",
                "_data1",
                "_data2"
        };
        // Only restriction rows whose _data20 equals "0" are returned.
        final String restrictionCond = "_data20 = ?";
        final String[] restrictionCondArgs = new String[]{"0"};
        cursor = getContentResolver().query(uri, projection, restrictionCond, restrictionCondArgs, null);
        if (cursor != null) {
            try {
                if (MapUtils.moveToFirstSafe(cursor)) {
                    do {
                        // Each Restriction is built from the current cursor row, so it depends on
                        // the columns listed in the projection above. Its name becomes the
                        // RoutePoint's label.
                        Restriction restriction = new Restriction.Builder(cursor).build();
                        cache.add(
                            new RoutePoint(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data1")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("_data2")),
                                restriction,
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                restriction.name,
                                20000002,
                                -1.0
                            )
                        );
                    } while (cursor.moveToNext());
                }
                restrictionsCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        // The swap happens under cacheLock, and the new list is fully built before it, so readers
        // never see a list that is half filled.
        synchronized (cacheLock) {
            List<RoutePoint> oldCache = cachedShapes;
            if (oldCache != null) {
                oldCache.clear();
            }
            cachedShapes = cache;
        }
        // result_count is the sum of both tables, e.g. 3 circles and 5 restrictions gives 8.
        Intent broadcastIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service")
                .putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_count",
                circlesCount + restrictionsCount);
        // Bounds are attached only when showOnMap is true, which the shown code sets only on the
        // call from insertCircle.
        if (showOnMap) {
            broadcastIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_bounds", bounds);
        }
        LocalBroadcastManager.getInstance(MapShapesJobIntentService.this).sendBroadcast(broadcastIntent);
    }

    /**
     * Builds the same four-bearing bounding box as insertCircle and asks the provider's
     * from_server restrictions path for a single count column. It then broadcasts that count with
     * the box. The finally block releases queryPending even when something throws, so the next
     * enqueueQueryRestrictions can go ahead.
     */
    public final void countRestrictionsAround(final @NonNull LatLon center, final double radius) {

        try {
            float r = Double.valueOf(radius).floatValue();
            double[] pointNSEW = new double[2];
            // Stays -1 when the cursor is null or empty, so listeners receive -1 when there is no
            // answer.
            int restrictionsCount = -1;
            LatLonBounds.Builder builder = new LatLonBounds.Builder();
            builder.includePoint(center);
            GeoMath.destinationPoint(center.latitude, center.longitude, 0, r, null, pointNSEW);
            builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
            GeoMath.destinationPoint(center.latitude, center.longitude, 90, r, null, pointNSEW);
            builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
            GeoMath.destinationPoint(center.latitude, center.longitude, 180, r, null, pointNSEW);
            builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
            GeoMath.destinationPoint(center.latitude, center.longitude, 270, r, null, pointNSEW);
            builder.includePoint(new LatLon(pointNSEW[0], pointNSEW[1]));
            LatLonBounds bounds = builder.build();
            // The box is passed as query parameters on the from_server path.
            Uri uri = MapShapesContract.MapShapes.restrictionsUri.buildUpon().appendPath("from_server")
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                    .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                    .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                    .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
                    .build();
            // The projection is null, and the count column is then looked up by name.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (MapUtils.moveToFirstSafe(cursor)) {
                        restrictionsCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                    }
                } finally {
                    cursor.close();
                }
            }
            Intent broadcastIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service")
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count", restrictionsCount)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_bounds", bounds);
            LocalBroadcastManager.getInstance(MapShapesJobIntentService.this).sendBroadcast(broadcastIntent);
        } finally {
            // Runs even if the query throws, so a failed count does not block the next
            // enqueueQueryRestrictions call.
            synchronized (queryLock) {
                queryPending = false;
            }
        }
    }

}
