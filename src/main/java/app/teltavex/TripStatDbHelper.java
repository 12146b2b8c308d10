/*
 * Manages a SQLite database at version 9 holding odometer totals, a cached-point table, pending
 * reports and an eld table, and looks up odometer rows by two text keys. createTables uses IF NOT
 * EXISTS throughout, so onCreate and every upgrade can both call it. onUpgrade runs its steps in
 * order by version range. From version 1 it first adds two key columns to the old tripstat table
 * and then creates any missing tables. Crossing version 3 copies tripstat sums into tripstat_odo,
 * crossing 4 adds odometer columns and drops tripstat, and crossing 8 and 9 adds pending_reports
 * columns.
 */
package app.teltavex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.route.map.MapUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TripStatDbHelper extends SQLiteOpenHelper {
    public static final String ID_WHERE = String.format("`%s` = ?", "_id");
    /**
     * IS NOT treats NULL as a value, so a row whose _data10 is NULL matches any non-null argument.
     */
    public static final String TRIP_NOT_WHERE = String.format("`%s` IS NOT ?", "_data10");
    /**
     * queryOdometer fills the placeholders with the name first and then the key.
     */
    public static final String TRIP_KEY_WHERE = String.format("`%s` = ? AND `%s` = ?", "_data10", "_data12");
    /**
     * These are 900,000 ms for the long value and 600,000 ms for the short one.
     */
    public static final long LONG_TTL_MILLIS = TimeUnit.MINUTES.toMillis(15);
    public static final long SHORT_TTL_MILLIS = TimeUnit.MINUTES.toMillis(10);


    public TripStatDbHelper(final Context context) {
        // Passing the application context keeps the helper from holding a shorter-lived context.
        super(context.getApplicationContext(), "tripstat.db", null, 9);
    }


    /**
     * Each call binds its own arguments, so queries on several threads do not share them.
     */
    public Cursor queryOdometer(final String tripName, final String tripKey) {
        final String[] keyArgs = new String[2];
        keyArgs[0] = tripName;
        keyArgs[1] = tripKey;
        // Returns _data7, _data10 and _data12 in that order; several rows can match because the
        // schema does not make the pair unique.
        return getReadableDatabase().query("tripstat_odo", new String[]{"_data7", "_data10", "_data12"}, TRIP_KEY_WHERE, keyArgs, null, null, null, null);
    }

    /**
     * Run on a database that already has some of these tables, it only adds the missing tables and
     * leaves existing columns unchanged.
     */
    public final void createTables(SQLiteDatabase db) {
        //ODOMETER
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL DEFAULT 0.0, `%s` INTEGER NOT NULL, `%s` INTEGER DEFAULT NULL)", "tripstat_odo", "_id", "_data10", "_data12", "_data7", "_data6", "_data5", "_data25"));
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` REAL DEFAULT NULL, `%s` REAL DEFAULT NULL, `%s` INTEGER NOT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL)", "tripstat_cache", "_id", "_data1", "_data2", "_data3", "_data4", "_data5", "_data10", "_data12"));
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` REAL DEFAULT NULL, `%s` REAL DEFAULT NULL, `%s` INTEGER NOT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER DEFAULT NULL)", "pending_reports", "_id", "_data1", "_data2", "_data3", "_data4", "_data5", "_data9", "_data10", "_data11", "_data12", "_data13"));
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL DEFAULT NULL, `%s` REAL DEFAULT NULL, `%s` INTEGER NOT NULL, `%s` INTEGER NOT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER DEFAULT NULL, `%s` INTEGER DEFAULT NULL, `%s` REAL NOT NULL DEFAULT 0, `%s` INTEGER DEFAULT NULL)", "eld", "_id", "_data1", "_data2", "_data5", "_data8", "_data10", "_data12", "_data23", "_data24", "_data7", "_data25"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the name and key columns that the version-3 copy below reads and groups by.
        if(oldVersion == 1 && newVersion > oldVersion) {
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` TEXT DEFAULT NULL", "tripstat", "_data10"));
            db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` TEXT DEFAULT NULL", "tripstat", "_data12"));
        }
        // Runs before the versioned steps so tripstat_odo exists for the copy and the ALTERs.
        // Later ALTERs may then hit columns that createTables already made, and their catch blocks
        // absorb that.
        createTables(db);
        if(newVersion > 2 && oldVersion < 3) {
            // The first query gives one row: the sum of _data6 over all tripstat rows, with the
            // literal _TRIP in both key columns as the overall total. An aggregate without GROUP
            // BY yields that row even when the table is empty, with a NULL sum.
            Cursor src = db.rawQuery(String.format("SELECT SUM(`%s`) AS `%s`, '%s' AS `%s`, '%s' AS `%s` FROM `%s`", "_data6", "_data7", "_TRIP", "_data10", "_TRIP", "_data12", "tripstat"), null);
            Cursor src2;
            // When the total row can be read, it and the per-pair rows are merged into one
            // MatrixCursor with the total first; otherwise the first cursor is used as is.
            if (src.getCount() > 0 && MapUtils.moveToFirstSafe(src)) {
                String[] colNames = src.getColumnNames();
                MatrixCursor mc = new MatrixCursor(colNames, 1);
                MatrixCursor.RowBuilder row = mc.newRow();
                for (int c = 0; c < colNames.length; ++c) {
                    // Copies each column by its stored type; a NULL value falls to the default
                    // case and is added as null.
                    switch (src.getType(c)) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.add(src.getFloat(c));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.add(src.getInt(c));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.add(src.getString(c));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.add(src.getBlob(c));
                            break;
                        default:
                            row.add(null);
                    }
                }
                src.close();
                // The second query gives one summed row per name and key pair, ordered by key and
                // then name; its columns match the total row's by position.
                src = db.rawQuery(String.format("SELECT SUM(`%s`) AS `%s`, `%s`, `%s` FROM `%s` GROUP BY `%s`, `%s` ORDER BY `%s`, `%s`", "_data6", "_data7", "_data10", "_data12", "tripstat", "_data10", "_data12", "_data12", "_data10"), null);
                // The do-while relies on moveToFirstSafe having placed the cursor on the first
                // row, so an empty result adds nothing.
                if(src.getCount() > 0 && MapUtils.moveToFirstSafe(src)) do {
                    final MatrixCursor.RowBuilder row2 = mc.newRow();
                    for (int c = 0; c < colNames.length; ++c) {
                        switch (src.getType(c)) {
                            case Cursor.FIELD_TYPE_FLOAT:
                                row2.add(src.getFloat(c));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row2.add(src.getInt(c));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row2.add(src.getString(c));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                row2.add(src.getBlob(c));
                                break;
                            default:
                                row2.add(null);
                        }
                    }
                } while (src.moveToNext());
                src.close();
                src2 = mc;
            } else src2 = src;
            try {
                // Every insert shares one transaction, which commits only if no exception escapes;
                // the finally block closes src2 whichever cursor it refers to.
                db.beginTransaction();
                if (MapUtils.moveToFirstSafe(src2)) {
                    ContentValues values = new ContentValues(3);
                    do {
                        values.clear();
                        // Each row becomes one tripstat_odo row: the sum as _data7, the current
                        // time as _data5, and name and key copied when not NULL. With tripstat
                        // rows of 12.5 for (A, B) and 7.5 for (C, D), the inserts are (_TRIP,
                        // _TRIP, 20.0), then (A, B, 12.5), then (C, D, 7.5).
                        values.put("_data7", src2.getDouble(src2.getColumnIndexOrThrow("_data7")));
                        values.put("_data5", System.currentTimeMillis());
                        if (!src2.isNull(src2.getColumnIndexOrThrow("_data10")))
                            values.put("_data10", src2.getString(src2.getColumnIndexOrThrow("_data10")));
                        if (!src2.isNull(src2.getColumnIndexOrThrow("_data12")))
                            values.put("_data12", src2.getString(src2.getColumnIndexOrThrow("_data12")));
                        if(values.size() > 0) db.insert("tripstat_odo", null, values);
                    } while (src2.moveToNext());
                }
                db.setTransactionSuccessful();
            } finally {
                src2.close();
                db.endTransaction();
            }
        }
        // Each ALTER has its own catch, so a column that already exists, as when createTables has
        // just built the table, does not stop the rest of this step.
        if(newVersion > 3 && oldVersion < 4) {
            try {
                db.beginTransaction();
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` REAL NOT NULL DEFAULT 0.0", "tripstat_odo", "_data6"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                try {
                    // The default is the upgrade time in milliseconds, fixed into the column
                    // definition, so existing rows get that timestamp; Locale.US keeps the number
                    // in ASCII digits.
                    db.execSQL(String.format(Locale.US, "ALTER TABLE `%s` ADD COLUMN `%s` INTEGER NOT NULL DEFAULT %d", "tripstat_odo", "_data5", System.currentTimeMillis()));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` INTEGER DEFAULT NULL", "tripstat_odo", "_data25"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                // Copies _data7 into _data6 only for rows whose name and key both differ from
                // _TRIP, which leaves the overall total out. Rows with a NULL name or key are not
                // updated, because != with NULL is never true.
                db.execSQL(String.format("UPDATE `%s` SET `%s` = `%s` WHERE `%s` != '%s' AND `%s` != '%s'", "tripstat_odo", "_data6", "_data7", "_data10", "_TRIP", "_data12", "_TRIP"));
                // The old table is dropped after the copy above has read it, in the same
                // transaction as the column changes.
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "tripstat"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // A failed ALTER here is printed and the transaction still commits, so columns that
        // already exist do no harm.
        if(newVersion > 7 && oldVersion < 8) {
            try {
                db.beginTransaction();
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` TEXT DEFAULT NULL", "pending_reports", "_data9"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` TEXT DEFAULT NULL", "pending_reports", "_data10"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` INTEGER DEFAULT NULL", "pending_reports", "_data11"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` TEXT DEFAULT NULL", "pending_reports", "_data12"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Adds the version-9 column in the same guarded way.
        if(newVersion > 8 && oldVersion < 9) {
            try {
                db.beginTransaction();
                try {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `%s` TEXT DEFAULT NULL", "pending_reports", "_data13"));
                } catch(final SQLiteException checkExists) {
                    checkExists.printStackTrace();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
