/*
 * Robolectric tests of the drawer's map options, the map buttons and a long-pressed pin on the
 * main screen. launch() registers the location binder, starts MainActivity and keeps its
 * controller in launched, so tearDown can pause, stop and destroy every activity a test started,
 * even when a test launches twice; main always points at the latest one. tap() fires a drawer
 * item, drains the looper and returns the item so its checked state or title can be read. Results
 * are checked through the app preferences in prefs, the fields of main and its googleMap, the
 * latest toast and the work queued on ShadowWorkQueue.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import server.AppServer;

/** The map options of the drawer, the map buttons and the dropped pin, as the user reaches them on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MainActivityMapLayersTest {
    /**
     * Common prefix of the background service actions; tests append the service and action names.
     */
    static final String SERVICES = "com.albetia.smartbusroute4.services.broadcast.";
    AppServer server;
    MainActivity main;
    /**
     * The same preferences store MapUtils gives the app, read directly to see what a tap saved.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        // Fixed before launch so the night mode the test expects does not depend on the hour.
        prefs = MapUtils.getAppPreferences(RuntimeEnvironment.getApplication());
        // day, and night for the map only: the test does not hang on the hour, and no activity is recreated
        prefs.edit().putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        // Every controller a test started is torn down, in launch order.
        for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
        server.stop();
    }

    final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    void launch() {
        MainActivityLinksTest.bindLocationService();
        launched.add(TestApp.launch());
        // main is the most recent activity, so a second launch replaces it.
        main = launched.get(launched.size() - 1).get();
    }

    /** Taps a drawer item as the user does. */
    MenuItem tap(int id) {
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        // Fires the item as a tap; the returned item is looked up again after idling so its state
        // reflects the handler.
        navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        return navigationView.getMenu().findItem(id);
    }

    @Test
    public void brightnessGoesFromDayToNightAndIsKeptForTheNextStart() {
        launch();
        // DAY_NIGHT_MODE is 1 from setUp, so the app starts in day mode.
        assertFalse(main.darkMode);
        MenuItem item = tap(R.id.action_nav_brightness);
        assertTrue(main.darkMode);
        // One tap moves the stored mode from 1 to 2.
        assertEquals(2, prefs.getInt("DAY_NIGHT_MODE", 0));
        assertEquals(main.getString(R.string.action_nav_brightness_night), item.getTitle().toString());

        // A second launch reads the stored mode and must start dark with the night title.
        launch(); // the next start shows the night mode chosen
        assertTrue(main.darkMode);
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        assertEquals(main.getString(R.string.action_nav_brightness_night),
                navigationView.getMenu().findItem(R.id.action_nav_brightness).getTitle().toString());
    }

    @Test
    public void satelliteAndTerrainExcludeEachOther() {
        launch();
        assertTrue(tap(R.id.action_nav_satellite).isChecked());
        // Satellite is shown as the hybrid map type, with a toast about data use.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.googleMap.getMapType());
        assertEquals(main.getString(R.string.warning_satellite_data_usage), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the first controller must not drop the satellite choice.
        launched.get(0).pause().resume(); // back from another screen: still satellite
        assertTrue(main.satelliteEnabled);

        // Checking terrain also clears satellite, both in the preference and in the field.
        assertTrue(tap(R.id.action_nav_terrain).isChecked());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, main.googleMap.getMapType());
        assertFalse(prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", true));
        assertFalse(main.satelliteEnabled);

        // A second tap on terrain unchecks it and leaves the normal map.
        assertFalse(tap(R.id.action_nav_terrain).isChecked());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.googleMap.getMapType());
    }

    @Test
    public void buildingsAndTrafficToggle() {
        launch();
        assertTrue(tap(R.id.action_nav_buildings).isChecked());
        // The default of false means true can only come from the tap.
        assertTrue(prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false));
        assertTrue(tap(R.id.action_nav_traffic).isChecked());
        assertTrue(main.googleMap.isTrafficEnabled());
        // Traffic toggles: the second tap turns the layer off again.
        assertFalse(tap(R.id.action_nav_traffic).isChecked());
        assertFalse(main.googleMap.isTrafficEnabled());
    }

    @Test
    public void poiLayerTurnsOffAndBackOn() {
        launch();
        // Waits past the delay so the first tap acts on a ready layer.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the POI layer is ready 2.5 s after the map
        // Cleared so the only query found later is the one from turning the layer back on.
        ShadowWorkQueue.work.clear();
        // The layer starts on, so the first tap turns it off; the default of true shows the false
        // was stored.
        assertFalse(tap(R.id.action_nav_poi).isChecked());
        assertFalse(prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true));
        assertTrue(tap(R.id.action_nav_poi).isChecked());
        assertEquals(main.getString(R.string.warning_pois_shown), ShadowToast.getTextOfLatestToast());
        // The in-bounds query is expected within a second of turning the layer back on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(ShadowWorkQueue.work.toString(), ShadowWorkQueue.take(SERVICES + "pois_intent_service.action.query_in_bounds"));
    }

    @Test
    public void weatherRadarTurnedOnQueriesTheRadarAndZoomsOut() {
        // Stored off so the tap turns the radar on.
        prefs.edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", false).apply();
        launch();
        // Zoom 14 before the tap, so the expected zoom of 9 proves a zoom-out.
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(40, -80), 14, 0, 0)));
        ShadowWorkQueue.work.clear();
        assertTrue(tap(R.id.action_nav_weather).isChecked());
        assertNotNull(ShadowWorkQueue.take(SERVICES + "weathergov_intent_service.action.query_radar"));
        // The 2 s let the camera change finish before the zoom is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(9f, main.googleMap.getCameraPosition().zoom, 0.01f);
    }

    @Test
    public void clearRestrictionsQueuesTheirRemoval() {
        launch();
        tap(R.id.action_nav_restrictions);
        // The item only queues the deletion to the map shapes service.
        assertNotNull(ShadowWorkQueue.take(SERVICES + "mapshapes_intent_service.action.delete_restrictions"));
    }

    @Test
    public void zoomButtonsAndMyLocation() {
        launch();
        // From zoom 10, one zoom-in gives 11 and two zoom-outs give 9.
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(40, -80), 10, 0, 0)));
        main.findViewById(R.id.map_zoom_in).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(11f, main.googleMap.getCameraPosition().zoom, 0.01f);
        main.findViewById(R.id.map_zoom_out).performClick();
        main.findViewById(R.id.map_zoom_out).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(9f, main.googleMap.getCameraPosition().zoom, 0.01f);

        main.findViewById(R.id.my_location).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // My location centres the camera on the fed latitude, to within 1e-4 degrees.
        assertEquals(TestApp.LATITUDE, main.googleMap.getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void longPressDropsAPinWithItsAddress() {
        launch();
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Centre of the map view, where a long press is made.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A synthetic press: down at the centre, 1 s of looper time, then up 1000 ms after down,
        // which the map reads as a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The dropped pin shows in the infocard and is written to the place history.
        assertTrue(main.infocardFragment.isVisible());
        assertNotNull(ShadowWorkQueue.take(SERVICES + "geoplaces_intent_service.action.update_history"));

        TextView address = main.infocardFragment.getView().findViewById(R.id.infocard_address_text);
        // Until asked, the address line shows the placeholder string, not an address.
        assertEquals(main.getString(R.string.infocard_address_get), address.getText().toString());
        ((Spanned) address.getText()).getSpans(0, address.length(), ClickableSpan.class)[0].onClick(address);
        // Clicking the first clickable span of that line queues a reverse geocode of the pin.
        assertNotNull(ShadowWorkQueue.take(SERVICES + "geocoder_intent_service.action.get_from_location"));
    }
}
