/*
 * Follows a report that cannot be sent. ReportJobIntentService's failure is handed on to
 * TripStatsJobIntentService, which stores a pending row in the trip stats provider. The main map
 * then shows a count badge for that row, and sending it again from the info card reaches the
 * server and deletes the row. Enqueued work is caught by ShadowWorkQueue, and run executes it on a
 * worker thread, rethrows any failure on the test thread, then idles the main looper.
 * runQueuedTripStats drains the whole queue front first, including work that the drained jobs
 * enqueue while running.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import app.teltavex.TripStatsContract;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class ReportsFeedbackTest {
    static final String BASE = "com.albetia.smartbusroute4.services.broadcast.report_intent_service";
    static final LatLon PLACE = new LatLon(41.8781, -87.6298);
    AppServer server;

    @Before
    public void setUp() throws Exception {
        ShadowWorkQueue.work.clear();
        server = AppServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Accepts either service class, since onHandleWork is called through a cast to the concrete
     * type.
     */
    static void run(Class<? extends androidx.core.app.JobIntentService> type, Intent intent) throws Exception {
        androidx.core.app.JobIntentService service = Robolectric.setupService(type);
        // A one-element array lets the lambda hand the worker's throwable back to the test thread.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                if (service instanceof ReportJobIntentService) ((ReportJobIntentService) service).onHandleWork(intent);
                else ((TripStatsJobIntentService) service).onHandleWork(intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        // Rethrows the worker's failure as an AssertionError; without it a crash on the worker
        // thread would leave the test passing.
        if (failure[0] != null) throw new AssertionError(failure[0]);
        // Idling afterwards delivers whatever the job posted to the main looper before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts the rows in the pending reports table.
     */
    static int pendingCount() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TripStatsContract.TripStats.PENDING_REPORTS_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    static void runQueuedTripStats() throws Exception {
        Intent intent;
        // Removes from the front until the queue is empty; the check runs again each pass, so jobs
        // enqueued by a running job are drained too.
        while ((intent = ShadowWorkQueue.work.isEmpty() ? null : ShadowWorkQueue.work.remove(0)) != null) {
            run(TripStatsJobIntentService.class, intent);
        }
    }

    @Test
    public void surveyAnswerThatCannotBeSentIsKeptPending() throws Exception {
        server.stop();
        // Points the app's server property at port 1 on the loopback address, so the send has no
        // server to reach.
        System.setProperty(AppServer.PROPERTY, "http://127.0.0.1:1");
        ReportJobIntentService.enqueueReport(RuntimeEnvironment.getApplication(), PLACE, "OpenWeighStation", "Yes|Loop scale", 1_765_000_000_000L);
        // setUp cleared the queue, so the first queued intent is the one enqueueReport just added.
        run(ReportJobIntentService.class, ShadowWorkQueue.work.remove(0));
        runQueuedTripStats();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TripStatsContract.TripStats.PENDING_REPORTS_URI, new String[]{"_data1", "_data12"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(PLACE.latitude, cursor.getDouble(0), 1e-9);
            // Subject and body are stored joined by '|': "OpenWeighStation" + "|" + "Yes|Loop
            // scale".
            assertEquals("OpenWeighStation|Yes|Loop scale", cursor.getString(1));
        }
        // Restarts the server so tearDown has a running server to stop.
        server = AppServer.start();
    }

    @Test
    public void pendingReportIsCountedOnTheMapAndResentFromThere() throws Exception {
        TripStatsJobIntentService.enqueueInsertFailedReport(RuntimeEnvironment.getApplication(), PLACE, null, null, null,
                1_765_000_000_000L, 2, "Entrance is on Wells St");
        runQueuedTripStats();
        long created;
        // _data13 is kept as the row's creation time and compared below with the timestamp the
        // resend sends.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TripStatsContract.TripStats.PENDING_REPORTS_URI, new String[]{"_data13"}, null, null, null)) {
            cursor.moveToFirst();
            created = cursor.getLong(0);
        }
        MainActivity main = AccountSubscriptionBillingTest.launchBound();
        TextView badge = main.findViewById(R.id.map_pending_reports);
        String count = main.getString(R.string.map_action_mail_count, 1);
        // awaitText's answer must be the one-report count string the badge shows.
        assertEquals(count, AccountSubscriptionBillingTest.awaitText(badge, count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_pending_reports_container).getVisibility());

        // Clearing drops work queued while the activity launched, so the take below finds the
        // resend's report intent.
        ShadowWorkQueue.work.clear();
        main.findViewById(R.id.map_pending_reports_container).performClick();
        main.findViewById(R.id.infocard_action_compose_send).performClick();
        run(ReportJobIntentService.class, ShadowWorkQueue.take(BASE + ".action.report"));
        Map<String, String> report = server.reports.get(0);
        assertEquals("Entrance is on Wells St", report.get("text"));
        assertEquals("41.878100", report.get("lat"));
        // date carries the time passed to enqueueInsertFailedReport, 1765000000000, while
        // timestamp carries the row's stored _data13.
        assertEquals("1765000000000", report.get("date"));
        assertEquals("the report keeps the time it was first made", Long.toString(created), report.get("timestamp"));
        // Runs the trip stats work queued by the successful resend, after which no pending row may
        // remain.
        runQueuedTripStats();
        assertEquals(0, pendingCount());
    }
}
