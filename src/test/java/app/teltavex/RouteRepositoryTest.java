/*
 * Checks what the route repository reports after a route is planned, and that clearAllData empties
 * it. It also checks that a long westward route is covered by more than one mile-marker box. setUp
 * starts the app server, goes online, registers an order and plans one route through the route job
 * before each test. tearDown stops the server, closes the repository database and drops the
 * singleton, so the next test builds a fresh repository.
 */
package app.teltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.TestApp;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import server.AppServer;

/** What the route tables give after a route is planned, and clearing them. */
@RunWith(RobolectricTestRunner.class)
public class RouteRepositoryTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Both tests read getRouteShapes, so a route must already be planned when each test body
        // starts.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
    }

    @After
    public void tearDown() {
        server.stop();
        RouteRepository.getInstance2().database.close();
        // Without nulling the singleton, the next test would get the instance whose database was
        // just closed.
        RouteRepository.instance = null;
    }

    /** locateOnRoute refuses the main thread, as the analysis job runs it on its worker. */
    static RouteStep locate(LatLon position) throws InterruptedException {
        AtomicReference<RouteStep> step = new AtomicReference<>();
        // The worker runs locateOnRoute off the main thread. join makes the value it set visible
        // before get reads it.
        Thread worker = new Thread(() -> step.set(RouteRepository.getInstance2().locateOnRoute(position, -1f, -1f, true)));
        worker.start();
        worker.join();
        return step.get();
    }

    @Test
    public void clearedRouteIsGone() throws Exception {
        RouteRepository repository = RouteRepository.getInstance2();
        LatLon onRoute = repository.getRouteShapes().get(2);
        // A shape point of the stored route locates onto route id 0.
        assertEquals(0, locate(onRoute).routeId);

        repository.clearAllData(); // MainActivity.resetRoute
        assertFalse(repository.hasRoute());
        assertTrue(repository.getAllPlacemarks().isEmpty());
        // After the tables are emptied, the same point no longer locates onto route 0.
        assertEquals(1, locate(onRoute).routeId);
    }

    @Test
    public void dueWestRouteIsSplitIntoSeveralMileMarkerBoxes() throws Exception {
        Route.Builder builder = new Route.Builder(RouteJobIntentServiceTest.route(false));
        // Only the destination changes: it keeps the test latitude and moves to longitude -89.63.
        builder.endPlace = RouteJobIntentServiceTest.place(new LatLon(TestApp.LATITUDE, -89.63));
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(builder.build(), 0));

        RouteRepository repository = RouteRepository.getInstance2();
        // The last shape point must sit on the new destination's longitude within 1e-5 degrees,
        // showing that the second plan replaced the first.
        assertEquals(-89.63, repository.getRouteShapes().get(repository.getRouteShapes().size() - 1).longitude, 1e-5);
        assertTrue("boxes: " + repository.getMileMarkerBounds().size(), repository.getMileMarkerBounds().size() > 1);
    }
}
