/*
 * Drives the favorite editor through saving, reopening and deleting, checking the results in the
 * favorites content provider. The screens queue service jobs in the shadowed work queue. run takes
 * the job for one action, hands it to a new GeoPlacesJobIntentService, and then idles the main
 * looper so replies reach the activity. typedFavoriteSaved creates the row the tests read back,
 * and savedFavoriteToOpen turns that row into the extras the editor reads when it reopens an
 * existing favorite.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.route.map.Favorite;
import app.teltavex.TeltaVexContract;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class EditFavoriteActivityTest {
    /**
     * P is the common prefix of the service's action and extra names. SERVICE adds ".action." so
     * run can take a job by its short name, such as "insert_favorite".
     */
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    static final String SERVICE = P + ".action.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearQueue() {
        // The queue is static, so clearing it before each test keeps take from matching a job that
        // an earlier test left behind.
        ShadowWorkQueue.work.clear();
    }

    /**
     * After the job runs, idling the main looper delivers whatever the service posted back before
     * the test asserts.
     */
    static void run(String action) {
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(ShadowWorkQueue.take(SERVICE + action));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Queries every row of the favorites URI with no projection, selection or sort order; each
     * caller closes the cursor with try-with-resources.
     */
    private Cursor favorites() {
        return app.getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null);
    }

    /**
     * Starts a blank editor with no extras and types a label, dot-decimal coordinates and notes.
     * It then saves and runs the queued insert job, so the row exists before the method returns.
     */
    private EditFavoriteActivity typedFavoriteSaved() {
        EditFavoriteActivity activity = Robolectric.buildActivity(EditFavoriteActivity.class, new Intent(app, EditFavoriteActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.edit_favorite_label)).setText("Home yard");
        ((EditText) activity.findViewById(R.id.edit_favorite_lat)).setText("41.5");
        ((EditText) activity.findViewById(R.id.edit_favorite_lon)).setText("-88.25");
        ((EditText) activity.findViewById(R.id.edit_favorite_notes)).setText("gate code 1234");
        // Saving only queues the insert job; the row appears once run executes it.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        run("insert_favorite");
        return activity;
    }

    @Test
    public void typedFavoriteIsSavedThenDeleted() {
        EditFavoriteActivity activity = typedFavoriteSaved();
        // Reads the label back from column _data3, which is where this test expects the label to
        // be stored.
        try (Cursor c = favorites()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Home yard", c.getString(c.getColumnIndexOrThrow("_data3")));
        }

        // Removing asks for confirmation. The positive button finishes the editor, and the delete
        // is carried out by an update_favorite job that has to run before the count reaches zero.
        shadowOf(activity).clickMenuItem(R.id.action_remove_favorite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        run("update_favorite");
        try (Cursor c = favorites()) {
            assertEquals(0, c.getCount());
        }
    }

    /** Saves the typed favourite and returns the intent that opens it again for editing. */
    private Intent savedFavoriteToOpen() {
        // The activity returned here is not used; only the row it saved matters.
        typedFavoriteSaved();
        Intent open = new Intent(app, EditFavoriteActivity.class);
        try (Cursor c = favorites()) {
            c.moveToFirst();
            // A new cursor sits before its first row, so moveToFirst comes first. The id, the
            // TeltaVex and the Favorite are then all read from that one position and describe the
            // same record.
            open.putExtra(P + ".extra.result_teltavex_id", c.getLong(c.getColumnIndexOrThrow("_id")))
                    .putExtra(P + ".extra.result_teltavex", new TeltaVex.Builder(c).build())
                    .putExtra(P + ".extra.result_favorite", Favorite.fromCursor(c));
        }
        return open;
    }

    @Test
    public void openedFavoriteMarkedAvoidIsUpdatedInPlace() {
        Intent open = savedFavoriteToOpen();
        // Opening the editor with these extras fills it in, which the label check confirms before
        // anything changes.
        EditFavoriteActivity activity = Robolectric.buildActivity(EditFavoriteActivity.class, open).setup().get();
        assertEquals("Home yard", ((EditText) activity.findViewById(R.id.edit_favorite_label)).getText().toString());
        activity.findViewById(R.id.edit_favorite_avoid).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The avoid change is written by the update_favorite job. A count of one afterwards shows
        // the row was changed in place rather than added.
        run("update_favorite");

        try (Cursor c = favorites()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The Favorite and the TeltaVex are both rebuilt from the same row: one checks the
            // avoid flag, the other checks that the label survived.
            assertTrue(Favorite.fromCursor(c).avoid);
            assertEquals("Home yard", new TeltaVex.Builder(c).build().label);
        }
    }

    @Test
    public void openedFavoriteRelabelledUnderACommaDecimalLocaleIsSaved() {
        Intent open = savedFavoriteToOpen();
        // The default locale is process-wide, so it is saved here and restored in finally. Under
        // Locale.GERMANY the decimal separator is a comma, while the stored coordinates are 41.5
        // and -88.25.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            EditFavoriteActivity activity = Robolectric.buildActivity(EditFavoriteActivity.class, open).setup().get();
            ((EditText) activity.findViewById(R.id.edit_favorite_label)).setText("Back yard");
            shadowOf(activity).clickMenuItem(R.id.action_save);
        } finally {
            Locale.setDefault(saved);
        }
        // Passes if saving queued a job under insert_favorite; a null take is reported as the save
        // being refused. The job was queued while the German locale was in effect.
        assertNotNull("save refused", ShadowWorkQueue.take(SERVICE + "insert_favorite"));
    }
}
