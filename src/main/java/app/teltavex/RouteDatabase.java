package app.teltavex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper for the route tables in route.db. A received route is written to the "_temp" tables and
 * moveTempTables then moves it into the main tables (route 0) or the alternate "_1" tables
 * (route 1).
 * <ul>
 * <li>routeshapes: one row per shape point. "_rdata1" placemark id or null, "_rdata2"/"_rdata3"
 * latitude/longitude, "_rdata4" distance and "_rdata5" duration to the next point, "_rdata6"
 * elevation, "_rdata7" speed limit, "_rdata12" country, "_rdata13" state, "_rdata14" region id,
 * "_rdata15" 1 on the first point of a leg, "_rdata16" maximum speed.</li>
 * <li>placemarks: "_pdata1" shape id, "_pdata2" name, "_pdata4" description, "_pdata5" number,
 * "_pdata6" label, "_pdata7" direction, "_pdata8" height limit, "_pdata9" weight limit, "_pdata10"
 * type, "_pdata11" icon, "_pdata12"/"_pdata13" bearing in/out, "_pdata14" layover minutes,
 * "_pdata15"/"_pdata16" distance/duration, "_pdata17" via position, "_pdata18"/"_pdata19"
 * distance/duration to the next placemark, "_pdata20" following via, "_pdata21"/"_pdata22"
 * distance/duration to it, "_pdata23" previous via, "_pdata24" border, "_pdata25".."_pdata36"
 * sign id, text, route and direction of three signs.</li>
 * <li>routeshapecorridor, milemarkercorridor: boxes "_rdata8".."_rdata11" (south, west, north,
 * east).</li>
 * <li>route: row 1 the saved route, row 2 the pending request; "_rtdata1" route JSON, "_rtdata2"
 * vehicle JSON.</li>
 * <li>viewplacemarks(_1): placemarks with the position, country and state of their shape
 * point.</li>
 * </ul>
 */
public final class RouteDatabase extends SQLiteOpenHelper {

    /**
     * Box filter on "_rdata3" (bounds 1 and 2) and "_rdata2" (bounds 3 and 4), in the order of
     * boundsArgs: west, east, north, south.
     */
    public static final String BOUNDS_SELECTION = String.format("(%s > ? AND %s < ?) AND (%s < ? AND %s > ?)",
            "_rdata3", "_rdata3",
            "_rdata2", "_rdata2");

    private static final String DB_NAME = "route.db";
    /**
     * Raising DB_VERSION runs onUpgrade, which drops and rebuilds every table and discards any
     * stored route.
     */
    private static final int DB_VERSION = 1;

    /**
     * This list holds the columns of every routeshapes table. Filtering against it keeps an
     * unknown name from failing the query.
     */
    private static final List<String> SHAPE_COLUMNS = Arrays.asList(BaseColumns._ID, "_rdata1", "_rdata2",
            "_rdata3", "_rdata4", "_rdata5", "_rdata6", "_rdata7", "_rdata12", "_rdata13", "_rdata14", "_rdata15",
            "_rdata16");
    private static final List<String> CORRIDOR_COLUMNS = Arrays.asList(BaseColumns._ID, "_rdata8", "_rdata9",
            "_rdata10", "_rdata11");

    /** Shared and overwritten by each caller. */
    public final String[] boundsArgs = new String[4];
    /**
     * This is shared like boundsArgs. The caller sets the single id before each use.
     */
    public final String[] idArgs = new String[1];

