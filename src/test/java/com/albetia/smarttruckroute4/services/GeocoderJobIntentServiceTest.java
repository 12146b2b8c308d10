/*
 * Tests GeocoderJobIntentService through its static enqueue helpers. Each request is enqueued,
 * taken back from ShadowWorkQueue by its action, handled synchronously, and judged by the status
 * broadcast the receiver collects. ShadowDeviceGeocoder stands in for the device geocoder, and
 * each test sets the addresses it returns through its static field. The cases are typed
 * coordinates and UTM strings, a store-number search resolved from downloaded POI lists with a
 * server-supplied name, and a directions link whose via point is an address.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smarttruckroute4.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWorkQueue.class, ShadowDeviceGeocoder.class})
public class GeocoderJobIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();
    // Only the POI test starts a server, so stop checks this for null.
    private AppServer server;

    @Before
    public void listen() {
        ShadowWorkQueue.work.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(GeocoderJobIntentService.BROADCAST_ACTION_STATUS));
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Searches the text as SearchActivity does and returns the places of the one reply. */
    private TeltaVex[] search(String text) {
        results.clear();
        // 77L is the request code, and the reply must echo it back in EXTRA_REQUEST_CODE.
        GeocoderJobIntentService.enqueueGetFromLocationName(app, text, 5, 77L, false, false);
        // take pulls the queued intent for the given action, so the test handles exactly what the
        // helper enqueued.
        Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME));
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast per search is expected, and results was cleared before the
        // request.
        assertEquals(1, results.size());
        Intent reply = results.get(0);
        assertEquals(77L, reply.getLongExtra(GeocoderJobIntentService.EXTRA_REQUEST_CODE, 0));
        android.os.Parcelable[] places = reply.getParcelableArrayExtra(GeocoderJobIntentService.EXTRA_RESULTS);
        assertNotNull(places);
        // getParcelableArrayExtra returns a Parcelable[], which cannot be cast to TeltaVex[] as a
        // whole, so the elements are copied one at a time.
        TeltaVex[] out = new TeltaVex[places.length];
        for (int i = 0; i < places.length; i++) out[i] = (TeltaVex) places[i];
        return out;
    }

    @Test
    public void coordinatesAndUtmPutTheTypedPointFirstAndTheDeviceAddressAfter() {
        Address near = new Address(Locale.US);
        near.setFeatureName("City Hall");
        near.setAddressLine(0, "City Hall, New York, NY 10007");
        near.setPostalCode("10007");
        near.setLatitude(40.7127);
        near.setLongitude(-74.0059);
        // This single address is what the shadowed device geocoder hands back for the searches
        // below.
        ShadowDeviceGeocoder.addresses = Collections.singletonList(near);

        // These are four spellings of one point: decimal degrees, compact UTM in zone 18T, spaced
        // UTM, and easting, northing and zone separated by commas. Each must yield the typed
        // point, named by the exact input text, followed by the device address. The 0.01 tolerance
        // absorbs the UTM-to-degrees conversion.
        for (String typed : new String[]{"40.7128, -74.0060", "18T5839604507523", "18T 583960 4507523", "583960,4507523,18T"}) {
            TeltaVex[] places = search(typed);
            assertEquals(typed, 2, places.length);
            assertEquals(typed, typed, places[0].name);
            assertEquals(typed, 40.7128, places[0].position.latitude, 0.01);
            assertEquals(typed, -74.006, places[0].position.longitude, 0.01);
            assertEquals(typed, "City Hall", places[1].name);
        }
    }

    @Test
    public void walmartStoreNumberIsFoundInTheDownloadedPoisAndNamedByTheServer() throws Exception {
        server = TestApp.startServer();
        // the start-up refresh downloads the POI lists (ids, chains and store numbers, no names)
        Robolectric.setupService(PoiJobIntentService.class).onHandleWork(
                new Intent(app, PoiJobIntentService.class).setAction(PoiJobIntentService.ACTION_QUERY_CATEGORIES));

        // The search text carries a store number, and the single result takes its name from the
        // server, its latitude of 41.85 and its poiId "3001" from the downloaded lists.
        TeltaVex[] places = search("Walmart Supercenter #0042 Chicago");
        assertEquals(1, places.length);
        assertEquals("Walmart Supercenter", places[0].name);
        assertEquals(41.85, places[0].position.latitude, 1e-6);
        assertEquals("3001", places[0].poiId);
    }

    @Test
    public void directionsLinkWithCoordinateDestinationGeocodesTheViaAddressToItsOwnPlace() {
        Address hall = new Address(Locale.US);
        hall.setFeatureName("City Hall");
        hall.setAddressLine(0, "City Hall, New York, NY 10007");
        hall.setLatitude(40.7127);
        hall.setLongitude(-74.0059);
        ShadowDeviceGeocoder.addresses = Collections.singletonList(hall);
        Location here = new Location("gps");
        here.setLatitude(TestApp.LATITUDE);
        here.setLongitude(TestApp.LONGITUDE);

        // MainActivity hands a link whose via is an address to the geocoder job
        GeocoderJobIntentService.enqueueGetFromLocationsForUri(app,
                Uri.parse("https://www.route.example/directions/car?daddr=41.95,-87.65&vaddr=City+Hall+New+York"), here, 252L, false, false);
        Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATIONS_FOR_URI));
        ShadowLooper.idleMainLooper();

        // The reply carries a Route instead of a place array. Its end place comes from daddr, and
        // its first via place comes from the device geocoder's address.
        Route route = results.get(0).getParcelableExtra(GeocoderJobIntentService.EXTRA_RESULT_ROUTE);
        assertEquals(41.95, route.endPlace.position.latitude, 1e-6);
        assertEquals("City Hall", route.viaPlaces.get(0).name);
        assertEquals(40.7127, route.viaPlaces.get(0).position.latitude, 1e-6);
    }
}
