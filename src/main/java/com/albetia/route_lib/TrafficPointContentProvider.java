/*
 * Serves traffic points and traffic point types from a TrafficPointDbHelper through content URIs,
 * choosing each action by UriMatcher code. Points can be read all at once, by the _data15 value
 * taken from the URI, or within four PARAM bounds. Types can be read as a whole table or by their
 * _data23 value. Writes call SQLite directly: inserts use CONFLICT_REPLACE, and bulk point inserts
 * run in one transaction. When a context exists, returned cursors register on, and successful
 * writes notify, the single TRAFFICPOINT_URI, so a change to either table wakes every observer.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.teltavex.TrafficPointContract;
import app.teltavex.TrafficPointDbHelper;

import java.util.Objects;

public class TrafficPointContentProvider extends ContentProvider {

    // constants for UriMatcher
    private static final int URI_MATCH_POINTS = 1;
    private static final int URI_MATCH_POINT = 2;
    private static final int URI_MATCH_POINTS_FOR_TYPE = 3;
    private static final int URI_MATCH_POINTS_IN_BOUNDS = 4;
    private static final int URI_MATCH_TYPES = 5;
    private static final int URI_MATCH_TYPE = 6;

    /**
     * '#' matches only digits, so in_bounds and trafficpoint_type are never read as ids. The
     * trafficpointid and trafficpoint_type item patterns have three segments and never collide
     * with trafficpoint/#.
     */
    public static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        String authority = "com.albetia.smartbusroute4.route_lib.provider.trafficpoints";
        uriMatcher.addURI(authority, "trafficpoint", URI_MATCH_POINTS);
        uriMatcher.addURI(authority, "trafficpoint/#", URI_MATCH_POINT);
        uriMatcher.addURI(authority, "trafficpoint/trafficpointid/#", URI_MATCH_POINTS_FOR_TYPE);
        uriMatcher.addURI(authority, "trafficpoint/in_bounds", URI_MATCH_POINTS_IN_BOUNDS);
        uriMatcher.addURI(authority, "trafficpoint/trafficpoint_type", URI_MATCH_TYPES);
        uriMatcher.addURI(authority, "trafficpoint/trafficpoint_type/#", URI_MATCH_TYPE);
    }

    /**
     * Set in onCreate, and left null if no context is available then.
     */
    public TrafficPointDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (null == context) {
            return false;
        }

        dbHelper = new TrafficPointDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            // points
            case URI_MATCH_POINTS:
                // PARAM_LIMIT is null when absent and reaches queryPoints as is.
                cursor = dbHelper.queryPoints(projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case URI_MATCH_POINTS_FOR_TYPE:
                try  {
                    // Selects points whose _data15 equals the parsed segment, so
                    // "trafficpoint/trafficpointid/05" queries for "5".
                    long pointId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    cursor = dbHelper.queryPoints(projection, "_data15 = ?", new String[]{Long.toString(pointId)}, null, null);

                }
                catch (NumberFormatException | NullPointerException  e){
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;

            case URI_MATCH_POINTS_IN_BOUNDS:
                try {
                    // A missing bound fails requireNonNull and a bad number fails parseDouble;
                    // both surface as an IllegalArgumentException. The caller's selection,
                    // arguments and sort order still apply.
                    double southLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH")));
                    double westLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST")));
                    double northLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH")));
                    double eastLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST")));
                    String limit = uri.getQueryParameter("PARAM_LIMIT");

                        cursor = dbHelper.queryPointsInBounds(projection, southLat, westLon, northLat, eastLon, selection, selectionArgs, sortOrder, limit);
                    }
                    catch (NumberFormatException | NullPointerException e){
                        throw new IllegalArgumentException("invalid param: " + uri);
                    }
                break;

            // types
            case URI_MATCH_TYPES:
                cursor = dbHelper.queryTypes(projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case URI_MATCH_TYPE:
                try  {
                    // Parsed as an int, so a segment above 2147483647 is rejected as an invalid
                    // item even though '#' matched it. The value is widened to build the _data23
                    // argument.
                    int typeId = Integer.parseInt(Objects.requireNonNull(uri.getLastPathSegment()));
                        cursor = dbHelper.queryTypes(projection, "_data23 = ?", new String[]{Long.toString(typeId)}, null, null);
                }
                catch (NumberFormatException | NullPointerException  e){
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;

            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        // register for changes
        final Context context = getContext();
        // Every query path registers on this one URI, whichever table it reads.
        if (null != context && null != cursor) {
            cursor.setNotificationUri(context.getContentResolver(), TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri){
        // Only the points table and single-point URIs have a type; every other code, including the
        // types table, returns null.
        String typeId;

        switch (uriMatcher.match(uri)){
            case URI_MATCH_POINTS:
                typeId = "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.trafficpoints_trafficpoint";
                break;

            case URI_MATCH_POINT:
                typeId = "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.trafficpoints_trafficpoint";
                break;

            default:
                typeId = null;
                break;
        }

        return typeId;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values){

        int uriMatch = uriMatcher.match(uri);
        long _id = 0;
        switch (uriMatch){
            case URI_MATCH_POINTS:
                // CONFLICT_REPLACE replaces a row that clashes on a unique constraint instead of
                // rejecting the insert. A -1 result returns null with no notification.
                _id = dbHelper.getWritableDatabase().insertWithOnConflict("trafficpoint", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case URI_MATCH_TYPES:
                _id = dbHelper.getWritableDatabase().insertWithOnConflict("trafficpoint_type", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            default:
                throw new IllegalArgumentException("unsupported insert for: " + uri);
        }

        if (-1 == _id) {
            return null;
        }

        final Context context = getContext();
        if (null != context) {
            context.getContentResolver().notifyChange(TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI, null);
        }

        // The id is appended to the request URI, so .../trafficpoint with id 17 gives
        // .../trafficpoint/17.
        return ContentUris.withAppendedId(uri, _id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray){
        int rowsInserted = 0;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            case URI_MATCH_POINTS:

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                try {
                    // The batch commits as a unit. setTransactionSuccessful is reached only if the
                    // loop finishes, and endTransaction in finally rolls back after an exception.
                    // A row returning -1 is only left uncounted: three values with one failure
                    // commit two rows and return 2.
                    db.beginTransaction();
                    for (ContentValues values : valuesArray) {
                        long rowId = db.insertWithOnConflict("trafficpoint", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        if (-1 != rowId) {
                            ++rowsInserted;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;

            default:
                // Other URIs use the base class, which inserts one value at a time through insert.
                // Types therefore notify once per row, and unmatched URIs throw from insert.
                rowsInserted = super.bulkInsert(uri, valuesArray);
                break;
        }

        // Only a nonzero count notifies, so an empty or fully failed batch wakes no observer.
        if (0 < rowsInserted) {
            final Context context = getContext();

            if (null != context) {
                context.getContentResolver().notifyChange(TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI, null);
            }
        }

        return rowsInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){

        int rowsDeleted = 0;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            case URI_MATCH_POINTS:
                // The caller's selection is passed unchanged; with a null selection SQLite deletes
                // every row.
                rowsDeleted = dbHelper.getWritableDatabase().delete("trafficpoint", selection, selectionArgs);
                break;

            case URI_MATCH_POINTS_FOR_TYPE:

                try  {
                    long teltavexId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    // Removes all points whose _data15 equals the id; a missing segment becomes an
                    // IllegalArgumentException.
                    rowsDeleted = dbHelper.getWritableDatabase().delete("trafficpoint", "_data15 = ?", new String[]{Long.toString(teltavexId)});
                }
                catch (NullPointerException  e){
                    e.printStackTrace();
                    throw new IllegalArgumentException("unsupported delete for: " + uri);
                }
                break;

            default:
                throw new IllegalArgumentException("unsupported delete for: " + uri);
        }

        if (rowsDeleted > 0) {
            final Context context = getContext();

            if (null != context) {
                context.getContentResolver().notifyChange(TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI, null);
            }
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){

        int rowsUpdated = 0;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            case URI_MATCH_POINTS:
                // Routes like delete: either the whole table filtered by the caller's selection,
                // or the rows sharing the one _data15 value taken from the URI.
                rowsUpdated = dbHelper.getWritableDatabase().update("trafficpoint", values, selection, selectionArgs);
                break;

            case URI_MATCH_POINTS_FOR_TYPE:

                try {
                    long teltavexId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    rowsUpdated = dbHelper.getWritableDatabase().update("trafficpoint", values, "_data15 = ?", new String[]{Long.toString(teltavexId)});
                }
                catch (NullPointerException  e){
                    e.printStackTrace();
                    throw new IllegalArgumentException("unsupported update for: " + uri);
                }
                break;

            default:
                throw new IllegalArgumentException("unsupported update for: " + uri);
        }

        // Observers are told only when at least one row changed.
        if (rowsUpdated > 0) {
            final Context context = getContext();
            if (null != context) {
                context.getContentResolver().notifyChange(TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI, null);
            }
        }

        return rowsUpdated;
    }
}
