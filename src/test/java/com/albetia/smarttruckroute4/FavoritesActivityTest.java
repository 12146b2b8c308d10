/*
 * Checks the favorites list from two entry points: picking a favorite during a search, and
 * clearing all favorites from settings. Each test stores one favorite by building the
 * insert_favorite intent itself and passing it straight to GeoPlacesJobIntentService. Later steps
 * take the jobs the screens queue in the shadowed work queue and run them the same way. The search
 * test links two activities by passing the favorites screen's result into the search screen by
 * hand with receiveResult.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.route.map.Favorite;
import app.teltavex.TeltaVexContract;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class FavoritesActivityTest {
    /**
     * P is the common prefix of the service's action and extra names.
     */
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    /**
     * RESULT is the extra key under which the search screen returns the chosen place.
     */
    static final String RESULT = "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void favoritePickedFromSearchIsReturnedBySearch() {
        // The TeltaVex holds the label and coordinates; the Favorite holds its remaining fields,
        // passed exactly as written.
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.label = "Home yard";
        b.setLatLon(41.5, -88.25);
        Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, 1L, 1L, "", false, -1.0);
        // The insert is handed to the service directly, so nothing needs to be taken from the
        // queue first.
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(new Intent(app, GeoPlacesJobIntentService.class)
                .setAction(P + ".action.insert_favorite").putExtra(P + ".extra.param_teltavex", b.build()).putExtra(P + ".extra.param_favorite", favorite));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        search.findViewById(R.id.search_favorites).performClick();
        // The favorites button starts FavoritesActivity for a result. That same intent is then
        // used to build the activity, so it receives the extras search sent.
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(FavoritesActivity.class.getName(), started.intent.getComponent().getClassName());

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, started.intent).setup().get();
        RecyclerView list = favorites.findViewById(R.id.recycler_view);
        // Rows load asynchronously, so the test waits on the adapter count before touching any row
        // view.
        SearchActivityTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // RecyclerView creates no view holders until it is measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition would find no holder for row 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Clicking the row's address view picks the favorite and finishes the favorites screen
        // with a result.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_result).performClick();
        assertTrue(favorites.isFinishing());

        // The favorites result is passed to search by hand; search then finishes with the place
        // under RESULT.
        shadowOf(search).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(favorites).getResultIntent());
        assertTrue(search.isFinishing());
        TeltaVex place = shadowOf(search).getResultIntent().getParcelableExtra(RESULT);
        assertEquals("Home yard", place.getDisplayName(true));
        // The latitude is compared within a tolerance of 1e-6 rather than for exact equality.
        assertEquals(41.5, place.position.latitude, 1e-6);
    }

    @Test
    public void clearFavoritesInSettingsAsksThenRemovesThem() {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.label = "Home yard";
        b.setLatLon(41.5, -88.25);
        Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, 1L, 1L, "", false, -1.0);
        // Seeds the same favorite, this time through the local run, which also idles the main
        // looper.
        run(new Intent(app, GeoPlacesJobIntentService.class)
                .setAction(P + ".action.insert_favorite").putExtra(P + ".extra.param_teltavex", b.build()).putExtra(P + ".extra.param_favorite", favorite));

        SettingsActivity settings = SettingsActivityTest.openFromRoot("pref_header_general");
        // Opening the general header queues a query_favorites_count job, which is run before the
        // clear preference is clicked.
        run(ShadowWorkQueue.take(P + ".action.query_favorites_count"));
        ((PreferenceFragmentCompat) SettingsActivityTest.shown(settings)).findPreference("PREFS_CLEAR_FAVORITES").performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the confirmation, followed by idling the looper, queues
        // update_remove_favorites; running that job empties the favorites table.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        run(ShadowWorkQueue.take(P + ".action.update_remove_favorites"));
        try (Cursor c = app.getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Runs one job intent on a new service instance, then idles the main looper so the posted
     * replies are delivered.
     */
    private static void run(Intent work) {
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(work);
        ShadowLooper.idleMainLooper();
    }
}
