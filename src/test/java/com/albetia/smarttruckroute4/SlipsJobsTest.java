/*
 * End-to-end tests of the app's background jobs, run against a local test server. The jobs are the
 * resend of a report that failed to send, the storing of road closures from several downloads, and
 * rerouting when a route with vias picked on the map is driven. Jobs go through the shadow work
 * queue. They are taken out by action and run one at a time on a worker thread, so each test fixes
 * the order in which queued work runs. Location fixes are injected through the location manager's
 * shadow, and time is moved on by the shadow clock.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.teltavex.RouteRepository;
import app.teltavex.TripStatsContract;
import server.AppServer;

/** Slips in the app's jobs: a resent pending report, road-closure categories, a via picked on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class SlipsJobsTest {
    /**
     * Common prefix of the services' broadcast action names. Each test appends a service name and
     * action to it.
     */
    static final String BROADCAST = "com.albetia.smartbusroute4.services.broadcast.";
    AppServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The queue is static and shared. Clearing it stops a job left by an earlier test from
        // being taken here.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        TestApp.goOnline();
    }

    @After
    public void tearDown() {
        // Tracking is turned off after each test, so the tracking state of one test does not carry
        // into the next.
        Application.setTrackingEnabled(false);
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // The database is closed and the singleton dropped, so the next test opens a fresh
        // repository instead of reusing this one's data.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    void launch() {
        // The location service is bound before launch, so the activity connects to it while
        // starting.
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
    }

    /** Runs every queued job of this service, as the job scheduler would. */
    static void runQueued(Class<? extends androidx.core.app.JobIntentService> job, String action) throws InterruptedException {
        for (Intent work; (work = ShadowWorkQueue.take(action)) != null; ) SlipsMainActivityTest.work(job, work);
    }

    static int pendingReports() {
        // try-with-resources closes the cursor after counting. A null projection and selection
        // give every pending row.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TripStatsContract.TripStats.PENDING_REPORTS_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void resendWithTheServerDownKeepsTheReportPending() throws Exception {
        // A report that failed to send is stored through its insert job, which gives one pending
        // report to resend.
        TripStatsJobIntentService.enqueueInsertFailedReport(RuntimeEnvironment.getApplication(), new LatLon(41.8781, -87.6298), null, null, null,
                1_765_000_000_000L, 2, "Entrance is on Wells St");
        runQueued(TripStatsJobIntentService.class, BROADCAST + "tripstats_intent_service.action.insert_failed_report");
        launch();

        // The pending-reports badge opens the report so that it can be resent.
        main.findViewById(R.id.map_pending_reports_container).performClick();
        server.stop();
        // Port 1 on localhost refuses connections, so the resend fails at once and does not time
        // out.
        System.setProperty(AppServer.PROPERTY, "http://127.0.0.1:1");
        main.findViewById(R.id.infocard_action_compose_send).performClick();
        // The order matters. The report job fails and queues its follow-up jobs, which are then
        // run: the re-insert first and the delete last. The pending count then depends on both of
        // these jobs.
        runQueued(ReportJobIntentService.class, BROADCAST + "report_intent_service.action.report");
        runQueued(TripStatsJobIntentService.class, BROADCAST + "tripstats_intent_service.action.insert_failed_report");
        runQueued(TripStatsJobIntentService.class, BROADCAST + "tripstats_intent_service.action.delete_pending_report");
        // Restarted only so that tearDown has a running server to stop.
        server = TestApp.startServer();

        // Exactly one pending report: the failed resend neither dropped the report nor stored a
        // second copy.
        assertEquals(1, pendingReports());
        TextView badge = main.findViewById(R.id.map_pending_reports);
        // Polls up to 40 times with a 50 ms wait, about two seconds, for the badge to be updated
        // off the main thread and posted back.
        for (int i = 0; i < 40 && !badge.getText().toString().equals(main.getString(R.string.map_action_mail_count, 1)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(main.getString(R.string.map_action_mail_count, 1), badge.getText().toString());
    }

    @Test
    public void bothRoadClosureCategoriesStayStored() throws Exception {
        List<Intent> results = new ArrayList<>();
        // Every result broadcast of the traffic-point service is collected. The last one holds the
        // count for the bounds query.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(BROADCAST + "trafficpoints_intent_service"));
        launch();
        // the start-up's check for new road closures downloads category 1 (Illinois), then 2 (Kansas City)
        runQueued(TrafficPointJobIntentService.class, BROADCAST + "trafficpoints_intent_service.action.query_new_trafficpoints_on_server");

        // The bounds run from 38.5,-95.5 to 42.0,-87.5, a box that covers both downloaded areas.
        TrafficPointJobIntentService.enqueueInBoundsQuery(main, new LatLonBounds(new LatLon(38.5, -95.5), new LatLon(42.0, -87.5)));
        runQueued(TrafficPointJobIntentService.class, BROADCAST + "trafficpoints_intent_service.action.query_in_bounds");
        // The default of -1 tells a missing extra apart from a count of zero. The test expects 3.
        assertEquals(3, results.get(results.size() - 1).getIntExtra(BROADCAST + "trafficpoints_intent_service.extra.result_count", -1));
    }

    /** A fix from the location manager, a minute after the last, and the analysis RouteUpdateService queues for it. */
    void drive(double latitude, double longitude) throws InterruptedException {
        // Moving the clock a minute makes each fix newer than the last, so it is not discarded as
        // stale.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setSpeed(25f);
        fix.setBearing(265f);
        // The wall time and elapsed time are both taken after the advance, so they agree with the
        // shadow clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Clearing first makes the take below return the analysis queued by this fix, not work
        // left from before.
        ShadowWorkQueue.work.clear();
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Delivers the fix to the listeners, which queue the analysis job.
        ShadowLooper.idleMainLooper();
        SlipsMainActivityTest.work(AnalyzeJobIntentService.class, ShadowWorkQueue.take(BROADCAST + "analyze_intent_service.action.analyze"));
    }

    /** A place picked on the map, as MainActivity.selectLocation makes it: its point, named by its coordinates, and no id. */
    static TeltaVex pickedOnTheMap(LatLon point) {
        TeltaVex.Builder place = new TeltaVex.Builder();
        place.setLatLon(point.latitude, point.longitude);
        // The name is the point's toString() and no id is set. This is the state the routing code
        // receives for a place picked on the map.
        place.name = point.toString();
        return place.build();
    }

    @Test
    public void routeWithViasPickedOnTheMapReroutesOffRouteAndItsViaCanBeSkipped() throws Exception {
        // The order's serial is the repository's hash of "ttt", the serial the server is expected
        // to match for this device.
        server.addOrder("GPA.17", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Copies the base route and adds two vias, each picked on the map.
        Route.Builder withVias = new Route.Builder(RouteJobIntentServiceTest.route(false));
        withVias.viaPlaces.add(pickedOnTheMap(new LatLon(41.80, -89.00)));
        withVias.viaPlaces.add(pickedOnTheMap(new LatLon(41.70, -91.00)));
        // Creates and runs the route with vias, which stores the route in the repository before
        // the app starts.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(withVias.build(), 0));
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, RouteUpdateService.class);
        // Makes a bindService call with this intent connect in-process to a set-up
        // RouteUpdateService, which is the component that queues the analysis for each fix.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(RouteUpdateService.class).onBind(bind));
        launch();
        main.findViewById(R.id.start_navigation).performClick();
        // Two seconds of looper time let navigation start and its first work run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        List<LatLon> shapes = RouteRepository.getInstance2().getRouteShapes();
        // Shape points 9 and 10 follow the stored route. Point 10 is where the first via lies.
        drive(shapes.get(9).latitude, shapes.get(9).longitude);
        drive(shapes.get(10).latitude, shapes.get(10).longitude); // at the first via
        // 0.01 degrees of latitude is about 1.1 km north of point 12, so this fix is far enough
        // off route to queue a reroute.
        drive(shapes.get(12).latitude + 0.01, shapes.get(12).longitude); // a kilometre off the route
        RouteJobIntentServiceTest.run(ShadowWorkQueue.take(BROADCAST + "route_intent_service.action.create_route"));
        // The reroute keeps only the via not yet reached.
        assertEquals(1, RouteRepository.getInstance2().getRoute().getViaPlaces().size());

        // Point 3 of the rerouted shape puts the truck back on route before the remaining via is
        // skipped.
        LatLon onRoute = RouteRepository.getInstance2().getRouteShapes().get(3);
        drive(onRoute.latitude, onRoute.longitude);
        main.findViewById(R.id.nav_remove_via_container).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        RouteJobIntentServiceTest.run(ShadowWorkQueue.take(BROADCAST + "route_intent_service.action.create_route"));
        // After the skip the route must have no vias left.
        assertFalse(RouteRepository.getInstance2().getRoute().hasViaPlaces());
    }
}
