/*
 * Opens a SQLite database of traffic points and their types and runs queries on either table.
 * queryPointsInBounds adds a bounding-box condition in front of any caller filter and puts the box
 * values ahead of the caller's arguments, so the placeholders line up. The schema is at version 2,
 * and any upgrade drops both tables and the index and recreates them empty.
 */
package app.teltavex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class TrafficPointDbHelper extends SQLiteOpenHelper {
    /**
     * Four placeholders in order: _data2 must lie above the first and below the second, and _data1
     * below the third and above the fourth. The comparisons are strict, so a point exactly on an
     * edge is left out.
     */
    public static final String BOUNDS_WHERE = String.format("(%s > ? AND %s < ?) AND (%s < ? AND %s > ?)", "_data2", "_data2", "_data1", "_data1");


    public TrafficPointDbHelper(final Context context) {
        super(context, "trafficpoint.db", null, 2);
    }


    public Cursor queryPoints(final String[] projection, final String where, final String[] selectionArgs, final String orderBy, final String limit) {
        return getReadableDatabase().query("trafficpoint", projection, where, selectionArgs, null, null, orderBy, limit);
    }

    public Cursor queryPointsInBounds(final String[] projection, final double minLat, final double minLong, final double maxLat, final double maxLong, final String where, final String[] selectionArgs, final String orderBy, final String limit) {
        // For minLat 40, minLong -4, maxLat 41, maxLong -3 the arguments are "-4.0", "-3.0",
        // "41.0", "40.0", so _data2 must lie strictly between -4 and -3 and _data1 strictly
        // between 40 and 41.
        final String[] boundsArgs = new String[4];
        boundsArgs[0] = Double.toString(minLong);
        boundsArgs[1] = Double.toString(maxLong);
        boundsArgs[2] = Double.toString(maxLat);
        boundsArgs[3] = Double.toString(minLat);

        final String[] args;
        final String filter;
        // A null or empty filter leaves only the box condition, and any caller arguments are then
        // not passed.
        if(where != null && where.length() > 0) {
            filter = String.format("(%s) AND (%s)", BOUNDS_WHERE, where);
            // Without caller arguments the bounds array is passed as is.
            if(selectionArgs == null || selectionArgs.length <= 0) args = boundsArgs;
            else {
                // The box values come first because their placeholders come first in the combined
                // clause.
                args = new String[boundsArgs.length + selectionArgs.length];
                System.arraycopy(boundsArgs, 0, args, 0, boundsArgs.length);
                System.arraycopy(selectionArgs, 0, args, boundsArgs.length, selectionArgs.length);
            }
        } else {
            filter = BOUNDS_WHERE;
            args = boundsArgs;
        }
        return getReadableDatabase().query("trafficpoint", projection, filter, args, null, null, orderBy, limit);
    }

    public Cursor queryTypes(final String[] projection, final String where, final String[] selectionArgs, final String orderBy, final String limit) {
        return getReadableDatabase().query("trafficpoint_type", projection, where, selectionArgs, null, null, orderBy, limit);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //TYPE
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER UNIQUE NOT NULL, `%s` INTEGER NOT NULL)", "trafficpoint_type", "_id", "_data23", "_data24"));
        //POINT
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER UNIQUE NOT NULL, `%s` INTEGER DEFAULT NULL, `%s` INTEGER DEFAULT NULL)", "trafficpoint", "_id", "_data1", "_data2", "_data3", "_data4", "_data15", "_data25", "_data23"));
        // The composite index covers _data2 then _data1, the two columns the bounds clause
        // compares.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxtrafficpoint_data2_data1", "trafficpoint", "_data2", "_data1"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing rows are discarded rather than migrated, and onCreate then rebuilds the schema.
        db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "trafficpoint"));
        db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "trafficpoint_type"));
        db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", "idxtrafficpoint_data2_data1"));
        onCreate(db);
    }
}
