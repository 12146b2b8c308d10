package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.settings.TrulosPrefsFragment;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Jobs that reach the stand-in server from the app's start: feedback, account restore, route times, load board filter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class StandInServerJobsTest {
    /**
     * Action prefixes. run() sends an action to the account service only when it begins with
     * ACCOUNT, so TRULOS serves only to build action names.
     */
    static final String ACCOUNT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.";
    static final String TRULOS = "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.action.";
    private AppServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server starts before the launch below so the launched app talks to it, and the queue
        // is emptied so take() finds only this test's work.
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy before the server stops. Then the
        // repository's database is closed and its static instance cleared, so a later test starts
        // without this test's repository.
        controller.pause().stop().destroy();
        server.stop();
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    /** Runs the queued work of this action off the main thread, as the job scheduler does. */
    static void run(String action) throws InterruptedException {
        Intent work = ShadowWorkQueue.take(action);
        // A missing action fails with the whole queue in the message, showing what was queued
        // instead.
        assertNotNull(action + " in " + ShadowWorkQueue.work, work);
        // Both services are set up on every call, though only the one matching the action's prefix
        // handles the work.
        AccountJobIntentService account = Robolectric.setupService(AccountJobIntentService.class);
        TrulosJobIntentService trulos = Robolectric.setupService(TrulosJobIntentService.class);
        // A throwable on the worker thread would not fail the test by itself. It is kept in this
        // one-slot array, rethrown as an AssertionError after join(), and only then is the main
        // looper idled to deliver what the job posted.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                if (action.startsWith(ACCOUNT)) account.onHandleWork(work);
                else trulos.onHandleWork(work);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedbackMessageReachesTheServer() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_support);
        MessagesTest.pick(main, 2);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.text)).setText("Low bridge on Elm St is not on the map");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Arrival is polled: up to 40 checks 50 ms apart, about 2 seconds, before the assertion
        // below fails.
        for (int i = 0; i < 40 && server.reports.isEmpty(); i++) Thread.sleep(50);
        assertFalse("no message reached the server", server.reports.isEmpty());
        Map<String, String> report = server.reports.get(0);
        assertEquals("Low bridge on Elm St is not on the map", report.get("message"));
        // The report's serial must equal the repository's hashed serial for the same input.
        assertEquals(RouteRepository.getInstance2().getHashedSerial("ttt"), report.get("serial"));
    }

    @Test
    public void expiredOrderRestoreSaysExpired() throws Exception {
        AppServer.Order order = server.addOrder("GPA.12", "driver@example.com", false);
        // The order gets the phone number that is typed into the restore dialog below, and is
        // marked expired, which the result dialog must report.
        order.phone = "5551234";
        order.expired = true;
        shadowOf(main).clickMenuItem(R.id.action_account);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Opening the account screen queues get_account, which is run before the restore button is
        // pressed.
        run(ACCOUNT + "get_account");
        account.findViewById(R.id.account_restore).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("5551234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing OK queues restore_account. Running it must leave a dialog titled with the
        // expired text and offering Help as its neutral button.
        run(ACCOUNT + "restore_account");
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pref_account_restore_result_expired),
                ((TextView) result.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(main.getString(R.string.action_help), result.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void routeTimeFitsItsDistance() throws Exception {
        // The order's serial is set to the repository's hashed serial before the route job runs.
        server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        main.onRoute(RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.END), null, null);
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
        ShadowLooper.idleMainLooper();
        String stats = ((TextView) main.findViewById(R.id.address_destination_stats_alt_text)).getText().toString();
        // the distance, then the time at the server's truck speed of 55 mph
        Matcher shown = Pattern.compile("(\\d+) mi\n(\\d+) h (\\d+) min").matcher(stats);
        assertTrue(stats, shown.matches());
        // Expected minutes are miles / 55 * 60 and shown minutes are h * 60 + min; they may differ
        // by 2. Example: 110 mi gives 120 min, so any shown time from 1 h 58 min to 2 h 2 min
        // passes.
        assertEquals(stats, Integer.parseInt(shown.group(1)) / 55.0 * 60, Integer.parseInt(shown.group(2)) * 60 + Integer.parseInt(shown.group(3)), 2);
    }

    @Test
    public void flatbedSearchFindsTheFlatbedLoad() throws Exception {
        SettingsActivity settings = SettingsActivityTest.open("pref_header_trulos");
        ((PreferenceFragmentCompat) SettingsActivityTest.shown(settings)).findPreference("PREFS_TRULOS_EQUIPMENT_TYPE_SCREEN").performClick();
        SettingsActivityTest.pick(settings, "flatbed");
        // Refresh queues refresh_loadboards, which runs next with the flatbed equipment type
        // picked above.
        main.findViewById(R.id.refresh_loads).performClick();
        run(TRULOS + "refresh_loadboards");
        // The expected toast has a count of 1 and the refresh radius times 0.000621371, the miles
        // in a metre, rounded. For example, a radius of 160934 gives 100.
        assertEquals(main.getResources().getQuantityString(R.plurals.warning_truloads_found, 1, 1, Math.round(TrulosPrefsFragment.getRefreshRadius(main) * 0.000621371)),
                ShadowToast.getTextOfLatestToast());
    }
}
