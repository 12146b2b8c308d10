/*
 * Checks that ReportJobIntentService posts a weigh-station survey answer to the test server with
 * the fields formatted as the server stores them. It also checks that, with the server stopped,
 * the answer ends up as a job pending in the job scheduler instead. Each test builds the work
 * intent by hand, with the action and extra keys enqueueReport uses. It runs onHandleWork on a
 * separate thread and joins it before asserting, so the network call has finished by then.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobScheduler;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.teltavex.RouteRepository;
import server.AppServer;

/** Weigh-station and entrance survey answers sent to the report server. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobIntentServiceTest {
    /**
     * Action and extra keys are this prefix plus a suffix, so the hand-built intent matches the
     * one enqueueReport queues.
     */
    static final String PREFIX = "com.albetia.smartbusroute4.services.broadcast.report_intent_service";

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent ReportJobIntentService.enqueueReport queues for a weigh-station answer. */
    static Intent weighStationOpen() {
        // Carries position 41.6611, -91.5302, subject "OpenWeighStation", body "Yes|Iowa City
        // Scale" and creation time 1765000000000, the values the server-side asserts expect back.
        return new Intent(RuntimeEnvironment.getApplication(), ReportJobIntentService.class)
                .setAction(PREFIX + ".action.survey_report")
                .putExtra(PREFIX + ".extra.param_position", new LatLon(41.6611, -91.5302))
                .putExtra(PREFIX + ".extra.param_subject", "OpenWeighStation")
                .putExtra(PREFIX + ".extra.param_body", "Yes|Iowa City Scale")
                .putExtra(PREFIX + ".extra.param_created", 1765000000000L);
    }

    static void run(Intent intent) throws InterruptedException {
        ReportJobIntentService service = Robolectric.setupService(ReportJobIntentService.class);
        // The work runs off the test thread, as JobIntentService would run it, and join blocks
        // until the report has been posted or has failed.
        Thread worker = new Thread(() -> service.onHandleWork(intent));
        worker.start();
        worker.join();
    }

    @Test
    public void surveyAnswerReachesTheReportServer() throws Exception {
        run(weighStationOpen());

        // One run must produce exactly one report on the server.
        assertEquals(1, server.reports.size());
        Map<String, String> report = server.reports.get(0);
        assertEquals("OpenWeighStation", report.get("type"));
        assertEquals("Yes|Iowa City Scale", report.get("text"));
        // Latitude 41.6611 arrives formatted with six decimals, giving "41.661100".
        assertEquals("41.661100", report.get("lat"));
        // The timestamp field is the created extra written as plain digits.
        assertEquals("1765000000000", report.get("timestamp"));
        // phoneId must equal the repository's hashed serial of "ttt", the value the app sends as
        // this device's id.
        assertEquals(RouteRepository.getInstance2().getHashedSerial("ttt"), report.get("phoneId"));
    }

    @Test
    public void unsentSurveyAnswerIsKeptAsPendingReport() throws Exception {
        // Stopping the server first makes the post fail, which takes the service down its
        // pending-report path.
        server.stop();
        // JobIntentService keeps one enqueuer per service class in a static map, holding the
        // JobScheduler of the first test's application; this test reads its own scheduler
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        run(weighStationOpen());

        // Reads the scheduler of this test's own application, which the enqueuer map clear above
        // makes the service use as well.
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(2147482647)); // TripStatsJobIntentService insert_failed_report
    }
}
