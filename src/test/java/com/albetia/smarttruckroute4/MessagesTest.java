package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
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

import app.route.map.MapUtils;
import app.teltavex.FirebaseMessagingContract.FirebaseMessagingColumns;
import server.AppServer;

/** Messages pushed to the app: the unread badge on the map, and reading them from the mail button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MessagesTest {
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
        assertNotNull(ShadowWorkQueue.work.toString(), work);
        FirebaseJobIntentService service = Robolectric.setupService(FirebaseJobIntentService.class);
        Thread thread = new Thread(() -> service.onHandleWork(work));
        thread.start();
        thread.join();
        ShadowLooper.idleMainLooper();
    }

    static int unreadCount() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                FirebaseMessagingColumns.CONTENT_URI.buildUpon().appendPath("query_unread").build(), new String[]{"_id"}, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Lets the main looper run until the view shows this text (cursor loaders load on their own threads). */
    static String awaitText(TextView view, String text) throws InterruptedException {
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
        assertEquals(1, unreadCount());

        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        TextView badge = main.findViewById(R.id.map_mail);
        String firstMessage = main.getResources().getQuantityString(R.plurals.map_action_mail_first_time, 1);
        assertEquals(firstMessage, awaitText(badge, firstMessage));
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_mail_container).getVisibility());

        ShadowWorkQueue.work.clear();
        main.navPanelFragment.getView().findViewById(R.id.nav_mail_container).performClick();
        run("query_unread_message");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Scale house closed at MM 120"));
        assertEquals("the message is read", 0, unreadCount());
        assertFalse(MapUtils.getAppPreferences(main).getBoolean("PREFS_FIRST_MESSAGE", true));
        assertEquals("", awaitText(badge, ""));
        assertEquals(View.GONE, main.findViewById(R.id.map_mail_container).getVisibility());
    }
}
