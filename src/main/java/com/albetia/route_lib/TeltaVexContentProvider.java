/*
 * Exposes one SQLite-backed store through the content-provider interface. It covers teltavex rows,
 * itinerary rows and streetviewcache rows, each reached by a path pattern that maps to an integer
 * code. query, insert, delete and update each switch on that code, build a selection or a set of
 * values, and hand the work to TeltaVexDatabase or to direct SQLiteDatabase calls. They then
 * register or notify observers on HISTORY_URI, FAVORITES_URI or ITINERARY_URI. onCreate must run
 * first, because every operation reads the databaseHelper field it creates. In the selections here
 * a row counts as a favorite when `_data20` is not null and as history when `_data21` is non-zero,
 * so one row can be both.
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
import android.text.TextUtils;

import com.albetia.route_lib.model.TeltaVex;

import app.teltavex.TeltaVexDatabase;
import app.teltavex.TeltaVexContract;
import app.route.map.MapUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link android.content.ContentProvider} for geo places (history and favorites),
 * itineraries and the street view cache.
 */
public class TeltaVexContentProvider extends ContentProvider {

    /**
     * Maps each path under the authority to the case codes used by the switches below. A uri that
     * matches nothing yields NO_MATCH, which lands in each default branch and throws
     * IllegalArgumentException.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex", 1);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/COUNT", 2);
        // The # wildcard matches only numeric segments, so teltavex/17 gets code 3 while
        // teltavex/COUNT and teltavex/FAVORITES keep codes 2 and 4.
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/#", 3);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/FAVORITES", 4);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/FAVORITES/COUNT", 5);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/FAVORITES/in_bounds", 6);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/HISTORY", 7);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/HISTORY/COUNT", 8);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/HISTORY/#", 9);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/itinerary", 10);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/itinerary/#", 11);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/streetviewcache", 12);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.geoplaces", "teltavex/streetviewcache/#", 13);
    }

    /**
     * Set in onCreate and shared by every operation. It stays null if onCreate returned false.
     */
    public TeltaVexDatabase databaseHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getContext is null when the provider has no context yet. Returning false reports a
        // failed start and leaves databaseHelper unset.
        if (context == null) {
            return false;
        }

