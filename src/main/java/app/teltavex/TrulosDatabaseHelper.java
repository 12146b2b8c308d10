/*
 * Keeps trulos.db, one table whose rows carry two coordinate pairs, _data1/_data2 and
 * _data1b/_data2b, each pair with its own index. queryBounds combines a strict rectangle filter on
 * the first pair with an optional filter from the caller. Before the query, filterColumns removes
 * any requested name the table does not have. Any version change drops the table and builds it
 * again empty.
 */
package app.teltavex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class TrulosDatabaseHelper extends SQLiteOpenHelper {
    /**
     * All four comparisons are strict, so a row lying exactly on an edge of the rectangle is not
     * returned.
     */
    public static final String BOUNDS_SELECTION = String.format("(%s > ? AND %s < ?) AND (%s < ? AND %s > ?)", "_data2", "_data2", "_data1", "_data1");


    public TrulosDatabaseHelper(Context context) {
        // Opening a file made with an older version runs onUpgrade, which discards every row.
        super(context, "trulos.db", null, 3);
    }

    /**
     * Ends the current transaction on the writable database; it must follow a matching
     * beginTransaction on the same database.
     */
    public void endTransaction2() {
        getWritableDatabase().endTransaction();
    }

    public Cursor queryBounds(String[] projection, double minLat, double minLon, double maxLat, double maxLon, String selection, String[] selectionArgs, String sortOrder, String limit) {
        // Placeholders in order: _data2 > minLon, _data2 < maxLon, _data1 < maxLat, _data1 >
        // minLat.
        final String[] boundsArgs = new String[4];
        boundsArgs[0] = Double.toString(minLon);
        boundsArgs[1] = Double.toString(maxLon);
        boundsArgs[2] = Double.toString(maxLat);
        boundsArgs[3] = Double.toString(minLat);

        String selection2;
        String[] selectionArgs2;

        // Bound values come first because the rectangle's placeholders come first in the combined
        // text. For example, selection "_data24 = ?" with args {"5"} becomes "((bounds)) AND
        // (_data24 = ?)" with args minLon, maxLon, maxLat, minLat, "5".
        if ((selection != null) && (selection.length() > 0)) {
            selection2 = String.format("(%s) AND (%s)", BOUNDS_SELECTION, selection);

            if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                selectionArgs2 = new String[boundsArgs.length + selectionArgs.length];
                System.arraycopy(boundsArgs, 0, selectionArgs2, 0, boundsArgs.length);
                System.arraycopy(selectionArgs, 0, selectionArgs2, boundsArgs.length, selectionArgs.length);
            }

            else {
                // A filter without arguments is used as it is, with only the four bound values.
                selectionArgs2 = boundsArgs;
            }
        }

        else {
            selection2 = BOUNDS_SELECTION;
            selectionArgs2 = boundsArgs;
        }

        // A null result from filterColumns makes the query return every column.
        return getReadableDatabase().query("trulos", filterColumns(projection), selection2, selectionArgs2, null, null, sortOrder, limit);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // _data14 is UNIQUE, so two rows cannot share a non-null value, and both coordinate pairs
        // are NOT NULL.
        database.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` TEXT UNIQUE DEFAULT NULL, `%s` INTEGER DEFAULT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` TEXT DEFAULT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` REAL DEFAULT NULL)", "trulos", "_id", "_data14", "_data24", "_data1", "_data2", "_data4", "_data1b", "_data2b", "_data4b", "_data300", "_data301", "_data302", "_data303", "_data304", "_data13", "_data305", "_data27"));
        // Leads with _data2, the column the rectangle filter checks first.
        database.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxtrulos_data2_data1", "trulos", "_data2", "_data1"));
        database.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxtrulos_data2b_data1b", "trulos", "_data2b", "_data1b"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // This runs on every version change, from any old version, and keeps no data.
        database.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "trulos"));
        database.execSQL(String.format("DROP INDEX IF EXISTS `%s`", "idxtrulos_data2_data1"));
        database.execSQL(String.format("DROP INDEX IF EXISTS `%s`", "idxtrulos_data2b_data1b"));

        onCreate(database);
    }

    // Keeps only the known table columns of the requested projection
    public final String[] filterColumns(String[] entityColumns) {
        if ((entityColumns != null) && (entityColumns.length != 0)) {
            List<String> columns = new ArrayList<>(entityColumns.length);

            for (String entityColumn : entityColumns) {
                switch (entityColumn) {
                    // BaseColumns._ID is "_id", which matches the table's key column.
                    case TripStatsContract.TripStats._ID:
                        columns.add(TripStatsContract.TripStats._ID);
                        break;
                    case "_data14":
                        columns.add("_data14");
                        break;
                    case "_data24":
                        columns.add("_data24");
                        break;
                    case "_data1":
                        columns.add("_data1");
                        break;
                    case "_data2":
                        columns.add("_data2");
                        break;
                    case "_data4":
                        columns.add("_data4");
                        break;
                    case "_data1b":
                        columns.add("_data1b");
                        break;
                    case "_data2b":
                        columns.add("_data2b");
                        break;
                    case "_data4b":
                        columns.add("_data4b");
                        break;
                    case "_data300":
                        columns.add("_data300");
                        break;
                    case "_data301":
                        columns.add("_data301");
                        break;
                    case "_data302":
                        columns.add("_data302");
                        break;
                    case "_data303":
                        columns.add("_data303");
                        break;
                    case "_data304":
                        columns.add("_data304");
                        break;
                    case "_data13":
                        columns.add("_data13");
                        break;
                    case "_data305":
                        columns.add("_data305");
                        break;
                    case "_data27":
                        columns.add("_data27");
                        break;
                }
            }

            return columns.toArray(new String[columns.size()]);
        }

        return null;
    }
}
