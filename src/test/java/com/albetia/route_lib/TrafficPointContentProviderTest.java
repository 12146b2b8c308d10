/*
 * Checks that the traffic-point provider registered for its contract URI stores points by bulk
 * insert. It must also return only the points inside a south, west, north and east box passed as
 * query parameters on an in_bounds path.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.teltavex.TrafficPointContract;

@RunWith(RobolectricTestRunner.class)
public class TrafficPointContentProviderTest {

    /**
     * Only latitude in _data1, longitude in _data2 and the point id in _data15 are filled.
     */
    private static ContentValues point(long id, double lat, double lng) {
        ContentValues values = new ContentValues();
        values.put("_data1", lat);
        values.put("_data2", lng);
        values.put("_data15", id);
        return values;
    }

    @Test
    public void pointsInBoundsComeFromTheRegisteredProvider() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri points = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI;
        assertEquals(2, resolver.bulkInsert(points, new ContentValues[]{point(7, 40.0, -100.0), point(8, 45.0, -90.0)}));

        // The box spans latitude 39 to 41 and longitude -101 to -99. It holds point 7 at (40,
        // -100) but not point 8 at (45, -90).
        Uri inBounds = points.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", "39").appendQueryParameter("PARAM_WEST", "-101")
                .appendQueryParameter("PARAM_NORTH", "41").appendQueryParameter("PARAM_EAST", "-99").build();
        try (Cursor cursor = resolver.query(inBounds, new String[]{"_data15"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(7, cursor.getLong(0));
        }
    }
}
