/*
 * Tests the map-layer job services against a test server started before each test, plus one direct
 * content-provider lookup. In each test, listen registers a local receiver on a service's base
 * action. The job is then enqueued through a static helper and taken from ShadowWorkQueue, or
 * built with IntentFactory, and handled synchronously. last finds the newest collected broadcast
 * that carries a given extra. Some tests also read the static
 * MapShapesJobIntentService.cachedShapes list directly after a query.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.TeltaVex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.teltavex.GeoBorderContract;
import app.util.IntentFactory;
import server.AppServer;

/** The map layers' jobs: restrictions, radius circles, road closures, radar, place weather, Street View. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MapLayersTest {
    /**
     * SHAPES and TRAFFIC serve both as broadcast actions and as prefixes for those services'
     * action names and extra keys.
     */
    static final String SHAPES = "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service";
    static final String TRAFFIC = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service";
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> results = new ArrayList<>();
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = com.albetia.smarttruckroute4.TestApp.startServer();
        // The work list is cleared after the server starts, so the test sees only the jobs it
        // enqueues itself.
        ShadowWorkQueue.work.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Collects the broadcasts sent on the service's base action. */
    void listen(String action) {
        // Every receiver a test registers appends to the same results list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * Idling the main looper first delivers pending local broadcasts. Scanning from the end makes
     * the newest match win, because results can still hold replies from earlier jobs in the same
     * test. If no broadcast carries the extra, the test fails with an AssertionError.
     */
    Intent last(String extra) {
        ShadowLooper.idleMainLooper();
        for (int i = results.size() - 1; i >= 0; i--) if (results.get(i).hasExtra(extra)) return results.get(i);
        throw new AssertionError("no broadcast with " + extra);
    }

    @Test
    public void restrictionsAroundAPlaceComeFromTheServerAndClear() {
        listen(SHAPES);
        MapShapesJobIntentService shapes = Robolectric.setupService(MapShapesJobIntentService.class);
        // The helper returns whether the request was accepted; oneRestrictionCountAtATime depends
        // on that return value.
        assertTrue(MapShapesJobIntentService.enqueueQueryRestrictions(context, new LatLon(41.89, -87.615), 804));
        shapes.onHandleWork(ShadowWorkQueue.take(SHAPES + ".action.query_restrictions"));
        // Each count lookup uses a default of -9, so a missing extra cannot pass as a real count.
        assertEquals(1, last(SHAPES + ".extra.result_restrictions_count").getIntExtra(SHAPES + ".extra.result_restrictions_count", -9));

        MapShapesJobIntentService.enqueueQueryInBounds(context, new LatLonBounds(new LatLon(41.8, -87.7), new LatLon(42.0, -87.5)));
        shapes.onHandleWork(ShadowWorkQueue.take(SHAPES + ".action.query_in_bounds"));
        // the restricted street and the selector outlining the searched area
        assertEquals(2, last(SHAPES + ".extra.result_count").getIntExtra(SHAPES + ".extra.result_count", -9));
        // Index 1 of the cached shapes holds the restricted street, whose label and category come
        // from the server's data.
        assertEquals("700001", MapShapesJobIntentService.cachedShapes.get(1).label);
        assertEquals(1, MapShapesJobIntentService.cachedShapes.get(1).restriction.category.intValue());

        // The delete job is built directly instead of enqueued. Its reply reports result_cleared
        // as true.
        shapes.onHandleWork(IntentFactory.createIntent(context, MapShapesJobIntentService.class, SHAPES + ".action.delete_restrictions"));
        assertTrue(last(SHAPES + ".extra.result_cleared").getBooleanExtra(SHAPES + ".extra.result_cleared", false));
        // Clearing the results keeps last from finding the earlier reply with a count of 2.
        results.clear();
        MapShapesJobIntentService.enqueueQueryInBounds(context, new LatLonBounds(new LatLon(41.8, -87.7), new LatLon(42.0, -87.5)));
        shapes.onHandleWork(ShadowWorkQueue.take(SHAPES + ".action.query_in_bounds"));
        // A count of 0 means that after the delete, the same bounds return neither the restriction
        // nor the selector.
        assertEquals(0, last(SHAPES + ".extra.result_count").getIntExtra(SHAPES + ".extra.result_count", -9));
    }
    @Test
    public void airMileCircleIsStoredShownAndRemoved() {
        listen(SHAPES);
        MapShapesJobIntentService shapes = Robolectric.setupService(MapShapesJobIntentService.class);
        // The centre and radius travel inside a Bundle under the ".extra.bundle" key instead of as
        // separate extras.
        Bundle circle = new Bundle();
        circle.putParcelable(SHAPES + ".extra.param_latlon", new LatLon(41.8781, -87.6298));
        circle.putDouble(SHAPES + ".extra.param_radius", 160934.0);
        shapes.onHandleWork(IntentFactory.createIntent(context, MapShapesJobIntentService.class, SHAPES + ".action.insert_circle")
                .putExtra(SHAPES + ".extra.bundle", circle));
        Intent shown = last(SHAPES + ".extra.result_bounds");
        assertEquals(1, shown.getIntExtra(SHAPES + ".extra.result_count", -9));
        LatLonBounds bounds = shown.getParcelableExtra(SHAPES + ".extra.result_bounds");
        // 160934.0 divided by 1.447 is about 111,200, close to the length in metres of one degree
        // of latitude. That is how the expected north edge follows from the radius.
        assertEquals(41.8781 + 1.447, bounds.northeast.latitude, 0.01);

        // Deletion is keyed by the cached shape's timeStamp, and index 0 is the circle just
        // inserted, since the reply counted one shape.
        MapShapesJobIntentService.enqueueCircleDeletion(context, MapShapesJobIntentService.cachedShapes.get(0).timeStamp);
        shapes.onHandleWork(ShadowWorkQueue.take(SHAPES + ".action.delete_circle"));
        // Querying the same bounds that showed the circle proves that it was removed.
        MapShapesJobIntentService.enqueueQueryInBounds(context, bounds);
        shapes.onHandleWork(ShadowWorkQueue.take(SHAPES + ".action.query_in_bounds"));
        assertEquals(0, last(SHAPES + ".extra.result_count").getIntExtra(SHAPES + ".extra.result_count", -9));
    }

    @Test
    public void roadClosuresAreImportedShownAndNamedFromTheServer() {
        listen(TRAFFIC);
        TrafficPointJobIntentService traffic = Robolectric.setupService(TrafficPointJobIntentService.class);
        // This job downloads the server's traffic points into local storage before the bounds
        // query reads them.
        traffic.onHandleWork(IntentFactory.createIntent(context, TrafficPointJobIntentService.class, TRAFFIC + ".action.query_new_trafficpoints_on_server"));

        // each category's list replaces the stored points of that category: around Kansas City, the weigh station
        TrafficPointJobIntentService.enqueueInBoundsQuery(context, new LatLonBounds(new LatLon(38.5, -95.5), new LatLon(40.0, -94.0)));
        traffic.onHandleWork(ShadowWorkQueue.take(TRAFFIC + ".action.query_in_bounds"));
        assertEquals(1, last(TRAFFIC + ".extra.result_count").getIntExtra(TRAFFIC + ".extra.result_count", -9));

        Bundle point = new Bundle();
        // Asking for point 3101 returns a place flagged as coming from the server, with the name
        // the server gives it.
        point.putLong(TRAFFIC + ".extra.param_poiid", 3101);
        traffic.onHandleWork(IntentFactory.createIntent(context, TrafficPointJobIntentService.class, TRAFFIC + ".action.query_trafficpoint")
                .putExtra(TRAFFIC + ".extra.bundle", point));
        Intent named = last(TRAFFIC + ".extra.result_teltavex");
        assertTrue(named.getBooleanExtra(TRAFFIC + ".extra.result_from_server", false));
        assertEquals("Weigh station open", ((TeltaVex) named.getParcelableExtra(TRAFFIC + ".extra.result_teltavex")).name);
    }

    @Test
    public void weatherRadarIsDownloadedAndPlaced() {
        listen(WeatherGovJobIntentService.BROADCAST_WEATHERGOV_INTENT_SERVICE);
        WeatherGovJobIntentService.enqueueRadarQuery(context);
        Robolectric.setupService(WeatherGovJobIntentService.class)
                .onHandleWork(ShadowWorkQueue.take(WeatherGovJobIntentService.BROADCAST_WEATHERGOV_INTENT_SERVICE + ".action.query_radar"));
        Bundle radar = last(WeatherGovJobIntentService.EXTRA_RESULT_RADAR).getBundleExtra(WeatherGovJobIntentService.EXTRA_RESULT_RADAR);
        // The north, west and east edges are exact, while the south edge gets a looser tolerance,
        // as its trailing comment explains.
        assertEquals(50.0, radar.getDouble(WeatherGovJobIntentService.EXTRA_RESULT_NORTH), 1e-9);
        assertEquals(-127.0, radar.getDouble(WeatherGovJobIntentService.EXTRA_RESULT_WEST), 1e-9);
        assertEquals(-67.0, radar.getDouble(WeatherGovJobIntentService.EXTRA_RESULT_EAST), 1e-9);
        assertEquals(20.0, radar.getDouble(WeatherGovJobIntentService.EXTRA_RESULT_SOUTH), 0.5); // height read at 1/8 scale
        // The bitmap extra is a file path, and the file must exist on disk after the job.
        assertTrue(new File(radar.getString(WeatherGovJobIntentService.EXTRA_RESULT_BITMAP)).isFile());
    }

    @Test
    public void placeWeatherComesFromTheForecastService() {
        listen(WeatherGovJobIntentService.BROADCAST_WEATHERGOV_INTENT_SERVICE);
        // The point is passed as latitude and longitude, and the reply bundle sits under
        // EXTRA_RESULT_CURRENT_OBSERVATION.
        WeatherGovJobIntentService.enqueueWeatherQuery(context, 41.98, -87.90);
        Robolectric.setupService(WeatherGovJobIntentService.class)
                .onHandleWork(ShadowWorkQueue.take(WeatherGovJobIntentService.BROADCAST_WEATHERGOV_INTENT_SERVICE + ".action.query_weather"));
        Bundle weather = last(WeatherGovJobIntentService.EXTRA_RESULT_CURRENT_OBSERVATION)
                .getBundleExtra(WeatherGovJobIntentService.EXTRA_RESULT_CURRENT_OBSERVATION);
        assertEquals("Light Snow", weather.getString(WeatherGovJobIntentService.EXTRA_RESULT_WEATHER_MAIN));
        // Only the condition text is compared exactly; for the temperature, the test only requires
        // that a value is present.
        assertNotNull(weather.get(WeatherGovJobIntentService.EXTRA_RESULT_TEMP));
    }

    @Test
    public void streetViewMetadataOfAPlace() {
        listen("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service");
        TeltaVex place = new TeltaVex.Builder().setLatLon(41.8781, -87.6298).build();
        // The final 7 is the request code, which the result must echo in RESULT_REQUEST_CODE.
        StreetViewJobIntentService.enqueue(context, place, 320, 200, false, false, 7);
        Robolectric.setupService(StreetViewJobIntentService.class).onHandleWork(ShadowWorkQueue.take(StreetViewJobIntentService.ACTION_GET_IMAGE));
        Intent result = last(StreetViewJobIntentService.RESULT_META_STATUS);
        // The status and the panorama id come from the server's metadata answer.
        assertEquals("OK", result.getStringExtra(StreetViewJobIntentService.RESULT_META_STATUS));
        assertEquals("PANO_CHI_1", result.getStringExtra(StreetViewJobIntentService.RESULT_META_PANO_ID));
        assertEquals(7, result.getLongExtra(StreetViewJobIntentService.RESULT_REQUEST_CODE, 0));
    }
    @Test
    public void droppedPinZipcodeComesFromTheServer() {
        // the lookup GeocoderJobIntentService makes for an address the device geocoder gave without a zip
        Uri uri = GeoBorderContract.GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server")
                .appendQueryParameter("PARAM_SERIAL", "s").appendQueryParameter("PARAM_LATITUDE", "41.8832")
                .appendQueryParameter("PARAM_LONGITUDE", "-87.6297").build();
        // The provider answers this URI directly, with no job involved. The zip code comes back in
        // "_data11" and the time-zone ID in "_data400".
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("60602", cursor.getString(cursor.getColumnIndexOrThrow("_data11")));
            assertEquals("America/Chicago", cursor.getString(cursor.getColumnIndexOrThrow("_data400")));
        }
    }
    @Test
    public void oneRestrictionCountAtATime() {
        MapShapesJobIntentService shapes = Robolectric.setupService(MapShapesJobIntentService.class);
        assertTrue(MapShapesJobIntentService.enqueueQueryRestrictions(context, new LatLon(41.89, -87.615), 804));
        // A second request is refused while the first is still queued, even for a different place.
        // Once the queued job is handled, a new request is accepted again.
        assertFalse(MapShapesJobIntentService.enqueueQueryRestrictions(context, new LatLon(39.1, -94.58), 804));
        shapes.onHandleWork(ShadowWorkQueue.take(SHAPES + ".action.query_restrictions"));
        assertTrue(MapShapesJobIntentService.enqueueQueryRestrictions(context, new LatLon(39.1, -94.58), 804));
    }

    @Test
    public void radarWithoutAServerAnswersAnEmptyBundle() {
        listen(WeatherGovJobIntentService.BROADCAST_WEATHERGOV_INTENT_SERVICE);
        // Pointing the app at port 1 on the loopback address leaves nothing to answer. The radar
        // job still broadcasts, but with an empty bundle.
        System.setProperty(AppServer.PROPERTY, "http://127.0.0.1:1");
        WeatherGovJobIntentService.enqueueRadarQuery(context);
        Robolectric.setupService(WeatherGovJobIntentService.class)
                .onHandleWork(ShadowWorkQueue.take(WeatherGovJobIntentService.BROADCAST_WEATHERGOV_INTENT_SERVICE + ".action.query_radar"));
        assertTrue(last(WeatherGovJobIntentService.EXTRA_RESULT_RADAR).getBundleExtra(WeatherGovJobIntentService.EXTRA_RESULT_RADAR).isEmpty());
    }
}