        databaseHelper = new TeltaVexDatabase(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // favorites queries notify on the favorites uri, the street view cache on none
        Uri notificationUri = TeltaVexContract.TeltaVexColumns.HISTORY_URI;
        switch (uriMatcher.match(uri)) {
            case 1:
                // PARAM_LIMIT is passed through as the limit string. With PARAM_FAVORITE present,
                // the caller's selection, arguments and sort order are ignored, and rows are
                // matched on `_data19` equal to that parameter.
                String place_limitStr = uri.getQueryParameter("PARAM_LIMIT");
                String favoriteKey = uri.getQueryParameter("PARAM_FAVORITE");
                if (favoriteKey == null) {
                    cursor = databaseHelper.queryPlaces(projection, selection, selectionArgs, sortOrder, place_limitStr);
                } else {
                    cursor = databaseHelper.queryPlaces(projection, "_data19 = ?",
                            new String[]{favoriteKey}, null, null);
                    if (null != getContext()) {
                        cursor.setNotificationUri(getContext().getContentResolver(), TeltaVexContract.TeltaVexColumns.FAVORITES_URI);
                    }
                }
                break;
            case 2:
                // Returns one row with a single column named COUNT. notificationUri is left as
                // HISTORY_URI.
                cursor = databaseHelper.getReadableDatabase().rawQuery(
                        "SELECT COUNT(*) AS 'COUNT' FROM `teltavex`", null);
                break;
            case 3:
                try {
                    // The last segment is the number matched by #, so teltavex/17 reads id 17. A
                    // parse failure or a null segment is reported as IllegalArgumentException.
                    long item_id = Long.parseLong(uri.getLastPathSegment());
                    cursor = databaseHelper.queryById(item_id, projection);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            case 7:
                String history_limitStr = uri.getQueryParameter("PARAM_LIMIT");
                // The caller's selection is wrapped in parentheses so an OR inside it cannot
                // escape the history filter. For example, "a=1 OR b=2" becomes "(a=1 OR b=2) AND
                // _data21 <> 0".
                String historySelection = TextUtils.isEmpty(selection) ? "_data21 <> 0" :
                        "(" + selection + ") AND _data21 <> 0";
                cursor = databaseHelper.queryPlaces(projection, historySelection, selectionArgs, sortOrder, history_limitStr);
                break;
            case 4:
                // This uses the same parenthesised wrapping as the history case, but keeps only
                // rows whose `_data20` is set.
                String favoritesSelection = TextUtils.isEmpty(selection)
                        ? "_data20 IS NOT NULL"
                        : String.format("(%s) AND (`%s` IS NOT NULL)", selection, "_data20");
                String limitParameter = uri.getQueryParameter("PARAM_LIMIT");
                cursor = databaseHelper.queryPlaces(projection, favoritesSelection, selectionArgs, sortOrder, limitParameter);
                notificationUri = TeltaVexContract.TeltaVexColumns.FAVORITES_URI;
                break;
            case 8:
                // Counts only history rows, using the same `_data21` test as case 7.
                cursor = databaseHelper.getReadableDatabase().rawQuery(
                        "SELECT COUNT(*) AS 'COUNT' FROM `teltavex` WHERE `_data21` <> 0", null);
                break;
            case 5:
                cursor = databaseHelper.getReadableDatabase().rawQuery(
                        "SELECT COUNT(*) AS 'COUNT' FROM `teltavex` WHERE `_data20` IS NOT NULL", null);
                notificationUri = TeltaVexContract.TeltaVexColumns.FAVORITES_URI;
                break;
            case 12:
                // Reads the streetviewcache table directly with the caller's arguments, without
                // the favorite or history filters.
                cursor = databaseHelper.getReadableDatabase()
                        .query("streetviewcache", projection, selection, selectionArgs, null, null,
                               sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                notificationUri = null;
                break;
            case 10:
                // Itinerary cursors keep the default HISTORY_URI as their notification uri.
                cursor = databaseHelper.getReadableDatabase().query("itinerary", projection,
                        selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("PARAM_LIMIT"));
                break;
            case 6:
                try {
                    // All four bounds are required. A missing one makes requireNonNull throw
                    // NullPointerException, and a non-numeric one throws NumberFormatException;
                    // both are rethrown as IllegalArgumentException. notificationUri stays
                    // HISTORY_URI for this case.
                    String favoritesInBoundsSelection = TextUtils.isEmpty(selection)
                            ? "_data20 IS NOT NULL"
                            : String.format("(%s) AND (`%s` IS NOT NULL)", selection, "_data20");
                    cursor = databaseHelper.queryInBounds(projection,
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_SOUTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_WEST"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_NORTH"))),
                            Double.parseDouble(Objects.requireNonNull(uri.getQueryParameter("PARAM_EAST"))),
                            favoritesInBoundsSelection, selectionArgs, sortOrder,
                            uri.getQueryParameter("PARAM_LIMIT"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid param: " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        // Registering the uri lets the cursor be flagged as changed when notifyChange is later
        // called on that uri. The step is skipped without a context or when the case cleared
        // notificationUri.
        if (null != getContext() && notificationUri != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the plain list and single-item teltavex uris declare a MIME type. Every other uri
        // returns null.
        switch (uriMatcher.match(uri)) {
            case 1:
                // Code 1 is a list uri, so its type uses the cursor.dir prefix. Code 3 addresses a
                // single row and uses cursor.item.
                return "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.geoplaces_teltavex";
            case 3:
                return "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.geoplaces_teltavex";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // -1 means nothing was stored. It suppresses the notifications below and is still appended
        // to the returned uri, giving for example .../teltavex/-1.
        long item_id = -1;
        // set to 1 when an existing favorite row was updated instead of inserted
        int[] was_update = null;

        switch (uriMatcher.match(uri)) {
            // Both the favorites path and the plain teltavex path run the same upsert keyed on
            // `_data19`.
            case 4:
            case 1:
                was_update = new int[1];
                // The key is computed from the values exactly as supplied, before `_id` is removed
                // and before `_data19` and `_data21` are overwritten.
                String key = new TeltaVex.Builder(values).build().getDbToken();
                // Dropping `_id` lets SQLite assign the id on insert, and keeps the update below
                // from rewriting an existing row's id.
                values.remove("_id");
                values.put("_data19", key);
                // Every insert or update through this path stamps the current time, so the row
                // counts as history afterwards.
                values.put("_data21", System.currentTimeMillis());
                // the stored record data never keeps a favoriteId
                final String recordData = values.getAsString("_data29");
                if (recordData != null) {
                    try {
                        // If `_data29` is not valid JSON, the exception is swallowed and the
                        // original string is stored unchanged.
                        JSONObject jsonObject_recordData = new JSONObject(recordData);
                        jsonObject_recordData.remove("favoriteId");
                        values.put("_data29", jsonObject_recordData.toString());
                    } catch (JSONException ignored) {
                    }
                }
                Cursor cursor = null;
                try {
                    // Looks up an existing row by key, reading only `_id` (column 0) and `_data20`
                    // (column 1).
                    cursor = databaseHelper.queryPlaces(new String[]{"_id",
                            "_data20"}, "_data19 = ?",
                            new String[]{key}, null, null);
                    if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                        // already exists
                        String favorite_key = cursor.isNull(1) ? null : cursor.getString(1);
                        item_id = cursor.getLong(0);
                        // This check runs only when the existing row is a favorite and the values
                        // carry `_data20`. Any different incoming value, including null, ends the
                        // case with -1 and no write. The break leaves the switch, and the finally
                        // block still closes the cursor.
                        if (favorite_key != null && values.containsKey("_data20")) {
                            String new_favoriteKey = values.getAsString("_data20");
                            // a different favorite key leaves the existing row untouched
                            if (!favorite_key.equals(new_favoriteKey)) {
                                item_id = -1;
                                break;
                            }
                        }
                        // Otherwise the supplied values overwrite the matched row by id. If the
                        // values lack `_data20`, the row's favorite key is kept.
                        int update_rowsAffected = databaseHelper.getWritableDatabase().update("teltavex",
                                values,
                                "_id = ?",
                                new String[]{Long.toString(item_id)});
                        // was_update becomes 1 only when the row that was updated already had a
                        // favorite key. Updating a plain history row reports 0.
                        if (update_rowsAffected > 0) { // update did work
                            if (favorite_key != null) {
                                was_update[0] = 1;
                            }
                        } else { // nothing was updated
                            item_id = -1;
                        }
                    } else {
                        // No row has this key, so a new one is inserted. SQLiteDatabase.insert
                        // returns -1 on failure, which then skips the notifications.
                        item_id = databaseHelper.getWritableDatabase().insert("teltavex", null, values);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 10:
                // `_id`, `_idata2` and `_data24` are set only by this provider, so a caller
                // supplying any of them is rejected.
                if (values.containsKey("_id")
                    || values.containsKey("_idata2")
                    || values.containsKey("_data24")) {
                    throw new IllegalArgumentException("supplied values not allowed in ContentValues: " + uri);
                }
                // `_idata3` is a control flag read here and removed before any write, so it is
                // never stored.
                if (values.containsKey("_idata3")) {
                    Boolean is_update = values.getAsBoolean("_idata3");
                    values.remove("_idata3");
                    if (Boolean.TRUE.equals(is_update)) {
                        // The same timestamp goes into both columns. CONFLICT_REPLACE replaces any
                        // row that conflicts with the new values instead of failing.
                        final long timestamp = System.currentTimeMillis();
                        values.put("_idata2", timestamp);
                        values.put("_data24", timestamp);
                        item_id = databaseHelper.getWritableDatabase().insertWithOnConflict("itinerary", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                        break;
                    }
                }
                // Reached when the flag is absent, false or null.
                item_id = databaseHelper.insertItinerary(values);
                break;
            case 12:
                // The street view cache stamps `_data21` and returns at once. It sends no
                // notification and adds no was_update, so a failed insert yields a uri ending in
                // -1.
                values.put("_data21", System.currentTimeMillis());
                return ContentUris.withAppendedId(uri, databaseHelper.getWritableDatabase().insertWithOnConflict(
                        "streetviewcache", null, values, SQLiteDatabase.CONFLICT_REPLACE));
            default:
                throw new IllegalArgumentException("unsupported insert for: " + uri);
        }

        // Both the history and favorites lists are notified, because one teltavex row can appear
        // in either list or both.
        if (item_id != -1 && null != getContext()) {
            // Itinerary inserts also reach this point, so they notify the history and favorites
            // uris rather than ITINERARY_URI.
            getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.HISTORY_URI, null);
            getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null);
        }

        // was_update is only allocated for codes 1 and 4, so itinerary inserts skip this step.
        if (was_update != null) {
            // For teltavex inserts the returned uri carries was_update, for example
            // .../teltavex?was_update=1 with the row id appended.
            return ContentUris.withAppendedId(uri
                                                      .buildUpon()
                                                      .appendQueryParameter("was_update", Integer.toString(was_update[0]))
                                                      .build(),
                                              item_id);
        }

        // Itinerary inserts return the row id appended, for example .../teltavex/itinerary/5.
        return ContentUris.withAppendedId(uri, item_id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // The caller's selection and arguments go to deleteWhere unchanged.
                rowsAffected = databaseHelper.deleteWhere(selection, selectionArgs);
                break;
            case 3:
                try {
                    long item_id = Long.parseLong(uri.getLastPathSegment());
                    rowsAffected = databaseHelper.deleteWhere("_id = ?", new String[]{Long.toString(item_id)});
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            case 9:
                try {
                    long item_id = Long.parseLong(uri.getLastPathSegment());
                    // A history item is handed to removeUnlessFavorite by id, and the count it
                    // returns becomes the result.
                    rowsAffected = databaseHelper.removeUnlessFavorite(item_id);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            case 7:
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                // The transaction makes both steps commit together. If either throws,
                // endTransaction runs without setTransactionSuccessful and both are rolled back.
                try {
                    db.beginTransaction();
                    // simply remove non-favorites
                    rowsAffected += db.delete("teltavex",
                            "_data20 IS NULL", null);
                    // set timestamp to 0 to make them non-history items
                    ContentValues values = new ContentValues();
                    values.put("_data21", 0);
                    // The delete ran first, so only favorites remain to have `_data21` reset. The
                    // result sums both steps; for example, 3 rows deleted plus 2 favorites reset
                    // returns 5.
                    rowsAffected += db.update("teltavex",
                            values, "_data21 <> 0", null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case 11:
                try {
                    long item_id = Long.parseLong(uri.getLastPathSegment());
                    // Deletes the itinerary row directly. A non-zero count still notifies the
                    // history and favorites uris below.
                    rowsAffected = databaseHelper.getWritableDatabase().delete("itinerary",
                            "_id = ?", new String[]{Long.toString(item_id)});
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported delete for: " + uri);
        }

        // Observers are notified only when at least one row was deleted or changed.
        if (rowsAffected > 0 && null != getContext()) {
            getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.HISTORY_URI, null);
            getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null);
        }

        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                String favoriteKey = uri.getQueryParameter("PARAM_FAVORITE");
                // Only PARAM_FAVORITE equal to "0" does anything here: it clears `_data20` on
                // every favorite and ignores the values and the selection. Any other value, or
                // none, returns 0.
                if ("0".equals(favoriteKey)) { // remove favorites
                    ContentValues values1 = new ContentValues();
                    values1.putNull("_data20");
                    rowsAffected = databaseHelper.getWritableDatabase().update("teltavex", values1, "_data20 IS NOT NULL", null);
                }
                break;
            case 3:
                try {
                    long item_id = Long.parseLong(uri.getLastPathSegment());
                    // a PARAM_FAVORITE query parameter sets or resets the favorite key
                    String favoriteKey2 = uri.getQueryParameter("PARAM_FAVORITE");
                    if ("0".equals(favoriteKey2)) {
                        // remove from favorites
                        rowsAffected = databaseHelper.setLabel(item_id, null);
                    } else if ("1".equals(favoriteKey2)) {
                        if (values.containsKey("_data20")) {
                            String favoriteKey3 = values.getAsString("_data20");
                            // set favorite record if present
                            if (favoriteKey3 != null) {
                                rowsAffected = databaseHelper.setLabel(item_id, favoriteKey3);
                            }
                        }
                    } else if (favoriteKey2 == null) {
                        // an update by item id with no parameter
                        rowsAffected = databaseHelper.mergeUpdate(item_id, values);
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            case 11:
                // Uses the same forbidden keys as itinerary insert, so provider-managed columns
                // cannot be changed through update.
                if (values.containsKey("_id")
                    || values.containsKey("_idata2")
                    || values.containsKey("_data24")) {
                    throw new IllegalArgumentException("supplied values not allowed in ContentValues: " + uri);
                }
                try {
                    long item_id = Long.parseLong(uri.getLastPathSegment());
                    // The id from the path is combined with the caller's selection and arguments
                    // inside updateWhereId.
                    rowsAffected = databaseHelper.updateWhereId(item_id, values, selection, selectionArgs);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            case 10:
                if (values.containsKey("_id")
                    || values.containsKey("_idata2")
                    || values.containsKey("_data24")) {
                    throw new IllegalArgumentException("supplied values not allowed in ContentValues: " + uri);
                }
                // Itinerary updates notify the itinerary uri and the history uri, which itinerary
                // list cursors listen on, and return early.
                rowsAffected = databaseHelper.updateItinerary(values, selection, selectionArgs);
                if (rowsAffected > 0 && null != getContext()) {
                    getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.ITINERARY_URI, null);
                    getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.HISTORY_URI, null);
                }
                // Returning here skips the teltavex notifications below, so the favorites uri is
                // not notified for itinerary updates.
                return rowsAffected;
            default:
                throw new IllegalArgumentException("unsupported update for: " + uri);
        }

        // Teltavex changes notify both lists. Nothing is sent when no row changed.
        if (rowsAffected > 0 && null != getContext()) {
            getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.HISTORY_URI, null);
            getContext().getContentResolver().notifyChange(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null);
        }

        return rowsAffected;
    }
}
