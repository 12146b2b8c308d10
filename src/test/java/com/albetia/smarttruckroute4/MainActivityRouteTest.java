/*
 * Robolectric tests that route from the map to one fixed destination and check what the map then
 * shows. setUp starts the test server, binds the location update service so the activity receives
 * route broadcasts, and launches MainActivity. tearDown destroys the activity, stops the server,
 * and closes and clears the RouteRepository singleton so each test builds a fresh one. Both tests
 * use routeToDestination; they differ only in whether the server holds an order for the device's
 * hashed serial.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.teltavex.RouteRepository;
import server.AppServer;

/** Routing to a place from the map: the infocard's Route action, the route job, and what the map shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRouteTest {
    private AppServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // the location service binds as on a device, so that the map hears the route broadcasts
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, LocationUpdateService.class);
        // Robolectric does not bind services by itself, so this intent is mapped to a component
        // and to the binder of a service built by setupService; without it the bind would not
        // reach a running service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, LocationUpdateService.class),
                Robolectric.setupService(LocationUpdateService.class).onBind(bind));
        controller = TestApp.launch();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // unregisters its receivers from the shared LocalBroadcastManager
        server.stop();
        // The database is closed before the singleton is dropped, so it is not left open once the
        // next test builds a new repository.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    /** The infocard's Route action, then the job it queues (enqueueRoute's work does not run under Robolectric). */
    private void routeToDestination() throws InterruptedException {
        main.onRoute(RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.END), null, null);
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
        // Lets the main thread handle what the route job posted, such as the route broadcasts,
        // before the asserts read the map.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void routeIsDrawnOnTheMap() throws Exception {
        // With an order carrying the hashed serial of "ttt" the route is drawn; the next test
        // leaves the order out and gets the no-subscription dialog instead.
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        routeToDestination();

        assertNotNull(main.routePolyline);
        // The polyline must have exactly one point per stored route shape.
        assertEquals(RouteRepository.getInstance2().getRouteShapes().size(), main.routePolyline.getPoints().size());
    }

    @Test
    public void unsubscribedDeviceIsToldToSubscribe() throws Exception {
        routeToDestination();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.warning_no_subscription_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With no subscription nothing is drawn, so the polyline field stays null.
        assertEquals(null, main.routePolyline);
    }
}
