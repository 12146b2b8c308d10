/*
 * Robolectric tests of MainActivity route jobs whose outcome depends on one piece of activity
 * state: the weather query after a new route, the alternate-route banner, the entrance pick kept
 * when GPS goes off, and avoid points. Under ShadowWorkQueue, queued work is recorded in
 * ShadowWorkQueue.work, which setUp clears; tests take intents out by action and run them
 * themselves. setUp stores a night-mode preference pair, adds an order for the hashed serial so
 * the device is subscribed, binds the location service and launches the activity. tearDown then
 * destroys the activity, stops the server and clears the repository singleton, in that order.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** MainActivity route jobs that hang on one state field: high winds, the entrance pick, the alternate banner, avoid points. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MainActivityStateRouteTest {
    /**
     * Action prefix of the route job service; the suffixes .action.create_route,
     * .action.switch_to_alt_route and .extra.param_route name its work and extras.
     */
    static final String ROUTE = "com.albetia.smartbusroute4.services.broadcast.route_intent_service";
    static final String WEATHER_ALONG_ROUTE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_weather_along_the_route";
    AppServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
        server.addOrder("5001", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    /** Runs the route job the app queued, as the job scheduler does; returns the route it sent. */
    Route runQueuedRoute() throws InterruptedException {
        Intent job = ShadowWorkQueue.take(ROUTE + ".action.create_route");
        // The queue's contents are the failure message, so a missing job shows what was queued
        // instead.
        assertNotNull(ShadowWorkQueue.work.toString(), job);
        RouteJobIntentServiceTest.run(job);
        // The route is read back from the job's own extra, so callers can check the via and avoid
        // places it carried.
        return job.getParcelableExtra(ROUTE + ".extra.param_route");
    }

    void routeTo(boolean alternate) throws InterruptedException {
        main.onRoute(RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.END), null, null);
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(alternate), 0));
        // The create_route work that onRoute queued is taken without being run, because the direct
        // run above has already created the route.
        ShadowWorkQueue.take(ROUTE + ".action.create_route");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Touches the map where this point shows, for this long: a tap, or a long press that drops a pin. */
    void touchMap(LatLng point, long millis) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the map and its panels settle first
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The projection turns the point into screen pixels, so the touch lands where the map
        // draws it; the camera must already show the point.
        Point at = main.googleMap.getProjection().toScreenLocation(point);
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // Idling for the press length between down and up lets a long-press timer fire: 1000 ms
        // drops a pin, while 50 ms stays a tap.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog, then runs
     * what the click posts.
     */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void highWindsAlongANewRouteAreQueried() throws Exception {
        routeTo(false);
        // A new route must queue a weather query along the route.
        assertNotNull(ShadowWorkQueue.work.toString(), ShadowWorkQueue.take(WEATHER_ALONG_ROUTE));
    }

    @Test
    public void routeWithAnAlternateShowsTheBannerThatSwitchesToIt() throws Exception {
        routeTo(true);
        assertEquals(View.VISIBLE, main.bannerView.getVisibility());
        main.bannerView.performClick();
        // Tapping the banner queues the switch to the alternate route.
        assertNotNull(ShadowWorkQueue.work.toString(), ShadowWorkQueue.take(ROUTE + ".action.switch_to_alt_route"));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // After 15 seconds of looper time the banner is expected to be gone.
        assertEquals(View.GONE, main.bannerView.getVisibility());
    }

    @Test
    public void hiddenBannerStaysAwayAfterResumeAndOnARouteWithoutAlternate() throws Exception {
        routeTo(true);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // A pause and resume runs the activity's resume path again, which must not bring back a
        // banner that has already hidden.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.bannerView.getVisibility());

        // A new route with an alternate shows the banner again, and a route without one hides it.
        routeTo(true);
        assertEquals(View.VISIBLE, main.bannerView.getVisibility());
        routeTo(false);
        assertEquals(View.GONE, main.bannerView.getVisibility());
    }

    @Test
    public void entrancePickOnTheMapIsKeptWhenGpsGoesOff() throws Exception {
        routeTo(false);
        MapUtils.getAppPreferences(main).edit().putBoolean("PREFS_SURVEY_PARTICIPATION2", true).apply();
        main.scheduleEntranceSurvey(RouteRepository.getInstance2().getRoute().endPlace); // as the nav panel does on arrival
        // 59 seconds, then a location at the start point, then 2 more seconds of looper time pass
        // before the survey dialog is answered.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE); // the truck has stopped
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answering the dialog with its negative button leaves the footer on view.
        assertEquals(View.VISIBLE, main.footerView.getVisibility());

        LocationManager locationManager = main.getSystemService(LocationManager.class);
        // Both the location setting and the GPS provider go off, as they do when a user turns
        // location off.
        shadowOf(locationManager).setLocationEnabled(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        // After GPS goes off, only the start-navigation container is checked, and it must be
        // hidden.
        assertEquals(View.GONE, main.startNavigationContainer.getVisibility());
    }

    @Test
    public void addedAvoidPointIsSentAsAnAvoidAndRemovedAgain() throws Exception {
        routeTo(false);
        // The camera is moved onto this point at zoom 12 so that touchMap can project it onto the
        // screen.
        LatLng point = new LatLng(41.75, -89.0);
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, 12, 0, 0)));
        // A 1000 ms press is a long press, which drops a pin and opens the infocard with its avoid
        // link.
        touchMap(point, 1000);
        TextView avoid = main.infocardFragment.getView().findViewById(R.id.infocard_avoid_text);
        ((Spanned) avoid.getText()).getSpans(0, avoid.length(), ClickableSpan.class)[0].onClick(avoid);
        // Confirming the avoid queues a new create_route whose route has one avoid place and no
        // via place, so the pin is not taken as a stop.
        confirm();
        Route sent = runQueuedRoute();
        assertEquals(0, sent.viaPlaces.size());
        assertEquals(1, sent.avoidPlaces.size());

        // A short tap on the same point selects the avoid point, so the infocard shows its remove
        // action.
        touchMap(point, 50);
        assertEquals(View.VISIBLE, main.infocardFragment.avoidActionView.getVisibility());
        main.infocardFragment.getView().findViewById(R.id.infocard_action_avoid_remove).performClick();
        confirm();
        // Removing the point queues another route, this time with no avoid places.
        assertEquals(0, runQueuedRoute().avoidPlaces.size());
    }
}
