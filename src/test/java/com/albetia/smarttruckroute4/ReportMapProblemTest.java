/*
 * Drives the info card's report link end to end under Robolectric. A place or a load is put on the
 * card, the first clickable span in the report text opens the composer, a subject and body are
 * filled in and send is clicked. The work that send queues is then taken from ShadowWorkQueue by
 * its action and run by hand on a worker thread. The first test checks the fields the server
 * recorded. The second checks that the card leaves the composer and shows the load again once the
 * report has gone.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Map;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class ReportMapProblemTest {
    private AppServer server;

    @After
    public void stop() {
        // Null if a test failed before startServer returned, so the guard keeps tearDown from
        // throwing a second error.
        if (server != null) server.stop();
    }

    @Test
    public void reportRowOpensTheComposerAndSendReachesTheServer() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launch().get();
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.name = "Canal St dock";
        b.setLatLon(41.8765, -87.6395);
        activity.infocardFragment.showTeltaVex(b.build());
        // Runs pending main-looper tasks so the card shows the place before its report text is
        // read.
        ShadowLooper.idleMainLooper();

        // The next line takes the first ClickableSpan of the report text and calls onClick on it
        // directly. It expects the text to be a Spanned with at least one span; otherwise the cast
        // or the [0] index throws.
        TextView report = activity.findViewById(R.id.infocard_report_text);
        ((Spanned) report.getText()).getSpans(0, report.length(), ClickableSpan.class)[0].onClick(report);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infocard_compose).getVisibility());
        // Position 1 selects the second subject entry. No assertion reads the subject, so any
        // valid entry would do.
        activity.infocardFragment.subjectSpinner.setSelection(1);
        activity.infocardFragment.bodyEdit.setText("Low bridge not on the map");
        // Cleared just before send so the take in runQueuedReport finds the intent this click
        // queued, not an earlier one.
        ShadowWorkQueue.work.clear();
        activity.findViewById(R.id.infocard_action_compose_send).performClick();

        runQueuedReport();
        // reports.get(0) is the first report the server recorded, and each test sends only one.
        Map<String, String> sent = server.reports.get(0);
        assertEquals("Low bridge not on the map", sent.get("text"));
        // The latitude set at 41.8765 arrives as the string 41.876500, with six decimals, so it is
        // compared as text.
        assertEquals("41.876500", sent.get("lat"));
    }

    @Test
    public void reportSentFromALoadCardClosesTheComposerAndShowsTheLoadAgain() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launch().get();
        activity.infocardFragment.showTrulosLoad(RouteFromLoadRerouteErrorTest.chicagoToKansasCity());
        ShadowLooper.idleMainLooper();

        TextView report = activity.findViewById(R.id.infocard_report_text);
        ((Spanned) report.getText()).getSpans(0, report.length(), ClickableSpan.class)[0].onClick(report);
        ShadowLooper.idleMainLooper();
        activity.infocardFragment.subjectSpinner.setSelection(1);
        activity.infocardFragment.bodyEdit.setText("Dock closed on weekends");
        ShadowWorkQueue.work.clear();
        activity.findViewById(R.id.infocard_action_compose_send).performClick();

        runQueuedReport();
        // Idled after the job so anything the send result posts to the main thread has run before
        // visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.infocard_compose).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infocard_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infocard_load_info).getVisibility());
    }

    /** Runs the queued report work on a worker thread, as the job scheduler does. */
    private static void runQueuedReport() throws Exception {
        Intent work = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.report_intent_service.action.report");
        ReportJobIntentService service = Robolectric.setupService(ReportJobIntentService.class);
        // onHandleWork is protected on JobIntentService, so it is looked up there and made
        // accessible. Method.invoke still dispatches to ReportJobIntentService's override.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // A separate thread keeps the work off the test's main thread. join blocks until the
        // report is posted, so callers can read the server right away.
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                // A failure inside onHandleWork arrives wrapped in InvocationTargetException, a
                // ReflectiveOperationException, and is rethrown here as an AssertionError on the
                // worker thread.
                throw new AssertionError(e);
            }
        });
        worker.start();
        worker.join();
    }
}
