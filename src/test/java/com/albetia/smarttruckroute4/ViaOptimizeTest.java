/*
 * Checks that optimizing reorders a route's stops. A truck route from START through two stops to
 * END is built by the route job before MainActivity launches, and the stops screen is opened from
 * the drawer. The optimize work queued by its menu item is then run through
 * GeoPlacesJobIntentService. Afterwards the first three places must be, by longitude, the stop at
 * -88.0817, the one at -91.5302, then END.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.teltavex.RouteRepository;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class ViaOptimizeTest {
    private AppServer server;

    @After
    public void stop() {
        // Runs after the test whatever its outcome. The server is started inside the test, and the
        // repository's database is closed and its instance cleared as in StandInServerJobsTest.
        server.stop();
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    @Test
    public void optimizeOrdersTheStopsFromTheStart() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        // An order carrying the repository's hashed serial is added before the route job runs.
        server.addOrder("5001", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        Route.Builder builder = new Route.Builder();
        builder.startPlace = RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.START);
        builder.endPlace = RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.END);
        builder.viaPlaces.add(RouteJobIntentServiceTest.place(new LatLon(41.6611, -91.5302)));
        builder.viaPlaces.add(RouteJobIntentServiceTest.place(new LatLon(41.5250, -88.0817)));
        builder.routeType = Route.TYPE_TRUCK_QUICKEST;
        // The route job runs before the launch, so the stops screen opened later shows this
        // route's stops.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(builder.build(), 0));

        MainActivity main = TestApp.launch().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_nav_route_via));
        ViaActivity via = Robolectric.buildActivity(ViaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Before optimizing, the first place is still the first stop added.
        assertEquals(-91.5302, via.viaFragment.adapter.places.get(0).position.longitude, 1e-6);

        // Cleared so take() finds the optimize work and nothing that was queued while launching.
        ShadowWorkQueue.work.clear();
        shadowOf(via).clickMenuItem(R.id.action_via_optimize);
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.optimize_via"));
        ShadowLooper.idleMainLooper();
        double[] order = new double[3];
        for (int i = 0; i < 3; i++) order[i] = via.viaFragment.adapter.places.get(i).position.longitude;
        // Only longitudes are compared, each within 1e-6, and the third place is END, after both
        // stops.
        assertArrayEquals(new double[]{-88.0817, -91.5302, RouteJobIntentServiceTest.END.longitude}, order, 1e-6);
    }
}
