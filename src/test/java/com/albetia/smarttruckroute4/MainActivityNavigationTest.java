/*
 * Robolectric tests of the main screen once a route exists. setUp starts the server, goes online,
 * registers an order not marked as trial whose serial is RouteRepository's hashed serial, then
 * runs route creation through the route service test helpers and checks the repository holds a
 * route. launch() registers binders for both the location and the route update services before
 * starting MainActivity, since the screen with a route works with both. tearDown destroys the
 * activity, turns the static tracking flag off, stops the server, closes the repository database
 * and drops its singleton so the next test starts without this route.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.albetia.smartbusroute4.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.navigation.NavigationView;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.RouteUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** With a planned route: zoom to the route, start navigation from the main screen and leave it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNavigationTest {
    AppServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        // The order is in place before the route is built, so the route work runs as for a
        // registered user.
        server.addOrder("5001", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
        // The route is created synchronously here, before any activity exists, so the screen finds
        // it at start.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
        assertTrue(RouteRepository.getInstance2().hasRoute());
    }

    @After
    public void tearDown() {
        // controller is null when a test failed before launching.
        if (controller != null) controller.pause().stop().destroy();
        // Tracking is a static flag of the app's own Application class and would carry over into
        // later tests.
        Application.setTrackingEnabled(false);
        server.stop();
        RouteRepository.getInstance2().database.close();
        // Dropping the singleton after closing its database stops a later test from using a closed
        // database.
        RouteRepository.instance = null; // the next test's Application makes a fresh one
    }

    MainActivity launch() {
        MainActivityLinksTest.bindLocationService();
        // Fully qualified because the bare name Application in this package means the app's own
        // class.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The route update service's binder is registered the same way as the location service's.
        Intent bind = new Intent(app, RouteUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(RouteUpdateService.class).onBind(bind));
        controller = TestApp.launch();
        return controller.get();
    }

    @Test
    public void zoomToRouteFramesTheWholeRoute() {
        MainActivity main = launch();
        // Zoom 15 away from the route, so the framing below has to move the camera.
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(40, -80), 15, 0, 0)));
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(R.id.action_nav_zoom_route, 0);
        // Lets the camera move finish before the visible region is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        LatLngBounds visible = main.googleMap.getProjection().getVisibleRegion().latLngBounds;
        // Both the route's start and end must lie inside the visible bounds.
        assertTrue(visible.toString(), visible.contains(new LatLng(RouteJobIntentServiceTest.START.latitude, RouteJobIntentServiceTest.START.longitude)));
        assertTrue(visible.toString(), visible.contains(new LatLng(RouteJobIntentServiceTest.END.latitude, RouteJobIntentServiceTest.END.longitude)));
    }

    @Test
    public void startNavigationShowsTheNavPanelAndBackLeavesIt() {
        MainActivity main = launch();
        // With a route in place, the start button is shown.
        assertEquals(View.VISIBLE, main.startNavigationContainer.getVisibility());

        // Starting navigation turns tracking on, shows the nav panel and hides the route panel and
        // the start button.
        main.findViewById(R.id.start_navigation).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(Application.isTrackingEnabled());
        assertTrue(main.navPanelFragment.isVisible());
        assertEquals(View.GONE, main.routePanel.getVisibility());
        assertEquals(View.GONE, main.startNavigationContainer.getVisibility());

        // Back leaves navigation: tracking off, the nav panel gone and the start button back.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(Application.isTrackingEnabled());
        assertFalse(main.navPanelFragment.isVisible());
        assertEquals(View.VISIBLE, main.startNavigationContainer.getVisibility());
    }
}
