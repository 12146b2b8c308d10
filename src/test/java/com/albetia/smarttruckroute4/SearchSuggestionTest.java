/*
 * Runs searches started from MainActivity and checks the place that ends up on its info card. The
 * main screen's search intent is read from its shadow and used to build SearchActivity.
 * runGeocoder runs queued geocoder work, clickRow picks the first result, and answer hands the
 * search's result back to the main screen before reading the card. One test goes through the
 * business suggestion row into the autocomplete screen. The other hands ready-made results to
 * SearchActivity and checks that the geocoder supplies the picked place's position.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowDeviceGeocoder;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import server.AppServer;

/** Search results that are not from a remote source: the business suggestion row, and places the geocoder refines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWorkQueue.class, ShadowDeviceGeocoder.class})
public class SearchSuggestionTest {
    AppServer server;
    // Kept so tests can pause and resume the main screen around a returned result, and tearDown
    // can destroy it.
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Emptied before launch so runGeocoder never runs work from an earlier test.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the geocoder work queued so far, and what its answers queue, as the job scheduler does. */
    static void runGeocoder() {
        // After each job, i is set to -1 so the scan restarts at index 0. A job can queue more
        // geocoder work, and the removal shifts later items. For example, with [a, geo1, b], geo1
        // is removed and run; if it queues geo2, the list [a, b, geo2] is scanned again from a.
        // The loop ends when no geocoder intent is left.
        for (int i = 0; i < ShadowWorkQueue.work.size(); i++) {
            Intent work = ShadowWorkQueue.work.get(i);
            // String.valueOf turns a null action into "null", so intents without an action are
            // skipped rather than throwing.
            if (String.valueOf(work.getAction()).contains("geocoder_intent_service")) {
                ShadowWorkQueue.work.remove(i);
                Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(work);
                ShadowLooper.idleMainLooper();
                i = -1;
            }
        }
    }

    static void clickRow(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.search_results_list);
        // measure(0, 0) with UNSPECIFIED specs and a 480 by 800 layout bind row 0 so its view
        // holder exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performClick();
    }

    /** Hands the search's result back to the main screen as Android does, and returns the card's address line. */
    String answer(ShadowActivity.IntentForResult started, SearchActivity search) {
        assertTrue(search.isFinishing());
        // Android delivers onActivityResult while the caller is paused and just before onResume,
        // so the result is handed over between pause and resume.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();
        return ((TextView) controller.get().findViewById(R.id.infocard_address_text)).getText().toString();
    }

    @Test
    public void suggestionRowsAutocompletePutsThePlaceOnTheCard() {
        MainActivity main = controller.get();
        // Tapping the toolbar title opens the search for a result, read back on the next line.
        main.findViewById(R.id.toolbar_title).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_address)).setText("willis tower");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        runGeocoder(); // the device's geocoder knows no such address
        clickRow(search); // "Suggest search for business"

        // The suggestion row starts the autocomplete screen for a result. It is built and awaited
        // until it finishes, then its result code and intent go back to the search.
        ShadowActivity.IntentForResult autocomplete = shadowOf(search).getNextStartedActivityForResult();
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, autocomplete.intent).setup().get();
        SearchActivityTest.waitFor(places::isFinishing);
        shadowOf(search).receiveResult(autocomplete.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertTrue(answer(open, search).contains("233 S Wacker Dr"));
        assertEquals("Willis Tower", main.infocardFragment.teltaVex.name);
    }

    @Test
    public void placeNotFromARemoteSourceIsRefinedByTheGeocoder() {
        ShadowDeviceGeocoder.addresses = Collections.singletonList(SearchActivityTest.address("233 S Wacker Dr, Chicago, IL", 41.8789, -87.6359));
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = "Willis Tower";
        b.address = "233 S Wacker Dr, Chicago, IL";
        // A default LatLon rather than the expected coordinates, so the final check passes only if
        // the geocoder's position replaces it.
        b.position = new LatLon();
        Intent pick = new Intent(controller.get(), SearchActivity.class).putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_HINT", "Willis")
                .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULTS", new TeltaVex[]{b.build()});
        // Under Robolectric this only records the intent on the shadow; the next line reads it
        // back.
        controller.get().startActivityForResult(pick, 244); // as the main screen hands over results to pick from
        ShadowActivity.IntentForResult open = shadowOf(controller.get()).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open.intent).setup().get();
        // Cleared after the search opens so runGeocoder finds only the work the click queues.
        ShadowWorkQueue.work.clear();
        clickRow(search);
        runGeocoder();
        answer(open, search);
        // The card's latitude must now be the geocoded 41.8789.
        assertEquals(41.8789, controller.get().infocardFragment.teltaVex.position.latitude, 1e-6);
    }
}
