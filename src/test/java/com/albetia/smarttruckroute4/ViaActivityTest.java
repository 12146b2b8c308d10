/*
 * Tests ViaActivity, the stops editor, built from a bundle holding a destination and a list of
 * stops. Rows are reached through row() and dialogs filled through fill(). runSave() runs queued
 * saves one at a time against GeoPlacesJobIntentService, and their result is checked in the
 * itinerary content provider. One test checks that a layover and a note set on a stop come back in
 * the result intent; the other that a second save under a taken name asks first and then replaces
 * the first itinerary.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import app.teltavex.TeltaVexContract.TeltaVexColumns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class ViaActivityTest {
    static final String V = "com.albetia.smartbusroute4.viaactivity.";
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearQueue() {
        // Emptied before each test so runSave(), which takes index 0, gets this test's saves in
        // the order they were queued.
        ShadowWorkQueue.work.clear();
    }

    /**
     * The destination and stops travel inside one bundle extra, each under a key built from V; the
     * stops are copied into an ArrayList for putParcelableArrayList.
     */
    private ViaActivity open(TeltaVex destination, TeltaVex... vias) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(V + "extra_via_destination", destination);
        bundle.putParcelableArrayList(V + "extra_via_list", new ArrayList<>(Arrays.asList(vias)));
        return Robolectric.buildActivity(ViaActivity.class, new Intent(app, ViaActivity.class).putExtra(V + "extra_via_bundle", bundle)).setup().get();
    }

    private static RecyclerView.ViewHolder row(ViaActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list is measured and laid out at 480 by 1600 first, because
        // findViewHolderForAdapterPosition finds only holders of laid-out rows and returns null
        // otherwise.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static AlertDialog fill(String first, String second) {
        // Idles first so the dialog opened by the preceding click is showing. The second field is
        // filled only when second is not null, which suits dialogs with one field.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(first);
        if (second != null) ((EditText) dialog.findViewById(R.id.text2)).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void runSave() {
        // Runs the oldest queued work, whatever its action, on the test thread, then idles so its
        // result is delivered.
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.work.remove(0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void layoverAndNoteOfAStopAreReturnedWithTheStops() throws Exception {
        ViaActivity activity = open(ItinerariesActivityTest.stop("Peoria", 40.69, -89.59), ItinerariesActivityTest.stop("Joliet", 41.52, -88.08));
        row(activity, 0).itemView.findViewById(R.id.via_layover).performClick();
        // One hour and thirty minutes, so the result must carry 1 * 60 + 30 = 90 in layoverMins.
        fill("1", "30");
        row(activity, 0).itemView.findViewById(R.id.via_edit_notes).performClick();
        fill("Gate 4", null);
        shadowOf(activity).clickMenuItem(R.id.action_via_done);

        Intent result = shadowOf(activity).getResultIntent();
        ArrayList<TeltaVex> vias = result.getParcelableArrayListExtra(V + "extra_via_list");
        JSONObject extra = new JSONObject(vias.get(0).extra);
        assertEquals(90, extra.getInt("layoverMins"));
        assertEquals("Gate 4", extra.getString("viaNotes"));
        // The destination comes back with its name unchanged, beside the edited stops.
        assertEquals("Peoria", ((TeltaVex) result.getParcelableExtra(V + "extra_via_destination")).name);
    }

    @Test
    public void savingUnderATakenNameAsksAndOverwrites() {
        ViaActivity first = open(ItinerariesActivityTest.stop("Peoria", 40.69, -89.59));
        shadowOf(first).clickMenuItem(R.id.action_via_save);
        fill("Monday run", null);
        runSave();

        ViaActivity second = open(ItinerariesActivityTest.stop("Gary", 41.59, -87.35), ItinerariesActivityTest.stop("Joliet", 41.52, -88.08));
        shadowOf(second).clickMenuItem(R.id.action_via_save);
        // This save uses the same name as the first, so running it shows the overwrite dialog
        // rather than storing a second itinerary.
        fill("Monday run", null);
        runSave();
        ShadowLooper.idleMainLooper();
        AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(overwrite.isShowing());
        // Confirming queues one more save, which the next runSave runs.
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runSave();

        try (Cursor c = app.getContentResolver().query(TeltaVexColumns.ITINERARY_URI, null, null, null, null)) {
            // One itinerary remains and it holds the second run's stops, so the first was
            // replaced.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(c.getColumnIndexOrThrow("_idata1")).contains("Gary"));
        }
    }
}
