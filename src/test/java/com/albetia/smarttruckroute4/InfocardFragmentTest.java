/*
 * Tests the place info card on the main screen. The share, phone and website texts must start the
 * matching system intents, and the star must turn a place already in history into a favorite. The
 * favorite path runs the update_history, query_favorite and update_favorite jobs in that order,
 * taking each from the shadowed work queue and idling the main looper after it. Each test starts a
 * server, and stop shuts it down if it was set.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.app.AlertDialog;

import app.teltavex.TeltaVexContract;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class InfocardFragmentTest {
    private AppServer server;

    @After
    public void stop() {
        // The null check lets stop run even when a test failed before startServer returned.
        if (server != null) server.stop();
    }

    /**
     * Fires span 0 of the view's text. The text must therefore be a Spanned holding at least one
     * ClickableSpan, or the cast or the array index fails the test.
     */
    private static Intent click(MainActivity activity, int textId) {
        TextView view = activity.findViewById(textId);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
        // Consumes the intent the click started, so each call returns the intent from its own
        // click.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void placeCardSharesCallsAndOpensTheWebsite() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launch().get();
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = "Loop Truck Stop";
        b.setLatLon(41.8781, -87.6298);
        b.phone = "312-555-0101";
        b.setUrl("https://loop.example/");
        // The place has a name, position, phone and website, which fills the three link texts
        // clicked below.
        activity.infocardFragment.showTeltaVex(b.build());
        ShadowLooper.idleMainLooper();
        // Consumes any activity started before the clicks, so the first click reads the share
        // intent.
        shadowOf(activity).getNextStartedActivity();

        // Share wraps an ACTION_SEND in a chooser, and its text must contain the latitude exactly
        // as given, 41.8781.
        Intent share = click(activity, R.id.infocard_share_text);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
        org.junit.Assert.assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("41.8781"));

        // The dial URI is the tel: scheme followed by the phone string exactly as it was set.
        Intent dial = click(activity, R.id.infocard_phone_text);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:312-555-0101", dial.getDataString());

        Intent web = click(activity, R.id.infocard_website_text);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://loop.example/", web.getDataString());
    }

    @Test
    public void starOnAPlaceFromHistoryMakesItAFavorite() throws Exception {
        server = TestApp.startServer();
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = "Union Station";
        b.setLatLon(41.8786, -87.6403);
        TeltaVex place = b.build();
        // Adding the place to history queues update_history. Running it stores the place before
        // the main screen launches.
        GeoPlacesJobIntentService.updateHistory(RuntimeEnvironment.getApplication(), place, null);
        run("update_history");

        MainActivity activity = TestApp.launch().get();
        // Showing the place with a null favorite queues a query_favorite lookup, which runs before
        // the star is clicked.
        activity.infocardFragment.showTeltaVexFavorite(place, null);
        run("query_favorite");
        // The star asks for confirmation. The positive button queues update_favorite, and running
        // it adds the row.
        activity.findViewById(R.id.infocard_favorite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run("update_favorite");

        try (Cursor c = activity.getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The new favorite stores the place's name in the label column _data3.
            assertEquals("Union Station", c.getString(c.getColumnIndexOrThrow("_data3")));
        }
        // The fragment now holds a favorite, which shows that the job's reply reached it.
        assertNotNull(activity.infocardFragment.favorite);
    }

    /**
     * Takes the job for one action by its full name, runs it on a new service, and idles the main
     * looper.
     */
    private static void run(String action) {
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action." + action));
        ShadowLooper.idleMainLooper();
    }
}
