/*
 * Exercises the odometer report's share and IFTA menu actions. fix feeds a location into
 * TripStatsJobIntentService on a worker thread as the map would, and open waits until the report
 * list shows more than the single row it has without trips, so a test that records two fixes can
 * share a file built from them. The share check follows the chooser to the send intent and the
 * file behind its content URI; the no-data case expects a toast instead. The IFTA case shows a
 * registration prompt until the user is marked registered, then opens the web report with the
 * hashed serial.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.teltavex.RouteRepository;
import server.AppServer;

/** The odometer report's menu: share the report as a file, open the IFTA web report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class OdometerShareIftaTest {
    /**
     * Prefix shared by the trip-stats job's action and extra names.
     */
    static final String BASE = "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service";
    final Context app = RuntimeEnvironment.getApplication();
    AppServer server;

    @Before
    public void setUp() throws Exception {
        // The work queue is static, so intents left by earlier tests are dropped.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        // IFTA is enabled in setUp, before any activity builds its menu.
        MapUtils.getAppPreferences(app).edit().putBoolean("PREFS_ENABLE_IFTA", true).apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fix handed to the trip-stats job as the map does on each location update. */
    void fix(double lat, double lng, long time) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(20f);
        location.setTime(time);
        Intent intent = new Intent(app, TripStatsJobIntentService.class).setAction(BASE + ".action.insert_tripstat").putExtra(BASE + ".extra.param_location", location);
        TripStatsJobIntentService service = Robolectric.setupService(TripStatsJobIntentService.class);
        // onHandleWork runs on a worker thread joined before the main looper idles, so anything it
        // posts runs in that idle.
        Thread worker = new Thread(() -> service.onHandleWork(intent));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
    }

    OdometerReportActivity open() {
        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without trips the list has exactly one row, as the no-data test waits for, so more than
        // one means the recorded trip has loaded.
        SearchActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return activity;
    }

    @Test
    public void shareSendsTheReportFileThroughTheFileProvider() throws Exception {
        // Fixed epoch-millisecond base; the second fix comes 30 000 ms later.
        long t0 = 1_765_000_000_000L;
        fix(41.8781, -87.6298, t0);
        // Same latitude, 0.006° further east: 0.006 × 111 320 m × cos 41.88° ≈ 497 m in 30 s,
        // about 16.6 m/s.
        fix(41.8781, -87.6238, t0 + 30_000);
        OdometerReportActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.albetia.smartbusroute4.provider", stream.getAuthority());
        // The file sits in the external cache directory under the name from pref_odometer_file,
        // and the stream must be exactly the URI FileProvider gives for it.
        File file = new File(activity.getExternalCacheDir(), activity.getString(R.string.pref_odometer_file));
        assertEquals(FileProvider.getUriForFile(app, "com.albetia.smartbusroute4.provider", file), stream);
        // The text is read back from disk, so the check covers what was written, not only the
        // intent.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith(activity.getString(R.string.pref_odometer_subject)));
        assertTrue(text, text.contains("IL"));
    }

    @Test
    public void shareWithoutMilesSaysThereIsNothingToShare() {
        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without fixes the adapter settles at one row, and sharing then shows the no-data toast
        // and starts nothing.
        SearchActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(activity.getString(R.string.pref_odometer_no_data), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void iftaOpensTheWebReportOnlyForARegisteredDevice() throws Exception {
        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_ifta);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_registration_ifta), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // After registration a new activity is built, and its IFTA action starts the view intent
        // directly.
        SettingsPrefs.setUserRegistered(app, 1);
        OdometerReportActivity registered = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        shadowOf(registered).clickMenuItem(R.id.action_ifta);
        Intent web = shadowOf(registered).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The expected URL is the app_website_ifta format filled with the hashed serial of "ttt".
        assertEquals(registered.getString(R.string.app_website_ifta, RouteRepository.getInstance2().getHashedSerial("ttt")), web.getDataString());
    }
}
