/*
 * Drives RouteJobIntentService against the test server: creating a route, previewing distance and
 * time, switching to the alternate route and rerouting around an avoid point. It also covers the
 * result codes broadcast with no order, with an expired order and with no server. Each test builds
 * the work intent with the action and extra keys the service's enqueue methods use. run executes
 * it on a worker thread and idles the main looper, so LocalBroadcastManager delivers the events to
 * a receiver that records them in order. The asserts then read the last event of a type and the
 * RouteRepository singleton, whose static state tearDown resets.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.teltavex.RouteRepository;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RouteJobIntentServiceTest {
    /**
     * Action and extra keys are this prefix plus a suffix, matching the intents the service's
     * enqueue methods build.
     */
    static final String PREFIX = "com.albetia.smartbusroute4.services.broadcast.route_intent_service";
    /**
     * Routes start at the test app's own location; shape asserts compare the first point with
     * START and the last with END.
     */
    public static final LatLon START = new LatLon(TestApp.LATITUDE, TestApp.LONGITUDE);
    public static final LatLon END = new LatLon(41.5868, -93.6250);

    private AppServer server;
    /**
     * Keeps every broadcast in arrival order; last relies on that order to find the latest event
     * of a type.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(RouteJobIntentService.ACTION_BROADCAST));
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from recording broadcasts sent after it ends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop();
        RouteJobIntentService.cancelled = false; // static: a cancel must not reach the next test
        // The database is closed before the singleton is dropped, so the next test's fresh
        // repository opens its own.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null; // the next test's Application makes a fresh one
    }

    /**
     * A place holding nothing but a position, which is all the route asserts read.
     */
    public static TeltaVex place(LatLon position) {
        TeltaVex.Builder builder = new TeltaVex.Builder();
        builder.position = position;
        return builder.build();
    }

    /**
     * A truck-quickest route from START to END; alternate asks for a second route, and each avoid
     * point becomes an avoid place.
     */
    public static Route route(boolean alternate, LatLon... avoid) {
        Route.Builder builder = new Route.Builder();
        builder.startPlace = place(START);
        builder.endPlace = place(END);
        builder.routeType = Route.TYPE_TRUCK_QUICKEST;
        builder.showAlternate = alternate;
        for (LatLon point : avoid) builder.avoidPlaces.add(place(point));
        return builder.build();
    }

    /** The intent RouteJobIntentService.enqueueRoute queues. */
    public static Intent createRoute(Route route, Integer hint) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteJobIntentService.class)
                .setAction(PREFIX + ".action.create_route")
                .putExtra(PREFIX + ".extra.param_route", route)
                .putExtra(PREFIX + ".extra.param_vehicle", Vehicle.createDefault(0));
        // The hint is put under its own key and only when given, cast from Integer to int; with
        // null no hint extra exists.
        if (hint != null) intent.putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_services.extra.param_hint", (int) hint);
        return intent;
    }

    /** Runs the job on a worker thread, as JobIntentService does, then delivers its broadcasts. */
    public static void run(Intent intent) throws InterruptedException {
        RouteJobIntentService service = Robolectric.setupService(RouteJobIntentService.class);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> service.onHandleWork(intent));
        // An exception on the worker would otherwise be lost; the handler stores it for rethrow on
        // the test thread.
        worker.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        worker.start();
        worker.join();
        // The looper is idled before any rethrow, so broadcasts sent before a failure still reach
        // events.
        ShadowLooper.idleMainLooper();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    private Intent last(int event) {
        Intent found = null;
        // Scans all events and keeps the latest whose EXTRA_EVENT matches; intents without the
        // extra read as -1 and never match.
        for (Intent intent : events) if (intent.getIntExtra(RouteJobIntentService.EXTRA_EVENT, -1) == event) found = intent;
        assertNotNull("no event " + event, found);
        return found;
    }

    private void subscribe() {
        // Registers an order whose serial is this device's hashed "ttt" serial; without it the
        // route request answers -3, as the next test shows.
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
    }

    @Test
    public void createRouteSavesTheServersRoute() throws Exception {
        subscribe();
        run(createRoute(route(false), 0));

        // Result 0 marks a successful sync; -99 is only the default if the extra is missing.
        assertEquals(0, last(RouteJobIntentService.EVENT_TYPE_SYNC_SUCCESS).getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
        RouteRepository repository = RouteRepository.getInstance2();
        assertTrue(repository.hasRoute());
        List<LatLon> shape = repository.getRouteShapes();
        // The saved shape must begin at START's latitude and end at END's longitude, within 1e-5
        // degrees.
        assertEquals(START.latitude, shape.get(0).latitude, 1e-5);
        assertEquals(END.longitude, shape.get(shape.size() - 1).longitude, 1e-5);
        // A route with no avoid points is expected to store two placemarks.
        assertEquals(2, repository.getAllPlacemarks().size());
    }

    @Test
    public void unsubscribedExpiredOrUnreachableGetsNoRoute() throws Exception {
        run(createRoute(route(false), 0));
        // With no order on the server the result is -3.
        assertEquals(-3, last(RouteJobIntentService.EVENT_TYPE_SYNC_SUCCESS).getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));

        server.addOrder("GPA.2", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Marking the order expired turns the result into -4, and no route is stored.
        server.orders.get("GPA.2").expired = true;
        run(createRoute(route(false), 0));
        assertEquals(-4, last(RouteJobIntentService.EVENT_TYPE_SYNC_SUCCESS).getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
        assertFalse(RouteRepository.getInstance2().hasRoute());

        // With the server stopped the result is 4.
        server.stop();
        run(createRoute(route(false), 0));
        assertEquals(4, last(RouteJobIntentService.EVENT_TYPE_SYNC_SUCCESS).getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
    }

    /** Runs the distance-and-time preview of the test route, as the load card asks for it; returns its answer. */
    private Intent preview() throws Exception {
        run(new Intent(RuntimeEnvironment.getApplication(), RouteJobIntentService.class)
                .setAction(PREFIX + ".action.route_preview")
                .putExtra(PREFIX + ".extra.param_route", route(false))
                .putExtra(PREFIX + ".extra.param_vehicle", Vehicle.createDefault(0)));

        // The preview's answer is the last PREVIEW_COMPLETE event recorded.
        Intent preview = last(RouteJobIntentService.EVENT_TYPE_PREVIEW_COMPLETE);
        return preview;
    }

    @Test
    public void previewAnswersDistanceAndTime() throws Exception {
        subscribe();
        Intent preview = preview();
        assertEquals(0, preview.getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
        double distance = preview.getDoubleExtra(RouteJobIntentService.EXTRA_DISTANCE, -1);
        float[] straight = new float[1];
        // distanceBetween gives the straight-line metres; the preview must lie within 1% of it, so
        // a 300000 m line would accept 297000 to 303000.
        android.location.Location.distanceBetween(START.latitude, START.longitude, END.latitude, END.longitude, straight);
        assertEquals(straight[0], distance, straight[0] * 0.01);
        assertTrue(preview.getDoubleExtra(RouteJobIntentService.EXTRA_TIME, -1) > 0);
        // A preview answers distance and time without storing a route.
        assertFalse(RouteRepository.getInstance2().hasRoute());
    }

    @Test
    public void previewAfterACancelledRouteStillAnswers() throws Exception {
        subscribe();
        // cancel sets the static cancelled flag that tearDown clears; the preview run after it
        // must still answer 0 with a positive distance.
        RouteJobIntentService.cancel(); // the route dialog's cancel
        Intent preview = preview();
        assertEquals(0, preview.getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
        assertTrue(preview.getDoubleExtra(RouteJobIntentService.EXTRA_DISTANCE, -1) > 0);
    }

    @Test
    public void alternateRouteIsKeptAndSwitchedTo() throws Exception {
        subscribe();
        run(createRoute(route(true), 0));
        RouteRepository repository = RouteRepository.getInstance2();
        List<LatLon> primary = repository.getRouteShapes();
        List<LatLon> alternate = repository.getAlternateRouteShapes();
        // Both shapes have the same point count but differ at index 5, so each must hold at least
        // six points.
        assertEquals(primary.size(), alternate.size());
        assertFalse(primary.get(5).equals(alternate.get(5)));

        // The switch needs no extras; it works on the routes already in the repository.
        run(new Intent(RuntimeEnvironment.getApplication(), RouteJobIntentService.class).setAction(PREFIX + ".action.switch_to_alt_route"));
        // Its completion arrives as a SYNC_ERROR event carrying hint 8 and result 0.
        Intent done = last(RouteJobIntentService.EVENT_TYPE_SYNC_ERROR);
        assertEquals(8, done.getIntExtra(RouteJobIntentService.EXTRA_HINT, -1));
        assertEquals(0, done.getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
        // After the switch the two stored shapes have traded places.
        assertEquals(alternate, repository.getRouteShapes());
        assertEquals(primary, repository.getAlternateRouteShapes());
    }

    @Test
    public void rerouteWithAnAvoidPointStartsFromTheNewPlace() throws Exception {
        subscribe();
        run(createRoute(route(false), 0));
        LatLon avoid = new LatLon(41.75, -89.0);
        // Copies a route that avoids 41.75, -89.0 and moves its start to 41.80, -88.50 before
        // requesting it with hint 6.
        Route.Builder builder = new Route.Builder(route(false, avoid));
        builder.startPlace = place(new LatLon(41.80, -88.50));
        run(createRoute(builder.build(), 6));

        Intent done = last(RouteJobIntentService.EVENT_TYPE_SYNC_ERROR);
        assertEquals(6, done.getIntExtra(RouteJobIntentService.EXTRA_HINT, -1));
        assertEquals(0, done.getIntExtra(RouteJobIntentService.EXTRA_RESULT, -99));
        RouteRepository repository = RouteRepository.getInstance2();
        // The new route starts at the moved start and keeps the avoid point as its first avoid
        // place.
        assertEquals(41.80, repository.getRouteShapes().get(0).latitude, 1e-5);
        assertEquals(avoid, repository.getRoute().getAvoidPlaces().get(0).position);
        // Once the job has finished, the service must report itself idle.
        assertTrue(RouteJobIntentService.isIdle());
    }
}
