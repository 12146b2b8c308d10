/*
 * Runs favourites sync and the odometer backup end to end against the app server, which keeps the
 * Drive files. Jobs the app enqueues are caught by ShadowWorkQueue and run one at a time by run.
 * The Google sign-in a job asks for is answered with a signed-in result fed to the activity that
 * started it. The first test syncs a favourite, clears it locally with sync off, and syncs again
 * to get it back. The second test records two locations, backs up the odometers and reads the
 * uploaded file from the server.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.teltavex.TeltaVexContract;
import server.AppServer;

/** Favourites Drive sync and odometer Drive backup, from the app's start to the stand-in Drive and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class DriveStandInJobsTest {
    /**
     * The action prefix of the places job; run sends any action without this prefix to the
     * trip-stats job.
     */
    static final String P = "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service";
    /**
     * The action prefix of the trip-stats job.
     */
    static final String T = "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service";
    AppServer server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The queue is cleared before launching, so only work queued by this test's launch and
        // steps is found.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        main = TestApp.launch().get();
    }

    @After
    public void tearDown() {
        // Signs out so no account carries over into a test that expects nobody to be signed in.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null).signOut();
        server.stop();
    }

    /** Runs the queued job of this action, on a worker thread as the job scheduler does. */
    static void run(String action) throws InterruptedException {
        Intent work = ShadowWorkQueue.take(action);
        // Only one of the two services is set up, chosen by the action's prefix.
        GeoPlacesJobIntentService places = action.startsWith(P) ? Robolectric.setupService(GeoPlacesJobIntentService.class) : null;
        TripStatsJobIntentService trips = places == null ? Robolectric.setupService(TripStatsJobIntentService.class) : null;
        // Jobs run on a worker thread, as under the job scheduler. join and the looper idle let
        // anything they post back reach the activities before the test goes on.
        Thread worker = new Thread(() -> {
            if (places != null) places.onHandleWork(work);
            else trips.onHandleWork(work);
        });
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
    }

    /** Turns favourites sync on: the sync job asks for sign-in, the driver signs in, the sync job runs again. */
    static void syncOn(SettingsActivity settings, SwitchPreferenceCompat sync) throws InterruptedException {
        // The first sync run finds nobody signed in and starts sign-in. Answering it queues the
        // sync again, and the second run does the Drive work.
        sync.performClick();
        run(P + ".action.sync");
        signIn(settings);
        run(P + ".action.sync");
    }

    static void signIn(Activity activity) {
        // If no activity was started for a result, this is null and the call throws, failing the
        // test at the sign-in step.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, DriveSyncBackupTest.signedIn("driver@mail.example"));
    }

    static List<String> favourites() {
        List<String> labels = new ArrayList<>();
        // Collects _data3 of every favourite row, which is where the test's label ends up.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null)) {
            while (c.moveToNext()) labels.add(c.getString(c.getColumnIndexOrThrow("_data3")));
        }
        return labels;
    }

    @Test
    public void favouritesSyncedFromOneInstallComeBackIntoAClearedOne() throws Exception {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.label = "Home yard";
        b.setLatLon(41.5, -88.25);
        Favorite favorite = new Favorite(-1, "com.albetia.smartbusroute4:drawable/ic_local_favorite_black_24dp", -1754827, 1L, 1L, "", false, -1.0);
        // Enqueues the same insert_favorite work the app would, with the place and Favorite as
        // extras, so a favourite exists before sync is turned on.
        GeoPlacesJobIntentService.enqueueWork(main, GeoPlacesJobIntentService.class, 2147475647, new Intent(main, GeoPlacesJobIntentService.class)
                .setAction(P + ".action.insert_favorite").putExtra(P + ".extra.param_teltavex", b.build()).putExtra(P + ".extra.param_favorite", favorite));
        run(P + ".action.insert_favorite");

        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) SettingsActivityTest.shown(settings)).findPreference("pref_header_general").performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) SettingsActivityTest.shown(settings);
        SwitchPreferenceCompat sync = general.findPreference("PREFS_USE_SYNC_FAVORITES");
        // Turning sync on with a favourite present sends it to the server's Drive files.
        syncOn(settings, sync);
        assertTrue(sync.isChecked());

        // the other install: sync off, its favourites cleared; the Drive keeps its files
        sync.performClick();
        run(P + ".action.disable_sync");
        run(P + ".action.query_favorites_count");
        general.findPreference("PREFS_CLEAR_FAVORITES").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        run(P + ".action.update_remove_favorites");
        assertEquals(0, favourites().size());

        // Syncing again for the same account reads the files left on the server, so the cleared
        // install gets its favourite back by label.
        syncOn(settings, sync);
        assertTrue(sync.isChecked());
        assertEquals(List.of("Home yard"), favourites());
    }

    @Test
    public void odometerBackupEndsWithSyncOnAndTheFileOnTheServer() throws Exception {
        // Two fixes 30 s apart, with longitudes 0.006 degrees apart (about 500 m at this
        // latitude), give the trip stats a moving trip to record.
        for (int i = 0; i < 2; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(41.8781);
            location.setLongitude(-87.6298 + i * 0.006);
            location.setSpeed(20f);
            location.setTime(1_765_000_000_000L + i * 30_000);
            TripStatsJobIntentService.enqueueWork(main, TripStatsJobIntentService.class, 2147482647, new Intent(main, TripStatsJobIntentService.class)
                    .setAction(T + ".action.insert_tripstat").putExtra(T + ".extra.param_location", location));
            run(T + ".action.insert_tripstat");
        }

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_nav_odo_report, 0);
        OdometerReportActivity report = Robolectric.buildActivity(OdometerReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Confirming the backup dialog queues enable_sync. Its first run asks for sign-in, and
        // after signIn the second run uploads.
        shadowOf(report).clickMenuItem(R.id.action_backup_odo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        run(T + ".action.enable_sync");
        signIn(report);
        run(T + ".action.enable_sync");

        assertTrue(MapUtils.getAppPreferences(report).getBoolean("PREFS_USE_SYNC_ODOMETER", false));
        assertFalse("the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
        // get throws if no file named odometers.odo reached the server.
        AppServer.DriveFile file = server.driveFiles.values().stream().filter(f -> "odometers.odo".equals(f.name)).findFirst().get();
        assertTrue(new String(file.content, StandardCharsets.UTF_8).contains("\"region\":\"IL\""));
    }
}
