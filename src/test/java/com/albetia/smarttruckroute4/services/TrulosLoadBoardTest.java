/*
 * Covers the load board flow through TrulosJobIntentService: a refresh from the MainActivity
 * drawer, refreshes filtered by equipment, listing stored loads inside map bounds, toggling
 * visibility, and fetching one load's details. The service's static methods enqueue work that
 * ShadowWorkQueue keeps. runQueued drains that queue on worker threads, then searches the
 * broadcasts collected by a receiver registered for the action BASE for the first one carrying a
 * given extra. Extras are keyed by BASE plus a suffix, and results is emptied at the start of each
 * runQueued, so only broadcasts from that run can answer.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class TrulosLoadBoardTest {
    static final String BASE = "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service";
    static final LatLon CHICAGO = new LatLon(41.8781, -87.6298);
    AppServer server;
    /**
     * Filled by the receiver on the main looper, in delivery order.
     */
    final List<Intent> results = new ArrayList<>();
    Context app;

    @Before
    public void setUp() throws Exception {
        ShadowWorkQueue.work.clear();
        server = AppServer.start();
        app = RuntimeEnvironment.getApplication();
        // The filter's action is BASE itself, so only the load-board service's broadcasts are
        // collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(BASE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the queued load-board work off the main thread, as the job scheduler would; returns its first broadcast carrying this extra. */
    Intent runQueued(String extra) throws Exception {
        // Clearing first keeps broadcasts from an earlier run from answering this one.
        results.clear();
        while (!ShadowWorkQueue.work.isEmpty()) {
            Intent intent = ShadowWorkQueue.work.remove(0);
            // Each queued intent gets a fresh service instance.
            TrulosJobIntentService service = Robolectric.setupService(TrulosJobIntentService.class);
            Throwable[] failure = new Throwable[1];
            Thread thread = new Thread(() -> {
                try {
                    service.onHandleWork(intent);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            thread.start();
            thread.join();
            // Turns a worker-thread crash into a test failure instead of losing it.
            if (failure[0] != null) throw new AssertionError(failure[0]);
            // Idling after each job delivers its broadcasts before the next job runs.
            ShadowLooper.idleMainLooper();
        }
        // Returns the first match; with none, the run fails naming the missing extra.
        for (Intent result : results) if (result.hasExtra(BASE + extra)) return result;
        throw new AssertionError("no " + extra);
    }

    @Test
    public void drawerRefreshSearchesLoadsAroundTheMapAndTellsHowManyWereFound() throws Exception {
        MainActivity main = AccountSubscriptionBillingTest.launchBound();
        // Clearing drops work queued during launch, so only the drawer refresh's work is run.
        ShadowWorkQueue.work.clear();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_nav_refresh_loadboards));
        // The radius comes from the same broadcast's result_orig_radius extra, 0 if it is missing.
        int radius = runQueued(".extra.result_count").getIntExtra(BASE + ".extra.result_orig_radius", 0);
        // The toast must be the plural text for 2 loads found, filled with that count and radius.
        assertEquals(main.getResources().getQuantityString(R.plurals.warning_truloads_found, 2, 2, radius), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshStoresTheLoadsNearbyOfTheChosenEquipment() throws Exception {
        TrulosJobIntentService.refreshLoadboards(app, CHICAGO, null, 50, null);
        // With no equipment filter two loads are stored; asking for "flatbed" leaves one.
        assertEquals(2, runQueued(".extra.result_count").getIntExtra(BASE + ".extra.result_count", -1));

        TrulosJobIntentService.refreshLoadboards(app, CHICAGO, "flatbed", 50, null);
        assertEquals(1, runQueued(".extra.result_count").getIntExtra(BASE + ".extra.result_count", -1));
    }

    @Test
    public void visibleLoadsInTheMapBoundsAreListed() throws Exception {
        TrulosJobIntentService.refreshLoadboards(app, CHICAGO, null, 50, null);
        runQueued(".extra.result_count");
        // The box 41.5..42.0, -88.0..-87.5 holds Chicago at 41.8781, -87.6298, where the refresh
        // searched.
        LatLonBounds chicago = new LatLonBounds(new LatLon(41.5, -88.0), new LatLon(42.0, -87.5));
        TrulosJobIntentService.queryLoadboardsInBounds(app, chicago, 20, null);
        assertEquals("the refresh shows the loads it stored", 2, runQueued(".extra.result_count").getIntExtra(BASE + ".extra.result_count", -1));

        TrulosJobIntentService.updateVisibility(app, true);
        // updateVisibility answers through its own extra with 1, and the bounds query afterwards
        // still counts 2.
        assertEquals(1, runQueued(".extra.result_update_visibility").getIntExtra(BASE + ".extra.result_update_visibility", -1));
        TrulosJobIntentService.queryLoadboardsInBounds(app, chicago, 20, null);
        assertEquals(2, runQueued(".extra.result_count").getIntExtra(BASE + ".extra.result_count", -1));

        // Load L-1001's destination latitude 39.0997 lies inside this box, yet the query below
        // must find 0 loads.
        LatLonBounds kansasCity = new LatLonBounds(new LatLon(38.5, -95.0), new LatLon(39.5, -94.0));
        TrulosJobIntentService.queryLoadboardsInBounds(app, kansasCity, 20, null);
        assertEquals(0, runQueued(".extra.result_count").getIntExtra(BASE + ".extra.result_count", -1));
    }

    @Test
    public void loadDetailsCarryOriginDestinationAndCompany() throws Exception {
        TrulosJobIntentService.refreshLoadboards(app, CHICAGO, null, 50, null);
        runQueued(".extra.result_count");
        // Details are fetched after a refresh, since that refresh stores L-1001.
        TrulosJobIntentService.queryLoadboard(app, "L-1001");
        TrulosLoad load = runQueued(".extra.result_load").getParcelableExtra(BASE + ".extra.result_load");
        assertEquals("L-1001", load.id);
        assertEquals(41.85, load.origin.position.latitude, 1e-6);
        assertEquals(39.0997, load.destination.position.latitude, 1e-6);
        // The load's date must lie after the current time.
        assertTrue(load.date > System.currentTimeMillis());
        // The company name may sit in any of extra1 to extra7, so all seven are joined and
        // searched, and the joined text serves as the failure message.
        assertTrue(String.valueOf(load.extra1) + load.extra2 + load.extra3 + load.extra4 + load.extra5 + load.extra6 + load.extra7,
                (String.valueOf(load.extra1) + load.extra2 + load.extra3 + load.extra4 + load.extra5 + load.extra6 + load.extra7).contains("Lakeside Freight"));
    }
}
