/*
 * Exposes a SQLite message table through a content provider. A static matcher classifies each URI;
 * reads go through the helper's queryMessages with an optional limit, while inserts and single-row
 * updates write directly to the "firebasemessaging" table. Each successful write notifies the
 * shared content URI, and each returned cursor watches that same URI, so open list, unread and
 * single-row cursors all learn of changes. Deletes are refused. onCreate must run first, because
 * it creates the helper that the other methods use.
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
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.teltavex.FirebaseMessagingContract;
import app.teltavex.FirebaseMessagingDatabaseHelper;

import java.util.Objects;

public class FirebaseMessagingContentProvider extends ContentProvider {
    /**
     * Match codes returned by uriMatcher: 1 is the whole table, 2 is one row by numeric id, and 3
     * is the unread view.
     */
    private static final int FIREBASEMESSAGING                = 1;
    private static final int FIREBASEMESSAGING_ID             = 2;
    private static final int FIREBASEMESSAGING_QUERY_UNREAD   = 3;

    private static final String BASE_SHARED = "com.albetia.smartbusroute4.route_lib.provider.firebasemessaging";
    public static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(BASE_SHARED, "firebasemessaging", FIREBASEMESSAGING);
        // "#" matches only a numeric segment, so "firebasemessaging/query_unread" cannot be taken
        // for an id and resolves to code 3 through the next pattern.
        uriMatcher.addURI(BASE_SHARED, "firebasemessaging/#", FIREBASEMESSAGING_ID);
        uriMatcher.addURI(BASE_SHARED, "firebasemessaging/query_unread", FIREBASEMESSAGING_QUERY_UNREAD);
    }

    /**
     * Null until onCreate succeeds.
     */
    public FirebaseMessagingDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            // Returning false reports a failed start, and dbHelper stays null.
            return false;
        }

        dbHelper = new FirebaseMessagingDatabaseHelper(context);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is never supported; every URI throws.
        throw new IllegalArgumentException("unsupported delete for: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Only the table and single-row URIs have a MIME type; the unread URI and unmatched URIs
        // return null.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case FIREBASEMESSAGING:
                type = "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.firebasemessaging_firebasemessaging";
                break;
            case FIREBASEMESSAGING_ID:
                type = "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.firebasemessaging_firebasemessaging";
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        // Inserts are accepted only on the table URI; an id URI or the unread URI throws.
        if (match != FIREBASEMESSAGING) {
            throw new IllegalArgumentException("unsupported insert for: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("firebasemessaging", null, values);
        // SQLiteDatabase.insert returns -1 on failure; then no change is signalled and the
        // returned URI ends in -1.
        if (id != -1) {
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(FirebaseMessagingContract.FirebaseMessagingColumns.CONTENT_URI, null);
            }
        }

        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null when the URI has no PARAM_LIMIT; it is passed on unchanged in every query branch.
        final String limitParam = uri.getQueryParameter("PARAM_LIMIT");
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case FIREBASEMESSAGING:
            cursor = dbHelper.queryMessages(projection, selection, selectionArgs, sortOrder, limitParam);
break;
            // Example: a caller selection "`a` = ?" becomes "(`a` = ?) AND (`_data96` IS NULL)",
            // while a null or empty selection becomes just the IS NULL test; the caller's
            // arguments pass through unchanged.
            case FIREBASEMESSAGING_QUERY_UNREAD:
                // unread rows have no value in `_data96`
                selection = TextUtils.isEmpty(selection) ? String.format("`%s` IS NULL", "_data96") : String.format("(%s) AND (`%s` IS NULL)", selection, "_data96");
            cursor = dbHelper.queryMessages(projection, selection, selectionArgs, sortOrder, limitParam);
            break;
            case FIREBASEMESSAGING_ID:
                String id;
                try {
                    id = uri.getLastPathSegment();
                    // A missing last segment makes requireNonNull throw, and a non-numeric one
                    // fails parsing; both end as the IllegalArgumentException below.
                    long _id = Long.parseLong(Objects.requireNonNull(id));

                    if (TextUtils.isEmpty(selection)) {
                        selection = String.format("`%s` = ?", BaseColumns._ID);
                        selectionArgs = new String[] {
                                Long.toString(_id)
                        };
                    } else {
                        // Example: selection "`a` = ?" with args {"x"} on .../firebasemessaging/7
                        // becomes "(`a` = ?) AND (`_id` = ?)" with args {"x", "7"}, so the id
                        // always binds to the last placeholder.
                        selection = String.format("(%s) AND (`%s` = ?)", selection, BaseColumns._ID);
                        if (selectionArgs == null || selectionArgs.length == 0) {
                            selectionArgs = new String[]{
                                    Long.toString(_id)
                            };
                        } else {
                            // Copies into a new array one slot longer instead of writing into the
                            // caller's array.
                            String[] temp = new String[selectionArgs.length + 1];
                            System.arraycopy(selectionArgs, 0, temp, 0, selectionArgs.length);
                            temp[selectionArgs.length] = Long.toString(_id);
                            selectionArgs = temp;
                        }
                    }

                    cursor = dbHelper.queryMessages(projection, selection, selectionArgs, sortOrder, limitParam);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid item: " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        Context context = getContext();
        if (context != null) {
            // Registers on the table URI rather than the request URI, so notifications from insert
            // and update reach cursors of every query type.
            cursor.setNotificationUri(context.getContentResolver(), FirebaseMessagingContract.FirebaseMessagingColumns.CONTENT_URI);
        }

        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only single-row updates are allowed; the table and unread URIs throw.
        if (uriMatcher.match(uri) != FIREBASEMESSAGING_ID) {
            throw new IllegalArgumentException("unsupported update for: " + uri);
        }

        int count;
        long id;

        try {
            String rowId = uri.getLastPathSegment();
            id = Long.parseLong(Objects.requireNonNull(rowId));

            // The caller's selection and selectionArgs are discarded, and the row id alone picks
            // the row.
            selection = String.format("`%s` = ?", BaseColumns._ID);
            selectionArgs = new String[] {
                    Long.toString(id)
            };
            count = dbHelper
                    .getWritableDatabase()
                    .update("firebasemessaging", values, selection, selectionArgs);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("invalid item: " + uri);
        }

        // Notifies only when a row actually changed, so an update of an absent id triggers no
        // refresh.
        if (count > 0) {
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(FirebaseMessagingContract.FirebaseMessagingColumns.CONTENT_URI, null);
            }
        }

        return count;
    }
}
