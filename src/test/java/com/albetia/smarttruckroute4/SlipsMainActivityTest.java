/*
 * Robolectric tests of main-screen behaviour, run against a local test server. They cover the
 * confirm dialogs for removing a route and exiting, the update alert not shown again after
 * dismissal, choosing truck stops as a shortcut, auto day/night at a fix where it is night, and
 * the load-board search radius. The main activity is launched with the location service bound.
 * Drawer items and menu items are invoked directly. Queued jobs are taken from the shadow work
 * queue and run on a worker thread, and the test then idles the main looper so that their
 * broadcasts and dialogs reach the activity.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Slips seen on the main screen: route confirmations, the update alert, shortcuts, auto day/night, the load search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class SlipsMainActivityTest {
    AppServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The work queue is static. Clearing it stops jobs from an earlier test from being taken.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        // the night style on the map only, so that no activity is recreated
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // The database is closed and the singleton cleared, so each test starts with an empty
        // repository.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    void launch() {
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        main = controller.get();
    }

    void tap(int drawerItem) {
        // Invokes the drawer item by its id, as a tap on it would, without opening the drawer.
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(drawerItem, 0);
        // Runs the work that the item posts, such as showing its dialog.
        ShadowLooper.idleMainLooper();
    }

    /** Runs queued work off the main thread, as the job scheduler would, then delivers its broadcasts. */
    static void work(Class<? extends androidx.core.app.JobIntentService> job, Intent intent) throws InterruptedException {
        // setupService creates the service, so onHandleWork runs on a fully created service.
        Object service = Robolectric.setupService(job);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // onHandleWork is called by reflection, because it is protected and these tests live in
        // another package.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        // An exception on the worker thread would otherwise be lost. It is caught here and
        // rethrown below as an AssertionError on the test thread.
        worker.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        worker.start();
        worker.join();
        // The idle comes before the rethrow, so broadcasts posted before a failure are still
        // delivered.
        ShadowLooper.idleMainLooper();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    @Test
    public void cancelOnRemoveRouteKeepsTheRouteAndExitAsksFirst() throws Exception {
        server.addOrder("GPA.17", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        TestApp.goOnline();
        // A stored route is needed, so that removing it and exiting both ask for confirmation
        // first.
        RouteJobIntentServiceTest.run(RouteJobIntentServiceTest.createRoute(RouteJobIntentServiceTest.route(false), 0));
        launch();

        tap(R.id.action_nav_clear_route);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(RouteRepository.getInstance2().hasRoute());

        tap(R.id.action_nav_exit);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The exit confirm is identified by its title, read from the AppCompat title view.
        assertEquals(main.getString(R.string.warning_exit_route_title),
                ((TextView) exit.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void dismissedUpdateAlertIsNotShownAgainOnTheNextCheck() throws Exception {
        launch();
        String check = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_alert_notifications";
        // The notifications menu item queues the alert check. It is taken by its full action
        // below.
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        work(AccountJobIntentService.class, ShadowWorkQueue.take(check));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fixes and improvements", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // the next check, without the menu's refresh
        work(AccountJobIntentService.class, new Intent(main, AccountJobIntentService.class).setAction(check));
        // The second check runs on a new intent with the same action. Since the latest dialog is
        // still the dismissed instance, no new alert was shown.
        assertSame(update, ShadowDialog.getLatestDialog());
        assertFalse(update.isShowing());
    }

    @Test
    public void truckStopsCanBeChosenAsAShortcut() {
        launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Builds the settings activity from the intent that main started, so it opens as the menu
        // would open it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) SettingsActivityTest.shown(settings)).findPreference("pref_header_side_menu").performClick();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) SettingsActivityTest.shown(settings)).findPreference("PREFS_ASSIGN_SHORTCUT_1").performClick();
        ShadowLooper.idleMainLooper();
        // Row "4" is expected to assign the truck-stops shortcut. pick also waits for the list to
        // close.
        SettingsActivityTest.pick(settings, "4");
        assertEquals(main.getString(R.string.pref_shortcuts_truck_stops), SettingsPrefs.getShortcutLabel(main, R.id.action_nav_shortcut1));
    }

    @Test
    public void autoModeAtANightTimeFixGivesTheNightStyle() {
        // The stored day/night mode is set before launch, so the activity reads it while starting.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putInt("DAY_NIGHT_MODE", 2).apply();
        launch();
        // a fix where it is midnight by the sun, whatever the hour of the test
        double hoursUtc = (System.currentTimeMillis() % 86_400_000L) / 3_600_000.0;
        // Solar midnight lies at longitude -15 times the UTC hour. Values below -180 wrap by
        // adding 360. For example, 18:00 UTC gives -270, which becomes 90, and 18 plus 90/15 makes
        // 24, which is midnight.
        double longitude = -15 * hoursUtc < -180 ? 360 - 15 * hoursUtc : -15 * hoursUtc;
        TestApp.feedLocation(30.0, longitude);
        ShadowLooper.idleMainLooper();

        tap(R.id.action_nav_brightness); // night, then auto
        // One tap from the stored mode leaves the stored mode at 0. The screen must then be dark,
        // because the fix is at night.
        assertEquals(0, SettingsPrefs.getDayNightMode(main));
        assertTrue(main.darkMode);
        // The night style also sets the status bar to black.
        assertEquals(ContextCompat.getColor(main, R.color.colorBlack), main.getWindow().getStatusBarColor());
    }

    @Test
    public void fiveMileLoadSearchLeavesOutFarLoads() throws Exception {
        // The radius is stored as a string, the form the load-board settings keep it in.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREFS_TRULOS_REFRESH_RADIUS", "5").apply();
        launch();
        // Cleared after launch, so only the refresh queued by the drawer tap is left to take.
        ShadowWorkQueue.work.clear();
        tap(R.id.action_nav_refresh_loadboards);
        work(TrulosJobIntentService.class, ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.action.refresh_loadboards"));
        // of the loads in Chicago (2 mi), Cicero (10 mi) and Kansas City (400 mi), the first
        assertEquals(main.getResources().getQuantityString(R.plurals.warning_truloads_found, 1, 1, 5), ShadowToast.getTextOfLatestToast());
    }
}
