/*
 * Manages a SQLite database with three tables: places keyed by _ID with a UNIQUE _data19 token,
 * itinerary with a UNIQUE _data3, and a street view cache. queryById and queryInBounds both read
 * the places table, and queryById goes through queryPlaces. mergeUpdate merges incoming values
 * into the stored place through mergeValues, recomputes the token, and settles a clash with any
 * other row holding that token before it writes. Itinerary inserts and updates both stamp _data24
 * with the current time, and inserts refuse a _data3 that already exists. Upgrades add any missing
 * place columns, drop the cache table, and rerun onCreate to recreate whatever tables are absent.
 */
package app.teltavex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.road.ref.ColumnChecker;
import app.route.map.MapUtils;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLonBounds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for the "teltavex", "itinerary" and "streetviewcache" tables in teltavex.db. The teltavex
 * table keeps one row per unique "_data19" token.
 */
public final class TeltaVexDatabase extends SQLiteOpenHelper {
    
    /**
     * Placeholders bind in this order: _data2 > ?, _data2 < ?, _data1 < ?, _data1 > ?. All four
     * tests are strict, so a point lying exactly on an edge is excluded.
     */
    public static final String BOUNDS_SELECTION = String.format("(%s > ? AND %s < ?) AND (%s < ? AND %s > ?)", 
            "_data2", "_data2",
            "_data1", "_data1");

    
    private static final String DB_NAME = "teltavex.db";
    /**
     * Raising this runs onUpgrade on existing installs, which always discards the street view
     * cache contents.
     */
    private static final int DB_VERSION = 8;
    
    
    
    /**
     * Overwrites only the fields whose keys are present in newValues. A key that is present with a
     * null value sets that field to null, while an absent key leaves the field as it was in place.
     * The coordinates are read first but applied last, and only as complete lat/lng pairs.
     */
    public static TeltaVex mergeValues(TeltaVex place, ContentValues newValues) {
        TeltaVex.Builder builder = new TeltaVex.Builder(place);
        
        final Double lat1 = newValues.containsKey("_data1") ?
                newValues.getAsDouble("_data1") : null;
        final Double lng1 = newValues.containsKey("_data2") ?
                newValues.getAsDouble("_data2") : null;
        
        final Double lat2 = newValues.containsKey("_data1b") ?
                newValues.getAsDouble("_data1b") : null;
        final Double lng2 = newValues.containsKey("_data2b") ?
                newValues.getAsDouble("_data2b") : null;
        
        final Double lat3 = newValues.containsKey("_data1c") ?
                newValues.getAsDouble("_data1c") : null;
        final Double lng3 = newValues.containsKey("_data2c") ?
                newValues.getAsDouble("_data2c") : null;
        

        if (newValues.containsKey("_data3")) {
            builder.name = newValues.getAsString("_data3");
        }
        if (newValues.containsKey("_data5")) {
            builder.bldgNum = newValues.getAsString("_data5");
        }
        if (newValues.containsKey("_data4")) {
            builder.address = newValues.getAsString("_data4");
        }
        if (newValues.containsKey("_data6")) {
            builder.street = newValues.getAsString("_data6");
        }
        if (newValues.containsKey("_data7")) {
            builder.postalBox = newValues.getAsString("_data7");
        }
        if (newValues.containsKey("_data8")) {
            builder.subLocality = newValues.getAsString("_data8");
        }
        if (newValues.containsKey("_data9")) {
            builder.locality = newValues.getAsString("_data9");
        }
        if (newValues.containsKey("_data10")) {
            builder.region = newValues.getAsString("_data10");
        }
        if (newValues.containsKey("_data11")) {
            builder.postalCode = newValues.getAsString("_data11");
        }
        if (newValues.containsKey("_data12")) {
            builder.country = newValues.getAsString("_data12");
        }
        if (newValues.containsKey("_data13")) {
            builder.phone = newValues.getAsString("_data13");
        }
        if (newValues.containsKey("_data14")) {
            builder.placeId = newValues.getAsString("_data14");
        }
        if (newValues.containsKey("_data15")) {
            builder.poiId = newValues.getAsString("_data15");
        }
        if (newValues.containsKey("_data16")) {
            builder.attributions = newValues.getAsString("_data16");
        }
        if (newValues.containsKey("_data17")) {
            builder.bounds = LatLonBounds.parse(newValues.getAsString("_data17"));
        }
        if (newValues.containsKey("_data18")) {
            builder.setUrl(newValues.getAsString("_data18"));
        }
        // Removes favoriteId from the JSON before keeping it. Text that fails to parse is kept
        // unchanged, and a null value clears the extra.
        if (newValues.containsKey("_data29")) {
            final String json = newValues.getAsString("_data29");
            String json2 = null;
            if (json != null) {
                try {
                    final JSONObject obj = new JSONObject(json);
                    obj.remove("favoriteId");
                    json2 = obj.toString();
                }
                catch (JSONException ex) {
                    json2 = json;
                }
                finally {
                    // Both the parsed branch and the parse-failure branch end here, so extra gets
                    // either the stripped text or the raw text.
                    builder.extra = json2;
                }
            }
            else {
                builder.extra = json;
            }
        }
        
        // A pair is applied only when both halves are non-null. For example, _data1 = 48.1 with no
        // _data2 key leaves the stored location unchanged.
        if (lat1 != null && lng1 != null) {
            builder.setLatLon(lat1, lng1);
        }
        if (lat2 != null && lng2 != null) {
            builder.setLatLngB(lat2, lng2);
        }
        if (lat3 != null && lng3 != null) {
            builder.setLatLngC(lat3, lng3);
        }
        
        return builder.build();
    }
    
