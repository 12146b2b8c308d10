/*
 * Robolectric tests that start MainActivity with an outside intent, such as a map link, a launcher
 * shortcut action or a crash trace waiting on disk, and check what the app does with it. Each test
 * starts a local AppServer, empties the static ShadowWorkQueue record of queued background work,
 * and fixes the day/night preferences so no activity is recreated. open() prepares the network,
 * the location and the location service binder, and only then builds the activity through its
 * whole start. Assertions read the activity's fields, the queued work intents, the latest dialog
 * or the activities it started.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;

import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;

import server.AppServer;

/** Links and shared locations, launcher shortcuts and the crash report, as MainActivity takes them at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MainActivityLinksTest {
    /**
     * Action of the queued route-creation work; ROUTE_EXTRA is the key under which that intent
     * carries the Route parcel, and GEOCODER is a prefix that tests complete with the geocoder
     * action name.
     */
    static final String ROUTE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.create_route";
    static final String ROUTE_EXTRA = "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_route";
    static final String GEOCODER = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.action.";
    AppServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, stopped in tearDown so the next test can start its own.
        server = TestApp.startServer();
        // The work list is static, so without clearing it take() could find intents queued by an
        // earlier test.
        ShadowWorkQueue.work.clear();
        // day, and night for the map only: the tests do not hang on the hour, and no activity is recreated
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the app with this intent from outside: the manifest hands links and shortcut actions to MainActivity. */
    static MainActivity open(Intent intent) {
        // Online state and a fixed location are set before the activity exists, so its start sees
        // them.
        TestApp.goOnline();
        TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE);
        // The binder must be registered before setup(), which runs onCreate through onResume.
        bindLocationService();
        // Making the intent explicit keeps its action and data while pointing it at MainActivity,
        // as the manifest would.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks the activity posted while starting, so the link has been handled before
        // the test asserts.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Lets bindService hand over the location service's binder, as Android does for a bound service. */
    static void bindLocationService() {
        // Robolectric hands this binder to any bindService call matching the intent; the binder
        // comes from a real LocationUpdateService built by setupService.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, LocationUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(LocationUpdateService.class).onBind(bind));
    }

    @Test
    public void geoLinkWithALabelShowsTheInfocard() {
        // The coordinates and label sit in q=, not in the 0,0 before it; the asserts expect the
        // marker and camera at 41.95,-87.65.
        MainActivity main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=41.95,-87.65(Wrigley+Field)")));
        assertTrue(main.infocardFragment.isVisible());
        assertEquals(41.95, main.startMarker.getPosition().latitude, 1e-9);
        assertEquals(-87.65, main.googleMap.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void navigationLinkToCoordinatesQueuesTheRoute() {
        // A navigation link with coordinates; only the destination latitude of the queued route is
        // checked, not the avoid parameter.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=41.95,-87.65&avoid=t")));
        // take() yields the queued work intent with that action, or null when none was queued, as
        // the test of a link without a vehicle type relies on.
        Route route = ShadowWorkQueue.take(ROUTE).getParcelableExtra(ROUTE_EXTRA);
        assertEquals(41.95, route.endPlace.position.latitude, 1e-9);
    }

    @Test
    public void navigationLinkToAnAddressIsGeocoded() {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=233+S+Wacker+Dr,+Chicago")));
        // An address rather than coordinates is expected to be sent to the geocoder by name
        // instead of queuing a route.
        Intent geocode = ShadowWorkQueue.take(GEOCODER + "get_from_location_name");
        // The whole work list is the failure message, so a miss shows what was queued instead.
        assertNotNull(ShadowWorkQueue.work.toString(), geocode);
    }

    @Test
    public void googleMapsLinkWithADestinationQueuesTheRouteInSatelliteView() {
        // daddr gives the destination and views=satellite the map type; satellite shows as
        // MAP_TYPE_HYBRID and is also stored as a preference.
        MainActivity main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?daddr=41.95,-87.65&views=satellite")));
        assertNotNull(ShadowWorkQueue.take(ROUTE));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.googleMap.getMapType());
        assertTrue(MapUtils.getAppPreferences(main).getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false));
    }

    @Test
    public void linkWithAVehicleTypeQueuesARouteForThatVehicle() {
        // The path segment after directions names the vehicle, and daddr holds a name before the @
        // and coordinates after it.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.route.example/directions/truck?daddr=Depot@41.95,-87.65&avoidTolls=1")));
        Route route = ShadowWorkQueue.take(ROUTE).getParcelableExtra(ROUTE_EXTRA);
        // The route type the truck segment is expected to map to.
        assertEquals(8, route.routeType);
        assertEquals("Depot", route.endPlace.name);
        // A single avoidTolls=1 parameter is expected to set both toll flags.
        assertTrue(route.avoidTolls && route.minimizeTolls);
    }

    @Test
    public void linkWithoutAVehicleTypeShowsTheDestination() {
        // The same link without the vehicle segment only shows the place: no route work, and the
        // infocard with the marker at the destination.
        MainActivity main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.route.example/directions?daddr=Depot@41.95,-87.65")));
        assertNull(ShadowWorkQueue.take(ROUTE));
        assertTrue(main.infocardFragment.isVisible());
        assertEquals(41.95, main.startMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void resetLinkErasesTheNamedSettingsOnceConfirmed() {
        SharedPreferences prefs = MapUtils.getAppPreferences(RuntimeEnvironment.getApplication());
        // Both keys exist before the link names them, comma-separated, in its prefs parameter.
        prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", true).putBoolean("PREFS_AVOID_TUNNELS", true).apply();
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.route.example/reset?prefs=PREFS_MAP_OPTIONS_TRAFFIC,PREFS_AVOID_TUNNELS")));
        // Nothing is erased until the confirmation dialog's positive button is clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the click finish before the preferences are read.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("PREFS_MAP_OPTIONS_TRAFFIC") || prefs.contains("PREFS_AVOID_TUNNELS"));
        // DAY_NIGHT_MODE is not named in the link, so it keeps the value 1 from setUp: only the
        // listed keys go.
        assertEquals(1, prefs.getInt("DAY_NIGHT_MODE", 0));
        assertNotSame(confirm, ShadowDialog.getLatestDialog()); // the restart dialog
    }

    @Test
    public void routeToShortcutOpensTheSearch() {
        // A launcher shortcut action carried as the intent's action, with no data.
        MainActivity main = open(new Intent("com.albetia.smartbusroute4.route_to"));
        // Advances the main looper's clock by 2 s so delayed tasks run before the started activity
        // is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The search is started for a result, so it is read from the for-result list.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
    }

    @Test
    public void helpShortcutOpensTheHelpPage() {
        MainActivity main = open(new Intent("com.albetia.smartbusroute4.help"));
        // Same wait pattern as the search shortcut, but 4 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent page = shadowOf(main).getNextStartedActivity();
        // The help page is opened as a view of the URL held in the app_website_help string.
        assertEquals(main.getString(R.string.app_website_help), page.getDataString());
    }

    @Test
    public void supportShortcutOffersTheWaysToContact() {
        MainActivity main = open(new Intent("com.albetia.smartbusroute4.support"));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // One list row is expected for each entry of the support_via array.
        assertEquals(main.getResources().getStringArray(R.array.support_via).length, dialog.getListView().getCount());
    }

    @Test
    public void exitFromTheDrawerClosesTheApp() {
        // Plain launch, without open's location and binder setup, is enough for the drawer.
        MainActivity main = TestApp.launch().get();
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        // Fires the drawer item's action as a tap would.
        navigationView.getMenu().performIdentifierAction(R.id.action_nav_exit, 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void crashTraceIsSentAtTheNextStart() throws Exception {
        // Mode 0 is MODE_PRIVATE; the trace is written to the app's files directory before launch,
        // where the next start is expected to look.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("stack.trace", 0)) {
            out.write("java.lang.IllegalStateException: boom\n\tat x.y(Z.java:1)\n".getBytes());
        }
        TestApp.launch();
        // The upload ends off the main thread, so the loop polls up to 100 times 50 ms, about 5 s,
        // idling the looper each pass and stopping once a log arrives.
        for (int i = 0; i < 100 && server.crashLogs.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one report: the trace is not sent twice.
        assertEquals(1, server.crashLogs.size());
        Map<String, String> log = server.crashLogs.get(0);
        // The report's Data field carries the trace text.
        assertTrue(log.toString(), log.get("Data").contains("IllegalStateException: boom"));
    }
}
