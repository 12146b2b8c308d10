/*
 * Exercises the place content provider through the application's ContentResolver. The first test
 * checks that a favourite saved again as history stays a single favourite with its notes, and that
 * clearing history keeps it. The second test writes a version-7 database file by hand. It then
 * checks that the provider, opening that file, keeps the old favourite and stores new ones.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.albetia.route_lib.model.TeltaVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.route.map.Favorite;
import app.teltavex.TeltaVexContract.TeltaVexColumns;

@RunWith(RobolectricTestRunner.class)
public class TeltaVexContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a place with just a name and coordinates; the callers choose favourite or history
     * through the JSON passed to toContentValues.
     */
    private static TeltaVex place(String name, double lat, double lng) {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = name;
        b.setLatLon(lat, lng);
        return b.build();
    }

    private int count(Uri uri) {
        // try-with-resources closes each cursor, so repeated counts do not leave cursors open on
        // the database.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void revisitedFavoriteStaysAFavoriteOnceAndClearingHistoryKeepsIt() {
        String favorite = new Favorite(-1, "d", 0, 1L, 1L, "dock 3", false, -1.0).toJson().toString();
        resolver.insert(TeltaVexColumns.TELTAVEX_URI, place("Yard", 41.5, -88.25).toContentValues(favorite));
        // searched again later: written as history, as GeoPlacesJobIntentService.insertHistory does
        resolver.insert(TeltaVexColumns.TELTAVEX_URI, place("Yard", 41.5, -88.25).toContentValues(null));
        resolver.insert(TeltaVexColumns.TELTAVEX_URI, place("Depot", 42.0, -88.0).toContentValues(null));

        // History holds Yard and Depot. The favourite view still finds one row, and its notes
        // survived the later insert that passed no favourite JSON.
        assertEquals(2, count(TeltaVexColumns.HISTORY_URI));
        try (Cursor c = resolver.query(TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("dock 3", Favorite.fromCursor(c).notes);
        }

        // Clearing history removes Depot. Yard stays, as the only favourite and the only row in
        // the table.
        resolver.delete(TeltaVexColumns.HISTORY_URI, null, null);
        assertEquals(0, count(TeltaVexColumns.HISTORY_URI));
        assertEquals(1, count(TeltaVexColumns.FAVORITES_URI));
        assertEquals(1, count(TeltaVexColumns.TELTAVEX_URI));
    }

    @Test
    public void favoriteOfAVersion7InstallIsKeptAndNewOnesAreSavedAfterTheUpgrade() {
        // version 7 had no second and third coordinates (_data1b.._data2c) and no extra JSON (_data29)
        File file = RuntimeEnvironment.getApplication().getDatabasePath("teltavex.db");
        // Robolectric may not have created the databases directory yet, and opening the file needs
        // it.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY, _data1 REAL NOT NULL, _data2 REAL NOT NULL");
            for (int i = 3; i <= 18; i++) columns.append(", _data").append(i).append(" TEXT DEFAULT NULL");
            // The old schema has required REAL coordinates in _data1 and _data2, nullable text in
            // _data3 to _data18, and a unique, required _data19.
            old.execSQL("CREATE TABLE teltavex (" + columns + ", _data19 TEXT NOT NULL UNIQUE, _data20 TEXT DEFAULT NULL, _data21 INTEGER NOT NULL)");
            old.execSQL("CREATE TABLE itinerary (_id INTEGER PRIMARY KEY, _data3 TEXT NOT NULL UNIQUE, _idata1 TEXT NOT NULL, _idata2 INTEGER NOT NULL, _data24 INTEGER NOT NULL)");
            ContentValues yard = place("Yard", 41.5, -88.25).toContentValues(new Favorite(-1, "d", 0, 1L, 1L, "dock 3", false, -1.0).toJson().toString());
            // The version-7 table has no _data29 column, so the insert would be rejected with that
            // value present.
            yard.remove("_data29");
            old.insert("teltavex", null, yard);
            // The stored version is below the provider's current one, so the provider's first open
            // must upgrade this file rather than create a new one.
            old.setVersion(7);
        }

        // This first provider call opens the old file and inserts a second favourite using today's
        // content values.
        resolver.insert(TeltaVexColumns.TELTAVEX_URI, place("Depot", 42.0, -88.0)
                .toContentValues(new Favorite(-1, "d", 0, 2L, 2L, "gate B", false, -1.0).toJson().toString()));

        // Ordering by _data3 fixes the row order, putting Depot's favourite (gate B) before Yard's
        // (dock 3).
        try (Cursor c = resolver.query(TeltaVexColumns.FAVORITES_URI, null, null, null, "_data3")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("gate B", Favorite.fromCursor(c).notes);
            c.moveToNext();
            assertEquals("dock 3", Favorite.fromCursor(c).notes);
        }
    }
}
