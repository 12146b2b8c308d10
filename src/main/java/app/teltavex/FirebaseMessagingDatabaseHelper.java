/*
 * Owns the local SQLite file firebasemessaging.db, which holds one table of the same name with an
 * integer _id key and nullable text and integer columns. queryMessages hands the filter, order and
 * limit unchanged to a plain query on that table.
 */
package app.teltavex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FirebaseMessagingDatabaseHelper extends SQLiteOpenHelper {
    public FirebaseMessagingDatabaseHelper(Context context) {
        // The application context ensures the helper never keeps a reference to a shorter-lived
        // context.
        super(context.getApplicationContext(), "firebasemessaging.db", null, 1);
    }

    public Cursor queryMessages(String[] projection, String selection, String[] selectionArgs, String orderBy, String limit) {
        return getReadableDatabase().query("firebasemessaging", projection, selection, selectionArgs, null, null, orderBy, limit);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER DEFAULT NULL, `%s` INTEGER DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER DEFAULT NULL)", "firebasemessaging", "_id", "_data90", "_data91", "_data92", "_data93", "_data94", "_data95", "_data96"));
    }

    /**
     * Version stays 1 and this body is empty, so no schema migration is ever run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
