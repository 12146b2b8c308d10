/*
 * Exercises SearchActivity from typed text to a returned place, and its history lists. Geocoding,
 * history updates and deletes are queued work: each test takes the intent from ShadowWorkQueue by
 * action and calls the service's onHandleWork on the test thread. ShadowDeviceGeocoder.addresses
 * sets what the device geocoder answers. A picked place must finish the activity and sit in its
 * result intent. The history tests store places first, wait for the history cursor, and then pick,
 * clear or delete entries.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.location.Address;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowDeviceGeocoder;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.teltavex.TeltaVexContract;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWorkQueue.class, ShadowDeviceGeocoder.class})
public class SearchActivityTest {
    // Context for the SearchActivity intents and for querying the history content provider.
    private final Application app = RuntimeEnvironment.getApplication();

    // Action of a queued history update. It is taken after a pick, and after each updateHistory
    // call so the place is stored before the activity reads history.
    static final String UPDATE_HISTORY = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_history";

    @Before
    public void clearQueue() {
        // Emptied before each test so work left from an earlier one is never taken.
        ShadowWorkQueue.work.clear();
    }

    // Builds a US-locale Address with one address line and the given coordinates, the form the
    // geocoder answers take.
    static Address address(String line, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void typedAddressIsGeocodedAndThePickedResultReturnedAndStoredAsHistory() {
        // A single address for the geocoder to answer with, so the pick below reads row 0.
        ShadowDeviceGeocoder.addresses = (Collections.singletonList(address("100 Main St, Springfield, IL", 39.8, -89.65)));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();

        ((EditText) activity.findViewById(R.id.search_address)).setText("100 Main St Springfield");
        // Advancing the main looper one second lets the activity queue geocoder work for the typed
        // text before take looks for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent work = ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME);
        assertNotNull(work);
        // Runs the geocoder job inline on the test thread; the idle after it delivers the results
        // to the list.
        Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(work);
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.search_results_list);
        // measure(0, 0) passes UNSPECIFIED specs; the layout after it binds the rows so position 0
        // has a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performClick();

        // A real place finishes the search and comes back under the result extra with latitude
        // 39.8.
        assertTrue(activity.isFinishing());
        TeltaVex place = shadowOf(activity).getResultIntent().getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        assertEquals(39.8, place.position.latitude, 1e-6);
        // The pick also queues a history update for the chosen place.
        assertNotNull(ShadowWorkQueue.take(UPDATE_HISTORY));
    }

    @Test
    public void unknownTextShowsOnlyTheSuggestionRowWhichDoesNotEndTheSearch() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.search_address)).setText("Nowhere Special");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME));
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.search_results_list);
        // With nothing geocoded, the single row is the suggestion, and its extra holds the typed
        // text.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Nowhere Special", activity.resultsAdapter.getPlace(0).extra);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performClick();
        // Clicking the suggestion row leaves the search open, unlike a place row.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fromToSearchReturnsBothEndsOfThePickedPair() {
        // Two addresses, one for each end of the from/to query.
        ShadowDeviceGeocoder.addresses = Arrays.asList(address("Union Station, Chicago, IL", 41.88, -87.64), address("Metra Station, Joliet, IL", 41.52, -88.08));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.search_address)).setText("from Chicago to Joliet");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME));
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.search_results_list);
        // The two geocoded ends appear as one pair row, not two rows.
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // The pick returns both ends under separate extras: 41.88 for the from place and 41.52 for
        // the to place.
        assertEquals(41.88, ((TeltaVex) result.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_FROM_RESULT")).position.latitude, 1e-6);
        assertEquals(41.52, ((TeltaVex) result.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_TO_RESULT")).position.latitude, 1e-6);
    }

    @Test
    public void historyListShowsStoredPlacePickReturnsItAndClearEmptiesIt() {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.setLatLon(41.88, -87.63);
        b.name = "Union Station";
        // Queues the update, and the next line runs it, so the place is stored before the activity
        // loads history.
        GeoPlacesJobIntentService.updateHistory(app, b.build(), null);
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(UPDATE_HISTORY));

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        // waitFor polls until the history fragment has a cursor; reading the rows any earlier
        // could find them empty.
        waitFor(() -> activity.historyFragment.cursor != null);
        TextView first = activity.findViewById(R.id.history_item1);
        assertTrue(first.getText().toString().contains("Union Station"));

        first.performClick();
        assertTrue(activity.isFinishing());
        TeltaVex place = shadowOf(activity).getResultIntent().getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        assertEquals("Union Station", place.name);

        // A second activity reads the same stored history, because the pick above did not remove
        // the place.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        waitFor(() -> again.historyFragment.cursor != null);
        // Clearing asks for confirmation. The positive button queues the delete-history work that
        // the next statement runs.
        shadowOf(again).clickMenuItem(R.id.action_clear_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_history"));
        // Queries the history URI directly. Zero rows means the delete job emptied the store, and
        // try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(TeltaVexContract.TeltaVexColumns.HISTORY_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void historyPlaceFromAutocompleteWithAttributionsIsReturnedWhenPicked() {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.setLatLon(41.88, -87.63);
        b.name = "Union Station";
        // Same flow as the test above, but extra holds an attribution text. The pick must still
        // return the place by name.
        b.extra = "Powered by Google";
        GeoPlacesJobIntentService.updateHistory(app, b.build(), null);
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(UPDATE_HISTORY));

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        waitFor(() -> activity.historyFragment.cursor != null);
        activity.findViewById(R.id.history_item1).performClick();
        assertTrue(activity.isFinishing());
        TeltaVex place = shadowOf(activity).getResultIntent().getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        assertEquals("Union Station", place.name);
    }

    @Test
    public void moreHistoryListsEveryPlaceDeletesOneAndReturnsThePick() {
        // Seven places, i = 1 to 7, stored at latitudes 42 to 48, each through its own update job.
        for (int i = 1; i <= 7; i++) {
            TeltaVex.Builder b = new TeltaVex.Builder();
            b.setLatLon(41.0 + i, -87.0);
            b.name = "Stop " + i;
            GeoPlacesJobIntentService.updateHistory(app, b.build(), null);
            Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(UPDATE_HISTORY));
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        waitFor(() -> search.historyFragment.cursor != null);
        search.findViewById(R.id.history_more).performClick();
        // Kept so MoreHistoryActivity's answer can be routed back to the search under the same
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();

        MoreHistoryActivity more = Robolectric.buildActivity(MoreHistoryActivity.class, started.intent).setup().get();
        RecyclerView list = more.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        // A long-click on the first row asks to delete it. Confirming queues delete_history_item,
        // which the next statement runs, and the list must drop from seven rows to six.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item"));
        waitFor(() -> list.getAdapter().getItemCount() == 6);

        // Laid out again after the count changed so position 0 is bound to the current first row.
        list.layout(0, 0, 480, 3000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performClick();
        // The result is handed back by hand through receiveResult, after which the search must
        // finish and return the picked place.
        shadowOf(search).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(more).getResultIntent());
        assertTrue(search.isFinishing());
        TeltaVex place = shadowOf(search).getResultIntent().getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        // Only the name prefix is checked, so any of the six remaining stops passes.
        assertTrue(place.name.startsWith("Stop "));
    }

    // Polls up to 100 rounds, idling the main looper and sleeping 20 ms each time, about two
    // seconds in all. The final assert fails the test if the condition never became true.
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertTrue(done.getAsBoolean());
    }
}
