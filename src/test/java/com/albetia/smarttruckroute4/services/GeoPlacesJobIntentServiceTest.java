/*
 * Drives GeoPlacesJobIntentService directly: each test builds an action intent, handles it
 * synchronously through run, and inspects the last local broadcast the service sent on P. The
 * tests cover a favorites round trip through CSV export and import, a CSV row with an empty
 * latitude, a CSV with a foreign header, an itinerary's save, conflict, overwrite and delete, and
 * via-point ordering from the test server. Stored state is read back through the favorites and
 * itinerary URIs of TeltaVexColumns. Only the ordering test starts a server, which is why stop
 * checks it for null.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.TeltaVex;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.route.map.Favorite;
import app.teltavex.TeltaVexContract.TeltaVexColumns;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class GeoPlacesJobIntentServiceTest {
    /**
     * P is the broadcast action, and it is also the prefix of every action name (P +
     * ".action.<name>") and extra key (P + ".extra.<name>") used below.
     */
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver registered in listen fills this list; run clears it before each job so a reply
     * always belongs to that job.
     */
    private final List<Intent> replies = new ArrayList<>();
    private AppServer server;

    @Before
    public void listen() {
        ShadowWorkQueue.work.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(P));
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * onHandleWork runs on the calling thread. Idling the main looper then lets
     * LocalBroadcastManager, which delivers through the main thread's handler, hand the replies to
     * the receiver. The result is null when the job sent nothing, and callers that read it
     * straight away would throw.
     */
    private Intent run(Intent work) {
        replies.clear();
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(work);
        ShadowLooper.idleMainLooper();
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    private Intent work(String action) {
        // For example "insert_favorite" becomes P + ".action.insert_favorite" on an explicit
        // intent aimed at the service.
        return new Intent(app, GeoPlacesJobIntentService.class).setAction(P + ".action." + action);
    }

    /**
     * Builds a place carrying only a label and coordinates, which is all these tests need to store
     * or send.
     */
    static TeltaVex place(String label, double lat, double lng) {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.label = label;
        b.setLatLon(lat, lng);
        return b.build();
    }

    private int count(Uri uri) {
        // The query has no projection, selection or sort, so the count covers every row the URI
        // returns.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void favoritesExportedToCsvAreClearedAndImportedBack() {
        long now = System.currentTimeMillis();
        // Each row holds a label, a latitude, a longitude and an avoid flag. Low bridge is the
        // avoided one, so it gets a radius of 804.67 while Yard gets -1.0.
        for (Object[] f : new Object[][]{{"Yard", 41.5, -88.25, false}, {"Low bridge", 41.9, -87.7, true}}) {
            // The notes are "note " plus the label, which the import check reads back from
            // favorite.notes.
            Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, now, now, "note " + f[0], (Boolean) f[3], (Boolean) f[3] ? 804.67 : -1.0);
            run(work("insert_favorite").putExtra(P + ".extra.param_teltavex_id", -1L)
                    .putExtra(P + ".extra.param_teltavex", place((String) f[0], (Double) f[1], (Double) f[2]))
                    .putExtra(P + ".extra.param_favorite", favorite));
        }
        // A default of -1 tells a missing extra apart from a real count of zero.
        assertEquals(2L, run(work("query_favorites_count")).getLongExtra(P + ".extra.result_favorites_count", -1));

        // The export reply carries the path of the written file, and its non-zero length shows
        // that rows were written.
        String path = run(work("export_csv")).getStringExtra(P + ".extra.result_export_csv_filename");
        assertTrue(new File(path).length() > 0);

        // Removing all favorites first means the import alone must account for the two rows found
        // afterwards.
        run(work("update_remove_favorites"));
        assertEquals(0L, run(work("query_favorites_count")).getLongExtra(P + ".extra.result_favorites_count", -1));

        Intent imported = run(work("import_csv").putExtra(P + ".extra.param_uri", Uri.fromFile(new File(path))));
        // A null error message together with total rows and imported rows both equal to 2 means
        // every exported row was accepted.
        assertEquals(null, imported.getStringExtra(P + ".extra.result_import_csv_error_msg"));
        assertEquals(2, imported.getIntExtra(P + ".extra.result_import_csv_total_rows", -1));
        assertEquals(2, imported.getIntExtra(P + ".extra.result_import_csv", -1));
        // With "_data3" as the sort order, the first row is expected to be Low bridge, and its
        // favorite fields must survive the round trip.
        try (Cursor c = app.getContentResolver().query(TeltaVexColumns.FAVORITES_URI, null, null, null, "_data3")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Low bridge", new TeltaVex.Builder(c).build().label);
            Favorite favorite = Favorite.fromCursor(c);
            assertEquals("note Low bridge", favorite.notes);
            assertTrue(favorite.avoid);
            assertEquals(804.67, favorite.avoidRadius, 0.01);
        }
    }

    @Test
    public void csvRowWithAnEmptyLatitudeIsSkippedAndTheOtherRowImported() throws Exception {
        long now = System.currentTimeMillis();
        for (Object[] f : new Object[][]{{"Yard", 41.5, -88.25}, {"Low bridge", 41.9, -87.7}}) {
            Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, now, now, "note " + f[0], false, -1.0);
            run(work("insert_favorite").putExtra(P + ".extra.param_teltavex_id", -1L)
                    .putExtra(P + ".extra.param_teltavex", place((String) f[0], (Double) f[1], (Double) f[2]))
                    .putExtra(P + ".extra.param_favorite", favorite));
        }
        File csv = new File(run(work("export_csv")).getStringExtra(P + ".extra.result_export_csv_filename"));
        // the user edits the file and leaves one Lat cell empty
        String text = new String(java.nio.file.Files.readAllBytes(csv.toPath()));
        // Replacing ",41.9,-87.7," with ",,-87.7," empties only Low bridge's latitude cell. This
        // relies on the export writing those two numbers exactly in that form, with commas on both
        // sides.
        java.nio.file.Files.write(csv.toPath(), text.replace(",41.9,-87.7,", ",,-87.7,").getBytes());
        run(work("update_remove_favorites"));

        Intent imported = run(work("import_csv").putExtra(P + ".extra.param_uri", Uri.fromFile(csv)));
        // Total rows still counts both lines while the imported count is 1, so a bad row is
        // skipped without failing the whole file.
        assertEquals(2, imported.getIntExtra(P + ".extra.result_import_csv_total_rows", -1));
        assertEquals(1, imported.getIntExtra(P + ".extra.result_import_csv", -1));
        try (Cursor c = app.getContentResolver().query(TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Yard", new TeltaVex.Builder(c).build().label);
        }
    }

    @Test
    public void csvWithOtherColumnsIsRefusedAsInvalid() throws Exception {
        File file = new File(app.getCacheDir(), "other.csv");
        // The header "Name,Lat,Lng" differs from the export's columns, so the whole file is
        // refused: the result is -1, the error is the invalid-CSV string, and no favorite is
        // stored.
        java.nio.file.Files.write(file.toPath(), "Name,Lat,Lng\nYard,41.5,-88.25\n".getBytes());
        Intent imported = run(work("import_csv").putExtra(P + ".extra.param_uri", Uri.fromFile(file)));
        assertEquals(-1, imported.getIntExtra(P + ".extra.result_import_csv", 0));
        assertEquals(app.getString(com.albetia.smartbusroute4.R.string.warning_import_csv_invalid),
                imported.getStringExtra(P + ".extra.result_import_csv_error_msg"));
        assertEquals(0, count(TeltaVexColumns.FAVORITES_URI));
    }

    @Test
    public void itineraryIsSavedRefusedUnderATakenNameOverwrittenAndDeleted() {
        // The list is mutable because stop C is added later for the overwrite.
        ArrayList<TeltaVex> stops = new ArrayList<>(Arrays.asList(place("A", 41.0, -88.0), place("B", 42.0, -89.0)));
        Intent save = work("insert_itinerary").putExtra(P + ".extra.param_favorite", "Monday run")
                .putParcelableArrayListExtra(P + ".extra.param_teltavex", stops);
        // The first save answers 200. A copy of the same request answers 409 because the name
        // "Monday run" is already taken.
        assertEquals(200, run(save).getIntExtra(P + ".extra.result_itinerary_code", 0));
        assertEquals(409, run(new Intent(save)).getIntExtra(P + ".extra.result_itinerary_code", 0));
        stops.add(place("C", 43.0, -90.0));
        // An update under the same name with three stops answers 200 and replaces the stored
        // stops; the query below still finds a single row.
        assertEquals(200, run(work("update_itinerary").putExtra(P + ".extra.param_favorite", "Monday run")
                .putParcelableArrayListExtra(P + ".extra.param_teltavex", stops)).getIntExtra(P + ".extra.result_itinerary_code", 0));

        long id;
        try (Cursor c = app.getContentResolver().query(TeltaVexColumns.ITINERARY_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Monday run", c.getString(c.getColumnIndexOrThrow("_data3")));
            // The "43" comes from stop C's latitude 43.0, so it shows that the overwrite stored
            // the new stop.
            assertTrue(c.getString(c.getColumnIndexOrThrow("_idata1")).contains("43"));
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // The row's "_id" serves as the item id for the delete, which leaves the itinerary table
        // empty.
        run(work("delete_itinerary_item").putExtra(P + ".extra.param_teltavex_id", id));
        assertEquals(0, count(TeltaVexColumns.ITINERARY_URI));
    }

    @Test
    public void optimizeViaReturnsTheStopsInTheServersOrder() throws Exception {
        server = TestApp.startServer();
        ArrayList<TeltaVex> vias = new ArrayList<>(Arrays.asList(place("Far", 45.0, -93.0), place("Near", 41.9, -87.7), place("Mid", 43.0, -89.4)));
        // The starting place goes in the teltavex extra and the stops in the geoplaces extra. The
        // reply lists the same places in the order the test server returns, which differs from the
        // order sent.
        Intent reply = run(work("optimize_via").putExtra(P + ".extra.param_teltavex", place("Start", 41.88, -87.63))
                .putParcelableArrayListExtra(P + ".extra.param_geoplaces", vias));
        assertNotNull(reply);
        ArrayList<TeltaVex> order = reply.getParcelableArrayListExtra(P + ".extra.result_geoplaces");
        assertEquals("Near", order.get(0).label);
        assertEquals("Mid", order.get(1).label);
        assertEquals("Far", order.get(2).label);
    }
}
