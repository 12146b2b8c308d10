/*
 * Robolectric tests of the markers the main map shows where the camera stops, and of a tapped
 * Google POI and its photos. The marker tests fill a background service's data first by calling
 * its onHandleWork directly, launch MainActivity, move the camera with lookAt, then take the
 * in-bounds query the activity queued on ShadowWorkQueue and hand it to that same service;
 * markerAt then looks for a marker at the point. tapGooglePoi drives onPoiClick and runs the
 * queued place lookup on its own thread, and the subscription test repeats it with no order, a
 * trial order and a paid order. The last test follows the photos from the infocard into
 * PlacesPhotoActivity and pages through them.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.libraries.places.api.model.PhotoMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Places on the main map: favourites, road closures and POIs where the camera stops, and a tapped Google POI. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MainActivityPlacesTest {
    /**
     * Common prefix of the service actions; tests add the service and action names.
     */
    static final String SERVICES = "com.albetia.smartbusroute4.services.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    AppServer server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        // Day mode with night for the map only, so no activity is recreated during a test.
        MapUtils.getAppPreferences(app).edit().putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void launch() {
        MainActivityLinksTest.bindLocationService();
        main = TestApp.launch().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the layers start 2.5 s after the map
    }

    /** Moves the camera as the user does and lets the layers ask for what lies in view. */
    void lookAt(double lat, double lng) {
        // Cleared first so take() finds the query of this camera stop, not one from launch.
        ShadowWorkQueue.work.clear();
        // Zoom 14 over the point whose marker is expected.
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), 14, 0, 0)));
        // A second of looper time for the camera-stop handlers to queue their in-bounds queries.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    boolean markerAt(double lat, double lng) {
        // Scans the map's markers for one within 1e-5 degrees on both axes; with no match,
        // including an empty list, it returns false.
        for (Marker marker : main.googleMap.markers) {
            if (Math.abs(marker.getPosition().latitude - lat) < 1e-5 && Math.abs(marker.getPosition().longitude - lng) < 1e-5) return true;
        }
        return false;
    }

    /** Runs off the main thread, as the job scheduler does (the subscription check refuses the UI thread). */
    static void offMainThread(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        // join waits for the work to end; the idle then runs what it posted back to the main
        // thread.
        thread.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void favoriteInViewGetsAMarkerWhenTheCameraStops() {
        // A favourite place at 41.88,-87.63, inserted before launch so the query can find it.
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.label = "Home yard";
        b.setLatLon(41.88, -87.63);
        Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, 1L, 1L, "", false, -1.0);
        // Actions and extra keys of this service all share this prefix.
        String p = SERVICES + "geoplaces_intent_service";
        GeoPlacesJobIntentService geoPlaces = Robolectric.setupService(GeoPlacesJobIntentService.class);
        // The insert runs synchronously through onHandleWork rather than through the work queue.
        geoPlaces.onHandleWork(new Intent(app, GeoPlacesJobIntentService.class).setAction(p + ".action.insert_favorite")
                .putExtra(p + ".extra.param_teltavex", b.build()).putExtra(p + ".extra.param_favorite", favorite));

        launch();
        lookAt(41.88, -87.63);
        Intent query = ShadowWorkQueue.take(p + ".action.query_in_bounds");
        assertNotNull(ShadowWorkQueue.work.toString(), query);
        // The same service instance answers the activity's query; the idle delivers the result to
        // the map.
        geoPlaces.onHandleWork(query);
        ShadowLooper.idleMainLooper();
        assertTrue(markerAt(41.88, -87.63));
    }

    @Test
    public void roadClosureInViewGetsAMarkerWhenTheCameraStops() {
        String p = SERVICES + "trafficpoints_intent_service";
        TrafficPointJobIntentService traffic = Robolectric.setupService(TrafficPointJobIntentService.class);
        // Loads the closures from the test server first; one is expected at the point looked at
        // below.
        traffic.onHandleWork(new Intent(app, TrafficPointJobIntentService.class).setAction(p + ".action.query_new_trafficpoints_on_server"));

        launch();
        lookAt(39.1, -94.6);
        Intent query = ShadowWorkQueue.take(p + ".action.query_in_bounds");
        assertNotNull(ShadowWorkQueue.work.toString(), query);
        traffic.onHandleWork(query);
        ShadowLooper.idleMainLooper();
        assertTrue(markerAt(39.1, -94.6));
    }

    @Test
    public void poiInViewGetsAMarkerWhenTheCameraStops() {
        PoiJobIntentService pois = Robolectric.setupService(PoiJobIntentService.class);
        // The categories are loaded before the in-bounds query can return POIs.
        pois.onHandleWork(new Intent(app, PoiJobIntentService.class).setAction(PoiJobIntentService.ACTION_QUERY_CATEGORIES));

        launch();
        lookAt(41.85, -87.66);
        Intent query = ShadowWorkQueue.take(PoiJobIntentService.ACTION_QUERY_IN_BOUNDS);
        assertNotNull(ShadowWorkQueue.work.toString(), query);
        pois.onHandleWork(query);
        ShadowLooper.idleMainLooper();
        // The point where the test data is expected to hold a POI.
        assertTrue(markerAt(41.85, -87.66)); // the Walmart
    }

    /** Taps a Google POI; the Places details are fetched only for a paid subscription (status 1). */
    PointOfInterest tapGooglePoi() throws InterruptedException {
        // A place with a fixed id, so the lookup has something to ask for.
        PointOfInterest poi = new PointOfInterest(new LatLng(41.8789, -87.6359), "ChIJ-willis", "Willis Tower");
        main.onPoiClick(poi);
        ShadowLooper.idleMainLooper();
        // The tap queues a lookup by place id; the infocard shows before it has run.
        Intent lookup = ShadowWorkQueue.take(PoiJobIntentService.ACTION_GET_PLACE_BY_ID);
        assertNotNull(ShadowWorkQueue.work.toString(), lookup);
        PoiJobIntentService pois = Robolectric.setupService(PoiJobIntentService.class);
        // The lookup runs on a new thread and the test waits for it, so its result is in place on
        // return.
        offMainThread(() -> pois.onHandleWork(lookup));
        return poi;
    }

    @Test
    public void tappedGooglePoiGetsItsAddressOnlyWithAPaidSubscription() throws Exception {
        // Turns on details for tapped Google POIs; without it no lookup may be queued.
        MapUtils.getAppPreferences(app).edit().putBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", true).apply();
        launch();
        tapGooglePoi();
        assertTrue(main.infocardFragment.isVisible());
        assertEquals("Willis Tower", main.infocardFragment.teltaVex.name);
        // With no order at all, the name is shown but the full address is not filled in.
        assertFalse("233 S Wacker Dr, Chicago, IL 60606".equals(main.infocardFragment.teltaVex.address));

        AppServer.Order trial = server.addOrder("GPA.7", "a@b.example", true);
        // A trial order with the hashed serial attached.
        trial.serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        tapGooglePoi(); // a trial is not enough
        assertFalse("233 S Wacker Dr, Chicago, IL 60606".equals(main.infocardFragment.teltaVex.address));
        // Detaching the serial keeps the trial from counting alongside the paid order that
        // follows.
        trial.serial = null;

        // A paid order with the same serial; only now is the address filled in and shown.
        server.addOrder("GPA.8", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        tapGooglePoi();
        assertEquals("233 S Wacker Dr, Chicago, IL 60606", main.infocardFragment.teltaVex.address);
        TextView address = main.findViewById(R.id.infocard_address_text);
        assertTrue(address.getText().toString().contains("233 S Wacker Dr"));
    }

    @Test
    public void placePhotosArePagedOneAtATime() {
        launch();
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = "Willis Tower";
        b.setLatLon(41.8789, -87.6359);
        // the infocard hands on the photos of the Google place it shows
        main.onShowPhotos(b.build(), Arrays.asList(new PhotoMetadata("<a href=\"https://a.example\">A</a>"), new PhotoMetadata(null)));
        // The photo strip shows once the infocard hands on photos.
        assertEquals(View.VISIBLE, main.findViewById(R.id.places_photo_container).getVisibility());
        // Clears any activity started earlier, so the next read is the one started by the click.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.places_photo_container).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlacesPhotoActivity.class.getName(), open.getComponent().getClassName());

        // The photo screen is built from the very intent the click started.
        PlacesPhotoActivity photos = Robolectric.buildActivity(PlacesPhotoActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Willis Tower", photos.getTitle().toString());
        TextView index = photos.findViewById(R.id.fragment_places_photo_index);
        // The index reads position / count: the first of two photos.
        assertEquals("1 / 2", index.getText().toString());
        assertTrue(((TextView) photos.findViewById(R.id.fragment_places_photo_attribution)).getText().toString().startsWith("A"));
        // Previous is disabled on the first photo, and next becomes disabled on the last.
        assertFalse(photos.findViewById(R.id.fragment_places_photo_prev).isEnabled());
        // One step forward pages to the second photo.
        photos.findViewById(R.id.fragment_places_photo_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2 / 2", index.getText().toString());
        assertFalse(photos.findViewById(R.id.fragment_places_photo_next).isEnabled());
        assertTrue(photos.findViewById(R.id.fragment_places_photo_prev).isEnabled());
        assertEquals(View.GONE, photos.findViewById(R.id.fragment_places_photo_progress).getVisibility()); // no photo service: nothing drawn
    }
}
