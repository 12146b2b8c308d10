/*
 * Tests the itineraries list. Two saved itineraries are shown, one is deleted through its row's
 * delete control, and the other is opened, returning its name and stops to the caller. Itineraries
 * are stored by passing insert_itinerary jobs straight to GeoPlacesJobIntentService. shownList
 * waits for the expected number of rows and lays out the RecyclerView so the clicked rows have
 * view holders.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.teltavex.TeltaVexContract.TeltaVexColumns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class ItinerariesActivityTest {
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The name travels in the extra called param_favorite and the stops in param_teltavex. The
     * stops are copied into an ArrayList because putParcelableArrayListExtra takes only an
     * ArrayList, which Arrays.asList does not return.
     */
    private void save(String name, TeltaVex... stops) {
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(new Intent(app, GeoPlacesJobIntentService.class)
                .setAction(P + ".action.insert_itinerary").putExtra(P + ".extra.param_favorite", name)
                .putParcelableArrayListExtra(P + ".extra.param_teltavex", new ArrayList<>(Arrays.asList(stops))));
    }

    /**
     * Builds a place that has only a name and coordinates.
     */
    static TeltaVex stop(String name, double lat, double lng) {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = name;
        b.setLatLon(lat, lng);
        return b.build();
    }

    /**
     * Waits until the adapter holds the given number of rows. It then measures and lays out the
     * list, because RecyclerView binds no holders before layout; the 480 by 1600 box gives the
     * rows room.
     */
    private RecyclerView shownList(ItinerariesActivity activity, int rows) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        SearchActivityTest.waitFor(() -> list.getAdapter().getItemCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void itineraryIsDeletedFromTheListAndTheOtherOpenedWithItsStops() {
        save("Alpha run", stop("Joliet", 41.52, -88.08), stop("Peoria", 40.69, -89.59));
        save("Beta run", stop("Gary", 41.59, -87.35));

        ItinerariesActivity activity = Robolectric.buildActivity(ItinerariesActivity.class, new Intent(app, ItinerariesActivity.class)).setup().get();
        RecyclerView list = shownList(activity, 2);
        // Position 1 is Beta run, since Alpha run is the one left after the delete.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.via_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming queues delete_itinerary_item, which runs here. The provider count shows the
        // row is gone before the list is checked.
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(P + ".action.delete_itinerary_item"));
        try (Cursor c = app.getContentResolver().query(TeltaVexColumns.ITINERARY_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        // The list is waited on and laid out again for one row, because the earlier holders
        // reflected two rows.
        list = shownList(activity, 1);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alpha run", ((TextView) row.findViewById(R.id.via_text)).getText().toString());
        // Tapping the row finishes the activity with a result carrying the label and the stops in
        // saved order, so index 1 is Peoria, the second stop.
        row.findViewById(R.id.via_item).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Alpha run", result.getStringExtra("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label"));
        ArrayList<TeltaVex> stops = result.getParcelableArrayListExtra("com.albetia.smartbusroute4.viaactivity.extra_via_list");
        assertEquals(2, stops.size());
        assertEquals("Peoria", stops.get(1).name);
    }
}
