/*
 * Tests the map screen's controls that start further work: the mail badge, the route-type
 * reminder, the route-to intent, and refreshing load boards into markers. setUp starts a server,
 * clears the shadowed work queue and sets the day/night preferences. tearDown stops the server,
 * closes the RouteRepository database and nulls its singleton. Jobs are taken from the queue and
 * run by hand. Load-board jobs go through runLoadBoardWork, which runs them on a separate thread
 * and idles the main looper after each.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.RouteJobIntentServiceTest;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import app.teltavex.RouteRepository;
import server.AppServer;

/** Controls and calls of the map screen that start first-commit work: the mail badge, the route reminders, the route-to action and the load board. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class MainActivityJoinsTest {
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        // Both preferences are set before any launch, so every test starts the map from the same
        // theme settings.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        server.stop();
        // The database is closed and then the instance field is nulled, so the closed repository
        // does not carry over into the next test.
        RouteRepository.getInstance2().database.close();
        RouteRepository.instance = null;
    }

    static MainActivity launch() {
        // Binds the location service before the main screen launches.
        MainActivityLinksTest.bindLocationService();
        return TestApp.launch().get();
    }

    /** Runs the queued load-board jobs, and those they queue, off the main thread, as the job scheduler does. */
    static void runLoadBoardWork() throws InterruptedException {
        // The loop re-reads the queue size on every pass, so jobs queued by a job that just ran
        // are reached too. The i-- after a removal keeps the index on the item that moved into the
        // freed slot. For example, with [other, T1, T2], T1 is removed at i = 1, i drops to 0, and
        // the next pass reads T2 at i = 1.
        for (int i = 0; i < ShadowWorkQueue.work.size(); i++) {
            Intent work = ShadowWorkQueue.work.get(i);
            // Jobs meant for other services stay in the queue.
            if (!work.getComponent().getClassName().equals(TrulosJobIntentService.class.getName())) continue;
            ShadowWorkQueue.work.remove(i--);
            TrulosJobIntentService service = Robolectric.setupService(TrulosJobIntentService.class);
            // The job runs on a new thread that is joined before the looper idles. By then it has
            // finished, and whatever it posted to the main thread gets delivered.
            Thread thread = new Thread(() -> service.onHandleWork(work));
            thread.start();
            thread.join();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void mailBadgeOnTheMapOpensTheUnreadMessage() throws Exception {
        // A received push message carries the mail text in its data map. The job it queues,
        // insert_new_message, is run next.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(null, "/topics/com.albetia", "m-8", null,
                Collections.singletonMap("tt_message", "Bridge on US 41 closed"), 1_765_000_000_000L, 3600));
        MessagesTest.run("insert_new_message");
        MainActivity main = launch();
        // The expected badge text is the plural string for a count of 1.
        String firstMessage = main.getResources().getQuantityString(R.plurals.map_action_mail_first_time, 1);
        assertEquals(firstMessage, MessagesTest.awaitText(main.findViewById(R.id.map_mail), firstMessage));

        // Clearing before the tap leaves query_unread_message as the job to run.
        ShadowWorkQueue.work.clear();
        main.findViewById(R.id.map_mail_container).performClick();
        MessagesTest.run("query_unread_message");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Bridge on US 41 closed"));
    }

    @Test
    public void fastestRouteTypeIsRemindedUntilDoNotRemind() {
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFS_ROUTE_TYPE", Integer.toString(Route.TYPE_TRUCK_QUICKEST)).apply();
        launch();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(reminder);
        assertTrue(((TextView) reminder.findViewById(android.R.id.message)).getText().toString().contains("not on Bus Quickest"));

        // After the neutral button closes the reminder, a second launch shows no newer dialog: the
        // latest dialog is still this one.
        reminder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(reminder.isShowing());
        launch();
        assertEquals(reminder, ShadowDialog.getLatestDialog());
    }

    @Test
    public void routeToActionRoutesFromTheFixToThePickedPlace() throws Exception {
        // The server gets an order whose serial equals the repository's hashed value for "ttt",
        // and the app goes online before launch.
        server.addOrder("GPA.16", "driver@mail.example", false).serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        TestApp.goOnline();
        // A location fix at TestApp's coordinates gives the route its start point.
        TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE);
        MainActivityLinksTest.bindLocationService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.albetia.smartbusroute4.route_to").setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        // The result is delivered between pause and resume, as it would be when the caller returns
        // from another screen.
        controller.pause();
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra(
                "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", RouteJobIntentServiceTest.place(RouteJobIntentServiceTest.END)));
        controller.resume();
        ShadowLooper.idleMainLooper();

        // The picked place is expected to queue a route job under MainActivityLinksTest.ROUTE; the
        // message reports when none was queued.
        Intent work = ShadowWorkQueue.take(MainActivityLinksTest.ROUTE);
        assertNotNull("no route queued", work);
        RouteJobIntentServiceTest.run(work);
        assertNotNull(main.routePolyline);
        // The route stored in the repository must end at the picked place's position.
        assertEquals(RouteJobIntentServiceTest.END, RouteRepository.getInstance2().getRoute().endPlace.position);
    }

    @Test
    public void refreshedLoadsNearTheCameraAppearAsMarkers() throws Exception {
        assertTrue(pickupShownAfterRefresh());
    }

    @Test
    public void refreshedLoadsOfTheChosenEquipmentAppearAsMarkers() throws Exception {
        // Same path as above, with the equipment preference set to "van".
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREFS_TRULOS_EQUIPMENT_TYPE", "van").apply();
        assertTrue(pickupShownAfterRefresh());
    }

    /** Refreshes the load board from the drawer, zooms in on Chicago; tells whether the van load's pickup shows. */
    boolean pickupShownAfterRefresh() throws Exception {
        MainActivity main = launch();
        // Drops the jobs queued during launch, so only the refresh work runs.
        ShadowWorkQueue.work.clear();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the drawer's handler directly with the refresh item.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_nav_refresh_loadboards));
        runLoadBoardWork();
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(41.85, -87.65), 11))); // the user zooms in on Chicago
        // The camera move and three seconds of looper time can queue more load-board jobs, which
        // the second runLoadBoardWork call runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        runLoadBoardWork();

        boolean pickupShown = false;
        // Uses exact LatLng equality with the camera target, and |= stays true once any marker
        // matches.
        for (Marker marker : main.googleMap.markers) pickupShown |= marker.getPosition().equals(new LatLng(41.85, -87.65));
        return pickupShown;
    }
}
