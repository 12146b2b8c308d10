/*
 * Keeps vehicle.db, one table in which every column is required and _data3 is a unique text key.
 * Deletes and updates find a row by _id and return how many rows changed, which is 0 for an
 * unknown id. Updates never change _id or _vdata2 and always set _data24 to the current time.
 */
package app.teltavex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class VehicleDatabaseHelper extends SQLiteOpenHelper {

    public VehicleDatabaseHelper(Context context) {
        super(context.getApplicationContext(), "vehicle.db", null, 1);
    }

    public int deleteVehicle(long id) {
        return getWritableDatabase().delete("vehicle", "_id = ?", new String[]{ Long.toString(id) });
    }

    public Cursor queryVehicles(String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return getReadableDatabase().query("vehicle", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` TEXT NOT NULL UNIQUE, `%s` TEXT NOT NULL, `%s` INTEGER NOT NULL, `%s` INTEGER NOT NULL)", "vehicle", "_id", "_data3", "_vdata1", "_vdata2", "_data24"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    public int updateVehicle(long id, ContentValues values) {
        // Edits the caller's ContentValues in place, so after the call they no longer contain
        // these keys and do contain the new timestamp.
        values.remove("_id");
        values.remove("_vdata2");
        // Time in milliseconds since the epoch, stored in the INTEGER column.
        values.put("_data24", System.currentTimeMillis());

        return getWritableDatabase().update("vehicle", values, "_id = ?", new String[] { Long.toString(id) });
    }
}
