/*
 * Round-trips favorites through CSV. One favorite is stored and exported from the favorites
 * screen, all favorites are removed, and the exported file is imported back, after which a single
 * row is expected. Jobs the screens queue in the shadowed work queue are taken by action and run
 * on a new GeoPlacesJobIntentService, with the main looper idled after each. A test server from
 * TestApp runs during the test and is stopped in stop.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.route.map.Favorite;
import app.teltavex.TeltaVexContract;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class FavoritesCsvTest {
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void exportThenImportRestoresClearedFavorites() throws Exception {
        server = TestApp.startServer();
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.label = "Home yard";
        b.setLatLon(41.5, -88.25);
        Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, 1L, 1L, "", false, -1.0);
        run(new Intent(app, GeoPlacesJobIntentService.class).setAction(P + ".action.insert_favorite")
                .putExtra(P + ".extra.param_teltavex", b.build()).putExtra(P + ".extra.param_favorite", favorite));

        MainActivity main = TestApp.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        // Favorites is opened from the main screen's menu, so the activity receives the intent
        // that main started.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Drops the jobs queued while the two screens launched, before export is triggered.
        ShadowWorkQueue.work.clear();
        shadowOf(favorites).clickMenuItem(R.id.action_favorites_export);
        run(ShadowWorkQueue.take(P + ".action.export_csv"));
        // Export starts a chooser. Its EXTRA_INTENT is the send intent, and that intent's
        // EXTRA_STREAM is the URI of the shared file.
        Intent send = shadowOf(favorites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // The remove-all job is sent directly. The count check confirms the table is empty, so the
        // later count of one can only come from the import.
        run(new Intent(app, GeoPlacesJobIntentService.class).setAction(P + ".action.update_remove_favorites"));
        assertEquals(0, favoritesCount());
        shadowOf(favorites).clickMenuItem(R.id.action_favorites_import);
        // Import opens the system document picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(favorites).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // the picker hands back the shared file (as a file uri: the JVM cannot close a provider's descriptor)
        Uri picked = Uri.fromFile(new File(favorites.getExternalCacheDir(), csv.getLastPathSegment()));
        shadowOf(favorites).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Delivering the picked URI queues import_csv, which runs here.
        run(ShadowWorkQueue.take(P + ".action.import_csv"));

        // The expected toast is the import-result string formatted with the arguments 1 and 0.
        assertEquals(favorites.getString(R.string.warning_import_csv_result, 1, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(1, favoritesCount());
        RecyclerView list = favorites.findViewById(R.id.recycler_view);
        // Waiting until the list shows one row confirms that the screen itself picked up the
        // restored favorite, not just the provider.
        SearchActivityTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    private int favoritesCount() {
        try (Cursor c = app.getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Runs one job on a new service, then idles the main looper.
     */
    private static void run(Intent work) {
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(work);
        ShadowLooper.idleMainLooper();
    }
}
