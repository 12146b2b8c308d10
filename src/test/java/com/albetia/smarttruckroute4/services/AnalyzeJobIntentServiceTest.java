/*
 * Checks AnalyzeJobIntentService, which takes one location against the planned route and answers
 * with a route-step broadcast, queues a reroute, or speaks guidance. setUp starts the test server,
 * goes online, gives this device an order and plans a route through RouteJobIntentServiceTest,
 * then listens for route-update broadcasts and keeps the latest step. Analyze and announce intents
 * are built by hand and run on a worker thread; text-to-speech is the service's static engine,
 * shadowed so the spoken text can be read back. tearDown closes the repository's database and
 * clears the static repository, engine and tracking flag, so the next test starts fresh.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.app.job.JobScheduler;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import server.AppServer;

/** Per-fix analysis of a planned route and the voice guidance it gives. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeJobIntentServiceTest {
    /**
     * Prefix of the service's actions and extras, as in PREFIX + ".action.analyze".
     */
    static final String PREFIX = "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service";

    private AppServer server;
    /**
     * Mutable holder the anonymous receiver writes into; null until a route-update broadcast
     * arrives.
     */
    private final AtomicReference<RouteStep> step = new AtomicReference<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            step.set(intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_nav_info"));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        // Ties an order to this device's serial before the route is planned on the next line.
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Plans route 0 and waits for it, so every test starts with a route in the repository.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter("com.albetia.smartbusroute4.services.broadcast.route_update_service"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop();
        // Closing the database and nulling the singleton makes the next test open a new repository
        // for its own application.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
        // The static engine would otherwise carry this test's shadow into the next test.
        TextToSpeechService.tts = null;
        Application.setTrackingEnabled(false);
    }

    static Intent analyze(double latitude, double longitude, float speed, float bearing) {
        // Speed and bearing are set because the first test expects the step to report them as
        // initialHeading and finalHeading.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        // the intent RouteUpdateService.analyzeLocation queues for each fix
        return new Intent(RuntimeEnvironment.getApplication(), AnalyzeJobIntentService.class).setAction(PREFIX + ".action.analyze")
                .putExtra(PREFIX + ".extra.param_location", fix)
                .putExtra(PREFIX + ".extra.param_auto_remove_via", true);
    }

    /** Runs an analyze job on a worker thread, as JobIntentService does. */
    static void run(Intent intent) throws InterruptedException {
        AnalyzeJobIntentService service = Robolectric.setupService(AnalyzeJobIntentService.class);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> service.onHandleWork(intent));
        // An exception on the worker goes to this handler and is rethrown after join and idling,
        // so it fails the test instead of dying with the thread.
        worker.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        worker.start();
        worker.join();
        // Idling after join delivers the broadcasts the job sent.
        ShadowLooper.idleMainLooper();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /** The text-to-speech service as MainActivity starts it, its engine ready. */
    static TextToSpeech startVoice() {
        // create then startCommand makes the service put its engine in the static field; calling
        // onInit with SUCCESS makes it ready as a bound engine would be.
        Robolectric.buildService(TextToSpeechService.class, new Intent(RuntimeEnvironment.getApplication(), TextToSpeechService.class)).create().startCommand(0, 1);
        shadowOf(TextToSpeechService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return TextToSpeechService.tts;
    }

    /** A route of some 5 km due east along the start's latitude, so that its points lie 500 m apart. */
    static void planShortRoute() throws InterruptedException {
        Route.Builder shortRoute = new Route.Builder(RouteJobIntentServiceTest.route(false));
        // Only the end place changes: the start's latitude at longitude -87.57.
        shortRoute.endPlace = RouteJobIntentServiceTest.place(new LatLon(TestApp.LATITUDE, -87.57));
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(shortRoute.build(), 0));
    }

    @Test
    public void aFixOnTheRouteGivesTheStepAheadAndItIsSpoken() throws Exception {
        RouteRepository repository = RouteRepository.getInstance2();
        // Shape point 3 lies on the planned line.
        LatLon onRoute = repository.getRouteShapes().get(3);
        // Speed 25 and bearing 265 are distinct so the two heading fields can be told apart.
        run(analyze(onRoute.latitude, onRoute.longitude, 25f, 265f));

        RouteStep navInfo = step.get();
        assertNotNull(navInfo);
        assertEquals(0, navInfo.routeId);
        assertEquals(repository.getLastPlacemark(), navInfo.placemark);
        assertEquals(25f, navInfo.initialHeading, 0.01f); // the speed, as the panel and the voice read it
        assertEquals(265f, navInfo.finalHeading, 0.01f);   // the bearing
        assertEquals(0, navInfo.distToPrev, 1);              // off the route

        // tapping the instruction asks for it to be spoken (AnalyzeJobIntentService.enqueueAnnounce)
        startVoice();
        // Announce takes the step itself, so it needs no new location.
        run(new Intent(RuntimeEnvironment.getApplication(), AnalyzeJobIntentService.class).setAction(PREFIX + ".action.announce")
                .putExtra(PREFIX + ".extra.param_navinfo", navInfo));
        String spoken = shadowOf(TextToSpeechService.tts).getLastSpokenText();
        assertNotNull(spoken);
        // Uses the service's own formatDistance with false as its last argument, so the check does
        // not depend on unit or wording.
        String distance = AnalyzeJobIntentService.formatDistance(RuntimeEnvironment.getApplication(), navInfo.distToNext, false);
        assertTrue(spoken + " / " + distance, spoken.contains(distance));
    }

    @Test
    public void aFixOffTheRouteWhileTrackingQueuesAReroute() throws Exception {
        planShortRoute();
        // Tracking on and the clock five minutes ahead are the state in which this test expects an
        // off-route location to queue a reroute.
        Application.setTrackingEnabled(true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // The scheduler of this test's application; a pending job with the reroute id shows a
        // reroute was queued.
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // JobIntentService keeps one enqueuer per service class in a static map, holding the
        // JobScheduler of the first test's application; this test reads its own scheduler
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();

        // A location on the route's latitude: no job with id 2147470647 may be pending.
        run(analyze(TestApp.LATITUDE, -87.60, 25f, 90f));
        assertNull(scheduler.getPendingJob(2147470647));
        run(analyze(TestApp.LATITUDE + 0.005, -87.60, 25f, 90f)); // some 550 m north of the route
        // Only the second, off-route location leaves that job pending.
        assertNotNull(scheduler.getPendingJob(2147470647));
    }

    @Test
    public void drivingPastTheDestinationIsSpoken() throws Exception {
        planShortRoute();
        Application.setTrackingEnabled(true);
        // The voice must be ready before the analysis, because the passed-destination notice is
        // spoken while it runs.
        TextToSpeech voice = startVoice();

        run(analyze(TestApp.LATITUDE, -87.5664, 10f, 90f)); // some 300 m beyond the destination
        // The last spoken text must be exactly the passed-destination instruction.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.route_instr_announce_passed_destination),
                shadowOf(voice).getLastSpokenText());
    }
}
