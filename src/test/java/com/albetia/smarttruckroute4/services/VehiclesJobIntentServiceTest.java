/*
 * Drives the vehicle settings screen of SettingsActivity under Robolectric and checks the rows in
 * the vehicle content provider. Menu clicks and dialog buttons queue work intents. Each step takes
 * the intent for one action from ShadowWorkQueue and passes it to the service's onHandleWork
 * itself, so the provider changes only at that call. setUp has to clear the queue, create the
 * service and open the vehicle screen before a test clicks any menu item.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;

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

import app.settings.VehiclePreferenceFragment;
import app.teltavex.VehicleContract;
import app.util.IntentFactory;

/** Saved vehicle profiles: saved, updated and deleted from the vehicle settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class VehiclesJobIntentServiceTest {
    /**
     * Prefix of every action and extra key the tests build or look up; take and getLongExtra match
     * only while it equals the service's own keys.
     */
    static final String BASE = "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service";
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    SettingsActivity activity;
    VehiclesJobIntentService service;

    @Before
    public void setUp() {
        // The queue is static, so entries left by an earlier test are dropped here; otherwise take
        // could return a stale intent.
        ShadowWorkQueue.work.clear();
        service = Robolectric.setupService(VehiclesJobIntentService.class);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.template_fragment);
        // Opens the vehicle settings screen that the save and delete items act on; idling the main
        // looper runs the work the click posted before a test begins.
        root.findPreference("pref_header_vehicle").performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Column 0 is the row id, column 1 is read as the saved name and column 2 as the vehicle JSON;
     * callers close the cursor through try-with-resources.
     */
    Cursor saved() {
        return resolver.query(VehicleContract.VehicleColumns.CONTENT_URI, new String[]{"_id", "_data3", "_vdata1"}, null, null, null);
    }

    @Test
    public void vehicleIsSavedUnderItsNameUpdatedAndDeleted() throws Exception {
        // clickMenuItem returns true only when the activity handled the item; idling lets the name
        // dialog appear so getLatestDialog finds it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_vehicle_save));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("Reefer 53");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued insert directly writes the row now, before the query below.
        service.onHandleWork(ShadowWorkQueue.take(BASE + ".action.insert_vehicle"));
        ShadowLooper.idleMainLooper();
        long id;
        try (Cursor cursor = saved()) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Reefer 53", cursor.getString(1));
            id = cursor.getLong(0);
        }
        // After the save, the screen title shows the saved name.
        assertEquals("Reefer 53", activity.getTitle().toString());

        // the saved row is now the loaded configuration: a change updates it
        VehiclePreferenceFragment.saveVehicleToPrefs(activity, Vehicle.fromJson(new JSONObject(
                VehiclePreferenceFragment.readUsVehicle(activity).toJson().toString())).setHazMatClass(3).build());
        // The vehicle goes through its JSON into a builder so that only hazMatClass changes; with
        // the saved row loaded, the same menu item now queues an update_vehicle intent rather than
        // an insert.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_vehicle_save));
        service.onHandleWork(ShadowWorkQueue.take(BASE + ".action.update_vehicle"));
        try (Cursor cursor = saved()) {
            cursor.moveToFirst();
            // Column 2 holds the stored vehicle as JSON, so parsing it shows whether the update
            // reached the row.
            assertEquals(3, Vehicle.fromJson(new JSONObject(cursor.getString(2))).build().hazMatClass);
        }

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_vehicle_delete));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent delete = ShadowWorkQueue.take(BASE + ".action.delete_vehicle");
        // The delete intent must carry the id read earlier; the default of -1 makes a missing
        // extra fail the comparison.
        assertEquals(id, delete.getLongExtra(BASE + ".extra.param_id", -1));
        service.onHandleWork(delete);
        try (Cursor cursor = saved()) {
            // moveToFirst returning false means the table holds no rows.
            assertFalse(cursor.moveToFirst());
        }
    }

    @Test
    public void aSecondProfileUnderTheSameNameIsRefused() {
        // Skips the UI and builds the insert intent with its label and vehicle extras directly.
        Intent insert = IntentFactory.createIntent(activity, VehiclesJobIntentService.class, BASE + ".action.insert_vehicle")
                .putExtra(BASE + ".extra.param_label", "Flatbed")
                .putExtra(BASE + ".extra.param_vehicle", VehiclePreferenceFragment.readUsVehicle(activity));
        service.onHandleWork(insert);
        // The same intent runs twice; a count of 1 shows that the second insert under the label
        // "Flatbed" added no row.
        service.onHandleWork(insert);
        try (Cursor cursor = saved()) {
            assertEquals(1, cursor.getCount());
        }
    }
}
