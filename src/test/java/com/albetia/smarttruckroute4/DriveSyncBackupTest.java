/*
 * Tests the sign-in step of favourites sync and the odometer backup. The settings switch or the
 * odometer screen's backup queues a job, which is taken from ShadowWorkQueue and run directly on
 * the test thread. The sign-in activity it starts is answered with an OK or a cancelled result. OK
 * must sign the account in and queue the same job again. Cancelling turns the switch back off and
 * queues nothing. The odometer switch in settings must also close its spinner once the job's
 * result comes back.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drive sync of favourites and Drive backup of the odometers, up to the Drive calls (Google's
 * servers cannot be reached here): nobody signed in means the sign-in is asked for and nothing is
 * sent; after sign-in the job is queued again for that account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class DriveSyncBackupTest {
    /**
     * The action the sign-in activity is started with; the tests compare the started intent
     * against it.
     */
    static final String SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    @Before
    public void setUp() {
        ShadowWorkQueue.work.clear();
    }

    @After
    public void tearDown() {
        // Signing out after each test makes getLastSignedInAccount null again, which the cancel
        // and odometer tests check for.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null).signOut();
    }

    static Intent signedIn(String email) {
        // The sign-in result carries only the account name under KEY_ACCOUNT_NAME. The tests
        // expect the account read back afterwards to carry that name.
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
    }

    @Test
    public void favoritesSyncAsksForSignInThenSyncsForTheSignedInAccount() {
        SettingsActivity activity = SettingsActivityTest.openFromRoot("pref_header_general");
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) SettingsActivityTest.shown(activity);
        ((SwitchPreferenceCompat) general.findPreference("PREFS_USE_SYNC_FAVORITES")).performClick();
        Intent sync = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync");
        assertNotNull(sync);

        // With nobody signed in, the job only starts sign-in from the settings activity.
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(sync);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SIGN_IN, signIn.intent.getAction());

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn("driver@mail.example"));
        // An OK result must queue sync again for the account that just signed in.
        assertNotNull(ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync"));
        assertEquals("driver@mail.example", GoogleSignIn.getLastSignedInAccount(activity).getAccount().name);
    }

    @Test
    public void cancelledSignInTurnsFavoritesSyncBackOffAndQueuesNothing() {
        SettingsActivity activity = SettingsActivityTest.openFromRoot("pref_header_general");
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) SettingsActivityTest.shown(activity);
        SwitchPreferenceCompat sync = general.findPreference("PREFS_USE_SYNC_FAVORITES");
        sync.performClick();
        Robolectric.setupService(GeoPlacesJobIntentService.class).onHandleWork(
                ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync"));
        ShadowLooper.idleMainLooper();

        // A cancelled result arrives with no data intent, as when the driver backs out of sign-in.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, sync.isChecked());
        assertNull(ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync"));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void odometerSyncSwitchedOnInGeneralSettingsClosesItsSpinnerOnTheSyncResult() {
        SettingsActivity activity = SettingsActivityTest.openFromRoot("pref_header_general");
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) SettingsActivityTest.shown(activity);
        ((SwitchPreferenceCompat) general.findPreference("PREFS_USE_SYNC_ODOMETER")).performClick();
        // The spinner is the newest dialog right after the click and must stay showing until the
        // job's result comes back.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        Intent enable = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.enable_sync");
        assertNotNull("enable_sync queued", enable);

        Robolectric.setupService(TripStatsJobIntentService.class).onHandleWork(enable);
        ShadowLooper.idleMainLooper();
        // The job's result closes the spinner even without a signed-in account. Favourites sync
        // stays off, so the odometer switch does not turn it on.
        assertFalse("the spinner is gone", spinner.isShowing());
        assertFalse(((SwitchPreferenceCompat) general.findPreference("PREFS_USE_SYNC_FAVORITES")).isChecked());
    }

    @Test
    public void odometerBackupAsksForSignInThenEnablesForTheSignedInAccount() {
        OdometerReportActivity activity = Robolectric.buildActivity(OdometerReportActivity.class).setup().get();
        // Clears work the activity queued while starting, so the take below finds only what
        // confirming the backup queues.
        ShadowWorkQueue.work.clear();
        shadowOf(activity).clickMenuItem(R.id.action_backup_odo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent enable = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.enable_sync");
        assertNotNull(enable);

        Robolectric.setupService(TripStatsJobIntentService.class).onHandleWork(enable);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SIGN_IN, signIn.intent.getAction());
        // Sign-in is still pending, so there is no account, and getDriveService would return null
        // at this point.
        assertNull("nobody signed in: no Drive client", GoogleSignIn.getLastSignedInAccount(activity));

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn("driver@mail.example"));
        // An OK result must queue enable_sync again for the signed-in account.
        assertNotNull(ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.enable_sync"));
        assertEquals("driver@mail.example", GoogleSignIn.getLastSignedInAccount(activity).getAccount().name);
    }
}
