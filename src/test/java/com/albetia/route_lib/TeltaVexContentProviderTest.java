package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.albetia.route_lib.model.TeltaVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.route.map.Favorite;
import app.teltavex.TeltaVexContract.TeltaVexColumns;

@RunWith(RobolectricTestRunner.class)
public class TeltaVexContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static TeltaVex place(String name, double lat, double lng) {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = name;
        b.setLatLon(lat, lng);
        return b.build();
    }

    private int count(Uri uri) {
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

        assertEquals(2, count(TeltaVexColumns.HISTORY_URI));
        try (Cursor c = resolver.query(TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("dock 3", Favorite.fromCursor(c).notes);
        }

        resolver.delete(TeltaVexColumns.HISTORY_URI, null, null);
        assertEquals(0, count(TeltaVexColumns.HISTORY_URI));
        assertEquals(1, count(TeltaVexColumns.FAVORITES_URI));
        assertEquals(1, count(TeltaVexColumns.TELTAVEX_URI));
    }
}
