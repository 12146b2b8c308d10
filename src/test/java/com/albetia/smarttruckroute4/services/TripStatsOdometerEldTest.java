/*
 * Drives a trip-statistics service end to end under Robolectric and checks what the odometer, ELD
 * and upload features make of its data. Tests feed intents to TripStatsJobIntentService through
 * run, mostly as GPS fixes built by fix. run does the work on its own thread and then idles the
 * main looper, so the service's local broadcasts reach results, where lastDistance reads the
 * newest sum per region. Activities are then built to check the stored data on screen or in files,
 * and a local server records uploads. Work the activities queue sits in the static
 * ShadowWorkQueue.work list until a test drains it through run, so it is cleared before each test
 * and before each step that counts it.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.OdometerReportActivity;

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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.teltavex.TripStatsContract;
import server.AppServer;

/**
 * ShadowWorkQueue is installed, so work that the activities enqueue lands in ShadowWorkQueue.work,
 * from which each test feeds it to run when it chooses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class TripStatsOdometerEldTest {
    /**
     * Prefix shared by the action, extra and broadcast names; the receiver registered in setUp
     * listens for this string alone as its action.
     */
    static final String BASE = "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service";
    /**
     * Fixed base time in milliseconds; fix times are offsets from it, so the gaps between fixes
     * (30 s, one hour) are the same on every run.
     */
    static final long T0 = 1_765_000_000_000L;
    AppServer server;
    /**
     * Broadcast intents in arrival order, filled on the main thread when run idles the looper and
     * read newest first by lastDistance.
     */
    final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The list is static, so items left by an earlier test would otherwise be drained in this
        // one.
        ShadowWorkQueue.work.clear();
        // Started per test and stopped in tearDown; uploaded IFTA rows show up in its tripReports
        // list.
        server = AppServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Every test starts with IFTA tracking on, before any fix is sent.
        MapUtils.getAppPreferences(app).edit().putBoolean("PREFS_ENABLE_IFTA", true).apply();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(BASE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Handles one intent synchronously: onHandleWork runs on a new thread that is joined, and any
     * Throwable it raises is rethrown here as AssertionError so the test fails with it. Idling the
     * main looper afterwards delivers the local broadcasts the work sent, since
     * LocalBroadcastManager dispatches through the main looper.
     */
    static void run(Intent intent) throws Exception {
        TripStatsJobIntentService service = Robolectric.setupService(TripStatsJobIntentService.class);
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                service.onHandleWork(intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        ShadowLooper.idleMainLooper();
    }

    /** A fix handed to the service as the map does on each location update. */
    static void fix(double lat, double lng, long time) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(20f);
        location.setTime(time);
        run(new Intent(RuntimeEnvironment.getApplication(), TripStatsJobIntentService.class)
                .setAction(BASE + ".action.insert_tripstat").putExtra(BASE + ".extra.param_location", location));
    }

    /**
     * Returns the dist_sum of the newest broadcast for the region; after two IL fixes, for
     * example, the second broadcast wins. A matching broadcast without the extra yields -1, and no
     * match at all throws.
     */
    double lastDistance(String region) {
        for (int i = results.size() - 1; i >= 0; i--) {
            if (region.equals(results.get(i).getStringExtra(BASE + ".extra_result_region"))) {
                return results.get(i).getDoubleExtra(BASE + ".extra_result_dist_sum", -1);
            }
        }
        throw new AssertionError("no distance for " + region);
    }

    @Test
    public void distanceIsRecordedForTheStateDrivenIn() throws Exception {
        // Two fixes 0.006 degrees of longitude apart at latitude 41.8781: 0.006 × 111,320 m × cos
        // 41.88° ≈ 497 m, booked both to IL and to the trip total "_TRIP".
        fix(41.8781, -87.6298, T0);
        fix(41.8781, -87.6238, T0 + 30_000);
        assertEquals(497, lastDistance("IL"), 5);
        assertEquals(497, lastDistance("_TRIP"), 5);

        // This fix is 0.1238 degrees, about 10.3 km, further east only 30 s later (over 340 m/s);
        // the test expects the IL sum to stay at 497, so such a jump is not added.
        fix(41.8781, -87.5000, T0 + 60_000);
        assertEquals(497, lastDistance("IL"), 5);
    }

    @Test
    public void odometerReportListsEachStateAndTheTotalUntilCleared() throws Exception {
        // Two short legs in IL, then two in IA an hour later; the report should hold one row per
        // state plus a total row, hence three items.
        fix(41.8781, -87.6298, T0);
        fix(41.8781, -87.6238, T0 + 30_000);
        fix(41.5868, -93.6250, T0 + 60 * 60_000);
        fix(41.5868, -93.6190, T0 + 60 * 60_000 + 30_000);
        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // RecyclerView creates child views only on layout; a 2000-pixel-tall layout leaves room
        // for all three rows, so getChildCount sees each of them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> regions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            regions.add(((TextView) list.getChildAt(i).findViewById(R.id.odo_report_region)).getText().toString());
        }
        assertTrue(regions.toString(), regions.contains("IL") && regions.contains("IA"));
        assertTrue(regions.contains(activity.getString(R.string.pref_odometer_total)));

        // Cleared so that only work queued by the clear action is drained below.
        ShadowWorkQueue.work.clear();
        // Clearing asks for confirmation; pressing the positive button and idling the looper
        // queues the clear work, which is then run to completion.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        while (!ShadowWorkQueue.work.isEmpty()) run(ShadowWorkQueue.work.remove(0));
        // The list reloads asynchronously, so this polls up to 40 times at 50 ms (2 s) until only
        // the total row is left.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() > 1; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("only the empty total is left", 1, list.getAdapter().getItemCount());
    }

    @Test
    public void iftaMilesAreUploadedOnlyWhenRegistered() throws Exception {
        // A first 497 m leg while the user is not registered: nothing is uploaded.
        fix(41.8781, -87.6298, T0);
        fix(41.8781, -87.6238, T0 + 30_000);
        assertTrue(server.tripReports.isEmpty());

        // After registering, the next fix adds another 497 m and uploads once, with IL and the 994
        // m gathered since the start, so miles driven before registering are kept for upload.
        SettingsPrefs.setUserRegistered(RuntimeEnvironment.getApplication(), 1);
        fix(41.8781, -87.6178, T0 + 60_000);
        assertEquals(1, server.tripReports.size());
        Map<String, String> report = server.tripReports.get(0);
        assertEquals("IL", report.get("State"));
        assertEquals(994, Double.parseDouble(report.get("Meters")), 10);
        assertNotNull(report.get("Serial"));

        // A forced sync with param_now must not send the IL miles again, so the report count stays
        // at 1.
        run(new Intent(RuntimeEnvironment.getApplication(), TripStatsJobIntentService.class)
                .setAction(BASE + ".action.update_sync_tripstats").putExtra(BASE + ".extra.param_now", true));
        assertEquals("sent miles are cleared", 1, server.tripReports.size());
    }

    @Test
    public void odometerReportStillLoadsWhileAnUploadWaitsOnTheServer() throws Exception {
        fix(41.8781, -87.6298, T0);
        fix(41.8781, -87.6238, T0 + 30_000);
        // posted signals that the upload request reached the server; answer holds the response
        // back until the finally block releases it.
        CountDownLatch posted = new CountDownLatch(1), answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            posted.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"status\":\"200\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        // Set before the service is created, so its upload goes to the slow server.
        System.setProperty(AppServer.PROPERTY, "http://127.0.0.1:" + slow.getAddress().getPort());
        TripStatsJobIntentService service = Robolectric.setupService(TripStatsJobIntentService.class);
        // The upload runs on its own thread, so the test can query while that upload is blocked on
        // the server.
        Thread upload = new Thread(() -> service.updateSyncState(true));
        upload.start();
        ExecutorService report = Executors.newSingleThreadExecutor();
        try {
            assertTrue(posted.await(10, TimeUnit.SECONDS));
            // The query runs on a separate executor with a 5 s limit, so a query stalled behind
            // the pending upload fails the test by timeout instead of hanging it.
            Future<Integer> rows = report.submit(() -> {
                try (Cursor cursor = service.getContentResolver().query(TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon()
                        .appendPath("PATH_QUERY_ALL_REGION_DISTANCES").build(), null, null, null, null)) {
                    return cursor.getCount();
                }
            });
            assertTrue(rows.get(5, TimeUnit.SECONDS) > 0);
        } finally {
            // Releasing answer first lets the blocked handler respond, so upload.join can return.
            answer.countDown();
            upload.join();
            report.shutdown();
            slow.stop(0);
        }
    }

    @Test
    public void resetTripZeroesTheTripButKeepsTheStates() throws Exception {
        fix(41.8781, -87.6298, T0);
        fix(41.8781, -87.6238, T0 + 30_000);
        // Cleared so lastDistance reads only broadcasts sent after the reset.
        results.clear();
        run(new Intent(RuntimeEnvironment.getApplication(), TripStatsJobIntentService.class)
                .setAction(BASE + ".action.update_reset_trip_distance"));
        assertEquals(0, lastDistance("_TRIP"), 0);
        // One more 497 m leg lifts IL to 994 m, which shows the reset left the state totals
        // untouched.
        fix(41.8781, -87.6178, T0 + 60_000);
        assertEquals(994, lastDistance("IL"), 10);
    }

    @Test
    public void eldScreenChartsTheStatusesOfTheChosenRange() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Status 2 is recorded three hours ago and status 0 one hour ago; the assertions below
        // read them as driving and off duty.
        long drivingStart = now - 3 * 3_600_000L, offDutyStart = now - 3_600_000L;
        run(new Intent(app, TripStatsJobIntentService.class).setAction(BASE + ".action.insert_eld")
                .putExtra(BASE + ".extra.param_lat", 41.8781).putExtra(BASE + ".extra.param_lon", -87.6298)
                .putExtra(BASE + ".extra.param_timestamp", drivingStart).putExtra(BASE + ".extra.param_eld", 2));
        run(new Intent(app, TripStatsJobIntentService.class).setAction(BASE + ".action.insert_eld")
                .putExtra(BASE + ".extra.param_lat", 41.5868).putExtra(BASE + ".extra.param_lon", -93.6250)
                .putExtra(BASE + ".extra.param_timestamp", offDutyStart).putExtra(BASE + ".extra.param_eld", 0));
        // The range starts one minute before the first status and ends now, so both statuses fall
        // inside it.
        MapUtils.getAppPreferences(app).edit().putInt("PREFS_ELD_HOUR_POSITION", 0)
                .putLong("PREFS_ELD_HOUR_START", drivingStart - 60_000).putLong("PREFS_ELD_HOUR_END", now).apply();

        ShadowWorkQueue.work.clear();
        EldActivity activity = Robolectric.buildActivity(EldActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Opening the screen queues at least two work items, which are run here so the timeline
        // file gets written.
        assertTrue(ShadowWorkQueue.work.size() >= 2);
        while (!ShadowWorkQueue.work.isEmpty()) run(ShadowWorkQueue.work.remove(0));

        String html = new String(Files.readAllBytes(new File(activity.getFilesDir(), "eld_timeline.html").toPath()));
        String driving = activity.getString(R.string.eld_driving_abbrv).toUpperCase();
        String offDuty = activity.getString(R.string.eld_off_duty_abbrv).toUpperCase();
        // The driving row spans from its own start to the off-duty start; the off-duty row is
        // matched only up to its start, leaving its end open.
        assertTrue(html, html.contains("['" + driving + "', '', null, new Date(" + drivingStart + "), new Date(" + offDutyStart + ")]"));
        assertTrue(html, html.contains("['" + offDuty + "', '', null, new Date(" + offDutyStart + ")"));
    }

    @Test
    public void odometerReportKeepsTheStateTotalsOfAVersion2Database() throws Exception {
        // a version-2 file keeps its distances in the old tripstat table; "BC" is in Canada and in Mexico
        File file = RuntimeEnvironment.getApplication().getDatabasePath("tripstat.db");
        // The database directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        // Builds the old-format file directly and stamps it version 2, so the report has to take
        // its totals from this older layout.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE tripstat (_id INTEGER PRIMARY KEY, _data6 REAL NOT NULL, _data10 TEXT, _data12 TEXT)");
            old.execSQL("INSERT INTO tripstat (_data6, _data10, _data12) VALUES (3000, 'IL', 'US'), (1000, 'IL', 'US'),"
                    + " (1000, 'IA', 'US'), (2000, 'BC', 'CA'), (3000, 'BC', 'MX')");
            old.setVersion(2);
        }
        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Polls up to 40 times at 50 ms (2 s) for the first rows to load.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.odo_report_region)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.odo_report_dist)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.odo_report_percentage)).getText());
        }
        // Metres per group: IL 3000 + 1000 = 4000, and 4000 / 1609.344 ≈ 2.49, giving 2.5 mi and
        // 40% of 10,000; IA 1000 gives 0.6 mi and 10%; BC stays two rows by country, 2000 giving
        // 1.2 mi (20%) and 3000 giving 1.9 mi (30%); the total of 10,000 gives 6.2 mi and 100%.
        assertEquals("[BC 1.2 mi 20.0%, BC 1.9 mi 30.0%, IA 0.6 mi 10.0%, IL 2.5 mi 40.0%, "
                + activity.getString(R.string.pref_odometer_total) + " 6.2 mi 100%]", rows.toString());
    }
}
