/*
 * Robolectric tests of MainActivity behaviour that depends on state kept between events:
 * navigation restarting when GPS returns, the follow camera's zoom and north-up bearing, opening a
 * message from its notification, POI warnings in the nav panel, and the parking survey. State is
 * built up in steps. launchWithRoute adds a subscribed order, runs a route job, binds the location
 * and route update services and launches the activity; navigate then taps start navigation and
 * checks that tracking is on. Other helpers feed GPS locations through the shadow location manager
 * or send local broadcasts on the POI and location services' actions, and idle the main looper so
 * receivers run before the asserts. Tests that need no route launch the activity themselves.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** MainActivity jobs that hang on one state field: GPS back, the follow camera, push messages, POI warnings, surveys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MainActivityStateTest {
    /**
     * Broadcast actions the activity listens on; LOCATION also prefixes the extras of the location
     * update broadcast.
     */
    static final String POIS = PoiJobIntentService.ACTION_BROADCAST;
    static final String LOCATION = "com.albetia.smartbusroute4.services.broadcast.location_update_service";
    AppServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        // A test that fails before launching leaves controller null, so the lifecycle calls are
        // guarded.
        if (controller != null) controller.pause().stop().destroy();
        // Application here is the app's own class in this package, not android.app.Application;
        // tracking is a static setting, so it is switched off here rather than left on for the
        // next test.
        Application.setTrackingEnabled(false);
        server.stop();
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    /** A subscribed device with a planned route, launched and navigating. */
    void navigate() throws Exception {
        launchWithRoute();
        main.findViewById(R.id.start_navigation).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(Application.isTrackingEnabled());
    }

    /** A subscribed device with a planned route, launched on the map. */
    void launchWithRoute() throws Exception {
        server.addOrder("5001", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // The route is created before launch, so the activity starts with a planned route already
        // in the repository.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
        MainActivityLinksTest.bindLocationService();
        // Written out in full because the simple name Application in this package means the app's
        // own class.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, RouteUpdateService.class);
        // bind.getComponent() is the RouteUpdateService component, because the intent was built
        // from that class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(RouteUpdateService.class).onBind(bind));
        controller = TestApp.launch();
        main = controller.get();
    }

    /** A GPS fix here, heading east at this speed in m/s, as the location manager delivers it. */
    void fixHeadingEast(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy, wall time and elapsed realtime are set as a real GPS location carries them;
        // bearing 90 degrees is due east.
        fix.setAccuracy(5);
        fix.setBearing(90f);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Two seconds of looper time lets the location reach the listeners and whatever they post
        // run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    void send(Intent intent) {
        // LocalBroadcastManager delivers on the main thread, so idling the looper is what runs the
        // receivers.
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The POI service's answer to the nav panel's query: one truck stop this far ahead. */
    void truckStopAhead(double meters) {
        // One POI result: the place, its distance in meters, heading 270, and the type and chain
        // values that the broadcast expects.
        TeltaVex.Builder place = new TeltaVex.Builder();
        place.setLatLon(41.9, -87.7);
        place.id = "4711";
        place.name = "Pilot Travel Center";
        Bundle bundle = new Bundle();
        bundle.putParcelable(PoiJobIntentService.BROADCAST_EXTRA_RESULT_TELTAVEX, place.build());
        bundle.putDouble(PoiJobIntentService.BROADCAST_EXTRA_RESULT_DISTANCE, meters);
        bundle.putFloat(PoiJobIntentService.BROADCAST_EXTRA_RESULT_HEADING, 270f);
        bundle.putInt(PoiJobIntentService.BROADCAST_EXTRA_RESULT_TYPE, 9522);
        bundle.putInt(PoiJobIntentService.BROADCAST_EXTRA_RESULT_CHAIN_ID, -1);
        // Count 1 matches the single bundle in the list.
        send(new Intent(POIS).putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_COUNT, 1)
                .putParcelableArrayListExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_BUNDLES, new ArrayList<>(Collections.singletonList(bundle))));
    }

    @Test
    public void navigationResumesWhenGpsComesBack() throws Exception {
        navigate();
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Turning location off must stop tracking within two seconds of looper time.
        assertFalse(Application.isTrackingEnabled());

        // Switching both back on must restart tracking without any user action.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(Application.isTrackingEnabled());
        // The nav panel is visible again, so navigation itself resumed and not only tracking.
        assertTrue(main.navPanelFragment.isVisible());
    }

    @Test
    public void navPanelZoomAndNorthUpStayAfterTheNextFix() throws Exception {
        // North-up is stored before navigating, so the camera must keep bearing 0 whatever the
        // heading.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_USE_NORTH_UP", true).apply();
        navigate();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // a while on the road
        // Zooming in from the nav panel sets a zoom that the next location must not reset.
        main.navPanelFragment.getView().findViewById(R.id.nav_zoom_in).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        float zoom = main.googleMap.getCameraPosition().zoom;

        // A location 0.001 degree north of the start, heading east at 20 m/s: the camera follows
        // its latitude to within 1e-4, keeps the zoom to within 0.01 and stays at bearing 0
        // although the heading is 90.
        fixHeadingEast(TestApp.LATITUDE + 0.001, TestApp.LONGITUDE, 20f);
        assertEquals(TestApp.LATITUDE + 0.001, main.googleMap.getCameraPosition().target.latitude, 1e-4);
        assertEquals(zoom, main.googleMap.getCameraPosition().zoom, 0.01f);
        assertEquals(0f, main.googleMap.getCameraPosition().bearing, 0.01f);
    }

    @Test
    public void northUpHoldsFromTheSwitchToNavigation() throws Exception {
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_USE_NORTH_UP", true).apply();
        launchWithRoute();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The moving location arrives before start navigation is tapped, so north-up must already
        // hold when navigation takes over the camera.
        fixHeadingEast(TestApp.LATITUDE, TestApp.LONGITUDE + 0.001, 20f);
        main.findViewById(R.id.start_navigation).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0f, main.googleMap.getCameraPosition().bearing, 0.01f);
    }

    @Test
    public void tappedMessageNotificationOpensTheUnreadMessage() throws Exception {
        // The message is received as the messaging service gets it; running its queued insert work
        // stores it, and the notification it leaves is read next.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(null, "/topics/com.albetia", "m-9", null,
                Collections.singletonMap("tt_message", "Weigh station I-80 EB open"), 1_765_000_000_000L, 3600));
        MessagesTest.run("insert_new_message");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The intent saved in the notification's PendingIntent is what a tap would start, and the
        // activity is then built with it.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // Online, with a location and a bound location service, as the activity needs them before
        // setup.
        TestApp.goOnline();
        TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE);
        MainActivityLinksTest.bindLocationService();
        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        main = controller.get();
        // The unread-message query can be queued from another thread, so the loop polls the queue
        // for at most 40 × 50 ms = 2 s, idling the looper each time.
        for (int i = 0; i < 40 && !ShadowWorkQueue.work.toString().contains("query_unread_message"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        MessagesTest.run("query_unread_message");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The assert message is the dialog's text, so a failure shows what was displayed.
        assertTrue(message.getText().toString(), message.getText().toString().contains("Weigh station I-80 EB open"));
    }

    @Test
    public void warnPoiEarlierLetsATruckStopAtNineMilesThrough() throws Exception {
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_WARN_POI_EARLIER", true).apply();
        navigate();
        // 14,484 m is 9 × 1609.344 m, rounded.
        truckStopAhead(14_484); // 9 mi
        RecyclerView nearby = main.navPanelFragment.getView().findViewById(R.id.nav_nearby_pois);
        // With PREFS_WARN_POI_EARLIER on, a truck stop 9 miles ahead still appears in the nearby
        // list as its only item.
        assertEquals(1, nearby.getAdapter().getItemCount());
    }

    @Test
    public void truckStopInRangeIsAnnounced() throws Exception {
        navigate();
        truckStopAhead(8_000);
        TextView message = main.navPanelFragment.getView().findViewById(R.id.nav_message);
        // In getQuantityString the first 1 picks the plural form and the second fills the count
        // into the text.
        assertEquals(main.getResources().getQuantityString(R.plurals.warning_truckstop_nearby, 1, 1), message.getText().toString());
    }

    @Test
    public void poiDetailsArrivingBehindAnotherScreenOpenNoInfocard() {
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
        controller.pause(); // another screen is on top
        TeltaVex.Builder place = new TeltaVex.Builder();
        place.setLatLon(41.9, -87.7);
        place.name = "Iowa 80 Truckstop";
        // A POI-details broadcast carries a POI id and the place; while the activity is paused, it
        // must not open the infocard for it.
        send(new Intent(POIS).putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_POIID, 2001L)
                .putExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_TELTAVEX, place.build()));
        assertFalse(main.infocardFragment.isVisible());
    }

    @Test
    public void parkingSurveyLinkCarriesThePoiId() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class); // the app's foreground state, as on a device
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
        TeltaVex.Builder place = new TeltaVex.Builder();
        place.setLatLon(TestApp.LATITUDE, TestApp.LONGITUDE);
        place.id = "2001";
        place.name = "Iowa 80 Truckstop";
        // A location-service event with code 24 reports a nearby place with id "2001" and category
        // 9522; the activity answers with a survey dialog whose positive button is pressed next.
        send(new Intent(LOCATION).putExtra(LOCATION + ".extra_event", 24)
                .putExtra(LOCATION + ".extra_nearby_poi", place.build()).putExtra(LOCATION + ".extra_nearby_poi_category", 9522));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting starts an activity whose URI carries the place id as its poi_id query
        // parameter.
        Intent survey = shadowOf(main).getNextStartedActivity();
        assertEquals("2001", survey.getData().getQueryParameter("poi_id"));
    }

    @Test
    @Config(instrumentedPackages = "com.albetia.smarttruckroute4.services") // its clock is the device's, which the looper advances
    public void truckStandingBesideATruckStopIsAskedTheParkingSurvey() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class); // the app's foreground state, as on a device
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
        // The POI categories query queued at launch is run by hand before any location is fed.
        Robolectric.setupService(PoiJobIntentService.class).onHandleWork(ShadowWorkQueue.take(PoiJobIntentService.ACTION_QUERY_CATEGORIES));
        for (int i = 0; i < 3; i++) { // stopped 35 m from DeKalb Truck Plaza for two minutes
            fixHeadingEast(41.78, -88.654, 0f);
            // The loop waits while LocationUpdateService.lookupTask is non-null, at most 100 × 20
            // ms = 2 s, idling the looper so the lookup's results are posted.
            for (int wait = 0; wait < 100 && LocationUpdateService.lookupTask != null; wait++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // Three stationary locations with 61 seconds after each add up to 183 s of looper
            // time.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The latest dialog must show the survey message.
        assertEquals(main.getString(R.string.survey_message), message.getText().toString());
    }
}
