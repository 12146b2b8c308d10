package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import app.teltavex.RouteRepository;
import server.AppServer;

/** Route details, summary and elevation profile of a route planned with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsActivityTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        RouteJobIntentServiceTest.online();
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
    }

    @After
    public void tearDown() {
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

        list.scrollToPosition(4);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((RouteDetailsFragment.RouteDetailsViewHolder) list.findViewHolderForAdapterPosition(4)).clickableView.performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ElevationsActivity.class.getName(), next.getComponent().getClassName());

        ElevationsActivity elevations = Robolectric.buildActivity(ElevationsActivity.class, next).setup().get();
        String none = elevations.getString(R.string.elevations_none);
        for (int i = 0; i < 50 && elevations.profileView.points == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(elevations.summaryText.getText().toString(), elevations.profileView.points != null);
        assertEquals(11, elevations.profileView.points.size());
        assertTrue(!none.contentEquals(elevations.summaryText.getText()));
    }

    @Test
    public void summaryGivesTheDistancePerState() {
        RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class).setup().get();
        String distances = ((TextView) details.findViewById(R.id.route_distances_details)).getText().toString();
        assertTrue(distances, distances.startsWith("IL:"));
        assertTrue(distances, distances.contains("IA:"));
    }
}
