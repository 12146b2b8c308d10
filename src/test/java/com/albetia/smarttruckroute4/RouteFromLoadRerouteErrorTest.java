/*
 * Checks three routing paths through MainActivity: routing to a load shown on the info card,
 * rerouting when a route setting changes while the map is paused, and the error dialog for a
 * request that cannot be routed. A route job never runs by itself. Each test asks the map for a
 * route, takes the create-route intent from ShadowWorkQueue and passes it to
 * RouteJobIntentServiceTest.run, then reads RouteRepository, the queued intent or the dialog.
 * setUp clears the queue, starts the server with an order and binds the location service before
 * the launch. tearDown unwinds the activity and resets the repository singleton.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Routing a load (pickup, then drop-off), rerouting after a route-setting change, and mailing a route error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class RouteFromLoadRerouteErrorTest {
    /**
     * Shared prefix of the route job's action and extra names. CREATE_ROUTE and routeOf are both
     * built from it, so a change to the prefix changes both.
     */
    static final String PREFIX = "com.albetia.smartbusroute4.services.broadcast.route_intent_service";
    static final String CREATE_ROUTE = PREFIX + ".action.create_route";
    AppServer server;
    /**
     * Kept so tests can pause and resume the map and tearDown can destroy it; main is its
     * activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Cleared before launch so intents left by an earlier test are never taken as this test's
        // route.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        server.addOrder("GPA.7", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // Unwinds setUp in reverse: the activity is destroyed before the server stops and the
        // repository is closed and dropped.
        controller.pause().stop().destroy();
        server.stop();
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    static Route routeOf(Intent work) {
        // Returns null if the intent carries no route extra.
        return work.getParcelableExtra(PREFIX + ".extra.param_route");
    }

    /** Runs the route job the map queued; returns its intent. */
    Intent runQueuedRoute() throws Exception {
        Intent work = ShadowWorkQueue.take(CREATE_ROUTE);
        // The message names the failure if the map queued no route job for this step.
        assertNotNull("no route queued", work);
        RouteJobIntentServiceTest.run(work);
        // Idled after the job so results posted to the main thread, such as the error dialog, are
        // in place when the caller looks.
        ShadowLooper.idleMainLooper();
        return work;
    }

    /** A load picked up in Chicago tomorrow and dropped off in Kansas City. */
    static TrulosLoad chicagoToKansasCity() {
        TrulosLoad.Builder b = new TrulosLoad.Builder();
        b.id = "L-9";
        // 86,400,000 ms is one day, so the pickup date is a day after the moment the test runs.
        b.date = System.currentTimeMillis() + 86_400_000L;
        b.originLatitude = 41.85;
        b.originLongitude = -87.65;
        b.originName = "Chicago, IL";
        b.destinationLatitude = 39.0997;
        b.destinationLongitude2 = -94.5786;
        b.destinationName = "Kansas City, MO";
        return b.build();
    }

    @Test
    public void routeOnALoadGoesViaThePickupToTheDropOff() throws Exception {
        main.infocardFragment.showTrulosLoad(chicagoToKansasCity());
        ShadowLooper.idleMainLooper();
        // Cleared after the card is shown and before the click, so the taken intent is the one the
        // route button queued.
        ShadowWorkQueue.work.clear();

        main.findViewById(R.id.infocard_action_teltavex_route).performClick();
        Route route = routeOf(runQueuedRoute());
        // The pickup must be the first via place and the drop-off the end place, each compared as
        // a LatLon.
        assertEquals(new LatLon(41.85, -87.65), route.getViaPlaces().get(0).position);
        assertEquals(new LatLon(39.0997, -94.5786), route.endPlace.position);
        assertTrue(RouteRepository.getInstance2().getRouteShapes().contains(new LatLon(41.85, -87.65)));
    }

    @Test
    public void changingTunnelsInSettingsReroutesOnReturnToTheMap() throws Exception {
        main.onRoute(RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.END), null, null);
        runQueuedRoute();
        assertTrue(RouteRepository.getInstance2().hasRoute());

        // A pause and resume with no settings changed must queue no route job, so take returns
        // null.
        controller.pause();
        controller.resume();
        assertNull("unchanged settings: no reroute", ShadowWorkQueue.take(CREATE_ROUTE));

        controller.pause();
        // The preference is written while the map is paused, so the resume that follows sees a
        // changed setting.
        MapUtils.getAppPreferences(main).edit().putBoolean("PREFS_AVOID_TUNNELS", true).apply();
        controller.resume();
        Intent work = ShadowWorkQueue.take(CREATE_ROUTE);
        assertNotNull(work);
        // The hint must be 3. The default of -1 makes a missing extra fail as well.
        assertEquals(3, work.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_services.extra.param_hint", -1));
        assertTrue(routeOf(work).avoidTunnels);
    }

    @Test
    public void unroutableRequestShowsTheRouteErrorWhoseReportMailsTheCode() throws Exception {
        // Asks for a route to the same point as TestApp's location, which the test expects to fail
        // with error_route_12.
        main.onRoute(RouteJobIntentServiceTest.place(new LatLon(TestApp.LATITUDE, TestApp.LONGITUDE)), null, null);
        runQueuedRoute();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_route_12), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The empty loop above drained every started activity, so the next one read after this
        // click is the chooser from the neutral button.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser carries the mail intent inside EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Route Error #12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must hold the latitude formatted with six decimals in the US locale.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(String.format(java.util.Locale.US, "%.6f", TestApp.LATITUDE)));
    }
}
