/*
 * Serves the "vehicle" table through VehicleDatabaseHelper. The table URI is for listing, bulk
 * delete and insert, and the numbered item URI is for reading, deleting or updating a single row.
 * Each write that changes rows notifies the VehicleContract content URI, and cursors returned by
 * query are registered on that URI so they are told about those changes. onCreate must supply
 * dbHelper before any other call.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.util.IntentFactory;
import app.teltavex.VehicleContract;
import app.teltavex.VehicleDatabaseHelper;

import java.util.Objects;

public class VehicleContentProvider extends ContentProvider {

    public static final UriMatcher uriMatcher;
    static final String AUTHORITY = "com.albetia.smartbusroute4.route_lib.provider.vehicles";

    private static final int VEHICLE_DIR = 1;
    private static final int VEHICLE_ITEM = 2;
    /**
     * Created in onCreate and left null when no Context is available.
     */
    public VehicleDatabaseHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        UriMatcher matcher = uriMatcher;
        matcher.addURI(AUTHORITY, "vehicle", VEHICLE_DIR);
        matcher.addURI(AUTHORITY, "vehicle/#", VEHICLE_ITEM);
    }

    public VehicleContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final int delCount;
        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            case VEHICLE_DIR:
                delCount = dbHelper.getWritableDatabase().delete(
                    "vehicle", selection == null ? "1" : selection, selectionArgs);
                break;

            case VEHICLE_ITEM:
                try {
                    // The "#" pattern already ensures digits, but a number too large for a long
                    // still fails parseLong and is reported as an invalid item.
                    final long itemId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    delCount = dbHelper.deleteVehicle(itemId);
                    break;

                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(
                        IntentFactory.messageWithUri("invalid item: ", uri));
                }
            default:
                throw new IllegalArgumentException(
                    IntentFactory.messageWithUri("unsupported delete for: ", uri));
        }
        // No notification is sent when nothing was deleted.
        if (delCount <= 0)
            return delCount;
        final Context cx = getContext();
        if (cx != null)
            cx.getContentResolver().notifyChange(
                VehicleContract.VehicleColumns.CONTENT_URI, null);
        return delCount;
    }

    @Override
    public String getType(Uri uri) {

        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            case VEHICLE_DIR:
                return "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.vehicles_vehicle";

            case VEHICLE_ITEM:
                return "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.vehicles_vehicle";

            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Only the table URI accepts inserts; values must be non-null.
        if (uriMatcher.match(uri) != VEHICLE_DIR)
            throw new IllegalArgumentException(
                IntentFactory.messageWithUri("unsupported insert for: ", uri));
        if (values == null)
            throw new IllegalArgumentException(
                IntentFactory.messageWithUri("contentValues is null: ", uri));
        // Both `_vdata2` and `_data24` get the same current time and overwrite any values the
        // caller supplied, inside the caller's own ContentValues object.
        final long now = System.currentTimeMillis();
        values.put("_vdata2", Long.valueOf(now));
        values.put("_data24", Long.valueOf(now));
        final long rowId = dbHelper.getWritableDatabase().insert("vehicle", null, values);
        if (rowId != -1L) {
            final Context cx = getContext();
            if (cx != null)
                cx.getContentResolver().notifyChange(
                    VehicleContract.VehicleColumns.CONTENT_URI, null);
        }
        // Row id 7 yields the table URI followed by "/7"; a failed insert returns -1 as the id and
        // sends no notification.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public boolean onCreate() {
        final Context cx = getContext();
        if (cx == null)
            return false;
        dbHelper = new VehicleDatabaseHelper(cx);
        return true;
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection,
        String selection, String[] selectionArgs,
        String sortOrder) {

        final int uriType = uriMatcher.match(uri);
        final Cursor cursor;
        switch (uriType) {

            case VEHICLE_DIR:
                cursor = dbHelper.queryVehicles(projection, selection, selectionArgs, sortOrder,
                    uri.getQueryParameter("PARAM_LIMIT"));
                break;

            case VEHICLE_ITEM:
                try {
                    final long itemId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                    // The item id from the path replaces the caller's selection and arguments, and
                    // no sort order or limit is applied.
                    cursor = dbHelper.queryVehicles(projection,
                        "_id = ?",
                        new String[] {Long.toString(itemId)}, null, null);
                    break;

                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(
                        IntentFactory.messageWithUri("invalid item: ", uri));
                }

            default:
                throw new IllegalArgumentException(
                    IntentFactory.messageWithUri("unsupported query for: ", uri));
        }
        // The cursor is registered on the content URI so the notifications sent by delete, insert
        // and update refresh it.
        if (cursor != null) {
            final Context cx = getContext();
            if (cx != null)
                cursor.setNotificationUri(cx.getContentResolver(),
                    VehicleContract.VehicleColumns.CONTENT_URI);
        }
        return cursor;
    }

    @Override
    public int update(
        Uri uri, ContentValues values,
        String selection, String[] selectionArgs) {

        // Only item URIs can be updated, and the row comes from the path, so selection and
        // selectionArgs are ignored.
        if (uriMatcher.match(uri) != VEHICLE_ITEM)
            throw new IllegalArgumentException(
                IntentFactory.messageWithUri("unsupported update for: ", uri));
        if (values == null)
            throw new IllegalArgumentException(
                IntentFactory.messageWithUri("contentValues is null: ", uri));

        final int updateCount;
        try {
            long itemId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
            updateCount = dbHelper.updateVehicle(itemId, values);

        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException(
                IntentFactory.messageWithUri("invalid item: ", uri));
        }
        // Observers are notified only when the helper reports changed rows.
        if (updateCount <= 0)
            return updateCount;
        final Context cx = getContext();
        if (cx != null)
            cx.getContentResolver().notifyChange(
                VehicleContract.VehicleColumns.CONTENT_URI, null);
        return updateCount;
    }
}
