package app.route.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper for the "poi" and "poi_category" tables in poi.db, behind PoiContentProvider. A poi row:
 * "_data1"/"_data2" latitude/longitude, "_data3" name, "_data6" address, "_data9" city, "_data10"
 * region, "_data11" zip, "_data13" phone, "_data15" store id (unique), "_data22" chain, "_data23"
 * category, "_data24" modified, "_data25" time its details were fetched, "_data27" minimum zoom
 * (100 hidden), "_data28" 1 inside the route corridor or 2 a mile marker near the route, "_data30"
 * sid, "_data100".."_data111", "_data106a", "_data106b", "_data200", "_data201" amenities. A
 * poi_category row: "_data23" category, "_data24" modified. "_data26" is not stored: queries
 * around a point return the squared degree distance to it under that name.
 */
public final class PoiDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "poi.db";
    private static final int DB_VERSION = 1;

    /** Mile markers; they are marked along the route by updateMileMarkerDistances. */
    private static final String MILE_MARKER_CATEGORY = "10000001";

    /**
     * Squared degree distance, not meters. The point is bound as four arguments in the order lat,
     * lat, lon, lon. For example, a row at (10, 20) and a point at (11, 22) give 1 + 4 = 5.
     */
    private static final String DISTANCE = "((`_data1` - ?) * (`_data1` - ?) + (`_data2` - ?) * (`_data2` - ?))";

    public PoiDatabaseHelper(Context context) {
        // The application context keeps the helper from holding on to an activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public long insertPoi(final ContentValues values) {
        // Returns the new row id, or -1 on failure. Because of _data15's ON CONFLICT REPLACE, an
        // existing store id replaces its old row.
        return getWritableDatabase().insert("poi", null, values);
    }

    public int updatePoi(final ContentValues values, final long storeId) {
        // The store id is bound as a string. SQLite compares it by the INTEGER affinity of
        // _data15.
        return getWritableDatabase().update("poi", values, "_data15 = ?", new String[] {Long.toString(storeId)});
    }

    /**
     * Forgets when the details of the store were fetched, so that they are fetched again.
     */
    public int resetPoi(final long storeId) {
        final ContentValues values = new ContentValues(1);
        values.putNull("_data25");
        return getWritableDatabase().update("poi", values, "_data15 = ?", new String[] {Long.toString(storeId)});
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    public Cursor queryPois(final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder, final String limit) {
        return getReadableDatabase().query("poi", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    public Cursor queryPoiByStoreId(final long storeId, final String[] projection) {
        return getReadableDatabase().query("poi", projection, "_data15 = ?", new String[] {Long.toString(storeId)},
                null, null, null);
    }

    public Cursor queryPoiCategory(final long category, final String[] projection) {
        return getReadableDatabase().query("poi_category", projection, "_data23 = ?",
                new String[] {Long.toString(category)}, null, null, null);
    }

    /** True when the category was never loaded or its stored time is older than timestamp. */
    public boolean isPoiCategoryOutdated(final int category, final long timestamp) {
        final Cursor cursor = queryPoiCategory(category, new String[] {"_data24"});
        try {
            // A null cursor, a missing row or a null time all count as outdated, so the category
            // is loaded again.
            return cursor == null || !cursor.moveToFirst() || cursor.isNull(0) || cursor.getLong(0) < timestamp;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Nearest first, unless sortOrder is given. */
    public Cursor queryPoisNear(final String[] projection, final double lat, final double lon, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // No limit, so every matching row is returned.
        return queryAround(projection, lat, lon, selection, selectionArgs, sortOrder, null);
    }

    /**
     * Rows strictly inside the box, with selection ANDed; with a point, nearest first unless
     * sortOrder is given.
     */
    public Cursor queryPoisInBounds(final String[] projection, final Double lat, final Double lon, final double south,
            final double west, final double north, final double east, final String selection,
            final String[] selectionArgs, final String sortOrder, final String limit) {
        // The box values come first, in the order the where clause uses them: south, north, west,
        // east. The caller's arguments follow.
        final List<String> args = new ArrayList<>(Arrays.asList(Double.toString(south), Double.toString(north),
                Double.toString(west), Double.toString(east)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // Bounds are strict, so a POI exactly on an edge is left out. markInBox includes edges.
        final String where = "(`_data1` > ? AND `_data1` < ?) AND (`_data2` > ? AND `_data2` < ?)"
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        // Without both coordinates there is no distance, so only sortOrder, if any, decides the
        // order.
        if (lat == null || lon == null) {
            return getReadableDatabase().query("poi", projection, where, args.toArray(new String[0]), null, null,
                    sortOrder, limit);
        }
        return queryAround(projection, lat, lon, where, args.toArray(new String[0]), sortOrder, limit);
    }

    private Cursor queryAround(final String[] projection, final double lat, final double lon, final String selection,
            final String[] selectionArgs, final String sortOrder, final String limit) {
        // Ordered to match the placeholders in DISTANCE: lat twice, then lon twice.
        final String[] point = {Double.toString(lat), Double.toString(lat), Double.toString(lon), Double.toString(lon)};
        final List<String> args = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("SELECT ");
        // Arguments are added in the order their placeholders appear: select list, where, order
        // by, then limit.
        if (projection == null) {
            sql.append("*, ").append(DISTANCE).append(" AS `_data26`");
            args.addAll(Arrays.asList(point));
        } else {
            for (int i = 0; i < projection.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                // Only the name _data26 is replaced by the computed expression. Other names go in
                // exactly as written.
                if ("_data26".equals(projection[i])) {
                    sql.append(DISTANCE).append(" AS `_data26`");
                    args.addAll(Arrays.asList(point));
                } else {
                    sql.append(projection[i]);
                }
            }
        }
        sql.append(" FROM `poi`");
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
            // With an empty selection, selectionArgs are dropped because there are no placeholders
            // for them.
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        } else {
            // The expression is repeated with its own four arguments, because the _data26 alias
            // exists only when the projection asks for it.
            sql.append(" ORDER BY ").append(DISTANCE);
            args.addAll(Arrays.asList(point));
        }
        if (!TextUtils.isEmpty(limit)) {
            // The limit is bound as a string. The CAST makes SQLite treat it as a number.
            sql.append(" LIMIT CAST(? AS INTEGER)");
            args.add(limit);
        }
        return getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
    }

    /** Marks the POIs inside the box, mile markers excepted, as along the route. */
    public int updateCorridorDistances(final double south, final double west, final double north, final double east) {
        // Mark 1 is the route corridor. Mile markers are excluded so they keep mark 2.
        return markInBox(1, "`_data23` != ?", south, west, north, east);
    }

    /** Marks the mile markers inside the box. */
    public int updateMileMarkerDistances(final double south, final double west, final double north, final double east) {
        return markInBox(2, "`_data23` = ?", south, west, north, east);
    }

    private int markInBox(final int mark, final String category, final double south, final double west,
            final double north, final double east) {
        final ContentValues values = new ContentValues(1);
        values.put("_data28", mark);
        // Bounds here are inclusive. MILE_MARKER_CATEGORY is always the last argument, matching
        // the category test that ends the clause. Rows outside the box keep their previous mark.
        return getWritableDatabase().update("poi", values,
                "`_data1` >= ? AND `_data1` <= ? AND `_data2` >= ? AND `_data2` <= ? AND " + category,
                new String[] {Double.toString(south), Double.toString(north), Double.toString(west),
                        Double.toString(east), MILE_MARKER_CATEGORY});
    }

    /** Drops the indexes for a bulk import and makes them again after it. */
    public void setIndexesEnabled(final boolean enabled) {
        final SQLiteDatabase db = getWritableDatabase();
        // Both paths can be repeated: IF NOT EXISTS and IF EXISTS make a second call do nothing.
        if (enabled) {
            createIndexes(db);
        } else {
            db.execSQL("DROP INDEX IF EXISTS `idxpoi_data23`");
            db.execSQL("DROP INDEX IF EXISTS `idxpoi_data2_data1`");
        }
    }

    private static void createIndexes(final SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS `idxpoi_data23` ON `poi` (`_data23`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idxpoi_data2_data1` ON `poi` (`_data2` ASC, `_data1` DESC)");
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Because of _data15's REPLACE, inserting a known store id deletes the old row and inserts
        // a new one with a new _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi` (`_id` INTEGER PRIMARY KEY, `_data1` REAL NOT NULL, "
                + "`_data2` REAL NOT NULL, `_data3` TEXT, `_data6` TEXT, `_data9` TEXT, `_data10` TEXT, "
                + "`_data11` TEXT, `_data13` TEXT, `_data15` INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, "
                + "`_data22` INTEGER, `_data23` INTEGER, `_data24` INTEGER, `_data25` INTEGER, `_data27` REAL, "
                + "`_data28` INTEGER, `_data30` TEXT, `_data100` INTEGER, `_data101` INTEGER, `_data102` INTEGER, "
                + "`_data103` INTEGER, `_data104` INTEGER, `_data105` INTEGER, `_data106` INTEGER, "
                + "`_data106a` INTEGER, `_data106b` INTEGER, `_data107` TEXT, `_data108` REAL, `_data109` REAL, "
                + "`_data110` REAL, `_data111` REAL, `_data200` INTEGER, `_data201` INTEGER)");
        // _data23 here has no conflict clause, so a duplicate category insert fails rather than
        // replacing the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `poi_category` (`_id` INTEGER PRIMARY KEY, "
                + "`_data23` INTEGER NOT NULL UNIQUE, `_data24` INTEGER)");
        createIndexes(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any version change drops every cached POI and category and recreates empty tables.
        db.execSQL("DROP TABLE IF EXISTS `poi`");
        db.execSQL("DROP TABLE IF EXISTS `poi_category`");
        onCreate(db);
    }
}