    public TeltaVexDatabase(Context context) {
        // Passes the application context so the helper holds no reference to a shorter-lived
        // context such as an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public Cursor queryById(long id, String[] columns) {
        return queryPlaces(columns, BaseColumns._ID + " = ?", new String[] {Long.toString(id)}, null, null);
    }
    
    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryPlaces(String[] columns, String selection, String[] selectionArgs,
            String orderBy, String limit) {
        
        final SQLiteDatabase db = getReadableDatabase();
        return db.query("teltavex", columns, selection, selectionArgs, null, null, orderBy, limit);

    }
    
    public Cursor queryInBounds(final String[] columns, final double latMin, final double lngMin, final double latMax,
            final double lngMax, final String selection, final String[] selectionArgs, final String orderByClause,
            final String limit) {

        // The order matches BOUNDS_SELECTION: lngMin, lngMax, latMax, latMin. For example, lat
        // 10..11 and lng 20..21 give {"20.0","21.0","11.0","10.0"}, which yields _data2 > 20 AND
        // _data2 < 21 AND _data1 < 11 AND _data1 > 10.
        final String[] mBoundsArgs = new String[4];
        mBoundsArgs[0] = Double.toString(lngMin);
        mBoundsArgs[1] = Double.toString(lngMax);
        mBoundsArgs[2] = Double.toString(latMax);
        mBoundsArgs[3] = Double.toString(latMin);

        String actualSelection;
        String[] actualSelectionArgs;
        // With a caller selection, the bounds clause comes first, so the bounds args must sit
        // ahead of the caller's args in the combined array. If the caller passes no args, only the
        // four bounds args are bound, which works only when the caller's selection has no
        // placeholders.
        if (selection != null && selection.length() > 0) {
            
            actualSelection = String.format("(%s) AND (%s)", BOUNDS_SELECTION, selection);
            
            if (selectionArgs != null && selectionArgs.length > 0) {
                
                actualSelectionArgs = new String[mBoundsArgs.length + selectionArgs.length];
                
                System.arraycopy(mBoundsArgs, 0, actualSelectionArgs, 0, mBoundsArgs.length);
                System.arraycopy(selectionArgs, 0, actualSelectionArgs, mBoundsArgs.length,
                        selectionArgs.length);
                
            }
            else {
                actualSelectionArgs = mBoundsArgs;
            }
        }
        else {
            
            actualSelection = BOUNDS_SELECTION;
            actualSelectionArgs = mBoundsArgs;
        }

        final SQLiteDatabase db = getReadableDatabase();
        
        return db.query("teltavex", columns, actualSelection, actualSelectionArgs, null, null,
                orderByClause, limit);
    }
    
