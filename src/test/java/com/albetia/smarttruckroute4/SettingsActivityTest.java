/*
 * Robolectric tests for the settings activity. Each test opens the activity either on a
 * sub-screen, by naming a header in the intent extra, or on the root screen and then clicks a
 * header. It clicks preferences or radio rows, idles the main looper so that delayed fragment
 * changes run, and then checks the fragment shown, the stored settings, the dialogs or toasts, or
 * the component state. The static helpers are shared with other tests. Some of them wait on the
 * main looper's clock, so their order matters: a row is tapped first and then the clock is
 * advanced.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.albetia.common.widget.RadioButtonPreference;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.util.BootCompletedReceiver;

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

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.settings.AboutFragment;
import app.settings.DrivingAssistsFragment;
import app.settings.GeneralPreferencesFragment;
import app.settings.HazmatSettingsFragment;
import app.settings.PoiSettingsFragment;
import app.settings.PoiWarningsFragment;
import app.settings.RouteSettingsFragment;
import app.settings.RouteTypeFragment;
import app.settings.SettingsPrefs;
import app.settings.ShortcutFragment;
import app.settings.SideMenuPreferencesFragment;
import app.settings.TruckStopsPreferenceFragment;
import app.settings.TrulosPrefsFragment;
import app.settings.TtsSettingsFragment;
import app.settings.VehiclePreferenceFragment;
import app.teltavex.RouteRepository;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class SettingsActivityTest {
    /**
     * Prefix of the account service's broadcast actions. The register test appends an action
     * suffix to it to take that job from the shadow work queue.
     */
    static final String ACCOUNT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service";


    /**
     * Builds the activity through create, start and resume. A null header leaves out the extra, so
     * the activity opens on its root screen.
     */
    static SettingsActivity open(String header) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        // The extra's key is the package name plus ".prefs", so it matches whatever application id
        // Robolectric runs under.
        if (header != null) intent.putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".prefs", header);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Drains posted work, such as a fragment transaction committed during start-up, so the
        // caller sees the settled screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns the fragment in the activity's template container.
     */
    static Fragment shown(SettingsActivity activity) {
        // Transactions are committed asynchronously. Executing them first makes findFragmentById
        // return the screen just navigated to rather than the previous one.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.template_fragment);
    }

    @Test
    public void headerExtraOpensItsScreen() {
        // Pairs of a header key and the fragment class that the extra must open directly.
        Object[][] headers = {
                {"pref_header_route", RouteSettingsFragment.class},
                {"pref_header_driving_assists", DrivingAssistsFragment.class},
                {"pref_header_pois", PoiSettingsFragment.class},
                {"pref_header_truck_stops", TruckStopsPreferenceFragment.class},
                {"pref_header_hazmat", HazmatSettingsFragment.class},
                {"pref_header_trulos", TrulosPrefsFragment.class}};
        // A fresh activity for each pair, so each screen is reached from its own intent and not
        // from a back stack left by the previous entry.
        for (Object[] header : headers) {
            SettingsActivity activity = open((String) header[0]);
            // The header key is the failure message, so a failing row names itself.
            assertEquals((String) header[0], header[1], shown(activity).getClass());
        }
    }

    @Test
    public void rootHeadersOpenTheirScreens() {
        // Headers reached only by clicking them on the root screen, not through the extra.
        Object[][] headers = {
                {"pref_header_vehicle", VehiclePreferenceFragment.class},
                {"pref_header_general", GeneralPreferencesFragment.class},
                {"pref_header_voice", TtsSettingsFragment.class},
                {"pref_header_side_menu", SideMenuPreferencesFragment.class},
                {"pref_header_about", AboutFragment.class}};
        for (Object[] header : headers) {
            // Passing null gives the root PreferenceFragmentCompat that holds these header
            // preferences.
            SettingsActivity activity = open(null);
            PreferenceFragmentCompat root = (PreferenceFragmentCompat) shown(activity);
            root.findPreference((String) header[0]).performClick();
            // The click posts the navigation, so the looper must run before the new screen is
            // looked up.
            ShadowLooper.idleMainLooper();
            Fragment screen = shown(activity);
            assertEquals((String) header[0], header[1], screen.getClass());
            // A null view would mean the fragment was added but never inflated.
            assertTrue(header[0] + " has a view", screen.getView() != null);
        }
    }
    /**
     * Opens the root screen and clicks one header on it. Returns once the looper has run, so
     * shown() gives the header's screen.
     */
    static SettingsActivity openFromRoot(String header) {
        SettingsActivity activity = open(null);
        ((PreferenceFragmentCompat) shown(activity)).findPreference(header).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the radio row of a list screen that stands for this value; the screen closes 300 ms later. */
    static void pick(SettingsActivity activity, String value) {
        tap(activity, value);
        // Advances the main looper's clock by 400 ms, past the 300 ms delay, so the delayed close
        // runs. With the plain idleMainLooper() the list would still be shown.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Clicks the radio row of a list screen that stands for this value, without waiting for the screen to close. */
    static void tap(SettingsActivity activity, String value) {
        // Scans only the direct children of the screen's root. A radio row nested in a category
        // would not be found.
        PreferenceScreen list = ((PreferenceFragmentCompat) shown(activity)).getPreferenceScreen();
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            Preference row = list.getPreference(i);
            // Clicks every matching row, not only the first. A value with no matching row clicks
            // nothing and fails no assertion here.
            if (row instanceof RadioButtonPreference && value.equals(((RadioButtonPreference) row).value)) row.performClick();
        }
    }

    @Test
    public void routeTypePickedFromItsListIsTheTypeRoutesAreRequestedWith() {
        // The route screen's route-type row opens RouteTypeFragment as a separate list screen.
        SettingsActivity activity = open("pref_header_route");
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_ROUTE_TYPE").performClick();
        assertEquals(RouteTypeFragment.class, shown(activity).getClass());
        // Picking "1" closes the list after the delay, which returns to RouteSettingsFragment.
        pick(activity, "1");
        // The stored route type is read back through the getter that the route request code uses,
        // not from the raw preference.
        assertEquals(1, RouteSettingsFragment.getRouteType(activity));
        RouteSettingsFragment route = (RouteSettingsFragment) shown(activity);
        // Only containment is checked, so the summary may carry more text than the title of the
        // picked type.
        assertTrue(route.findPreference("PREFS_ROUTE_TYPE").getSummary().toString()
                .contains(activity.getString(R.string.pref_car_quickest_title)));
    }

    @Test
    public void routeTypePickedJustBeforeLeavingTheAppIsKeptAndItsListClosesOnReturn() {
        // The activity is built by hand here, because the test needs the controller to drive the
        // lifecycle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".prefs", "pref_header_route");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity activity = controller.get();
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_ROUTE_TYPE").performClick();
        tap(activity, "1");
        // The row is tapped, and the activity is then paused, stopped and its state saved before
        // the 300 ms close runs. The delayed close therefore fires while the activity is stopped,
        // when a fragment commit could not be done normally.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Advancing 400 ms runs the pending close during the stopped state.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // On return the list must already be gone and the route screen shown again, with the
        // picked type still stored.
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(RouteSettingsFragment.class, shown(activity).getClass());
        assertEquals(1, RouteSettingsFragment.getRouteType(activity));
    }

    @Test
    public void avoidTollsHoldsOnlyWhileMinimizeTollsIsOn() {
        // The click order matters: avoid-tolls is turned on only after minimize-tolls is on.
        SettingsActivity activity = open("pref_header_route");
        PreferenceFragmentCompat route = (PreferenceFragmentCompat) shown(activity);
        route.findPreference("PREFS_MINIMIZE_TOLLS").performClick();
        route.findPreference("PREFS_AVOID_TOLLS").performClick();
        assertTrue(SettingsPrefs.isAvoidTolls(activity));
        // Turning minimize-tolls off again must clear both the switch and the stored avoid-tolls
        // flag.
        route.findPreference("PREFS_MINIMIZE_TOLLS").performClick();
        assertFalse(((SwitchPreferenceCompat) route.findPreference("PREFS_AVOID_TOLLS")).isChecked());
        assertFalse(SettingsPrefs.isAvoidTolls(activity));
    }

    @Test
    public void hazmatClassPickedIsTheVehicleHazmatClass() {
        SettingsActivity activity = open("pref_header_hazmat");
        // The hazmat header opens its list directly, with no parent screen on the back stack.
        pick(activity, "3");
        // The picked class is read back through the stored US vehicle, so the list writes into the
        // vehicle record.
        assertEquals(3, VehiclePreferenceFragment.readUsVehicle(activity).hazMatClass);
        // The closing list was the only screen the intent opened, and the test expects the whole
        // activity to finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoStartEnablesTheBootReceiverThatStartsTheApp() {
        SettingsActivity activity = openFromRoot("pref_header_general");
        ComponentName receiver = new ComponentName(activity, BootCompletedReceiver.class);
        PackageManager pm = activity.getPackageManager();
        // Before the switch is touched, the receiver has no explicit setting, so its manifest
        // default applies.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_AUTO_START").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        // Setting the package limits the query to this app's receivers.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName());
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(boot, 0);
        // The first resolved receiver is expected to be the boot receiver. Any other boot receiver
        // listed first in the manifest would make this fail.
        assertEquals(BootCompletedReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // The receiver is called directly with the application context, so the next started
        // activity is recorded on the application's shadow.
        new BootCompletedReceiver().onReceive(activity.getApplication(), boot);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void voiceExampleIsSpokenOnlyWhileVoiceIsOn() {
        // Creating and starting the service sets the static engine that TextToSpeechService.tts
        // exposes, which the voice screen speaks through.
        Robolectric.buildService(TextToSpeechService.class, new Intent()).create().startCommand(0, 1);
        // Robolectric never calls the init listener by itself. Reporting SUCCESS here marks the
        // engine as ready, so speak calls reach the shadow.
        shadowOf(TextToSpeechService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SettingsActivity activity = openFromRoot("pref_header_voice");
        PreferenceFragmentCompat voice = (PreferenceFragmentCompat) shown(activity);
        // With voice at its default, the example click speaks the example string.
        voice.findPreference("PREFS_SPEECH_EXAMPLE").performClick();
        assertEquals(activity.getString(R.string.pref_text_to_speech_example), shadowOf(TextToSpeechService.tts).getLastSpokenText());

        // Clearing the last text means a null result below shows that nothing new was spoken, not
        // that the earlier text was replaced.
        shadowOf(TextToSpeechService.tts).clearLastSpokenText();
        // This click flips the voice switch off, since the first example click spoke.
        voice.findPreference("PREFS_USE_TTS").performClick();
        voice.findPreference("PREFS_SPEECH_EXAMPLE").performClick();
        assertNull(shadowOf(TextToSpeechService.tts).getLastSpokenText());
    }

    @Test
    public void sideMenuShortcutAssignedFromItsList() {
        SettingsActivity activity = openFromRoot("pref_header_side_menu");
        // opening the screen keeps the drawer's items shown (the switches' defaults match the code's)
        assertTrue(SettingsPrefs.isSideMenuItemEnabled(activity, R.id.action_nav_satellite));
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_ASSIGN_SHORTCUT_1").performClick();
        ShadowLooper.idleMainLooper();
        // The shortcut row opens a separate list screen, which is closed after the pick.
        assertEquals(ShortcutFragment.class, shown(activity).getClass());
        // "1" is the row value whose label is expected below. The delayed close returns to the
        // side-menu screen.
        pick(activity, "1");
        assertEquals(SideMenuPreferencesFragment.class, shown(activity).getClass());
        assertEquals(activity.getString(R.string.pref_shortcuts_hazmat), SettingsPrefs.getShortcutLabel(activity, R.id.action_nav_shortcut1));
    }

    @Test
    public void loadBoardEquipmentTypePickedFromItsList() {
        SettingsActivity activity = open("pref_header_trulos");
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_TRULOS_EQUIPMENT_TYPE_SCREEN").performClick();
        ShadowLooper.idleMainLooper();
        pick(activity, "van");
        assertEquals("van", TrulosPrefsFragment.getEquipmentType(activity));
        // The summary of the parent row shows the raw stored value, not a translated label.
        assertEquals("van", ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_TRULOS_EQUIPMENT_TYPE_SCREEN").getSummary());
    }
    @Test
    public void gasStationWarningAlsoShowsGasStations() {
        SettingsActivity activity = open("pref_header_driving_assists");
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_WARN_POIS_NEARBY").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PoiWarningsFragment.class, shown(activity).getClass());
        // Before the warning switch is touched, the POI category is not enabled for display.
        assertFalse(PoiSettingsFragment.isPoiEnabled(activity, 5540, null));
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_WARN_GAS_STATIONS_NEARBY").performClick();
        // Turning on the gas-station warning also enables that POI category for display, so warned
        // stations are also shown.
        assertTrue(PoiSettingsFragment.isPoiEnabled(activity, 5540, null));
    }
    @Test
    public void upOnTheVehicleScreenWithUnsavedChangesAsksToSaveFirst() {
        // A stored US vehicle id and label make the vehicle screen load an existing vehicle, so
        // editing it counts as an unsaved change.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("PREFS_VEHICLE_ID_US", 1L).putString("PREFS_VEHICLE_LABEL_US", "Day cab").apply();
        SettingsActivity activity = openFromRoot("pref_header_vehicle");
        ((PreferenceFragmentCompat) shown(activity)).findPreference("PREFS_5THWHEEL_US").performClick();
        // Up is sent as the home menu item, the way the action bar delivers it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the unsaved-changes prompt shows", prompt != null && prompt.isShowing());
        // The prompt must appear instead of leaving, so the vehicle screen is still shown.
        assertEquals(VehiclePreferenceFragment.class, shown(activity).getClass());
    }

    /** Runs queued work off the main thread, as the job scheduler does (the account job refuses the UI thread). */
    static void offMainThread(AccountJobIntentService service, Intent work) throws InterruptedException {
        Thread thread = new Thread(() -> service.onHandleWork(work));
        thread.start();
        thread.join();
    }

    @Test
    public void aboutRegisterAsksTheServerWhetherThisDeviceMayRegister() throws Exception {
        AppServer server = TestApp.startServer();
        try {
            SettingsActivity activity = openFromRoot("pref_header_about");
            AccountJobIntentService account = Robolectric.setupService(AccountJobIntentService.class);
            PreferenceFragmentCompat about = (PreferenceFragmentCompat) shown(activity);
            about.findPreference("PREFS_ABOUT_REGISTER").performClick();
            // Taking by the full action returns the job queued by the register click, and runs it
            // on a worker thread.
            offMainThread(account, ShadowWorkQueue.take(ACCOUNT + ".action.get_is_registration_required"));
            ShadowLooper.idleMainLooper();
            // With no order on the server for this device, the reply shows the not-subscribed
            // toast.
            assertEquals(activity.getString(R.string.warning_registration_not_subscribed), ShadowToast.getTextOfLatestToast());

            // The order's serial is the repository's hash of "ttt", the serial the server is
            // expected to match for this device.
            server.addOrder("GPA.1", "a@b.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
            about.findPreference("PREFS_ABOUT_REGISTER").performClick();
            offMainThread(account, ShadowWorkQueue.take(ACCOUNT + ".action.get_is_registration_required"));
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Now that a matching order exists, the same click shows a dialog instead of the
            // toast.
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.flavors_warning_registration_body),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for the
            // next test.
            server.stop();
        }
    }
}
