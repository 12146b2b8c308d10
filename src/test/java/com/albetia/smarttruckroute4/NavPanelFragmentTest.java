/*
 * Drives one planned route end to end in Robolectric. setUp registers an order on the test server,
 * stores a route with one via in RouteRepository, binds RouteUpdateService, launches MainActivity
 * through the splash screen, brings up the speech engine and taps start, so tracking is on before
 * any test runs. drive feeds a GPS fix through the location manager, takes the analysis intent
 * that fix queues in ShadowWorkQueue, runs it with work and returns the step the nav panel then
 * shows. tearDown ends tracking, destroys the activity and resets the repository and speech
 * statics for the next test.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import server.AppServer;

/** Driving a planned route with one via: the nav panel, the voice, the background notification and the panel's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class NavPanelFragmentTest {
    /**
     * Prefix of AnalyzeJobIntentService's action names; drive and the announce test append the
     * suffix to find queued work.
     */
    static final String ANALYZE = "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service";
    static final LatLon VIA = new LatLon(41.73, -90.63);

    AppServer server;
    ActivityController<MainActivity> controller;
    RouteUpdateService routeService;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        // The order is filed under the serial the repository hashes from "ttt", the same value
        // OdometerShareIftaTest expects in its IFTA link.
        server.addOrder("5002", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Speed warnings are switched on before launch, so the speed-warning test finds them on.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFS_WARN_OVER_SPEED", true).apply();
        // Copies the shared test route and adds one via, so the panel has a distance to the next
        // via and the skip-via test has one to remove.
        Route.Builder withVia = new Route.Builder(RouteJobIntentServiceTest.route(false));
        TeltaVex.Builder via = new TeltaVex.Builder();
        via.position = VIA;
        via.id = "17";
        via.name = "Davenport Yard";
        withVia.viaPlaces.add(via.build());
        // The route job runs before launch, so the route is already in RouteRepository when
        // MainActivity starts and start_navigation has something to follow.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(withVia.build(), 0));

        // the process lifecycle's start-up provider, which the merged manifest of a device build declares
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // the bound services' binders, as Android hands them to the activity
        MainActivityLinksTest.bindLocationService();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, RouteUpdateService.class);
        routeService = Robolectric.setupService(RouteUpdateService.class);
        // Registers routeService's own binder for this intent, so the activity's bind reaches the
        // very instance the notification test later inspects for its foreground notification.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), routeService.onBind(bind));
        // launched as TestApp.launch does, and the finished splash screen ended as Android ends it
        TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // MainActivity is built from the intent the splash screen started, with whatever extras
        // and flags it set.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        main = controller.get();
        // the voice, as MainActivity starts it once the engine's data check passes
        Robolectric.buildService(TextToSpeechService.class, new Intent(app, TextToSpeechService.class)).create().startCommand(0, 1);
        // onInit is invoked through the shadow with SUCCESS, the result the engine reports when it
        // is ready.
        shadowOf(TextToSpeechService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        main.findViewById(R.id.start_navigation).performClick();
        // Two seconds of looper time let the start of navigation run its posted work before the
        // tracking flag is checked; every test assumes tracking is on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(Application.isTrackingEnabled());
    }

    @After
    public void tearDown() {
        // Tracking is a static flag, so it is switched off before the next test.
        Application.setTrackingEnabled(false);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the process lifecycle reaches its stop, as the next test's start expects
        server.stop();
        // Closing the database and clearing the singleton field keep this test's route out of the
        // next test's repository.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
        // The speech engine and recorder are static fields, so they are cleared for the next setUp
        // to build anew.
        TextToSpeechService.tts = null;
        TextToSpeechService.recorder = null;
    }

    /** Runs a job as JobIntentService does: onHandleWork on a worker thread, then the main looper. */
    static void work(Class<? extends androidx.core.app.JobIntentService> job, Intent intent) throws InterruptedException {
        Object service = Robolectric.setupService(job);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // onHandleWork is called reflectively, so its visibility does not matter to the tests.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        // An exception on the worker thread would otherwise not fail the test, so it is kept and
        // rethrown below.
        worker.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        worker.start();
        // join makes the worker finish before the looper idles, so whatever onHandleWork posted to
        // the main thread runs in that idle.
        worker.join();
        ShadowLooper.idleMainLooper();
        // The rethrow comes after the idle, and the AssertionError carries the worker's throwable
        // as its cause.
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /** A fix on the route's fourth shape point a minute after the last, from the location manager through RouteUpdateService's queued analysis; returns the step the panel shows. */
    RouteStep drive(float speed) throws InterruptedException {
        // Moving the shadow clock a minute forward gives each fix a later time than the one
        // before, so two drive calls yield two distinct fixes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Index 3 needs the stored route to have at least four shape points.
        LatLon onRoute = RouteRepository.getInstance2().getRouteShapes().get(3);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(onRoute.latitude);
        fix.setLongitude(onRoute.longitude);
        fix.setAccuracy(5);
        fix.setSpeed(speed);
        fix.setBearing(265f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Clearing the queue first means the analyze intent taken below can only come from this
        // fix.
        ShadowWorkQueue.work.clear();
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // RouteUpdateService queues the analysis rather than running it, so the test takes the
        // intent and runs it itself.
        Intent analyze = ShadowWorkQueue.take(ANALYZE + ".action.analyze");
        assertNotNull(analyze);
        work(AnalyzeJobIntentService.class, analyze);
        RouteStep shown = main.navPanelFragment.navState;
        assertNotNull(shown);
        return shown;
    }

    /**
     * Formats a distance as the panel does, so the assertions compare display strings regardless
     * of units and rounding.
     */
    String distance(double meters) {
        return MapUtils.formatDistanceStyled(main, meters, false, false).toString();
    }

    @Test
    public void panelShowsTheNextInstructionDistanceRemainingDistanceAndSpeedLimit() throws Exception {
        RouteStep step = drive(20f);
        NavPanelFragment panel = main.navPanelFragment;

        // The next instruction lies before the destination, so the two distance fields must show
        // different figures.
        assertTrue(step.distToNext < step.distToDest);
        assertEquals(distance(step.distToNext), panel.instructionDistance.getText().toString());
        assertEquals(distance(step.distToDest), panel.distText.getText().toString());
        assertEquals(distance(step.distToNextVia), panel.distViaText.getText().toString());
        assertEquals(MapUtils.formatDuration(main, step.timeToDest, false).toString(), panel.timeText.getText().toString());
        assertTrue(panel.speedLimitText.getText().toString(), panel.speedLimitText.getText().toString().contains("55"));
    }

    @Test
    public void warnPoiEarlierListsATruckStopTwelveKilometresAhead() throws Exception {
        // The categories query queued at startup is run first, so the POI categories are loaded
        // before the in-range query below.
        work(PoiJobIntentService.class, ShadowWorkQueue.take(PoiJobIntentService.ACTION_QUERY_CATEGORIES)); // queued at the start
        MapUtils.getAppPreferences(main).edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true)
                .putBoolean("PREFS_WARN_POI_EARLIER", true).apply();
        // Pausing and resuming makes the activity pick up the two preferences just written.
        controller.pause().resume(); // back from the settings
        drive(20f);
        // The fix from drive queues the in-range query; running it fills the panel's nearby list.
        work(PoiJobIntentService.class, ShadowWorkQueue.take(PoiJobIntentService.ACTION_QUERY_POI_TYPE_IN_RANGE));
        RecyclerView nearby = main.navPanelFragment.getView().findViewById(R.id.nav_nearby_pois);
        assertEquals(1, nearby.getAdapter().getItemCount());
    }

    @Test
    public void tappingTheInstructionSpeaksTheNextTurnWithItsDistance() throws Exception {
        RouteStep step = drive(20f);
        main.findViewById(R.id.nav_instruction).performClick();
        Intent announce = ShadowWorkQueue.take(ANALYZE + ".action.announce");
        assertNotNull(announce);
        work(AnalyzeJobIntentService.class, announce);

        String spoken = shadowOf(TextToSpeechService.tts).getLastSpokenText();
        // The spoken text only has to contain the distance as the analysis job formats it, so the
        // wording around it may change.
        assertTrue(spoken, spoken.contains(AnalyzeJobIntentService.formatDistance(main, step.distToNext, false)));
    }

    @Test
    public void drivingOverTheSpeedLimitIsWarnedBySpeech() throws Exception {
        // Location speeds are in metres per second: 20 × 2.237 ≈ 44.7 mph and 35 × 2.237 ≈ 78.3
        // mph.
        drive(20f); // 45 mph under the 55 mph limit
        // The whole spoken list is checked, not only the last utterance, so no earlier warning
        // slips through.
        assertFalse(shadowOf(TextToSpeechService.tts).getSpokenTextList().contains(main.getString(R.string.warning_exceeding_speed_limit)));
        drive(35f); // 78 mph
        assertTrue(shadowOf(TextToSpeechService.tts).getSpokenTextList().contains(main.getString(R.string.warning_exceeding_speed_limit)));
    }

    @Test
    public void goingToTheBackgroundWhileTrackingPostsTheNotification() throws Exception {
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        drive(20f); // while the app is in front the route service shows no notification
        assertNull(shadowOf(notifications).getNotification(1337));

        controller.pause().stop();
        // One second of looper time covers the process lifecycle's delayed stop, after which the
        // app counts as in the background.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.app_name),
                shadowOf(notifications).getNotification(1337).extras.getString(Notification.EXTRA_TITLE));
        // The posted notification must be the one RouteUpdateService was put into the foreground
        // with.
        assertEquals(1337, shadowOf(routeService).getLastForegroundNotificationId());
        // The activity is brought back to resumed so tearDown's pause, stop and destroy start from
        // the state it expects.
        controller.start().resume();
    }

    @Test
    public void voiceIncidentReportIsRecordedAndUploaded() throws Exception {
        drive(20f);
        // The microphone permission is granted before the tap, so the report flow can record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.nav_report_incident_container).performClick();
        // the engine has spoken the instruction
        shadowOf(TextToSpeechService.tts).getUtteranceProgressListener().onDone(TextToSpeechService.incidentReportUtteranceId);
        ShadowLooper.idleMainLooper();
        // recordingPath is a bare file name, resolved below against the cache directory.
        String path = TextToSpeechService.recordingPath;
        assertTrue(path, path.startsWith("incidentReport_") && path.endsWith(".awb"));
        Files.write(new File(main.getCacheDir(), path).toPath(), new byte[]{1, 2, 3}); // what the microphone gave

        // Advancing the looper eleven seconds lets the recording end and its upload be queued.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Intent upload = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.report_intent_service.action.voice_reports");
        assertNotNull(upload);
        work(ReportJobIntentService.class, upload);
        Map<String, String> report = server.reports.get(server.reports.size() - 1);
        assertEquals(path, report.get("name"));
        // "AQID" is the Base64 text of the bytes 1, 2, 3 written above, so the server received the
        // file's content unchanged.
        assertEquals("AQID", report.get("data"));
        // The recording is removed from the cache once uploaded.
        assertFalse(new File(main.getCacheDir(), path).exists());
    }

    @Test
    public void skippingTheNextViaReroutesWithoutIt() throws Exception {
        drive(20f);
        // Skipping asks for confirmation first; the reroute is queued only after the positive
        // button.
        main.findViewById(R.id.nav_remove_via_container).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent reroute = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.create_route");
        assertNotNull(reroute);
        RouteJobIntentServiceTest.run(reroute);
        assertFalse(RouteRepository.getInstance2().getRoute().hasViaPlaces());
        // Two placemarks remain once the via is gone.
        assertEquals(2, RouteRepository.getInstance2().getAllPlacemarks().size());
    }
}
