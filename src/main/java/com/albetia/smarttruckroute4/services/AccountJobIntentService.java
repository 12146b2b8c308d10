/*
 * Runs account and subscription requests on a background worker and reports their outcomes to the
 * app through local broadcasts. The static enqueue helpers build an Intent that carries an action
 * string and extras, then queue it under one fixed job id. onHandleWork picks a branch by action,
 * posts a form through UrlFetcher, parses the JSON reply and broadcasts the outcome with the
 * shared ACTION and an extra key specific to that request. The device is identified by
 * repository.getHashedSerial in most requests. restoreAccount serves both the restore action and
 * the account check, which falls back to it when a previously saved serial still has an account on
 * the server.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.BillingWrapper;
import app.billing.UrlFetcher;
import app.teltavex.AccountInfo;
import app.teltavex.AlertNotifications;
import app.teltavex.RouteRepository;
import app.teltavex.RouteSummary;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountJobIntentService extends JobIntentService {
    /**
     * Broadcast action used for every result this service sends; receivers tell the results apart
     * by which extra key is present, not by the action.
     */
    private static final String ACTION = "com.albetia.smartbusroute4.services.broadcast.account_intent_service";

    /**
     * Work actions that onHandleWork dispatches on; an Intent whose action matches none of them is
     * ignored without a broadcast.
     */
    private static final String ACTION_GET_ACCOUNT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_account";
    private static final String ACTION_RESTORE_ACCOUNT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.restore_account";
    private static final String ACTION_ACTIVATE_ACCOUNT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.activate_account";
    private static final String ACTION_GET_PRODUCT_SKUS = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_product_skus";
    private static final String ACTION_SUBSCRIBE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.subscribe";
    private static final String ACTION_GET_ALERT_NOTIFICATIONS = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_alert_notifications";
    private static final String ACTION_GET_IS_REGISTRATION_REQUIRED = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_is_registration_required";
    private static final String ACTION_SET_REGISTRATION = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.set_registration_status";
	
    /**
     * Extra keys for the inputs a queued Intent carries into onHandleWork.
     */
    private static final String PARAM_EMAIL = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_email";
    private static final String PARAM_PHONE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_phone";
    private static final String PARAM_ORDER_ID = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_orderid";
    private static final String PARAM_PURCHASE_DATA = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_purchase_data";
    private static final String PARAM_REFRESH = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_refresh";
    private static final String PARAM_REQUEST_CODE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_request_code";
    private static final String PARAM_REGISTRATION = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_registration";

    /**
     * Extra keys for the outputs placed on the ACTION broadcast; EXTRA_BUNDLE is the exception and
     * carries the subscribe input list inside a Bundle.
     */
    private static final String EXTRA_BUNDLE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra.bundle";
    private static final String EXTRA_RESTORE_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_restore_result";
    private static final String EXTRA_ACCOUNT_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_account_result";
    private static final String EXTRA_WAS_FROM_PHONE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_was_from_phone";
    private static final String EXTRA_ACTIVATE_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_activate_result";
    private static final String EXTRA_PRODUCT_SKUS_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_product_skus_result";
    private static final String EXTRA_SUBSCRIBE_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_subscribe_result";
    private static final String EXTRA_SUBSCRIBE_PURCHASE_DATA = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_subscribe_purchase_data";
    private static final String EXTRA_ALERT_NOTIFICATION_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_alert_notification_result";
    private static final String EXTRA_ALERT_NOTIFICATION_REFRESH_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_alert_notification_refresh_result";
    private static final String EXTRA_IS_REGISTRATION_REQUIRED_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_is_registration_required_result";
    private static final String EXTRA_SET_REGISTRATION_RESULT = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result";
    private static final String EXTRA_REQUEST_CODE = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_request_code";

    private static final String SERVER_HOST = "api.example";

    // result codes of the restore requests
    private static final int RETOK = 0;
    private static final int RETERROR = 2;
    private static final int RETNETWORK = 4;
    /**
     * The negative codes are chosen by restoreAccount from the server's "code" field, for example
     * 404 becomes RETNOTFOUND and 409 becomes RETUSED.
     */
    private static final int RETNOTFOUND = -3;
    private static final int RETENOTFOUND = -3;
    private static final int RETREVOKED = -4;
    private static final int RETEXPIRED = -5;
    private static final int RETUSED = -6;
    private static final int RETENOVALIDACCOUNTS = -7;
	
    public static final int DEFAULT_REQUEST_CODE = 0;

    /**
     * Queues the subscription check; no request code is put on the Intent, so the handler reads
     * its default of -1 and echoes that back in EXTRA_REQUEST_CODE.
     */
    public static void enqueueGetAccount(Context context) {
        final Context context2 = context.getApplicationContext();
        final Intent intent = new Intent(context2, AccountJobIntentService.class).setAction(ACTION_GET_ACCOUNT);
        // Every helper here passes the same job id, as JobIntentService requires for all work
        // queued to one service class; changing it in only one helper would break queuing.
        enqueueWork(context2, AccountJobIntentService.class, Integer.MAX_VALUE - 6000, intent);
    }

    /**
     * Packs the purchases into a Bundle under PARAM_PURCHASE_DATA; the subscribe branch reads them
     * back with getParcelableArrayList, so the elements must stay Parcelable.
     */
    public static void enqueueSubscribe(Context context, List<BillingWrapper.PurchaseData> list) {
        final Context context2 = context.getApplicationContext();
        final Intent intent = new Intent(context2, AccountJobIntentService.class).setAction(ACTION_SUBSCRIBE);
        intent.putExtra(EXTRA_BUNDLE, MapUtils.bundleOf(new String[]{PARAM_PURCHASE_DATA}, list));
        enqueueWork(context2, AccountJobIntentService.class, Integer.MAX_VALUE - 6000, intent);
    }

    /**
     * The request code is returned unchanged with the result, letting a caller match the broadcast
     * to the request it made.
     */
    public static void enqueueCheckRegistration(Context context, int requestCode) {
        final Context context2 = context.getApplicationContext();
        final Intent intent = new Intent(context2, AccountJobIntentService.class);
        intent.setAction(ACTION_GET_IS_REGISTRATION_REQUIRED);
        intent.putExtra(PARAM_REQUEST_CODE, requestCode);
        enqueueWork(context2, AccountJobIntentService.class, Integer.MAX_VALUE - 6000, intent);
    }

    /**
     * Sends the given string as the phone number for this device's serial; the outcome arrives as
     * a boolean under EXTRA_SET_REGISTRATION_RESULT together with the request code.
     */
    public static void enqueueSetRegistrationStatus(Context context, String registrationStr, int requestCode) {
        final Context context2 = context.getApplicationContext();
        final Intent intent = new Intent(context2, AccountJobIntentService.class);
        intent.setAction(ACTION_SET_REGISTRATION);
        intent.putExtra(PARAM_REGISTRATION, registrationStr);
        intent.putExtra(PARAM_REQUEST_CODE, requestCode);
        enqueueWork(context2, AccountJobIntentService.class, Integer.MAX_VALUE - 6000, intent);
    }


	
    @Override
    public void onHandleWork(Intent intent) {
        // Runs on the JobIntentService worker thread, so blocking network calls are allowed here;
        // the Looper checks in the branches throw if this code is ever reached on the main thread.
        final String action = intent.getAction();
        if (ACTION_RESTORE_ACCOUNT.equals(action)) {
            final String email = intent.getStringExtra(PARAM_EMAIL);
            final String orderId = intent.getStringExtra(PARAM_ORDER_ID);
            final String phone = intent.getStringExtra(PARAM_PHONE);
            restoreAccount(email, orderId, phone);
        } else if (ACTION_ACTIVATE_ACCOUNT.equals(action)) {
            final String email = intent.getStringExtra(PARAM_EMAIL);
            final String orderId = intent.getStringExtra(PARAM_ORDER_ID);
            // When email or order id is missing, this branch sends no broadcast at all, so a
            // receiver waiting for EXTRA_ACTIVATE_RESULT gets nothing.
            if (email != null && orderId != null) {
                int result;
                RouteRepository repository = RouteRepository.getInstance2();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("Don't run this on the UI thread!");
                }
                UrlFetcher urlFetcher = new UrlFetcher();
                urlFetcher.addUrl(String.format("https://%s/truckroutes2/orders/activate.php", SERVER_HOST));
                urlFetcher.post = true;
                // The connect timeout of 500 is far shorter than the read timeout of 60000, the
                // same pair used by every request in this class.
                urlFetcher.connectTimeout = 500;
                urlFetcher.readTimeout = 60000;
                urlFetcher.doInput = true;
                urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", repository.getHashedSerial("ttt")));
                urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("email", email));
                urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("order_id", orderId));

                if(urlFetcher.execute()){
                    try {
                        final String responseStr = urlFetcher.getResponse();
                        JSONObject jresp = new JSONObject(responseStr);
                        // The code is read with getString and then parsed, which accepts both a
                        // JSON number and a numeric string; text that is not a number ends in the
                        // catch below.
                        int resp_code = Integer.parseInt(jresp.getString("code"));
                        if(resp_code == 200){
                            // The activation result uses 0 for a 200 reply and 1 for any other
                            // code, 2 for an unreadable reply and 4 for a failed request; 0, 2 and
                            // 4 have the same values as RETOK, RETERROR and RETNETWORK.
                            result = 0;
                        }else {
                            result = 1;
                        }
                    }catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        result = 2;
                    }
                } else {
                    result = 4;
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_ACTIVATE_RESULT, result));
            }
        } else if (ACTION_GET_ACCOUNT.equals(action)) {
            // enqueueGetAccount puts no request code on the Intent, so jobs it queued carry -1
            // here.
            final int requestCode = intent.getIntExtra(PARAM_REQUEST_CODE, -1);
            RouteRepository repository = RouteRepository.getInstance2();
            AccountInfo accountResponse = repository.checkSubscription("ttt");
            // Only status 0 from checkSubscription triggers the look-up with an older serial; any
            // other status is broadcast at once.
            if (accountResponse.status == 0) {
                CharacterStyle style = SettingsPrefs.largeSizeSpan;
                SharedPreferences prefs = MapUtils.getAppPreferences(this);
                String savedSerial = prefs.getString("PREFS_SAVED_SERIAL",null);
                // Runs only when a serial was saved before and it differs from the current hashed
                // serial. For example, if the saved value is A and the current one is B, the
                // account of A is fetched and moved to B through restoreAccount.
                if (!TextUtils.isEmpty(savedSerial) && !savedSerial.equals(repository.getHashedSerial("ttt"))) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        throw new IllegalStateException("Don't run this on the UI thread!");
                    }
                    // try restore with old saved serial
                    AccountInfo response = repository.fetchSubscription(savedSerial);
                    if (response.status == 1) {
                        restoreAccount(response.email, response.orderId, null);
                        // Returning here skips the EXTRA_ACCOUNT_RESULT broadcast, so in this case
                        // the caller receives only the restore broadcast from restoreAccount.
                        return;
                    }
                }
            }
            // The AccountInfo is put straight into the Intent, so it must be Parcelable or
            // Serializable for putExtra to accept it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_ACCOUNT_RESULT, accountResponse).putExtra(EXTRA_REQUEST_CODE, requestCode));
        } else if (ACTION_GET_PRODUCT_SKUS.equals(action)) {
            RouteRepository repository = RouteRepository.getInstance2();

            RouteSummary result;
            UrlFetcher urlFetcher = new UrlFetcher();
            urlFetcher.addUrl(String.format("https://%s/truckroutes2/orders/products.php", SERVER_HOST));
            urlFetcher.post = true;
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("package", getPackageName()));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("platform", "android"));
            urlFetcher.connectTimeout = 500;
            urlFetcher.readTimeout = 60000;
            urlFetcher.doInput = true;
			
            if (urlFetcher.execute()) {
                // skus stays null unless the reply has code 200 and a "products" array. With
                // products [{"sku":"a"},{"sku":"b"}], the array becomes ["a","b"].
                String[] skus = null;
                try {
                    final String responseStr = urlFetcher.getResponse();
                    JSONObject jresp = new JSONObject(responseStr);
                    // Unlike the other branches, this one reads "code" with getInt and also
                    // requires a "message" string; a missing field ends in the catch and yields
                    // code 500.
                    int code = jresp.getInt("code");
                    String msg = jresp.getString("message");
                    if (code == 200 && jresp.has("products")) {
                        JSONArray jproducts = jresp.getJSONArray("products");
                        final int NUM_SKUS = jproducts.length();
                        skus = new String[NUM_SKUS];
                        for (int i = 0; i < NUM_SKUS; i++) {
                            skus[i] = jproducts.getJSONObject(i).getString("sku");
                        }
                    }
                    result = new RouteSummary(skus, code, msg);
                } catch (JSONException e) {
                    // If parsing fails halfway through the products loop, skus is already
                    // allocated, so the result carries an array whose later entries are null.
                    result = new RouteSummary(skus, 500, e.getMessage());
                }
            } else {
                // A failed request is reported as code 404 with a fixed message rather than with
                // any reply from the server.
                result = new RouteSummary(null, 404, "Server Error");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_PRODUCT_SKUS_RESULT, result));
        } else if (ACTION_SUBSCRIBE.equals(action)) {
            final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
            // An Intent with no bundle or no purchase list is dropped without any broadcast.
            if (bundle != null && bundle.containsKey(PARAM_PURCHASE_DATA)) {
                List<BillingWrapper.PurchaseData> datas = bundle.getParcelableArrayList(PARAM_PURCHASE_DATA);
                if (datas != null) {
                    // Collects the account ids whose saved e-mail was sent, so those preference
                    // entries can be removed once the loop has finished.
                    ArrayList<String> usersToDelete = new ArrayList<>();
                    // One JSON object is reused for all purchases: the device model stays in it,
                    // while "DeviceEmail" and "pkey" are put or removed on each pass so that
                    // values from one purchase never carry over into the next.
                    JSONObject postfields = new JSONObject();
                    try {
                        postfields.put("pmodel",String.format("%s %s",Build.MANUFACTURER,Build.MODEL));
                        for (BillingWrapper.PurchaseData data : datas) {
                            try {
                                if (TextUtils.isEmpty(data.obfuscatedAccountId)) { // no user
                                    postfields.remove("DeviceEmail");
                                }else{ // look up the e-mail saved for this user
                                    // The preferences map an account id to an e-mail stored
                                    // earlier; if no entry exists, the request goes out without an
                                    // e-mail.
                                    String userDataPackage = MapUtils.getAppPreferences(this).getString(data.obfuscatedAccountId,null);
                                    if(!TextUtils.isEmpty(userDataPackage)){
                                        postfields.put("DeviceEmail",userDataPackage);
                                        usersToDelete.add(data.obfuscatedAccountId);
                                    }else {
                                        postfields.remove("DeviceEmail");
                                    }
                                }
                                if(TextUtils.isEmpty(data.obfuscatedProfileId)){
                                    postfields.remove("pkey");
                                }else {
                                    postfields.put("pkey",data.obfuscatedProfileId);
                                }
                                // Each purchase is verified in its own blocking call, and one
                                // broadcast per purchase follows with the result code and the
                                // original PurchaseData, so the receiver can tell which purchase
                                // the result belongs to.
                                int result = RouteRepository.getInstance2().verifyPurchase(data.purchaseData, data.signature, postfields.toString());
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_SUBSCRIBE_RESULT, result).putExtra(EXTRA_SUBSCRIBE_PURCHASE_DATA, data));
                            } catch (JSONException e) {
                                // this purchase is skipped without a broadcast
                            }
                        }
                    } catch (JSONException e) {
                        // the device model could not be added; no purchase is sent
                    }
                    // The removal runs after the loop whatever the verification results were, so
                    // an account's saved e-mail is sent in at most one subscribe job.
                    if (usersToDelete.size() > 0) {
                        // Passing the ids through a HashSet collapses repeats, for example [x, y,
                        // x] becomes two removals; the order of removal does not matter.
                        ArrayList<String> uniqueUsersToDelete = new ArrayList<>(new HashSet<>(usersToDelete));
                        SharedPreferences prefs = MapUtils.getAppPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        for (String serial : uniqueUsersToDelete) {
                            editor.remove(serial);
                        }
                        // apply queues the preference write without waiting for it to finish.
                        editor.apply();
                    }
                }
            }
        } else if (ACTION_GET_ALERT_NOTIFICATIONS.equals(action)) { //get notifications
            // The flag chooses only which extra key carries the result, letting a receiver tell a
            // refresh apart from a first load.
            final boolean refresh = intent.getBooleanExtra(PARAM_REFRESH, false);
            RouteRepository repository = RouteRepository.getInstance2();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            // Stays null when the request fails or the reply cannot be parsed, and the broadcast
            // then carries a null AlertNotifications.
            AlertNotifications alerts = null;

            UrlFetcher urlFetcher = new UrlFetcher();
            urlFetcher.addUrl(String.format("https://%s/truckroutes2/services/getAlertsGooglePlay_ii.php", SERVER_HOST));
            urlFetcher.post = true;
            urlFetcher.connectTimeout = 500;
            urlFetcher.readTimeout = 60000;
            urlFetcher.doInput = true;
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("userid",repository.getHashedSerial("ttt")));
			
            if (urlFetcher.execute()) {
                try {
                    final String responseStr = urlFetcher.getResponse();
                    JSONObject jresp = new JSONObject(responseStr);
                    JSONObject jstatus = jresp.getJSONObject("status");
                    int code = jstatus.getInt("code");
                    String message = null;
                    String alert = null;
                    String expiredNotif = null;
                    String userNotif = null;
                    String versionUpdate = null;
                    String updateMessage = null;
                    // On code 200 the alert texts are read and "message" is left null; on any
                    // other code only the status message is read and every alert field stays null.
                    if (code == 200) {
                        JSONObject jalerts = jresp.getJSONObject("alerts");
                        if (jalerts.has("everyone")) {
                            alert = jalerts.getString("everyone");
                            // A "|" in the server text becomes a line break, for example "Road
                            // closed|Detour" becomes "Road closed\r\nDetour", and trim then drops
                            // surrounding whitespace.
                            alert = alert.replace("|", "\r\n");
                            alert = alert.trim();
                        }
                        if (jalerts.has("expiring")) {
                            expiredNotif = jalerts.getString("expiring");
                            expiredNotif = expiredNotif.replace("|", "\r\n");
                            expiredNotif = expiredNotif.trim();
                        }
                        if (jalerts.has("user")) {
                            userNotif = jalerts.getString("user");
                            userNotif = userNotif.replace("|", "\r\n");
                            userNotif = userNotif.trim();
                        }
                        if (jalerts.has("update")) {
                            JSONObject jupdate = jalerts.getJSONObject("update");
                            // The update message is read only when a version is present, so a
                            // reply with "upd_msg" but no "version" yields neither value.
                            if (jupdate.has("version")) {
                                versionUpdate = jupdate.getString("version");
                                if (jupdate.has("upd_msg")) {
                                    updateMessage = jupdate.getString("upd_msg");
                                    updateMessage = updateMessage.replace("|", "\r\n");
                                    updateMessage = updateMessage.trim();
                                }
                            }
                        }
                    }else {
                        message = jstatus.getString("message");
                    }
                    alerts = new AlertNotifications(code,message,alert, expiredNotif,userNotif,versionUpdate,updateMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(refresh ? EXTRA_ALERT_NOTIFICATION_REFRESH_RESULT : EXTRA_ALERT_NOTIFICATION_RESULT, alerts));
        } else if (ACTION_GET_IS_REGISTRATION_REQUIRED.equals(action)) {
            final int requestCode = intent.getIntExtra(PARAM_REQUEST_CODE, -1);
            RouteRepository repository = RouteRepository.getInstance2();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            // 500 is the result both when the request fails and when the reply has no numeric
            // "status", so a receiver cannot tell those two cases apart.
            int result = 500;
            UrlFetcher urlFetcher = new UrlFetcher();
            urlFetcher.addUrl(String.format("https://%s/scripts/subscriptions_android.php", SERVER_HOST));
            urlFetcher.post = true;
            urlFetcher.connectTimeout = 500;
            urlFetcher.readTimeout = 60000;
            urlFetcher.doInput = true;
            // This request checks the device serial with the Action value given here; the server's
            // "status" string is parsed into the integer that is broadcast.
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("Action", "CheckDeviceSerial&NoPhone"));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("Serial", repository.getHashedSerial("ttt")));
            if(urlFetcher.execute()){
                try {
                    final String responseStr = urlFetcher.getResponse();
                    JSONObject jresp = new JSONObject(responseStr);
                    String status = jresp.getString("status");
                    result = Integer.parseInt(status);
                }catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    result = 500;
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_IS_REGISTRATION_REQUIRED_RESULT, result).putExtra(EXTRA_REQUEST_CODE, requestCode));
        } else if (ACTION_SET_REGISTRATION.equals(action)) {
            final String registrationStr = intent.getStringExtra(PARAM_REGISTRATION);
            final int requestCode = intent.getIntExtra(PARAM_REQUEST_CODE, -1);
            RouteRepository repository = RouteRepository.getInstance2();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            // Stays false unless the reply's "status" is exactly "200", so a failed request, an
            // unreadable reply and any other status all broadcast false.
            boolean registered = false;
            UrlFetcher urlFetcher = new UrlFetcher();
            urlFetcher.addUrl(String.format("https://%s/scripts/subscriptions_android.php", SERVER_HOST));
            urlFetcher.post = true;
            urlFetcher.connectTimeout = 500;
            urlFetcher.readTimeout = 60000;
            urlFetcher.doInput = true;
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("Action", "ModifyDevicePhone"));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("Serial", repository.getHashedSerial("ttt")));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("Phonenumber", registrationStr));
            if(urlFetcher.execute()){
                try {
                    final String responseStr = urlFetcher.getResponse();
                    JSONObject jresp = new JSONObject(responseStr);
                    String status = jresp.getString("status");
                    if ("200".equals(status)) {
                        registered = true;
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_SET_REGISTRATION_RESULT, registered).putExtra(EXTRA_REQUEST_CODE, requestCode));
        }
    }

    /**
     * Starts at 1 so that a call with neither email plus order id nor a phone still broadcasts a
     * result. Email and order id take precedence, and the phone is used only when one of them is
     * null.
     */
    public final void restoreAccount(String email,String orderId, String phone){
        int result = 1;
        if (email != null && orderId != null) {
            int net_result;
            RouteRepository repository = RouteRepository.getInstance2();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            UrlFetcher urlFetcher = new UrlFetcher();
            urlFetcher.addUrl(String.format("https://%s/truckroutes2/orders/transfers.php", SERVER_HOST));
            urlFetcher.post = true;
            urlFetcher.connectTimeout = 500;
            urlFetcher.readTimeout = 60000;
            urlFetcher.doInput = true;
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", repository.getHashedSerial("ttt")));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("platform", "android"));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("email", email));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("order_id", orderId));

            // A failed request maps to RETNETWORK, an unreadable reply to RETERROR and a known
            // server code to its constant; for example a 406 reply yields RETEXPIRED (-5).
            if(urlFetcher.execute()){
                try {
                    final String responseStr = urlFetcher.getResponse();
                    JSONObject jresp = new JSONObject(responseStr);
                    int resp_code = Integer.parseInt(jresp.getString("code"));
                    switch (resp_code) {
                        case 200:
                            net_result = RETOK;
                            break;
                        case 404:
                            net_result = RETNOTFOUND;
                            break;
                        case 403:
                            net_result = RETREVOKED;
                            break;
                        case 409:
                            net_result = RETUSED;
                            break;
                        case 406:
                            net_result = RETEXPIRED;
                            break;
                        default:
                            net_result = RETERROR;
                            break;
                    }
                }catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    net_result = RETERROR;
                }
            } else {
                net_result = RETNETWORK;
            }
            result = net_result;
        } else if (phone != null) {
            int net_result;
            RouteRepository repository = RouteRepository.getInstance2();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            UrlFetcher urlFetcher = new UrlFetcher();
            urlFetcher.addUrl(String.format("https://%s/truckroutes2/orders/transfers2.php", SERVER_HOST));
            urlFetcher.post = true;
            urlFetcher.connectTimeout = 500;
            urlFetcher.readTimeout = 60000;
            urlFetcher.doInput = true;
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", repository.getHashedSerial("ttt")));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("platform", "android"));
            urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("phone", phone));

            if(urlFetcher.execute()){
                try {
                    final String responseStr = urlFetcher.getResponse();
                    JSONObject jresp = new JSONObject(responseStr);
                    switch (Integer.parseInt(jresp.getString("code"))) {
                        case 200:
                            net_result = RETOK;
                            break;
                        case 404:
                            net_result = RETNOTFOUND;
                            break;
                        case 403:
                            net_result = RETREVOKED;
                            break;
                        case 409:
                            net_result = RETUSED;
                            break;
                        case 406:
                            net_result = RETEXPIRED;
                            break;
                        case 407:
                            net_result = RETENOTFOUND;
                            break;
                        case 408:
                            net_result = RETENOVALIDACCOUNTS;
                            break;
                        default:
                            net_result = RETERROR;
                            break;
                    }
                }catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    net_result = RETERROR;
                }
            } else {
                net_result = RETNETWORK;
            }
            result = net_result;
        }
        // EXTRA_WAS_FROM_PHONE is true whenever a phone was passed, even if the email branch
        // handled the call because email and order id were also present.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_WAS_FROM_PHONE, phone != null).putExtra(EXTRA_RESTORE_RESULT, result));
    }
}
