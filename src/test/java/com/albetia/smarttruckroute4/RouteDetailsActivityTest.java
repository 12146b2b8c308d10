/*
 * Plans one route through the server in setUp, then opens RouteDetailsActivity on it and checks
 * its rows and the screens they lead to: the elevation profile, the per-state distance summary and
 * the list of POIs along the route. Each RecyclerView is scrolled, measured and laid out by hand
 * so a view holder exists before a row is clicked. Started activities are read from the
 * Robolectric shadow and built from their intents. Results that arrive later are awaited by
 * polling with short sleeps and main-looper idles.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import server.AppServer;

/** Route details, summary and elevation profile of a route planned with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so every test gets a fresh server.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.goOnline();
        // Adds an order and sets its serial to RouteRepository's hash of "ttt" before any route is
        // planned.
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Plans the route every test reads, so the details screen has one to show.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
    }

    @After
    public void tearDown() {
        // The order runs in reverse of setUp: server first, then the repository's database, then
        // its singleton, so the next test's getInstance2 does not reuse this route.
        server.stop();
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    @Test
    public void detailsListTheStepsAndOpenTheElevationProfile() throws Exception {
        RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class).setup().get();
        RecyclerView list = details.findViewById(R.id.recycler_view);
        // start and destination, then the IFTA, POI and elevation rows
        assertEquals(2 + 3, list.getAdapter().getItemCount());

        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition(4) would return null. Scrolling to the row first and
        // using an exact 480 by 800 size makes row 4 bound.
        list.scrollToPosition(4);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((RouteDetailsFragment.RouteDetailsViewHolder) list.findViewHolderForAdapterPosition(4)).clickableView.performClick();
        // Reads the intent the click started without launching it. ElevationsActivity is then
        // built from that intent.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ElevationsActivity.class.getName(), next.getComponent().getClassName());

        ElevationsActivity elevations = Robolectric.buildActivity(ElevationsActivity.class, next).setup().get();
        String none = elevations.getString(R.string.elevations_none);
        // Polls up to 50 rounds of 20 ms, about one second, until the profile has points. Idling
        // each round lets callbacks posted to the main thread run.
        for (int i = 0; i < 50 && elevations.profileView.points == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The summary text is the failure message, so a timeout shows what the screen said.
        assertTrue(elevations.summaryText.getText().toString(), elevations.profileView.points != null);
        assertEquals(11, elevations.profileView.points.size());
        // The summary must differ from elevations_none, meaning the screen did not report an empty
        // profile.
        assertTrue(!none.contentEquals(elevations.summaryText.getText()));
    }

    @Test
    public void summaryGivesTheDistancePerState() {
        RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class).setup().get();
        // Only the state prefixes and their order are checked, not the figures: IL: must open the
        // text, and IA: must appear somewhere in it.
        String distances = ((TextView) details.findViewById(R.id.route_distances_details)).getText().toString();
        assertTrue(distances, distances.startsWith("IL:"));
        assertTrue(distances, distances.contains("IA:"));
    }

    /** Runs a POI job on a worker thread, as JobIntentService does. */
    static void runPoiJob(Intent intent) throws InterruptedException {
        PoiJobIntentService service = Robolectric.setupService(PoiJobIntentService.class);
        // onHandleWork is called on a new thread and joined, so the job has finished before the
        // idle delivers what it posted to the main thread.
        Thread worker = new Thread(() -> service.onHandleWork(intent));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void poisAlongTheRouteListTheStopsOnIt() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // start-up refresh of the POI tables, then the corridor MainActivity asks for once a route is drawn
        runPoiJob(new Intent(app, PoiJobIntentService.class).setAction(PoiJobIntentService.ACTION_QUERY_CATEGORIES));
        runPoiJob(new Intent(app, PoiJobIntentService.class).setAction(PoiJobIntentService.ACTION_UPDATE_CORRIDOR)
                .putExtra(PoiJobIntentService.EXTRA_PARAM_BUNDLE, MapUtils.newBundle("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_show", false)));

        // Set before the details screen is built so the POI screen opened from it finds a last
        // location.
        Application.setLastLocation(TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE));
        RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class).setup().get();
        RecyclerView list = details.findViewById(R.id.recycler_view);
        // Row 3 is bound the same way as row 4 in the elevation test before its click.
        list.scrollToPosition(3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((RouteDetailsFragment.RouteDetailsViewHolder) list.findViewHolderForAdapterPosition(3)).clickableView.performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        POIsAlongTheRouteActivity pois = Robolectric.buildActivity(POIsAlongTheRouteActivity.class, next).setup().get();

        // The category label opens a list dialog, found as the latest dialog shown.
        pois.categoryLabel.performClick();
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        categories.performItemClick(null, 4, 4); // gas stations (5540)
        RecyclerView found = pois.poiLoader.getRecyclerView();
        // Waits up to 100 rounds of 20 ms for the loader's cursor and at least one row. The loop
        // ends quietly on timeout and leaves the failure to the count assertion below.
        for (int i = 0; i < 100 && (pois.poiLoader.cursor == null || found.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // the stations at the start and at the destination, not the one in Kansas City off the route
        assertEquals(2, found.getAdapter().getItemCount());
    }
}
