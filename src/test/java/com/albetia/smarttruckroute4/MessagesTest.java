/*
 * Robolectric tests of messaging and contact features: a push message stored as unread, counted on
 * the map's mail badge and read from the nav panel; the support menu's SMS, email, feedback and
 * manual entries; the toolbar's help and manual items; and the About settings screen. Work the app
 * queues is recorded by ShadowWorkQueue. run takes one messaging job by action, executes it on a
 * separate thread as the job scheduler would, and then idles the main looper for its results.
 * unreadCount queries the messaging content provider directly, awaitText waits for a view's text,
 * and pick drives list dialogs; MainActivityStateTest calls run as well.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.firebase.messaging.RemoteMessage;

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

import java.util.Collections;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import app.route.map.MapUtils;
import app.teltavex.FirebaseMessagingContract.FirebaseMessagingColumns;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Messages to and from the app: the unread badge and reading from the mail button; support, help and the About links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MessagesTest {
    /**
     * Action prefix of the messaging job service; run appends names such as insert_new_message and
     * query_unread_message.
     */
    static final String FIREBASE = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.action.";
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the queued messaging work with this action off the main thread, as the job scheduler does. */
    static void run(String action) throws InterruptedException {
        Intent work = ShadowWorkQueue.take(FIREBASE + action);
        // The queue's contents are the failure message, so a missing job shows what was queued
        // instead.
        assertNotNull(ShadowWorkQueue.work.toString(), work);
        FirebaseJobIntentService service = Robolectric.setupService(FirebaseJobIntentService.class);
        // The work runs on its own thread and join waits for it, so it has finished before the
        // looper handles what it posted.
        Thread thread = new Thread(() -> service.onHandleWork(work));
        thread.start();
        thread.join();
        ShadowLooper.idleMainLooper();
    }

    static int unreadCount() {
        // The query_unread path under the messages URI selects unread rows; only _id is fetched
        // because just the row count is used, and try-with-resources closes the cursor.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                FirebaseMessagingColumns.CONTENT_URI.buildUpon().appendPath("query_unread").build(), new String[]{"_id"}, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Lets the main looper run until the view shows this text (cursor loaders load on their own threads). */
    static String awaitText(TextView view, String text) throws InterruptedException {
        // Polls at most 40 × 50 ms = 2 s and returns the text last seen, so the caller's assert
        // shows the actual value on a timeout.
        for (int i = 0; i < 40 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    @Test
    public void unreadMessageIsCountedOnTheMapAndReadFromTheMailButton() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(null, "/topics/com.albetia", "m-7", null,
                Collections.singletonMap("tt_message", "Scale house closed at MM 120"), 1_765_000_000_000L, 3600));
        run("insert_new_message");
        // Exactly one unread message is stored after the insert work.
        assertEquals(1, unreadCount());

        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        TextView badge = main.findViewById(R.id.map_mail);
        // With one unread message and none read before, the badge shows the first-time plural for
        // quantity 1.
        String firstMessage = main.getResources().getQuantityString(R.plurals.map_action_mail_first_time, 1);
        assertEquals(firstMessage, awaitText(badge, firstMessage));
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_mail_container).getVisibility());

        // The queue is cleared so that run finds the query started by the mail button and not
        // earlier work.
        ShadowWorkQueue.work.clear();
        main.navPanelFragment.getView().findViewById(R.id.nav_mail_container).performClick();
        run("query_unread_message");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Scale house closed at MM 120"));
        // Reading the message from the dialog marks it read, so the unread count drops to 0.
        assertEquals("the message is read", 0, unreadCount());
        // The default of true makes a missing key fail, so the flag must have been written as
        // false.
        assertFalse(MapUtils.getAppPreferences(main).getBoolean("PREFS_FIRST_MESSAGE", true));
        // Once the message is read the badge empties and its container hides.
        assertEquals("", awaitText(badge, ""));
        assertEquals(View.GONE, main.findViewById(R.id.map_mail_container).getVisibility());
    }

    /** Picks an option of the list dialog showing last; returns the activity it starts. */
    static Intent pick(Activity activity, int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position is also passed as the row id; no row view is given.
        dialog.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
        // Returns null if the pick started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void supportHelpAndManualFromTheToolbar() {
        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        String serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // Any activity started at launch is taken out first, so later getNextStartedActivity calls
        // see only what the menu starts.
        shadowOf(main).getNextStartedActivity();

        shadowOf(main).clickMenuItem(R.id.action_support);
        // Option 0 is an SMS to the app's number with the hashed serial in the body.
        Intent sms = pick(main, 0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:" + main.getString(R.string.app_sms), sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(serial));

        shadowOf(main).clickMenuItem(R.id.action_support);
        // The intent started by option 1 wraps the email intent in EXTRA_INTENT; the email carries
        // the serial too.
        Intent email = pick(main, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.app_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(serial));

        shadowOf(main).clickMenuItem(R.id.action_support);
        // Option 4 opens the manual PDF, the same link the toolbar's manual item opens below.
        assertEquals(main.getString(R.string.flavors_app_website_manual_pdf), pick(main, 4).getDataString());

        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.app_website_help), help.getDataString());
        shadowOf(main).clickMenuItem(R.id.action_manual);
        assertEquals(main.getString(R.string.flavors_app_website_manual_pdf), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutScreenContactWebsiteTermsAndTellAFriend() {
        SettingsActivity settings = SettingsActivityTest.openFromRoot("pref_header_about");
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) SettingsActivityTest.shown(settings);
        // Any activity started while opening settings is taken out first.
        shadowOf(settings).getNextStartedActivity();

        about.findPreference("PREFS_ABOUT_CONTACT").performClick();
        Intent email = pick(settings, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.app_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        about.findPreference("PREFS_ABOUT_VISIT").performClick();
        Intent site = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(settings.getString(R.string.app_website), site.getDataString());

        about.findPreference("PREFS_ABOUT_TOS").performClick();
        // The terms open in a dialog rather than in another activity.
        TextView terms = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(R.string.pref_tos_body), terms.getText().toString());

        about.findPreference("PREFS_ABOUT_TELL_A_FRIEND").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.pref_tell_a_friend_mail_body), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The mail intent's selector is a bare mailto: URI, which limits the apps the chooser
        // offers to those that handle mail.
        assertEquals("mailto:", mail.getSelector().getDataString());
    }

    @Test
    public void inAppFeedbackIsNotSentEmpty() {
        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_support);
        // Option 2 opens the in-app feedback dialog, prefilled with a template that starts with
        // the phone field label.
        pick(main, 2);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = feedback.findViewById(R.id.text);
        String template = text.getText().toString();
        assertTrue(template, template.startsWith(main.getString(R.string.pref_contact_mail_field_phone)));
        text.setText("");
        // Sending empty text must keep the dialog open and put the template back.
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(feedback.isShowing());
        assertEquals(template, text.getText().toString()); // refilled, nothing sent

        text.setText("Route avoided the low bridge, thanks");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Non-empty text is accepted and the dialog closes.
        assertFalse(feedback.isShowing());
    }
}