    /**
     * Returns the number of rows updated. It is 0 when the row is missing or when another row
     * already holds the merged token with a non-null _data20. With null values it only sets
     * _data21 to the current time.
     */
    public int mergeUpdate(final long id, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
            values.put("_data21", System.currentTimeMillis());
            return getWritableDatabase().update("teltavex", values, BaseColumns._ID + " = ?",
                    new String[] { Long.toString(id)} );
        }
        // The caller cannot move the row or set the token directly, because the token is
        // recomputed below from the merged place. These removals change the caller's ContentValues
        // object.
        values.remove(BaseColumns._ID);
        values.remove("_data19");
        // The same favoriteId stripping as in mergeValues is needed here, because when no other
        // row holds the token these values are written as they are.
        final String json = values.getAsString("_data29");
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                obj.remove("favoriteId");
                values.put("_data29", obj.toString());
            }
            catch (JSONException ex) {
                // unparsable JSON is stored as given
            }
        }
        // The stored row is merged with the new values so the token reflects every field, not only
        // the changed ones.
        final Cursor c1 = this.queryById(id, null);
        try {
            if (!MapUtils.moveToFirstSafe(c1)) {
                return 0;
            }
            final TeltaVex place = mergeValues(new TeltaVex.Builder(c1).build(), values);
            final String token = place.getDbToken();
            // _data19 is UNIQUE, so the row that currently owns the merged token must be found
            // before the update can safely use it.
            final Cursor c2 = this.queryPlaces(new String[] { BaseColumns._ID,
                    "_data20" }, "_data19 = ?", new String[] {
                    token }, null, null);
            try {
                // another row already holds the same token
                final boolean newerExists = MapUtils.moveToFirstSafe(c2) && c2.getLong(0) != id;
                if (newerExists) {
                    // A clashing row with a non-null _data20 wins: nothing is written and 0 is
                    // returned.
                    if (!c2.isNull(1)) {
                        return 0;
                    }
                    // Otherwise this row is rewritten in full from the merged place, not just the
                    // keys that were passed in. A _data20 key present with a null value becomes
                    // "", and with the key absent toContentValues gets null.
                    String label = null;
                    if (values.containsKey("_data20")) {
                        label = values.getAsString("_data20");
                        if (label == null) {
                            label = "";
                        }
                        values = place.toContentValues(label);
                    }
                    else {
                        values = place.toContentValues(null);
                    }
                    // Deleting the clashing row first frees the token for the update of this row
                    // below.
                    this.deleteWhere(BaseColumns._ID + " = ?", new String[] { Long.toString(c2.getLong(0)) });
                }
                // Set on both the clash and no-clash paths, because _data19 was removed from
                // values earlier.
                values.put("_data19", token);
            }
            finally {
                if (c2 != null) {
                    c2.close();
                }
            }
        }
        finally {
            if (c1 != null) {
                c1.close();
            }
        }
        // Both cursors are already closed by this point, so the write is never made while they are
        // open.
        values.put("_data21", System.currentTimeMillis());
        return getWritableDatabase().update("teltavex", values, BaseColumns._ID + " = ?",
                new String[] { Long.toString(id)} );
    }
    
    /**
     * A null label clears _data20 and leaves _data21 unchanged. A non-null label also stamps
     * _data21 with the current time.
     */
    public int setLabel(final long id, final String s) {
        final ContentValues values = new ContentValues();
        if (s == null) {
            values.putNull("_data20");
        }
        else {
            values.put("_data20", s);
            values.put("_data21", System.currentTimeMillis());
        }
        return getWritableDatabase().update("teltavex", values,
                BaseColumns._ID + " = ?", new String[] {Long.toString(id)} );
    }
    
    /**
     * The id placeholder comes first in the combined clause, so its arg goes at index 0. For
     * example, id 7 with "x = ?" and {"a"} gives "(_id = ?) AND (x = ?)" with {"7","a"}.
     */
    public int updateWhereId(final long id, final ContentValues values, String selection, String[] selectionArgs) {
        final String selectionFinal = BaseColumns._ID + " = ?";
        if (selection != null && selection.length() > 0) {
            selection = String.format("(%s) AND (%s)", selectionFinal, selection);
            if (selectionArgs != null && selectionArgs.length > 0) {
                final String[] selectionArgsTmp = new String[selectionArgs.length + 1];
                selectionArgsTmp[0] = Long.toString(id);
                System.arraycopy(selectionArgs, 0, selectionArgsTmp, 1, selectionArgs.length);
                selectionArgs = selectionArgsTmp;
            }
            else {
                selectionArgs = new String[] { Long.toString(id) };
            }
        }
        else {
            selection = selectionFinal;
            selectionArgs = new String[] { Long.toString(id) };
        }
        return updateItinerary(values, selection, selectionArgs);
    }
    
    /**
     * Removing _idata2 keeps the value that insertItinerary set at insert time. The passed
     * ContentValues is modified and gets a fresh _data24.
     */
    public int updateItinerary(final ContentValues values, final String selection,
            final String[] selectionArgs) {
        
        values.remove("_idata2");
        values.put("_data24", System.currentTimeMillis());
        return getWritableDatabase().update("itinerary", values, selection, selectionArgs);
    }
    
    public int deleteWhere(String selection, final String[] selectionArgs) {
        // "1" matches every row and makes SQLite return the real count of deleted rows.
        if (selection == null) {
            selection = "1";
        }
        return getWritableDatabase().delete("teltavex", selection, selectionArgs);
    }
    
    /**
     * Deletes the row only when _data20 is null; otherwise it keeps the row and sets _data21 to 0.
     * The return value is the delete count, or the update count when nothing was deleted, so a 1
     * does not say which happened. A missing id gives 0.
     */
    public int removeUnlessFavorite(final long id) {
        String selection = BaseColumns._ID + " = ? AND " + "_data20" + " IS NULL";
        int deletedCt = this.deleteWhere(selection, new String[] {Long.toString(id)});
        if (deletedCt == 0) {
            final ContentValues values = new ContentValues();
            values.put("_data21", 0);
            selection = BaseColumns._ID + " = ?";
            deletedCt = this.getWritableDatabase().update("teltavex", values, selection, new String[] {Long.toString(id)});
        }
        return deletedCt;
    }
    
    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this after dropping only the cache
     * table and the other two tables survive untouched.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(String.format("CREATE TABLE IF NOT EXISTS `%s` (", "teltavex"));
        buffer.append(String.format("`%s` %s PRIMARY KEY, ", BaseColumns._ID, "INTEGER"));
        buffer.append(String.format("`%s` %s NOT NULL, ", "_data1", "REAL"));
        buffer.append(String.format("`%s` %s NOT NULL, ", "_data2", "REAL"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data1b", "REAL"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data2b", "REAL"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data1c", "REAL"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data2c", "REAL"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data3", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data4", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data5", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data6", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data7", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data8", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data9", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data10", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data11", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data12", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data13", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data14", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data15", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data16", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data17", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data18", "TEXT"));
        
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data29", "TEXT"));
        
        // This constraint is the one mergeUpdate guards against when a merged token matches
        // another row.
        buffer.append(String.format("`%s` %s NOT NULL UNIQUE, ", "_data19", "TEXT"));
        buffer.append(String.format("`%s` %s DEFAULT NULL, ", "_data20", "TEXT"));
        // NOT NULL with no default means every insert into this table must supply _data21.
        buffer.append(String.format("`%s` %s NOT NULL)", "_data21", "INTEGER"));
        
        db.execSQL(buffer.toString());
        
        // Clears the builder so it can be reused for the next statement.
        buffer.setLength(0);
        
        buffer.append(String.format("CREATE TABLE IF NOT EXISTS `%s` (", "itinerary"));
        buffer.append(String.format("`%s` %s PRIMARY KEY, ", BaseColumns._ID, "INTEGER"));
        buffer.append(String.format("`%s` %s NOT NULL UNIQUE, ", "_data3", "TEXT"));
        buffer.append(String.format("`%s` %s NOT NULL, ", "_idata1", "TEXT"));
        buffer.append(String.format("`%s` %s NOT NULL, ", "_idata2", "INTEGER"));
        buffer.append(String.format("`%s` %s NOT NULL)", "_data24", "INTEGER"));
        
        db.execSQL(buffer.toString());
        
        buffer.setLength(0);
        
        buffer.append(String.format("CREATE TABLE IF NOT EXISTS `%s` (", "streetviewcache"));
        buffer.append(String.format("`%s` %s PRIMARY KEY, ", BaseColumns._ID, "INTEGER"));
        buffer.append(String.format("`%s` %s NOT NULL UNIQUE, ", "_svcdata1",
                "TEXT"));
        buffer.append(String.format("`%s` %s, ", "_svcdata2", "TEXT"));
        buffer.append(String.format("`%s` %s, ", "_svcdata3", "TEXT"));
        buffer.append(String.format("`%s` %s, ", "_svcdata4", "REAL"));
        buffer.append(String.format("`%s` %s, ", "_svcdata5", "REAL"));
        buffer.append(String.format("`%s` %s, ", "_svcdata6", "TEXT"));
        buffer.append(String.format("`%s` %s, ", "_svcdata7", "REAL"));
        buffer.append(String.format("`%s` %s NOT NULL)", "_data21", "INTEGER"));
        
        db.execSQL(buffer.toString());
        
        // Leading with _data2 matches the first range test in BOUNDS_SELECTION.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxgeoplace_data2_data1", "teltavex", "_data2", "_data1"));
    }
    
    /**
     * Ignores the version numbers and adds each column only when ColumnChecker.tableHasColumn
     * reports it absent, so running it again adds nothing. The cache table is dropped every time,
     * and onCreate then recreates it along with any other table that is missing.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (!ColumnChecker.tableHasColumn(db, "teltavex", "_data1b")) {
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` %s DEFAULT NULL", "teltavex", "_data1b", "REAL"));
        }
        if (!ColumnChecker.tableHasColumn(db, "teltavex", "_data2b")) {
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` %s DEFAULT NULL", "teltavex", "_data2b", "REAL"));
        }
        if (!ColumnChecker.tableHasColumn(db, "teltavex", "_data1c")) {
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` %s DEFAULT NULL", "teltavex", "_data1c", "REAL"));
        }
        if (!ColumnChecker.tableHasColumn(db, "teltavex", "_data2c")) {
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` %s DEFAULT NULL", "teltavex", "_data2c", "REAL"));
        }
        if (!ColumnChecker.tableHasColumn(db, "teltavex", "_data29")) {
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` %s DEFAULT NULL", "teltavex", "_data29", "TEXT"));
        }
        db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "streetviewcache"));
        this.onCreate(db);
    }
    
    /**
     * Returns -2 when _data3 already exists; otherwise it returns the result of
     * SQLiteDatabase.insert, which is the new row id or -1 on error. Without a _data3 key the
     * lookup is skipped. _idata2 and _data24 get the same time, so they start out equal, and the
     * caller's values are modified.
     */
    public long insertItinerary(final ContentValues values) {
        if (values.containsKey("_data3")) {
            final SQLiteDatabase db = getReadableDatabase();
            final Cursor c = db.query("itinerary",
                    new String[] { BaseColumns._ID }, "_data3" + " = ?",
                    new String[] { values.getAsString("_data3")
                    }, null, null, null
                    );
            if (c != null) {
                try {
                    if (MapUtils.moveToFirstSafe(c) && c.getLong(0) > 0L) {
                        return -2L;
                    }
                }
                    finally {
                    c.close();
                }
            }
        }
        final long currentTime = System.currentTimeMillis();
        values.put("_idata2", currentTime);
        values.put("_data24", currentTime);
        return getWritableDatabase().insert("itinerary", null, values);
    }
}
