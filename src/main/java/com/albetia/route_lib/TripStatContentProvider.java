/*
 * Serves a content provider over four SQLite tables: a cache holding the last position fix,
 * odometer rows keyed by _data10/_data12 (including a trip row keyed _TRIP/_TRIP), pending
 * reports, and ELD entries. The UriMatcher built in the static block maps each path to a code.
 * query, insert, update and delete switch on that code and throw IllegalArgumentException for any
 * path they do not handle. Inserting a fix on the tripstat path goes through putTripStat, which
 * measures the move from the cached fix and adds it to the odometer rows. An update on
 * PATH_UPDATE_SYNC later posts each region's unsent distance and clears it. Writes that change
 * rows notify the matching contract URI, and queries register that URI on their cursor.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import app.billing.UrlFetcher;
import app.teltavex.TripStatsContract;
import app.teltavex.TripStatDbHelper;
import app.route.map.MapUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TripStatContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.albetia.smartbusroute4.route_lib.provider.tripstats";

    private static final int CACHE_URL = 1;
    private static final int CACHE_URL_ID = 2;
    private static final int CACHE_URL_RESET = 3;
    public static final String PATH_QUERY_DISTANCE = "PATH_QUERY_DISTANCE";
    public static final String PATH_QUERY_ALL_REGION_DISTANCES = "PATH_QUERY_ALL_REGION_DISTANCES";
    public static final String PATH_UPDATE_SYNC = "PATH_UPDATE_SYNC";
    private static final int PENDING_REPORT = 7;
    private static final int PENDING_REPORT_ID = 8;
    private static final int ELD = 9;
    private static final int ELD_ID = 10;
    private static final int CACHE_URL_RESTORE = 11;
    public static final String PATH_QUERY_ALL_DISTANCES = "PATH_QUERY_ALL_DISTANCES";
    public static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "tripstat",
                CACHE_URL);
        // The # wildcard matches only a numeric segment, so the literal RESET, RESTORE and PATH_*
        // segments below never fall into CACHE_URL_ID.
        uriMatcher.addURI(AUTHORITY, "tripstat" + "/#",
                CACHE_URL_ID);
        uriMatcher.addURI(AUTHORITY, "tripstat"
                + "/" + "RESET", CACHE_URL_RESET);
        // Codes for the query and sync paths are built by offset: CACHE_URL_RESET + 1 = 4 here,
        // and + 2 = 5 and + 3 = 6 below, all below PENDING_REPORT (7). The switch statements match
        // on the same expressions, so changing CACHE_URL_RESET moves all three codes together.
        uriMatcher.addURI(AUTHORITY, "tripstat"
                + "/" + PATH_QUERY_DISTANCE, CACHE_URL_RESET + 1);
        uriMatcher.addURI(AUTHORITY, "tripstat"
                + "/" + PATH_QUERY_ALL_REGION_DISTANCES, CACHE_URL_RESET + 2);
        uriMatcher.addURI(AUTHORITY, "tripstat"
                + "/" + PATH_UPDATE_SYNC, CACHE_URL_RESET + 3);
        uriMatcher.addURI(AUTHORITY, "pending_reports",
                PENDING_REPORT);
        uriMatcher.addURI(AUTHORITY, "pending_reports" + "/#",
                PENDING_REPORT_ID);
        uriMatcher.addURI(AUTHORITY, "eld", ELD);
        uriMatcher.addURI(AUTHORITY, "eld" + "/#", ELD_ID);
        uriMatcher.addURI(AUTHORITY, "tripstat"
                + "/" + "RESTORE", CACHE_URL_RESTORE);
        // CACHE_URL_RESTORE + 1 = 12, one past the highest named code, so it clashes with none of
        // them.
        uriMatcher.addURI(AUTHORITY, "tripstat"
                + "/" + PATH_QUERY_ALL_DISTANCES, CACHE_URL_RESTORE + 1);
    }

    /**
     * Created in onCreate and used by every provider method; it stays unset if onCreate ran
     * without a context.
     */
    public TripStatDbHelper dbHelper;


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] idArgs = new String[1];
        Uri notifyUri;
        int deleteCount;
        switch(uriMatcher.match(uri)) {
            case CACHE_URL:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // The odometer rows that TRIP_NOT_WHERE selects with the _TRIP argument (the
                    // same rows queryAllRegionDistances lists) and the cache are removed in one
                    // transaction, so either both deletes land or neither does. The returned count
                    // is their sum.
                    idArgs[0] = "_TRIP";
                    db.beginTransaction();
                    // A where clause of 1 matches every row of tripstat_cache, and unlike a null
                    // clause it makes delete return the number of rows removed.
                    deleteCount = db.delete("tripstat_odo", TripStatDbHelper.TRIP_NOT_WHERE, idArgs)
                            + db.delete("tripstat_cache", "1", null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case PENDING_REPORT_ID:
                try {
                    // Parse failures and a missing last segment are turned into
                    // IllegalArgumentException, the same error an unmatched path gets.
                    long rowId = Long.parseLong(uri.getLastPathSegment());
                    deleteCount = dbHelper.getWritableDatabase().delete(
                            "pending_reports",
                            TripStatDbHelper.ID_WHERE,
                            new String[]{Long.toString(rowId)}
                    );
                    notifyUri = TripStatsContract.TripStats.PENDING_REPORTS_URI;
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("unsupported delete for: " + uri);
                }
                break;
            case ELD:
                // Clears the whole eld table, using the same where clause of 1 so the count is
                // reported.
                deleteCount = dbHelper.getWritableDatabase().delete(
                        "eld",
                        "1",
                        null
                );
                notifyUri = TripStatsContract.TripStats.ELD_URI;
                break;
            default:
                throw new IllegalArgumentException("unsupported delete for: " + uri);
        }

        // Observers are told only when rows were actually removed; a delete that matched nothing
        // stays silent.
        if (deleteCount > 0) {
            Context ctx = getContext();
            if (ctx != null && notifyUri != null) {
                ctx.getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return deleteCount;
    }

    @Override
    public String getType(Uri uri) {
        // Only the six table paths have MIME types. RESET, RESTORE and the PATH_* codes fall
        // through to null.
        switch (uriMatcher.match(uri)) {
            case CACHE_URL:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "_"
                        + "tripstat";
            case CACHE_URL_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "_"
                        + "tripstat";
            case PENDING_REPORT:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "_"
                        + "pending_reports";
            case PENDING_REPORT_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "_"
                        + "pending_reports";
            case ELD:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "_"
                        + "eld";
            case ELD_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "_"
                        + "eld";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri notifyUri;
        long rowId;
        switch(uriMatcher.match(uri)) {
            case CACHE_URL:
                // Passing PARAM_DISABLE_DELTA=1 makes putTripStat add the distance to a region's
                // _data7 without raising its _data6, so the step is not queued for the next sync.
                rowId = putTripStat(
                        dbHelper,
                        "1".equals(uri.getQueryParameter("PARAM_DISABLE_DELTA")),
                        values
                );
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case PENDING_REPORT:
                // The insert time is stamped into _data13 here on every insert, replacing anything
                // the caller put there.
                values.put("_data13", System.currentTimeMillis());
                // CONFLICT_REPLACE removes any existing row the new one conflicts with before
                // inserting, so a clash replaces that row instead of failing.
                rowId = dbHelper.getWritableDatabase().insertWithOnConflict(
                        "pending_reports", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUri = TripStatsContract.TripStats.PENDING_REPORTS_URI;
                break;
            case ELD:
                rowId = putEldEntry(dbHelper, values);
                notifyUri = TripStatsContract.TripStats.ELD_URI;
                break;
            default:
                throw new IllegalArgumentException("unsupported insert for: " + uri);
        }

        // rowId is -1 when putTripStat or putEldEntry skipped the data or an insert failed. In
        // that case no one is notified, yet withAppendedId still runs and the returned URI ends in
        // -1.
        if (rowId != -1) {
            Context ctx = getContext();
            if (ctx != null && notifyUri != null) {
                ctx.getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public boolean onCreate() {
        // Without a context the provider reports failure and leaves dbHelper unset.
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        dbHelper = new TripStatDbHelper(ctx);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri notifyUri;
        Cursor cursor;
        switch(uriMatcher.match(uri)) {
            // PATH_QUERY_ALL_DISTANCES returns every odometer row, the _TRIP row included, with
            // the four listed columns ordered by _data10. The caller's projection, selection and
            // sort order are ignored.
            case CACHE_URL_RESTORE + 1:
                cursor = dbHelper.getReadableDatabase().query(
                        "tripstat_odo",
                        new String[] {
                                "_data7",
                                "_data10",
                                "_data12",
                                "_data5"
                        },
                        null,
                        null,
                        null,
                        null,
                        "_data10" + " ASC",
                        null
                );
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case CACHE_URL_RESET + 1:
                // A region row is asked for only when both parameters are present. If either is
                // missing, queryOdometer gets _TRIP for both keys, the key under which putTripStat
                // stores trip totals.
                String region = uri.getQueryParameter("PARAM_REGION");
                String country = uri.getQueryParameter("PARAM_COUNTRY");
                if (region != null && country != null) {
                    cursor = dbHelper.queryOdometer(region, country);
                } else {
                    cursor = dbHelper.queryOdometer("_TRIP", "_TRIP");
                }
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case CACHE_URL_RESET + 2:
                // Region rows plus one synthetic total row, built in memory by
                // queryAllRegionDistances.
                cursor = queryAllRegionDistances(dbHelper);
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case PENDING_REPORT:
                // PARAM_LIMIT is handed to SQLite as the LIMIT clause; when it is absent the value
                // is null and no limit applies.
                cursor = dbHelper.getReadableDatabase().query(
                        "pending_reports",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder,
                        uri.getQueryParameter("PARAM_LIMIT")
                );
                notifyUri = TripStatsContract.TripStats.PENDING_REPORTS_URI;
                break;
            case ELD:
                cursor = dbHelper.getReadableDatabase().query(
                        "eld",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder,
                        uri.getQueryParameter("PARAM_LIMIT")
                );
                notifyUri = TripStatsContract.TripStats.ELD_URI;
                break;
            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }
        // Registering the notify URI lets the cursor's observers reload when insert, update or
        // delete later call notifyChange on the same URI.
        Context ctx = getContext();
        if (ctx != null && notifyUri != null) {
            cursor.setNotificationUri(ctx.getContentResolver(), notifyUri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] keyArgs = new String[2];
        Uri notifyUri;
        int updateCount;
        switch(uriMatcher.match(uri)) {
            case CACHE_URL_RESET:
                // reset the current trip odometer
                ContentValues currentValues = new ContentValues(2);
                currentValues.put("_data7", 0.0);
                currentValues.put("_data6", 0.0);
                // _data5 is set to now and _data25 is cleared, so updateOdometersSync treats this
                // row as never synced, while both distance counters go back to zero.
                currentValues.put("_data5", System.currentTimeMillis());
                currentValues.putNull("_data25");
                keyArgs[0] = "_TRIP";
                keyArgs[1] = "_TRIP";
                // TRIP_KEY_WHERE is given _TRIP for both key arguments, aiming the reset at the
                // trip row; region rows keep their totals.
                updateCount = dbHelper.getWritableDatabase().update(
                        "tripstat_odo",
                        currentValues,
                        TripStatDbHelper.TRIP_KEY_WHERE,
                        keyArgs
                );
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case PENDING_REPORT_ID:
                long rowId = Long.parseLong(uri.getLastPathSegment());
                // The caller's _data13 is dropped, so the stamp written by insert survives later
                // edits.
                values.remove("_data13");
                updateCount = dbHelper.getWritableDatabase().update(
                        "pending_reports",
                        values,
                        TripStatDbHelper.ID_WHERE,
                        new String[] { Long.toString(rowId) }
                );
                notifyUri = TripStatsContract.TripStats.PENDING_REPORTS_URI;
                break;
            case CACHE_URL_RESTORE:
                // RESTORE merges a distance into a region row through putOdometer, which returns 1
                // or 0.
                updateCount = putOdometer(dbHelper, values);
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            case CACHE_URL_RESET + 3:
                // Each flag is on only when its parameter is exactly the string 1. PARAM_NOW
                // bypasses the per-row sync interval, and PARAM_PREVIOUSLY_OFF is posted as true
                // or false.
                updateCount = updateOdometersSync(
                        dbHelper,
                        uri.getQueryParameter("PARAM_SERIAL"),
                        "1".equals(uri.getQueryParameter("PARAM_NOW")),
                        "1".equals(uri.getQueryParameter("PARAM_PREVIOUSLY_OFF"))
                );
                notifyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
                break;
            default:
                throw new IllegalArgumentException("unsupported update for: " + uri);
        }

        // For the sync path the count is of rows stamped, so observers are notified even when
        // every post failed.
        if (updateCount > 0) {
            Context ctx = getContext();
            if (ctx != null && notifyUri != null) {
                ctx.getContentResolver().notifyChange(notifyUri, null);
            }
        }

        return updateCount;
    }

    /**
     * Records one position fix. It compares the fix with the cached previous fix, adds the
     * distance between them to the odometer row of the previous fix's region and to the _TRIP row,
     * then replaces the cache with the new fix. Returns the new cache row id, or -1 when the fix
     * is rejected or leaves the cache unchanged. With isRestore, the region's _data6 is left as it
     * was, so the distance is not queued for sync.
     */
    private static long putTripStat(TripStatDbHelper dbHelper, boolean isRestore, ContentValues values) {
        String[] keyArgs = new String[2];
        String[] idArgs = new String[1];
        long rowId = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Double toLat = values.getAsDouble("_data1");
        Double toLon = values.getAsDouble("_data2");
        Double toSpeed = values.getAsDouble("_data4");
        Long toTime = values.getAsLong("_data5");
        String toRegion = values.getAsString("_data10");
        String toCountry = values.getAsString("_data12");
        // A fix missing position, time, region or country is dropped before anything is read or
        // written; speed is optional.
        if (toLat == null || toLon == null || toTime == null || TextUtils.isEmpty(toRegion) || TextUtils.isEmpty(toCountry)) {
            return rowId;
        }
        // _ID is removed so the cache insert gets a fresh row id rather than one chosen by the
        // caller.
        values.remove(BaseColumns._ID);
        // The whole cache table is read, but only its first row is used. Every insert below
        // happens on an empty table or right after deleting all rows, so the cache keeps a single
        // fix.
        Cursor cache = db.query(
                "tripstat_cache",
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        if (cache == null) {
            return rowId;
        }
        try {
            // The cache swap and both odometer writes commit together; if anything throws before
            // setTransactionSuccessful, none of them is kept.
            db.beginTransaction();

            if (MapUtils.moveToFirstSafe(cache)) {
                double fromLat = cache.getDouble(cache.getColumnIndexOrThrow("_data1"));
                double fromLon = cache.getDouble(cache.getColumnIndexOrThrow("_data2"));
                Double fromSpeed = cache.isNull(cache.getColumnIndexOrThrow("_data4")) ? null : cache.getDouble(cache.getColumnIndexOrThrow("_data4"));
                long fromTime = cache.getLong(cache.getColumnIndexOrThrow("_data5"));
                String fromRegion = cache.getString(cache.getColumnIndexOrThrow("_data10"));
                String fromCountry = cache.getString(cache.getColumnIndexOrThrow("_data12"));
                // A fix no newer than the cached one (deltaTime of zero or less) changes nothing
                // and returns -1, leaving the cached fix in place.
                long deltaTime = toTime - fromTime;
                if (deltaTime > 0) {
                    // A gap longer than LONG_TTL_MILLIS only replaces the cache, so no distance is
                    // ever counted across it.
                    if (deltaTime <= TripStatDbHelper.LONG_TTL_MILLIS) {
                        // distanceBetween writes the distance in metres to results[0] and bearings
                        // to the later slots; only results[0] is used.
                        float[] results = new float[3];
                        // only count distance while moving
                        if (toSpeed != null && toSpeed > 0.0
                                || fromSpeed != null && fromSpeed > 0.0) {
                            Location.distanceBetween(fromLat, fromLon, toLat, toLon, results);
                            float metersTraveled = results[0];
                            double deltaSeconds = deltaTime / 1000.0;

                            // An implied speed above 45 m/s is treated as a jump: the cache is
                            // replaced and no distance is added. For example, 900 m in 10 s gives
                            // 90 m/s and is dropped, while 300 m in 10 s gives 30 m/s and is
                            // counted.
                            if (metersTraveled / deltaSeconds > 45.0) {
                                db.delete("tripstat_cache", "1", null);
                                rowId = db.insert("tripstat_cache", null, values);
                            } else {
                                // same trip: update this trip or insert
                                db.delete("tripstat_cache", "1", null);
                                rowId = db.insert("tripstat_cache", null, values);
                                // The step is charged to the region and country of the earlier
                                // fix, where the segment started.
                                keyArgs[0] = fromRegion;
                                keyArgs[1] = fromCountry;
                                Cursor odometer = db.query(
                                        "tripstat_odo",
                                        new String[] { BaseColumns._ID, "_data7", "_data6" },
                                        TripStatDbHelper.TRIP_KEY_WHERE,
                                        keyArgs,
                                        null,
                                        null,
                                        null
                                );
                                if (odometer != null) {
                                    try {
                                        if (MapUtils.moveToFirstSafe(odometer)) {
                                            idArgs[0] = odometer.getString(odometer.getColumnIndex(BaseColumns._ID));
                                            double odo = odometer.getDouble(odometer.getColumnIndex("_data7"));
                                            double span = odometer.getDouble(odometer.getColumnIndex("_data6"));
                                            ContentValues odoValues = new ContentValues(3);
                                            // Example: a stored _data7 of 1200.0 plus a 300 m step
                                            // gives 1500.0, and _data6 grows by the same 300
                                            // unless isRestore is set.
                                            odoValues.put("_data7", odo + results[0]);
                                            if (!isRestore) {
                                                odoValues.put("_data6", span + results[0]);
                                            }
                                            // _data5 takes the new fix time, which
                                            // updateOdometersSync later posts as the Date.
                                            odoValues.put("_data5", toTime);
                                            db.update("tripstat_odo", odoValues, TripStatDbHelper.ID_WHERE, idArgs);
                                        } else {
                                            // This is the first distance for this region, so the
                                            // row starts at the step itself, with _data6 at 0.0
                                            // when isRestore is set.
                                            ContentValues odoValues = new ContentValues(5);
                                            odoValues.put("_data10", keyArgs[0]);
                                            odoValues.put("_data12", keyArgs[1]);
                                            odoValues.put("_data7", (double) results[0]);
                                            odoValues.put("_data6", isRestore ? 0.0 : results[0]);
                                            odoValues.put("_data5", toTime);
                                            db.insert("tripstat_odo", null, odoValues);
                                        }
                                    } finally {
                                        odometer.close();
                                    }
                                }
                                // The _TRIP row accumulates every counted step regardless of
                                // region. Its _data6 is written as 0.0 on insert and never raised
                                // here, so the _data6 > 0 sync filter does not pick it up from
                                // this path.
                                keyArgs[0] = "_TRIP";
                                keyArgs[1] = "_TRIP";
                                odometer = db.query(
                                        "tripstat_odo",
                                        new String[] {BaseColumns._ID, "_data7"},
                                        TripStatDbHelper.TRIP_KEY_WHERE,
                                        keyArgs,
                                        null,
                                        null,
                                        null
                                );
                                if (odometer != null) {
                                    try {
                                        if (MapUtils.moveToFirstSafe(odometer)) {
                                            idArgs[0] = odometer.getString(odometer.getColumnIndex(BaseColumns._ID));
                                            double odo = odometer.getDouble(odometer.getColumnIndex("_data7"));
                                            ContentValues odoValues = new ContentValues(2);
                                            odoValues.put("_data7", odo + results[0]);
                                            odoValues.put("_data5", toTime);
                                            db.update("tripstat_odo", odoValues, TripStatDbHelper.ID_WHERE, idArgs);
                                        } else {
                                            ContentValues odoValues = new ContentValues(5);
                                            odoValues.put("_data10", keyArgs[0]);
                                            odoValues.put("_data12", keyArgs[1]);
                                            odoValues.put("_data7", (double) results[0]);
                                            odoValues.put("_data6", 0.0);
                                            odoValues.put("_data5", toTime);
                                            db.insert("tripstat_odo", null, odoValues);
                                        }
                                    } finally {
                                        odometer.close();
                                    }
                                }
                            }
                        }
                    } else {
                        // different trip
                        db.delete("tripstat_cache", "1", null);
                        rowId = db.insert("tripstat_cache", null, values);
                    }
                }
            } else {
                // first trip
                rowId = db.insert("tripstat_cache", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            cache.close();
        }
        return rowId;
    }

    /**
     * Adds an ELD entry or folds it into the latest one. Entries are ordered by _data5, and _data8
     * holds an entry's end time. A new entry therefore starts with _data8 equal to its own time,
     * and the latest entry is either closed or extended to the new time. Returns the new row id,
     * or the latest row's id when the data was merged. Returns -1 when the time is missing, the
     * entry is not newer than the latest end, or updating the latest row does not hit exactly one
     * row.
     */
    private static long putEldEntry(TripStatDbHelper dbHelper, ContentValues values) {
        long rowId = -1;
        Long toTime = values.getAsLong("_data5");
        if (toTime == null) {
            return rowId;
        }
        Double toLat = values.getAsDouble("_data1");
        Double toLon = values.getAsDouble("_data2");
        String toRegion = values.getAsString("_data10");
        String toCountry = values.getAsString("_data12");
        String toStatus = values.getAsString("_data23");
        String toEvent = values.getAsString("_data24");
        // _ID, _data7 and _data25 from the caller are dropped, so a new row never takes a caller
        // id, distance or sync stamp.
        values.put("_data8", toTime);
        values.remove(BaseColumns._ID);
        values.remove("_data7");
        values.remove("_data25");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the entry with the greatest _data5 is read.
        Cursor last = db.query("eld", null, null, null, null, null, "_data5 DESC", "1");
        try {
            if (MapUtils.moveToFirstSafe(last)) {
                int latIndex = last.getColumnIndexOrThrow("_data1");
                int lonIndex = last.getColumnIndexOrThrow("_data2");
                int regionIndex = last.getColumnIndexOrThrow("_data10");
                int countryIndex = last.getColumnIndexOrThrow("_data12");
                int statusIndex = last.getColumnIndexOrThrow("_data23");
                String[] idArgs = { last.getString(last.getColumnIndexOrThrow(BaseColumns._ID)) };
                Double fromLat = last.isNull(latIndex) ? null : last.getDouble(latIndex);
                Double fromLon = last.isNull(lonIndex) ? null : last.getDouble(lonIndex);
                String fromRegion = last.isNull(regionIndex) ? null : last.getString(regionIndex);
                String fromCountry = last.isNull(countryIndex) ? null : last.getString(countryIndex);
                String fromStatus = last.isNull(statusIndex) ? null : last.getString(statusIndex);
                long fromEnd = last.getLong(last.getColumnIndex("_data8"));
                // entries older than the latest one are ignored
                if (toTime > fromEnd) {
                    // Example: if the latest _data8 is 5000, a fix at 5000 is ignored and a fix at
                    // 6000 goes on.
                    if (toLat != null && toLon != null) {
                        // Extending needs positions on both sides and no event in _data24; an
                        // event always starts its own entry.
                        if (fromLat != null && fromLon != null && toEvent == null) {
                            // extend the latest entry by the distance moved
                            float[] resultBuffer = new float[1];
                            Location.distanceBetween(fromLat, fromLon, toLat, toLon, resultBuffer);
                            ContentValues lastValues = new ContentValues(3);
                            lastValues.put("_data1", toLat);
                            lastValues.put("_data2", toLon);
                            lastValues.put("_data7",
                                    last.getDouble(last.getColumnIndexOrThrow("_data7")) + resultBuffer[0]);
                            lastValues.put("_data8", toTime);
                            // The latest entry has now moved to the new position and end time. If
                            // region, country and status all match (two nulls count as equal), the
                            // fix is merged and the latest id returned; for example, 120 m moved
                            // adds 120 to _data7 and no row. If any of the three changed, a new
                            // entry still opens at toTime.
                            if (db.update("eld", lastValues, TripStatDbHelper.ID_WHERE, idArgs) == 1) {
                                if (TextUtils.equals(toRegion, fromRegion) && TextUtils.equals(toCountry, fromCountry)
                                        && TextUtils.equals(toStatus, fromStatus)) {
                                    rowId = Long.parseLong(idArgs[0]);
                                } else {
                                    rowId = db.insert("eld", null, values);
                                }
                            }
                        } else {
                            // Without an event, the latest entry is first closed at toTime; if
                            // that update misses, nothing is inserted and -1 is returned. An event
                            // skips the closing step and leaves the latest end time unchanged.
                            boolean closed = true;
                            if (toEvent == null) {
                                ContentValues lastValues = new ContentValues(1);
                                lastValues.put("_data8", toTime);
                                closed = db.update("eld", lastValues, TripStatDbHelper.ID_WHERE, idArgs) == 1;
                            }
                            if (closed) {
                                rowId = db.insert("eld", null, values);
                            }
                        }
                    } else {
                        // The fix has no position, so only the end time and status decide what
                        // happens.
                        boolean closed = true;
                        if (toEvent == null) {
                            ContentValues lastValues = new ContentValues(1);
                            lastValues.put("_data8", toTime);
                            closed = db.update("eld", lastValues, TripStatDbHelper.ID_WHERE, idArgs) == 1;
                        }
                        if (closed) {
                            // With the same status and no event, the closing update has already
                            // extended the latest entry, so its id is returned and nothing is
                            // inserted.
                            if (TextUtils.equals(toStatus, fromStatus) && toEvent == null) {
                                rowId = Long.parseLong(idArgs[0]);
                            } else {
                                // no position given: carry over the latest one
                                if (fromLat != null && fromLon != null) {
                                    values.put("_data1", fromLat);
                                    values.put("_data2", fromLon);
                                    // Region and country are copied only when the latest entry has
                                    // them; a non-null value there overrides whatever the fix
                                    // brought.
                                    if (fromRegion != null) {
                                        values.put("_data10", fromRegion);
                                    }
                                    if (fromCountry != null) {
                                        values.put("_data12", fromCountry);
                                    }
                                }
                                rowId = db.insert("eld", null, values);
                            }
                        }
                    }
                }
            } else {
                // With no earlier entry, the values are stored as given.
                rowId = db.insert("eld", null, values);
            }
        } finally {
            last.close();
        }
        return rowId;
    }

    /**
     * Builds an in-memory cursor with one row per odometer row that TRIP_NOT_WHERE selects for
     * _TRIP, sorted by _data10. It then appends one extra row whose region and country are both
     * _REGION_TOTAL and whose _data7 is the SUM over those same rows, so readers tell the total
     * apart by its labels.
     */
    private static Cursor queryAllRegionDistances(TripStatDbHelper dbHelper) {
        String[] idArgs = new String[1];
        String[] columns = {"_data7", "_data10", "_data12"};
        MatrixCursor result = new MatrixCursor(columns, 1);
        idArgs[0] = "_TRIP";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor regions = db.query("tripstat_odo", columns, TripStatDbHelper.TRIP_NOT_WHERE, idArgs,
                null, null, "_data10 ASC", null);
        try {
            if (MapUtils.moveToFirstSafe(regions)) {
                do {
                    result.newRow()
                            .add(regions.getDouble(regions.getColumnIndexOrThrow("_data7")))
                            .add(regions.getString(regions.getColumnIndexOrThrow("_data10")))
                            .add(regions.getString(regions.getColumnIndexOrThrow("_data12")));
                } while (regions.moveToNext());
            }
        } finally {
            regions.close();
        }
        // SUM without GROUP BY yields one row even when nothing matches, so a single total row
        // follows the region rows.
        Cursor total = db.rawQuery(String.format("SELECT SUM(`%s`) AS `%s` FROM `%s` WHERE "
                + TripStatDbHelper.TRIP_NOT_WHERE, "_data7", "_data7", "tripstat_odo"), idArgs);
        try {
            if (MapUtils.moveToFirstSafe(total)) {
                result.newRow().add(total.getDouble(total.getColumnIndexOrThrow("_data7")))
                        .add("_REGION_TOTAL").add("_REGION_TOTAL");
            }
        } finally {
            total.close();
        }
        return result;
    }

    /**
     * Merges a restored odometer value into tripstat_odo. It adds the given _data7 to the row with
     * the same _data10 and _data12, or inserts the values as a new row if there is none. On an
     * existing row only _data7 changes, so restored distance is not queued in _data6 for sync.
     * Returns 1 when a row was updated or inserted, otherwise 0.
     */
    private static int putOdometer(TripStatDbHelper dbHelper, ContentValues values) {
        String[] keyArgs = new String[2];
        int updateCount = 0;

        // add the restored distance to the region's odometer or insert it
        String region = values.getAsString("_data10");
        String country = values.getAsString("_data12");
        keyArgs[0] = region;
        keyArgs[1] = country;
        Cursor c = dbHelper.getReadableDatabase().query(
                "tripstat_odo",
                new String[] {
                        BaseColumns._ID,
                        "_data7"
                },
                TripStatDbHelper.TRIP_KEY_WHERE,
                keyArgs,
                null,
                null,
                null,
                null
        );
        if (c != null) {
            try {
                if (MapUtils.moveToFirstSafe(c)) {
                    ContentValues values2 = new ContentValues(1);
                    // c.getLong(0) and c.getDouble(1) rely on the projection order _ID, _data7.
                    // Example: a stored 1000.0 plus a restored 250.0 gives 1250.0.
                    values2.put(
                            "_data7",
                            values.getAsDouble("_data7")
                                    + c.getDouble(1)
                    );
                    updateCount = dbHelper.getWritableDatabase().update(
                            "tripstat_odo",
                            values2,
                            TripStatDbHelper.ID_WHERE,
                            new String[] { Long.toString(c.getLong(0)) }
                    );
                } else {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // _ID and _data25 are dropped so the new row gets a fresh id and has no sync
                    // stamp from the caller.
                    values.remove(BaseColumns._ID);
                    values.remove("_data25");
                    if (db.insert("tripstat_odo", null, values) != -1) {
                        updateCount = 1;
                    }
                }
            } finally {
                c.close();
            }
        }
        return updateCount;
    }

    /**
     * Posts each odometer row with unsent distance (_data6 > 0) and clears that distance once the
     * server answers with status "200". Every row attempted is stamped in _data25 whether the
     * request succeeds or not. No transaction is held across the network calls, so other
     * provider calls need not wait for them.
     */
    private static int updateOdometersSync(TripStatDbHelper dbHelper, String serial, boolean now,
            boolean previouslyOff) {
        String[] idArgs = new String[1];
        int updateCount = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only rows with _data6 above zero are read, so a row cleared after a successful post
        // drops out until putTripStat adds more distance.
        Cursor cursor = db.query("tripstat_odo",
                new String[]{BaseColumns._ID, "_data10", "_data6", "_data5", "_data25"},
                String.format("`%s` > 0.0", "_data6"), null, null, null, null, null);
        try {
            if (MapUtils.moveToFirstSafe(cursor)) {
                int idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                int regionIndex = cursor.getColumnIndexOrThrow("_data10");
                int spanIndex = cursor.getColumnIndexOrThrow("_data6");
                int timeIndex = cursor.getColumnIndexOrThrow("_data5");
                int syncIndex = cursor.getColumnIndexOrThrow("_data25");
                do {
                    // skip rows synced within the sync interval unless forced
                    if (now || cursor.isNull(syncIndex)
                            || cursor.getLong(syncIndex) + TripStatDbHelper.SHORT_TTL_MILLIS
                            <= System.currentTimeMillis()) {
                        // A new fetcher is set up for each row: POST, a 500 ms connect timeout, a
                        // 60 s read timeout and maxRetries set to 3.
                        UrlFetcher fetcher = new UrlFetcher();
                        fetcher.addUrl(String.format("https://%s/scripts/ifta_report.php",
                                "reports.example"));
                        fetcher.post = true;
                        fetcher.connectTimeout = 500;
                        fetcher.readTimeout = 60000;
                        fetcher.doInput = true;
                        fetcher.maxRetries = 3;
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Action", "CheckDeviceSerial&SubmitInfo"));
                        // Date is the row's _data5 read as text, the fix time written by
                        // putTripStat, and Meters is the unsent _data6.
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Date", cursor.getString(timeIndex)));
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Serial", serial));
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("State", cursor.getString(regionIndex)));
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Meters", cursor.getString(spanIndex)));
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("FuelPurchased", "0"));
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("FuelCost", "0"));
                        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("PreviouslyOff", previouslyOff ? "true" : "false"));
                        // The current position and its time are attached only when the application
                        // has a last location.
                        Location location = Application.getLastLocation();
                        if (location != null) {
                            fetcher.params.pairs.add(new UrlFetcher.NameValuePair("LocationPos",
                                    new LatLon(location.getLatitude(), location.getLongitude()).toString()));
                            fetcher.params.pairs.add(new UrlFetcher.NameValuePair("LocationTime",
                                    Long.toString(location.getTime())));
                        }
                        ContentValues syncValues = new ContentValues();
                        // _data6 is cleared only when the JSON reply has status 200. A failed
                        // request, a missing status or any other reply keeps the distance for the
                        // next run.
                        if (fetcher.execute()) {
                            try {
                                if ("200".equals(new JSONObject(fetcher.getResponse()).getString("status"))) {
                                    syncValues.put("_data6", 0.0);
                                }
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The stamp is written in every case, so a failing region waits a full
                        // interval before retrying unless PARAM_NOW is set. updateCount therefore
                        // counts attempted rows, not accepted ones.
                        syncValues.put("_data25", System.currentTimeMillis());
                        idArgs[0] = cursor.getString(idIndex);
                        updateCount += db.update("tripstat_odo", syncValues, TripStatDbHelper.ID_WHERE,
                                idArgs);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return updateCount;
    }
}
