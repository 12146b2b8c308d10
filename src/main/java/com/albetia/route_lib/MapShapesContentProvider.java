/*
 * Serves circle and restriction map shapes from a ShapeDatabase through content URIs, choosing
 * each action by UriMatcher code. Queries pass the caller's projection, selection, sort order and
 * optional PARAM_LIMIT to the database helper. Area lookups first parse four PARAM_SOUTH,
 * PARAM_WEST, PARAM_NORTH and PARAM_EAST bounds. Inserts accept only circles, and fill derived
 * columns before writing; deletes cover whole tables or one circle. getUri folds the circle codes
 * into one notification URI and the restriction codes into another, so cursors register on, and
 * writes notify, the table-wide URI rather than the exact URI used.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.geo.math.GeoMath;
import app.teltavex.MapShapesContract;
import app.teltavex.ShapeDatabase;
import app.road.ref.ColumnChecker;

import java.util.Objects;

public class MapShapesContentProvider extends ContentProvider {

    // constants for UriMatcher
    private static final int URI_MATCH_SHAPES = 1;
    private static final int URI_MATCH_ITEM_SHAPE = 2;
    private static final int URI_MATCH_CIRCLES = 3;
    private static final int URI_MATCH_ITEM_CIRCLE = 4;
    private static final int URI_MATCH_CIRCLES_IN_BOUNDS = 5;
    private static final int URI_MATCH_RESTRICTIONS = 6;
    private static final int URI_MATCH_ITEM_RESTRICTION = 7;
    private static final int URI_MATCH_RESTRICTIONS_IN_BOUNDS = 8;
    private static final int URI_MATCH_GET_RESTRICTIONS_FROM_SERVER = 9;
    private static final int URI_MATCH_GET_NUMBER_OF_RESTRICTIONS = 10;

    /**
     * Because '#' matches only a digit segment, in_bounds, from_server and count never match the
     * item patterns. A URI that matches nothing gives NO_MATCH, which query, insert and delete
     * reject and getType answers with null.
     */
    public static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        String authority = "com.albetia.smartbusroute4.route_lib.provider.mapshapes";
        uriMatcher.addURI(authority, "mapshapes", URI_MATCH_SHAPES);
        uriMatcher.addURI(authority, "mapshapes/#", URI_MATCH_ITEM_SHAPE);
        uriMatcher.addURI(authority, "mapshapescircles", URI_MATCH_CIRCLES);
        uriMatcher.addURI(authority, "mapshapescircles/#", URI_MATCH_ITEM_CIRCLE);
        uriMatcher.addURI(authority, "mapshapescircles/in_bounds", URI_MATCH_CIRCLES_IN_BOUNDS);
        uriMatcher.addURI(authority, "mapshapesrestrictions", URI_MATCH_RESTRICTIONS);
        uriMatcher.addURI(authority, "mapshapesrestrictions/#", URI_MATCH_ITEM_RESTRICTION);
        uriMatcher.addURI(authority, "mapshapesrestrictions/in_bounds", URI_MATCH_RESTRICTIONS_IN_BOUNDS);
        uriMatcher.addURI(authority, "mapshapesrestrictions/from_server", URI_MATCH_GET_RESTRICTIONS_FROM_SERVER);
        uriMatcher.addURI(authority, "mapshapesrestrictions/count", URI_MATCH_GET_NUMBER_OF_RESTRICTIONS);
    }

    /**
     * Created in onCreate, and left null if the provider has no context at that point.
     */
    public ShapeDatabase dbHelper;



    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Returning false reports a failed start, and dbHelper is left unset.
        if (null == context) {
            return false;
        }

        dbHelper = new ShapeDatabase(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            case URI_MATCH_CIRCLES:
                // Whole-table circle query; PARAM_LIMIT is null when absent and is passed on
                // unchanged.
                cursor = dbHelper.queryCircleColumns(projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case URI_MATCH_ITEM_CIRCLE:
                try {
                    // The id is parsed and written back as text, so "mapshapescircles/007" looks
                    // up "_id = 7". A digit string beyond the long range fails parsing and becomes
                    // an IllegalArgumentException.
                    long teltavexId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    cursor = dbHelper.queryCircleColumns(projection, "_id = ?", new String[]{Long.toString(teltavexId)}, null, null);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;

            case URI_MATCH_CIRCLES_IN_BOUNDS:
                try {
                    // A missing bound makes requireNonNull throw and a non-numeric one fails
                    // parseDouble; both end as an IllegalArgumentException naming the URI. The
                    // caller's selection, arguments and sort order are passed on together with the
                    // bounds.
                    double southLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH")));
                    double westLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST")));
                    double northLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH")));
                    double eastLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST")));
                    String limit = uri.getQueryParameter("PARAM_LIMIT");

                    cursor = dbHelper.queryCircles(projection, southLat, westLon, northLat, eastLon, selection, selectionArgs, sortOrder, limit);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;


            case URI_MATCH_RESTRICTIONS_IN_BOUNDS:
                try {
                    double southLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH")));
                    double westLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST")));
                    double northLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH")));
                    double eastLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST")));
                    String limit = uri.getQueryParameter("PARAM_LIMIT");

                    cursor = dbHelper.queryRestrictions(projection, southLat, westLon, northLat, eastLon, selection, selectionArgs, sortOrder, limit);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;

            case URI_MATCH_GET_RESTRICTIONS_FROM_SERVER:
                try {
                    // Only the four bounds reach fetchRestrictions; projection, selection, sort
                    // order and PARAM_LIMIT are not used on this path.
                    double southLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH")));
                    double westLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST")));
                    double northLat = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH")));
                    double eastLon = Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST")));
                    cursor = dbHelper.fetchRestrictions(southLat, westLon, northLat, eastLon);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;

            case URI_MATCH_GET_NUMBER_OF_RESTRICTIONS:
                // Counts every row of the restrictions table, whatever the selection. The answer
                // is a one-row, one-column cursor named count, for example a single row holding 12
                // when twelve restrictions are stored.
                long nrOfRestrictions = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "mapshapesrestrictions");
                String[] columnArr = new String[1];
                columnArr[0] = "count";
                MatrixCursor result = new MatrixCursor(columnArr);
                Long[] values = new Long[1];
                values[0] = nrOfRestrictions;
                result.addRow(values);
                cursor = result;
                break;

            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        // register for changes
        final Context context = getContext();
        // notificationUri is null for the shape codes, in which case the cursor registers for
        // nothing.
        final Uri notificationUri = getUri(uriMatch);
        if (null != context && null != notificationUri) {
            if (null != cursor) {
                // After a server fetch the restriction data may have changed, so other open
                // restriction cursors are told to requery. The cursor just returned registers
                // only afterwards, so it is not told of its own fetch.
                if (URI_MATCH_GET_RESTRICTIONS_FROM_SERVER == uriMatch) {
                    context.getContentResolver().notifyChange(notificationUri, null);
                }
                cursor.setNotificationUri(context.getContentResolver(), notificationUri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri){
        // Only the three table codes and their item codes get a type; in_bounds, from_server,
        // count and unmatched URIs yield null.
        String typeId = null;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            case URI_MATCH_ITEM_SHAPE:
                typeId = "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.mapshapes_mapshapes";
                break;

            case URI_MATCH_SHAPES:
                typeId = "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.mapshapes_mapshapes";
                break;

            case URI_MATCH_ITEM_CIRCLE:
                typeId = "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.mapshapes_mapshapescircles";
                break;

            case URI_MATCH_CIRCLES:
                typeId = "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.mapshapes_mapshapescircles";
                break;

            case URI_MATCH_ITEM_RESTRICTION:
                typeId = "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.mapshapes_mapshapesrestrictions";
                break;

            case URI_MATCH_RESTRICTIONS:
                typeId = "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.mapshapes_mapshapesrestrictions";
                break;

        }

        return typeId;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values){

        int uriMatch = uriMatcher.match(uri);
        long _id = 0;
        switch (uriMatch){
            case URI_MATCH_CIRCLES:
                // All three values must be present and convertible, otherwise _id becomes -1 and
                // insert returns null with no write and no notification.
                Double latitude = values.getAsDouble("_data1");
                Double longitude = values.getAsDouble("_data2");
                Float radius = values.getAsFloat("_data26");
                if (latitude != null && longitude != null && radius != null) {
                    // Dropping _id keeps the caller from choosing the row id.
                    values.remove("_id");
                    values.put("_data19", ColumnChecker.md5Hex(latitude.toString() + longitude.toString() + radius.toString()));
                    values.put("_data24", System.currentTimeMillis());
                    // bounding box of the circle: points at bearings 0, 90, 180 and 270
                    double[] point = new double[2];
                    // One array is reused for all four calls, and each result is read before the
                    // next call. Only point[0] is kept after bearings 0 and 180, and only point[1]
                    // after bearings 90 and 270.
                    GeoMath.destinationPoint(latitude, longitude, 0.0F, radius, null, point);
                    values.put("_data1b", point[0]);
                    GeoMath.destinationPoint(latitude, longitude, 90.0F, radius, null, point);
                    values.put("_data2b", point[1]);
                    GeoMath.destinationPoint(latitude, longitude, 180.0F, radius, null, point);
                    values.put("_data1c", point[0]);
                    GeoMath.destinationPoint(latitude, longitude, 270.0F, radius, null, point);
                    values.put("_data2c", point[1]);
                    // CONFLICT_REPLACE removes any row that clashes on a unique constraint and
                    // writes this one in its place. A failed insert returns -1, which also yields
                    // null.
                    _id = dbHelper.getWritableDatabase().insertWithOnConflict("mapshapescircles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    _id = -1;
                }
                break;

            default:
                throw new IllegalArgumentException("unsupported insert for: " + uri);
        }

        if (-1 == _id) {
            return null;
        }

        final Context context = getContext();

        final Uri changeUri = getUri(uriMatch);
        if (null != context && null != changeUri) {
            context.getContentResolver().notifyChange(changeUri, null);
        }

        // The new row id is appended to the request URI, so .../mapshapescircles with id 42 gives
        // .../mapshapescircles/42.
        return ContentUris.withAppendedId(uri, _id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){

        int rowsDeleted = 0;

        int uriMatch = uriMatcher.match(uri);
        switch (uriMatch){
            case URI_MATCH_CIRCLES:
                // A null selection becomes "1", the where clause SQLite needs to delete all rows
                // and still report how many were removed.
                rowsDeleted = dbHelper.getWritableDatabase().delete("mapshapescircles", selection != null ? selection : "1", selectionArgs);
                break;

            case URI_MATCH_ITEM_CIRCLE:

                try  {
                    long globalId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    // deleteCircle decides which rows go; the notification still targets the
                    // circles table URI.
                    rowsDeleted = dbHelper.deleteCircle(globalId);
                }
                catch (NumberFormatException | NullPointerException  e){
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;

            case URI_MATCH_RESTRICTIONS:
                rowsDeleted = dbHelper.getWritableDatabase().delete("mapshapesrestrictions", selection != null ? selection : "1", selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("unsupported delete for: " + uri);
        }

        // Nothing is notified when no row was removed, so observers are not woken by deletes that
        // change nothing.
        if (rowsDeleted > 0) {
            final Context context = getContext();

            final Uri changeUri = getUri(uriMatch);
            if (null != context && null != changeUri) {
                context.getContentResolver().notifyChange(changeUri, null);
            }
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String someString, String[] strings) {

        // No URI supports update.
        throw new IllegalArgumentException("unsupported delete for: " + uri);
    }

    /**
     * Maps a match code to its table-wide notification URI. The item, in_bounds, from_server and
     * count codes share their table's URI, and the shape codes and NO_MATCH return null, so
     * callers skip notification.
     */
    private Uri getUri(int uriMatch){
        switch (uriMatch){
            case URI_MATCH_CIRCLES:
            case URI_MATCH_ITEM_CIRCLE:
            case URI_MATCH_CIRCLES_IN_BOUNDS:
                return MapShapesContract.MapShapes.circlesUri;

            case URI_MATCH_RESTRICTIONS:
            case URI_MATCH_ITEM_RESTRICTION:
            case URI_MATCH_RESTRICTIONS_IN_BOUNDS:
            case URI_MATCH_GET_RESTRICTIONS_FROM_SERVER:
            case URI_MATCH_GET_NUMBER_OF_RESTRICTIONS:
                return MapShapesContract.MapShapes.restrictionsUri;

            default:
                return null;
        }
    }
}