    public RouteDatabase(Context context) {
        // Only the application context is kept, so holding the helper does not hold an activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Inserts and moveTempTables run between beginTransaction and endTransaction commit together.
     * endTransaction without setTransactionSuccessful rolls them back.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    /**
     * Keeps the shape columns among columns; with allowOther, other names (aliases the caller
     * resolves itself) are kept as well.
     */
    public String[] shapeColumns(final String[] columns, final boolean allowOther) {
        final List<String> list = new ArrayList<>(columns.length);
        for (final String column : columns) {
            if (allowOther || SHAPE_COLUMNS.contains(column)) {
                list.add(column);
            }
        }
        return list.toArray(new String[0]);
    }

    public String[] corridorColumns(final String[] columns) {
        final List<String> list = new ArrayList<>(columns.length);
        for (final String column : columns) {
            if (CORRIDOR_COLUMNS.contains(column)) {
                list.add(column);
            }
        }
        return list.toArray(new String[0]);
    }

    /** Keeps the placemark columns and the shape columns that the placemark views carry. */
    public String[] placemarkColumns(final String[] columns) {
        final List<String> list = new ArrayList<>(columns.length);
        for (final String column : columns) {
            // _rdata2, _rdata3, _rdata12 and _rdata13 are the shape columns the placemark views
            // add. Any other _rdata name is unknown there.
            if (column.equals(BaseColumns._ID) || column.startsWith("_pdata") || column.equals("_rdata2")
                    || column.equals("_rdata3") || column.equals("_rdata12") || column.equals("_rdata13")) {
                list.add(column);
            }
        }
        return list.toArray(new String[0]);
    }

    public Cursor queryRouteShape(final long id, final String[] columns) {
        // _id is the primary key, so the cursor holds one row or none.
        return getReadableDatabase().query("routeshapes", shapeColumns(columns, false), BaseColumns._ID + " = ?",
                new String[] {Long.toString(id)}, null, null, null);
    }

    public Cursor queryRouteShapes(final String[] columns) {
        // Points come back in _id order, which is the order of the ids given to insertRouteShape.
        return getReadableDatabase().query("routeshapes", shapeColumns(columns, false), null, null, null, null,
                BaseColumns._ID + " ASC");
    }

    /** Route JSON and vehicle JSON of the route in the tables, if any. */
    public Cursor querySavedRoute() {
        // In this class only moveTempTables(0) writes row 1, so the cursor is empty until a route
        // has been moved in.
        return getReadableDatabase().query("route", new String[] {"_rtdata1", "_rtdata2"}, BaseColumns._ID + " = ?",
                new String[] {"1"}, null, null, null);
    }

    /** Route JSON and vehicle JSON of the last request the server accepted. */
    public Cursor queryPendingRoute() {
        return getReadableDatabase().query("route", new String[] {"_rtdata1", "_rtdata2"}, BaseColumns._ID + " = ?",
                new String[] {"2"}, null, null, null);
    }

    public long saveRouteRequest(final String routeJson, final String vehicleJson) {
        final ContentValues values = new ContentValues(3);
        // Because the _id is fixed and conflicts replace, only one pending request is ever kept.
        // Each call overwrites the last one.
        values.put(BaseColumns._ID, 2);
        values.put("_rtdata1", routeJson);
        values.put("_rtdata2", vehicleJson);
        return getWritableDatabase().insertWithOnConflict("route", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long insertRouteShape(final long id, final Long placemarkId, final double latitude, final double longitude,
            final double distance, final double duration, final int speedLimit, final String country,
            final String state, final Integer regionId, final boolean legStart, final int maxSpeed, final Double elevation) {
        // This writes to the _temp table only, and nothing shows in routeshapes until
        // moveTempTables runs. A null placemarkId, regionId or elevation is stored as NULL. A
        // repeated id breaks the primary key, and insert then returns -1.
        final ContentValues values = new ContentValues(13);
        values.put(BaseColumns._ID, id);
        values.put("_rdata1", placemarkId);
        values.put("_rdata2", latitude);
        values.put("_rdata3", longitude);
        values.put("_rdata4", distance);
        values.put("_rdata5", duration);
        values.put("_rdata6", elevation);
        values.put("_rdata7", speedLimit);
        values.put("_rdata12", country);
        values.put("_rdata13", state);
        values.put("_rdata14", regionId);
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        values.put("_rdata15", legStart ? 1 : 0);
        values.put("_rdata16", maxSpeed);
        return getWritableDatabase().insert("routeshapes_temp", null, values);
    }

    public long insertPlacemark(final long id, final long shapeId, final String name, final String description,
            final Integer number, final String label, final String direction, final Double heightLimit,
            final Double weightLimit, final int type, final String icon, final double distance, final double duration,
            final int layoverMinutes, final double bearingIn, final double bearingOut, final int viaPosition,
            final double nextDistance, final double nextDuration, final int followingVia, final double viaDistance,
            final double viaDuration, final int previousVia, final String border,
            final Integer signId1, final String signText1, final String signRoute1, final String signDirection1,
            final Integer signId2, final String signText2, final String signRoute2, final String signDirection2,
            final Integer signId3, final String signText3, final String signRoute3, final String signDirection3) {
        // The viewplacemarks join matches shapeId against routeshapes _id. A placemark whose shape
        // row is not in the same route drops out of the view.
        final ContentValues values = new ContentValues(36);
        values.put(BaseColumns._ID, id);
        values.put("_pdata1", shapeId);
        values.put("_pdata2", name);
        values.put("_pdata4", description);
        values.put("_pdata5", number);
        values.put("_pdata6", label);
        values.put("_pdata7", direction);
        values.put("_pdata8", heightLimit);
        values.put("_pdata9", weightLimit);
        values.put("_pdata10", type);
        values.put("_pdata11", icon);
        values.put("_pdata12", bearingIn);
        values.put("_pdata13", bearingOut);
        values.put("_pdata14", layoverMinutes);
        values.put("_pdata15", distance);
        values.put("_pdata16", duration);
        values.put("_pdata17", viaPosition);
        values.put("_pdata18", nextDistance);
        values.put("_pdata19", nextDuration);
        values.put("_pdata20", followingVia);
        values.put("_pdata21", viaDistance);
        values.put("_pdata22", viaDuration);
        values.put("_pdata23", previousVia);
        values.put("_pdata24", border);
        values.put("_pdata25", signId1);
        values.put("_pdata26", signText1);
        values.put("_pdata27", signRoute1);
        values.put("_pdata28", signDirection1);
        values.put("_pdata29", signId2);
        values.put("_pdata30", signText2);
        values.put("_pdata31", signRoute2);
        values.put("_pdata32", signDirection2);
        values.put("_pdata33", signId3);
        values.put("_pdata34", signText3);
        values.put("_pdata35", signRoute3);
        values.put("_pdata36", signDirection3);
        return getWritableDatabase().insert("placemarks_temp", null, values);
    }

    public long insertRouteShapeCorridor(final double south, final double west, final double north, final double east) {
        // Corridor rows get their _id from AUTOINCREMENT.
        return insertCorridor("routeshapecorridor_temp", south, west, north, east);
    }

    public long insertMileMarkerCorridor(final double south, final double west, final double north, final double east) {
        return insertCorridor("milemarkercorridor_temp", south, west, north, east);
    }

    private long insertCorridor(final String table, final double south, final double west, final double north,
            final double east) {
        final ContentValues values = new ContentValues(4);
        // The columns run south, west, north, east, which is the order of the parameters.
        values.put("_rdata8", south);
        values.put("_rdata9", west);
        values.put("_rdata10", north);
        values.put("_rdata11", east);
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Replaces the main tables (routeId 0) or the alternate "_1" tables (routeId 1) with the
     * "_temp" tables and empties those. Route 0 also makes the pending request the saved route.
     */
    public void moveTempTables(final int routeId) {
        // Inside a transaction, the delete, copy and clear below commit as one. Outside one, each
        // statement commits on its own.
        final SQLiteDatabase db = getWritableDatabase();
        // Any routeId other than 0 goes to the _1 tables.
        final String suffix = routeId == 0 ? "" : "_1";
        for (final String table : new String[] {"routeshapes", "placemarks", "routeshapecorridor",
                "milemarkercorridor"}) {
            db.delete(table + suffix, null, null);
            // SELECT * depends on the _temp and target tables having the same column order, which
            // onCreate gives them. Ids are copied unchanged, so _pdata1 still matches the shape
            // _id.
            db.execSQL(String.format("INSERT INTO `%s` SELECT * FROM `%s`", table + suffix, table + "_temp"));
            // The _temp tables are emptied so the next route is written into empty tables.
            db.delete(table + "_temp", null, null);
        }
        if (routeId == 0) {
            // Without a row 2 nothing is inserted, and the old saved route stays in place.
            db.execSQL(String.format("INSERT OR REPLACE INTO `%s` SELECT 1, `%s`, `%s` FROM `%s` WHERE `%s` = 2",
                    "route", "_rtdata1", "_rtdata2", "route", BaseColumns._ID));
        }
    }

    public void renameTable(final SQLiteDatabase db, final String from, final String to) {
        // The views name the tables; they are made again by createViews.
        db.execSQL("DROP VIEW IF EXISTS `viewplacemarks`");
        db.execSQL("DROP VIEW IF EXISTS `viewplacemarks_1`");
        // The rename fails with an SQL error if the target name is already a table.
        db.execSQL(String.format("ALTER TABLE `%s` RENAME TO `%s`", from, to));
    }

    public void resetSequence(final SQLiteDatabase db, final String table) {
        // With its sqlite_sequence row removed, an AUTOINCREMENT table continues from its largest
        // remaining _id, or from 1 when it is empty.
        db.delete("sqlite_sequence", "name = ?", new String[] {table});
    }

    public void createViews(final SQLiteDatabase db) {
        for (final String suffix : new String[] {"", "_1"}) {
            // CREATE VIEW fails if the name already exists, so the view is dropped first.
            db.execSQL(String.format("DROP VIEW IF EXISTS `viewplacemarks%s`", suffix));
            // INNER JOIN leaves out placemarks with no matching shape row. The shape columns are
            // aliased to their own names so callers can ask for them as _rdata2 and so on.
            db.execSQL(String.format("CREATE VIEW `viewplacemarks%1$s` AS SELECT `p`.*, `r`.`_rdata2` AS `_rdata2`, "
                    + "`r`.`_rdata3` AS `_rdata3`, `r`.`_rdata12` AS `_rdata12`, `r`.`_rdata13` AS `_rdata13` "
                    + "FROM `placemarks%1$s` `p` INNER JOIN `routeshapes%1$s` `r` ON `r`.`_id` = `p`.`_pdata1`", suffix));
        }
    }

    public void createIndexes(final SQLiteDatabase db) {
        for (final String suffix : new String[] {"", "_1"}) {
            // The index leads with _rdata3 to match BOUNDS_SELECTION, which tests the _rdata3
            // range first and then _rdata2.
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `idxrouteshapes%1$s_rdata3_rdata2` ON `routeshapes%1$s` (`_rdata3` ASC, `_rdata2` DESC)", suffix));
            // These indexes cover the links both ways: shape to placemark through _rdata1, and
            // placemark to shape through _pdata1.
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `idxrouteshapes%1$s_rdata1` ON `routeshapes%1$s` (`_rdata1`)", suffix));
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `idxplacemarks%1$s_pdata1` ON `placemarks%1$s` (`_pdata1`)", suffix));
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // All three suffixes get the same schema, which the SELECT * copy in moveTempTables needs.
        for (final String suffix : new String[] {"", "_1", "_temp"}) {
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `routeshapes%s` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "`_rdata1` INTEGER, `_rdata2` REAL NOT NULL, `_rdata3` REAL NOT NULL, `_rdata4` REAL, `_rdata5` REAL, "
                    + "`_rdata6` REAL, `_rdata7` INTEGER, `_rdata12` TEXT, `_rdata13` TEXT, `_rdata14` INTEGER, "
                    + "`_rdata15` INTEGER, `_rdata16` INTEGER)", suffix));
            final StringBuilder buffer = new StringBuilder();
            // Placemark columns have no declared type, so each value keeps the type it was put
            // with. _id has no AUTOINCREMENT because insertPlacemark always supplies it.
            buffer.append(String.format("CREATE TABLE IF NOT EXISTS `placemarks%s` (`_id` INTEGER PRIMARY KEY", suffix));
            // The loop runs from 1 to 36, giving _pdata1 through _pdata36.
            for (int i = 1; i <= 36; i++) {
                buffer.append(String.format(", `_pdata%d`", i));
            }
            buffer.append(")");
            db.execSQL(buffer.toString());
            for (final String table : new String[] {"routeshapecorridor", "milemarkercorridor"}) {
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s%s` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "`_rdata8` REAL, `_rdata9` REAL, `_rdata10` REAL, `_rdata11` REAL)", table, suffix));
            }
        }
        // The route table has no suffix: row 1 is the saved route and row 2 the pending request.
        db.execSQL("CREATE TABLE IF NOT EXISTS `route` (`_id` INTEGER PRIMARY KEY, `_rtdata1` TEXT, `_rtdata2` TEXT)");
        // The views and indexes name the tables, so they are created last.
        createViews(db);
        createIndexes(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The views refer to the tables, so they are dropped first. Every table, including route,
        // is rebuilt empty.
        db.execSQL("DROP VIEW IF EXISTS `viewplacemarks`");
        db.execSQL("DROP VIEW IF EXISTS `viewplacemarks_1`");
        for (final String suffix : new String[] {"", "_1", "_temp"}) {
            for (final String table : new String[] {"routeshapes", "placemarks", "routeshapecorridor",
                    "milemarkercorridor"}) {
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s%s`", table, suffix));
            }
        }
        db.execSQL("DROP TABLE IF EXISTS `route`");
        onCreate(db);
    }
}
