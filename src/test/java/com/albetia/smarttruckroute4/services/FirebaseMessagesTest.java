/*
 * Checks the push-message pipeline under Robolectric against a local AppServer. A message handed
 * to MyFirebaseMessagingService queues work, and runQueued drains that queue through
 * FirebaseJobIntentService. The tests then read the outcome from the unread-messages query, the
 * server's token map, app preferences, the posted notification and the main screen. setUp empties
 * the static ShadowWorkQueue.work list and starts a fresh server before each test, and tearDown
 * stops it, so no queued intent or server state carries from one test to the next.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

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

import java.util.Collections;

import app.route.map.MapUtils;
import app.teltavex.FirebaseMessagingContract.FirebaseMessagingColumns;
import app.teltavex.RouteRepository;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class FirebaseMessagesTest {
    /**
     * Appending "query_unread" to the messaging provider's URI selects only the messages not yet
     * read, which is how the tests see whether a push was stored and later marked read.
     */
    static final Uri UNREAD = FirebaseMessagingColumns.CONTENT_URI.buildUpon().appendPath("query_unread").build();
    AppServer server;

    @Before
    public void setUp() throws Exception {
        // The list is static and outlives a single test, so intents left by an earlier test would
        // otherwise be handled here.
        ShadowWorkQueue.work.clear();
        server = AppServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the queued messaging work off the main thread, as the job scheduler would. */
    static void runQueued() throws Exception {
        // The loop runs until the list is empty, so work queued while one intent is handled is
        // also processed before runQueued returns.
        while (!ShadowWorkQueue.work.isEmpty()) {
            Intent intent = ShadowWorkQueue.work.remove(0);
            FirebaseJobIntentService service = Robolectric.setupService(FirebaseJobIntentService.class);
            // A one-element array lets the lambda hand back what it caught, because captured
            // locals must be effectively final.
            Throwable[] failure = new Throwable[1];
            Thread thread = new Thread(() -> {
                try {
                    service.onHandleWork(intent);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            // join blocks until onHandleWork finishes, so the intents run one at a time and in the
            // order they were queued.
            thread.start();
            thread.join();
            // Rethrowing here turns a failure on the worker thread into a test failure instead of
            // losing it with that thread.
            if (failure[0] != null) throw new AssertionError(failure[0]);
            // Idling the main looper after each item runs whatever the job posted to the main
            // thread before the next intent is handled.
            ShadowLooper.idleMainLooper();
        }
    }

    static void push(String id, String text) throws Exception {
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The data map's single "tt_message" entry carries the text. The id argument becomes the
        // message id, and an empty one exercises the drop case.
        messaging.onMessageReceived(new RemoteMessage(null, "/topics/com.albetia", id, null,
                Collections.singletonMap("tt_message", text), 1_765_000_000_000L, 3600));
        runQueued();
    }

    static Cursor unread() {
        // Only "_id" is projected, with "_data93" as the sort order; callers close the cursor with
        // try-with-resources.
        return RuntimeEnvironment.getApplication().getContentResolver().query(UNREAD, new String[]{"_id"}, null, null, "_data93");
    }

    @Test
    public void messageWithoutIdIsDropped() throws Exception {
        push("", "no id");
        try (Cursor cursor = unread()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void newTokenIsRegisteredAndKeptOnSuccess() throws Exception {
        // The argument is never compared. The test instead requires that the server stored a
        // non-empty token for this device's hashed serial, and that the same token was saved in
        // preferences under FIREBASE_INSTANCE_ID_TOKEN.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("ignored");
        // Idling first lets anything onNewToken posted to the main thread run and queue its work,
        // which runQueued then drains.
        ShadowLooper.idleMainLooper();
        runQueued();
        String serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        String token = server.tokens.get(serial);
        assertTrue(token != null && !token.isEmpty());
        assertEquals(token, MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).getString("FIREBASE_INSTANCE_ID_TOKEN", null));
    }

    @Test
    public void notificationOpensTheMapWithTheMessage() throws Exception {
        ActivityController<MainActivity> main = AccountSubscriptionBillingTest.launchController();
        // Clearing after launch drops the work queued by activity start-up, so only the push's
        // work is run below.
        ShadowWorkQueue.work.clear();
        push("m-3", "Weigh station ahead");
        ShadowLooper.idleMainLooper();
        TextView badge = main.get().findViewById(R.id.map_mail);
        // The expected badge text is the plural string for a quantity of 1, and awaitText waits
        // until the badge shows it.
        String firstMessage = main.get().getResources().getQuantityString(R.plurals.map_action_mail_first_time, 1);
        assertEquals(firstMessage, AccountSubscriptionBillingTest.awaitText(badge, firstMessage));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.map_mail_container).getVisibility());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification("com.albetia.smartbusroute4", 1338);
        assertEquals("Weigh station ahead", notification.extras.getString(Notification.EXTRA_TEXT));
        // Handing the notification's saved content intent to the running activity as a new intent
        // acts like a tap. The runQueued after it processes the work that opening queues, which
        // shows the dialog and marks the message read.
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        runQueued();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Weigh station ahead"));
        try (Cursor cursor = unread()) {
            assertEquals("the message is read", 0, cursor.getCount());
        }
    }
}
