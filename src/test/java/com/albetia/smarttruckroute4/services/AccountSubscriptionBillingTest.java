/*
 * Exercises the account, purchase, activation and registration flows of AccountJobIntentService
 * against the in-process AppServer and a BillingClient whose purchases each test sets. Screens and
 * dialogs enqueue work into the shadowed work queue; a test takes the intent of one action, runs
 * it on a worker thread through run(), then idles the main looper so the broadcasts and dialogs it
 * causes appear. Every broadcast on the service's base action is collected in results, in arrival
 * order, for tests that check result codes. This device's identity is the hashed serial from
 * RouteRepository, which tests write onto server orders to mark them as belonging here and read
 * back to see whether an order moved to this device.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.ActivationActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.TestApp;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.teltavex.RouteRepository;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class AccountSubscriptionBillingTest {
    /**
     * Base of the broadcast action, of each queued action (BASE + ".action." + name) and of the
     * extras' keys.
     */
    static final String BASE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service";
    AppServer server;
    /**
     * Filled by the receiver registered in setUp; tests that run the service twice clear it so
     * index 0 is the newest broadcast.
     */
    final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowWorkQueue.work.clear();
        // Each test starts with no store purchases, so only a test that sets one sees a purchase.
        BillingClient.setPurchases("inapp", Collections.<Purchase>emptyList());
        server = AppServer.start();
        // Collects every broadcast on BASE into results, including ones the test does not check.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(BASE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Computed the same way on each call; restored and activated orders are expected to end up
     * carrying exactly this value.
     */
    static String serial() {
        return RouteRepository.getInstance2().getHashedSerial("ttt");
    }

    /** Runs the queued work of this action off the main thread, as the job scheduler would, then delivers its broadcasts. */
    static void runQueued(String action) throws Exception {
        // take removes the queued intent of that action; null means the screen never asked for it,
        // and the assertion names the action.
        Intent intent = ShadowWorkQueue.take(BASE + ".action." + action);
        assertNotNull("no queued " + action, intent);
        run(intent);
    }

    static void run(Intent intent) throws Exception {
        // A fresh service per run, so no state of an earlier run's instance carries over.
        AccountJobIntentService service = Robolectric.setupService(AccountJobIntentService.class);
        // One-slot array, because the lambda can only capture effectively final locals but must
        // record a failure.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                service.onHandleWork(intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // join comes before idling so the main looper only runs once the worker's broadcasts are
        // sent; a failure on the worker is rethrown as AssertionError so the test fails here.
        thread.start();
        thread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        ShadowLooper.idleMainLooper();
    }

    static AccountActivity openAccount() throws Exception {
        // setup() runs the activity through create to resume, which queues a get_account request;
        // running it fills in the status views.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        runQueued("get_account");
        return activity;
    }

    static String text(AccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest dialog's message, or its title when the message view is missing or empty,
     * so title-only dialogs can be checked the same way.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && message.getText().length() > 0 ? message.getText().toString()
                : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Clicks a button of the dialog on screen; an alert dialog hands the click on through the main looper. */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the dialog's listener, so what it enqueues or shows is visible to the test's
        // next step.
        ShadowLooper.idleMainLooper();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void accountScreenShowsTheStatusOfTheOrderStore() throws Exception {
        AccountActivity activity = openAccount();
        // With no order on the server, the status reads none and the email row is hidden.
        assertTrue(text(activity, R.id.account_status).contains(string(R.string.pref_account_status_none)));
        assertEquals(View.GONE, activity.findViewById(R.id.account_email).getVisibility());

        // addOrder returns the order; setting its serial ties it to this device before the screen
        // is reopened.
        server.addOrder("GPA.100", "driver@example.com", false).serial = serial();
        // A new activity and a new get_account run, so the earlier screen's views are not reused.
        activity = openAccount();
        assertTrue(text(activity, R.id.account_status).contains(string(R.string.pref_account_status_active)));
        assertTrue(text(activity, R.id.account_email).contains("driver@example.com"));
        assertTrue(text(activity, R.id.account_order).contains("GPA.100"));
        assertEquals(string(R.string.pref_account_extend), text(activity, R.id.account_purchase));
        String ends = server.orders.get("GPA.100").date;
        // Quantity 364 chooses the plural form and is also its first format argument, followed by
        // the formatted time and date of the order's date field; this only matches if AppServer
        // sets a new order's end that far ahead.
        assertEquals(activity.getResources().getQuantityString(R.plurals.pref_account_expires_in, 364, 364,
                MapUtils.formatTime(ends), MapUtils.formatDate(ends)), text(activity, R.id.account_expire));
    }

    @Test
    public void expiredTrialAndExpiredOrderShowExpired() throws Exception {
        // Third argument true gives the trial order; both it and the paid order below are then
        // marked expired on the server.
        AppServer.Order trial = server.addOrder("T.1", "driver@example.com", true);
        trial.serial = serial();
        trial.expired = true;
        AccountActivity activity = openAccount();
        assertTrue(text(activity, R.id.account_status).contains(string(R.string.pref_account_status_expired)));
        // An expired trial hides the email row and offers a purchase, while the expired paid order
        // below keeps the email row visible.
        assertEquals(View.GONE, activity.findViewById(R.id.account_email).getVisibility());
        assertEquals(string(R.string.pref_account_purchase), text(activity, R.id.account_purchase));

        // Removes the trial so the next get_account sees only the paid order.
        server.orders.clear();
        server.addOrder("GPA.2", "driver@example.com", false).serial = serial();
        server.orders.get("GPA.2").expired = true;
        activity = openAccount();
        assertTrue(text(activity, R.id.account_status).contains(string(R.string.pref_account_status_expired)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_email).getVisibility());
    }

    @Test
    public void plansComeFromTheServerAndTheStoreSellsNone() throws Exception {
        AccountActivity activity = openAccount();
        ShadowLooper.idleMainLooper();
        // The purchase button asks the service for product SKUs; none of the server's plans is
        // sold by the store, so a no-SKU warning shows and no order is created.
        activity.findViewById(R.id.account_purchase).performClick();
        runQueued("get_product_skus");
        ShadowLooper.idleMainLooper();
        assertEquals(string(R.string.warning_no_sku), dialogMessage());
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void storePurchaseIsVerifiedOnceThenTheAccountIsActive() throws Exception {
        String json = "{\"orderId\":\"GPA.777\",\"productId\":\"sub_yearly\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0,"
                + "\"acknowledged\":true,\"obfuscatedProfileId\":\"" + serial() + "\"}";
        BillingClient.setPurchases("inapp", Collections.singletonList(new Purchase(json, "sig")));
        openAccount();
        ShadowLooper.idleMainLooper();
        // Opening the account with a store purchase queues a subscribe request; it is taken, not
        // run through runQueued, so the same intent can be run twice.
        Intent subscribe = ShadowWorkQueue.take(BASE + ".action.subscribe");
        assertNotNull(subscribe);
        run(subscribe);
        assertEquals(string(R.string.pref_account_activate_success), dialogMessage());
        assertNotNull(server.orders.get("GPA.777"));
        assertEquals(serial(), server.orders.get("GPA.777").serial);

        results.clear();
        run(subscribe);
        // The repeated run must broadcast result -6 rather than the first run's success; the
        // default 1 would show the extra was missing.
        assertEquals(-6, results.get(0).getIntExtra(BASE + ".extra_subscribe_result", 1));
    }

    @Test
    public void restoreByPhoneTransfersTheOrderOrSaysNotFound() throws Exception {
        AppServer.Order order = server.addOrder("GPA.5", "driver@example.com", false);
        // The phone number a restore must match to find this order.
        order.phone = "5551234";
        AccountActivity activity = openAccount();
        activity.findViewById(R.id.account_restore).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("5550000");
        // A wrong number first: the server finds no order, so the order's serial stays null.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runQueued("restore_account");
        assertEquals(string(R.string.pref_account_restore_result_not_found), dialogMessage());
        assertNull(order.serial);

        // Confirming the not-found dialog leads to the phone prompt again, taken below as the
        // latest dialog.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("5551234");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runQueued("restore_account");
        assertEquals(string(R.string.pref_account_restore_result_success), dialogMessage());
        assertEquals(serial(), order.serial);
    }

    @Test
    public void reactivationLinkRestoresByEmailAndOrder() throws Exception {
        AppServer.Order order = server.addOrder("GPA.6", "driver@example.com", false);
        // The link's path carries the order id then the email; the activity asks for confirmation
        // before queuing restore_account.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smarttruckroute.reactivation://reactivate/GPA.6/driver@example.com"));
        Robolectric.buildActivity(ActivationActivity.class, link).setup();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runQueued("restore_account");
        assertEquals(string(R.string.pref_account_restore_result_success), dialogMessage());
        assertEquals(serial(), order.serial);
    }

    @Test
    public void activationLinkActivatesTheOrder() throws Exception {
        AppServer.Order order = server.addOrder("GPA.9", "driver@example.com", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smarttruckroute.activation://activate/GPA.9/driver@example.com"));
        Robolectric.buildActivity(ActivationActivity.class, link).setup();
        // Takes and discards a get_account request this launch queues; only activate_account is
        // run here.
        ShadowWorkQueue.take(BASE + ".action.get_account");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runQueued("activate_account");
        assertEquals(string(R.string.pref_account_activate_success), dialogMessage());
        assertEquals(serial(), order.serial);
    }

    @Test
    public void orderOfAnotherDeviceIsNotActivatedHere() throws Exception {
        AppServer.Order order = server.addOrder("GPA.10", "driver@example.com", false);
        // A serial of some other device: activation must fail and leave the order's serial
        // unchanged.
        order.serial = "other-device";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smarttruckroute.activation://activate/GPA.10/driver@example.com"));
        Robolectric.buildActivity(ActivationActivity.class, link).setup();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runQueued("activate_account");
        assertEquals(string(R.string.warning_subscribe_failed), dialogMessage());
        assertEquals("other-device", order.serial);
    }

    /** Launches the app with its location service bound, as Android binds it, so the start-up checks run. */
    static ActivityController<MainActivity> launchController() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        LocationUpdateService location = Robolectric.setupService(LocationUpdateService.class);
        Intent bind = new Intent(app, LocationUpdateService.class);
        // Registers the binder returned by onBind under the service's component, so bindService on
        // the application connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdateService.class), location.onBind(bind));
        return TestApp.launch();
    }

    /** Lets the main looper run until the view shows this text, for at most two seconds (cursor loaders load on their own threads). */
    static String awaitText(TextView view, String text) throws InterruptedException {
        // 40 rounds of 50 ms give the two-second cap; the text is returned either way, so a
        // caller's assertEquals shows the last value seen.
        for (int i = 0; i < 40 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    static MainActivity launchBound() {
        return launchController().get();
    }

    @Test
    public void startupTellsAnUnsubscribedDeviceThatASubscriptionIsRequired() throws Exception {
        launchBound();
        // Start-up queues get_account; with no order for this device, the subscription-required
        // dialog follows.
        runQueued("get_account");
        assertTrue(dialogMessage().startsWith("A subscription is required to create a route."));
    }

    @Test
    public void startupAsksASubscribedDeviceToRegisterItsPhone() throws Exception {
        server.addOrder("GPA.4", "driver@example.com", false).serial = serial();
        launchBound();
        runQueued("get_account");
        // For a subscribed device, start-up goes on to ask whether registration is required, then
        // shows the registration prompt.
        runQueued("get_is_registration_required");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.warning_registration_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.text)).setText("3125550100");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Submitting the number queues set_registration_status; the server stores the phone and
        // the app records the user as registered with value 1.
        runQueued("set_registration_status");
        assertEquals("3125550100", server.orders.get("GPA.4").phone);
        assertEquals(Integer.valueOf(1), SettingsPrefs.getUserRegistered(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void registrationCheckSaysUnsubscribedOrAlreadyRegistered() throws Exception {
        // Request code 253 must come back unchanged in the result broadcast.
        AccountJobIntentService.enqueueCheckRegistration(RuntimeEnvironment.getApplication(), 253);
        runQueued("get_is_registration_required");
        // No order for this device gives 404; the default 0 would show the extra was missing.
        assertEquals(404, results.get(0).getIntExtra(BASE + ".extra_is_registration_required_result", 0));
        assertEquals(253, results.get(0).getIntExtra(BASE + ".extra_request_code", 0));

        server.addOrder("GPA.8", "driver@example.com", false).serial = serial();
        // A subscribed serial that already has a phone gives 401 in the second broadcast, index 1
        // of results.
        server.phones.put(serial(), "3125550100");
        AccountJobIntentService.enqueueCheckRegistration(RuntimeEnvironment.getApplication(), 253);
        runQueued("get_is_registration_required");
        assertEquals(401, results.get(1).getIntExtra(BASE + ".extra_is_registration_required_result", 0));
    }

    @Test
    public void notificationsMenuShowsTheTrialReminder() throws Exception {
        // A trial order for this device; the notifications menu must show its reminder with a
        // renew button.
        server.addOrder("T.3", "driver@example.com", true).serial = serial();
        MainActivity main = launchBound();
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        runQueued("get_alert_notifications");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trial", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Your trial ends soon", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(string(R.string.action_renew), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
