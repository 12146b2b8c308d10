/*
 * Exercises the POI map layer against the test server: which categories get imported, which POIs
 * appear in map bounds, and how settings switches change that. Each test runs one category import
 * in setUp through a PoiJobIntentService instance that the test reuses for every later step.
 * Content-provider queries and the service's static cachedPois show the results. Settings switches
 * are clicked in a real SettingsActivity. Work that the service or the settings enqueue is caught
 * by ShadowWorkQueue and run by hand, so each step finishes before the next assert.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.preference.PreferenceFragmentCompat;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.billing.RoutePoint;
import app.teltavex.PoiContract;
import app.util.IntentFactory;
import server.AppServer;

/** The POI layer: categories imported from the places server, shown in map bounds, switched in settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class PoiLayerTest {
    final Context context = RuntimeEnvironment.getApplication();
    AppServer server;
    /**
     * One service instance serves the import and every later bounds and visibility query in the
     * same test.
     */
    PoiJobIntentService pois;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Starts each test with an empty queue, so take finds only work enqueued from here on.
        ShadowWorkQueue.work.clear();
        pois = Robolectric.setupService(PoiJobIntentService.class);
        pois.onHandleWork(IntentFactory.createIntent(context, PoiJobIntentService.class, PoiJobIntentService.ACTION_QUERY_CATEGORIES));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POI ids the map layer shows around a point at zoom 14. */
    List<Long> shownAround(double lat, double lng) {
        // The bounds reach 0.3 degrees each way around the point; for 41.8781, -87.6298 that is
        // 41.5781..42.1781 and -87.9298..-87.3298.
        PoiJobIntentService.queryInBounds(context, new LatLonBounds(new LatLon(lat - 0.3, lng - 0.3), new LatLon(lat + 0.3, lng + 0.3)), 14);
        // queryInBounds only enqueues; running the taken intent is what refills cachedPois.
        pois.onHandleWork(ShadowWorkQueue.take(PoiJobIntentService.ACTION_QUERY_IN_BOUNDS));
        List<Long> ids = new ArrayList<>();
        // The ids come from each cached RoutePoint's timeStamp, which the tests compare with POI
        // ids 1001 and 2001.
        for (RoutePoint poi : PoiJobIntentService.cachedPois) ids.add(poi.timeStamp);
        return ids;
    }

    @Test
    public void categoriesAreImportedOnceFromThePlacesServer() {
        for (long id : new long[]{1001, 2001}) {
            // Builds POI_URI/poiid/<id>; each of the two ids must match exactly one row.
            Uri poi = PoiContract.PoiColumns.POI_URI.buildUpon().appendPath("poiid").appendPath(Long.toString(id)).build();
            try (Cursor cursor = context.getContentResolver().query(poi, new String[]{"_data1"}, null, null, null)) {
                assertEquals(1, cursor.getCount());
            }
        }
        // The same category URI with PARAM_SERIAL set to "s" must return no rows after the import.
        Uri outdated = PoiContract.PoiColumns.POI_CATEGORY_URI.buildUpon().appendQueryParameter("PARAM_SERIAL", "s").build();
        try (Cursor cursor = context.getContentResolver().query(outdated, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /** Clicks a switch of a settings screen and runs the visibility change it enqueues. */
    void toggle(String header, String key) {
        // The extra key is the package name plus ".prefs", and its value names the preference
        // header whose screen the activity opens.
        Intent intent = new Intent(context, SettingsActivity.class).putExtra(context.getPackageName() + ".prefs", header);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference screen is the fragment hosted in template_fragment.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.template_fragment);
        screen.findPreference(key).performClick();
        // Idling the main looper first lets the click's posted work finish before its queued
        // visibility update is taken.
        ShadowLooper.idleMainLooper();
        pois.onHandleWork(ShadowWorkQueue.take(PoiJobIntentService.ACTION_UPDATE_CATEGORY_VISIBILITY));
    }

    @Test
    public void gasStationSwitchShowsThemOnTheMap() {
        // Before the switch POI 1001 is absent around this point; after it the same bounds query
        // includes it.
        assertFalse(shownAround(41.8781, -87.6298).contains(1001L));
        toggle("pref_header_pois", "PREFS_SHOW_GAS_STATIONS");
        assertTrue(shownAround(41.8781, -87.6298).contains(1001L));
    }

    @Test
    public void otherTruckStopsSwitchShowsThemOnTheMap() {
        // Same check for POI 2001 near 41.6611, -91.5302 with the other-truck-stops switch.
        assertFalse(shownAround(41.6611, -91.5302).contains(2001L));
        toggle("pref_header_truck_stops", "PREFS_TRUCK_STOPS_SHOW_OTHERS");
        assertTrue(shownAround(41.6611, -91.5302).contains(2001L));
    }
}
