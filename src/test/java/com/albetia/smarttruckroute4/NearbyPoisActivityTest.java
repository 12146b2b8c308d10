/*
 * Checks NearbyPoisActivity's two kinds of listing against the test server. The first test types a
 * query into SearchActivity, follows the activity it starts for a result into NearbyPoisActivity,
 * taps the single truck stop listed and hands that result back, so the search finishes with the
 * chosen place. The second opens NearbyPoisActivity directly for a load category with a van
 * equipment preference and runs the load-board work before counting the list.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class NearbyPoisActivityTest {
    /**
     * Application context used for intents and preferences in both tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @After
    public void stop() {
        // server is set inside each test, so it can still be null if startServer failed.
        if (server != null) server.stop();
    }

    @Test
    public void nearbyTruckStopsSaidInSearchListOnlyThoseInRangeAndThePickIsReturned() throws Exception {
        server = TestApp.startServer();
        // The categories query runs synchronously on the test thread before any activity is built.
        Robolectric.setupService(PoiJobIntentService.class).onHandleWork(
                new Intent(app, PoiJobIntentService.class).setAction(PoiJobIntentService.ACTION_QUERY_CATEGORIES));

        Intent searchIntent = new Intent(app, SearchActivity.class)
                .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT", 41.6)
                .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON", -91.6);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.search_address)).setText("nearby truck stops");
        // One second of looper time lets the typed text be handled, after which the search starts
        // the nearby screen for a result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(9522, started.intent.getIntExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 0));

        // The nearby activity is built from the exact intent the search started, with all its
        // extras.
        NearbyPoisActivity nearby = Robolectric.buildActivity(NearbyPoisActivity.class, started.intent).setup().get();
        RecyclerView list = nearby.findViewById(R.id.recycler_view);
        // The list loads asynchronously, so the test waits for the first item before counting.
        SearchActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView creates view holders only during layout, so a measure and a 480 × 1600
        // layout are needed before findViewHolderForAdapterPosition(0) returns one.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.poi_result).performClick();
        assertTrue(nearby.isFinishing());

        // The nearby screen's result is handed back to the search by hand, since the two
        // activities were built separately.
        shadowOf(search).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(nearby).getResultIntent());
        assertTrue(search.isFinishing());
        TeltaVex place = shadowOf(search).getResultIntent().getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        // The returned latitude must match within 1e-4 degrees, about 11 m.
        assertEquals(41.6611, place.position.latitude, 1e-4);
    }

    @Test
    public void nearbyLoadsOfTheChosenEquipmentAreListed() throws Exception {
        server = TestApp.startServer();
        MapUtils.getAppPreferences(app).edit().putString("PREFS_TRULOS_EQUIPMENT_TYPE", "van").apply();
        NearbyPoisActivity nearby = Robolectric.buildActivity(NearbyPoisActivity.class, new Intent(app, NearbyPoisActivity.class)
                .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", 10000004)
                .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", new LatLng(TestApp.LATITUDE, TestApp.LONGITUDE))).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Runs the load-board work, shared with MainActivityJoinsTest, after the looper has let
        // the activity queue it.
        MainActivityJoinsTest.runLoadBoardWork();
        RecyclerView list = nearby.findViewById(R.id.recycler_view);
        SearchActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
