/*
 * Taps a Google map POI in MainActivity and follows it to its info card and photos. With a server
 * order and the Google POI info preference set, the camera is moved onto a point, a down and up
 * touch at that point's screen position select it, and the place lookup the tap queues is run off
 * the main thread by PoiJobIntentService. The info card must then show the place's street address,
 * and tapping the photo area starts PlacesPhotoActivity, which must load an image.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Google Places from the map: a tapped Google POI with its details and photos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class PlacesJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Clears the static queue, so the lookup taken below can only come from this test's tap.
        ShadowWorkQueue.work.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappedGooglePoiShowsItsAddressAndPhoto() throws Exception {
        server.addOrder("GPA.9", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        MapUtils.getAppPreferences(app).edit().putBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", true).apply();
        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.8789, -87.6359), 16, 0, 0)));
        // Three seconds of looper time let the camera move settle before the tap position is
        // computed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView(); // the user taps Willis Tower
        // The tap lands on the projected screen position of the same coordinates the camera is
        // centred on.
        Point at = main.googleMap.getProjection().toScreenLocation(new LatLng(41.8789, -87.6359));
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // An up event 50 ms after the down at the same point forms a tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
        Intent lookup = ShadowWorkQueue.take(PoiJobIntentService.ACTION_GET_PLACE_BY_ID);
        // The queue's contents are the failure message, showing what was queued if no lookup is
        // found.
        assertNotNull(ShadowWorkQueue.work.toString(), lookup);
        PoiJobIntentService pois = Robolectric.setupService(PoiJobIntentService.class);
        // The lookup runs off the main thread through MainActivityPlacesTest's helper.
        MainActivityPlacesTest.offMainThread(() -> pois.onHandleWork(lookup));
        TextView address = main.findViewById(R.id.infocard_address_text);
        assertTrue(address.getText().toString(), address.getText().toString().contains("233 S Wacker Dr"));

        main.findViewById(R.id.places_photo_container).performClick();
        // The photo activity is built from the intent the photo tap started, so it receives the
        // place chosen here.
        PlacesPhotoActivity photos = Robolectric.buildActivity(PlacesPhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView photo = photos.findViewById(R.id.fragment_places_photo_image);
        // Photos load asynchronously; the test passes once the image view has a drawable.
        SearchActivityTest.waitFor(() -> photo.getDrawable() != null);
    }
}
