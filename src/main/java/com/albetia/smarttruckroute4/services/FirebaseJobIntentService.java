/*
 * Runs three kinds of background work, chosen by the intent's action. The first stores an incoming
 * push message through a content provider and announces it by speech and a notification. The
 * second posts the device's push token to a server and keeps it in app preferences once the server
 * answers with code 200. The third loads one stored message by row id, marks it read and sends its
 * fields back in a local broadcast on BROADCAST_ACTION. The class holds no instance state, so
 * results reach callers only through local broadcasts, the provider and preferences.
 * enqueueTokenSave builds the intent for the token path; the other paths need an intent carrying
 * the matching action and EXTRA_PARAM extras.
 */
package com.albetia.smarttruckroute4.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import app.teltavex.FirebaseMessagingContract.FirebaseMessagingColumns;
import app.teltavex.RouteRepository;
import app.billing.UrlFetcher;
import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

import app.util.IntentFactory;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseJobIntentService extends JobIntentService {

    /**
     * These action strings select the branch in onHandleWork; an intent with any other action does
     * nothing and sends no broadcast.
     */
    public static final String ACTION_INSERT_NEW_MESSAGE = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.action.insert_new_message";
    public static final String ACTION_SAVE_TOKEN_TO_SERVER = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER";
    public static final String ACTION_QUERY_UNREAD_MESSAGE = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.action.query_unread_message";

    // Parameters
    public static final String EXTRA_PARAM_TOKEN = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_token";
    public static final String EXTRA_PARAM_MESSAGE_ID = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_message_id";
    public static final String EXTRA_PARAM_MESSAGE_TYPE = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_message_type";
    public static final String EXTRA_PARAM_FROM = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_from";
    public static final String EXTRA_PARAM_SENT_TIME = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_sent_time";
    public static final String EXTRA_PARAM_TTL = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_ttl";
    public static final String EXTRA_PARAM_DATA = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_data";
    public static final String EXTRA_PARAM_ID = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_id";

    /**
     * Query results go out under this action. Receivers tell an empty result by EXTRA_RESULT_ID
     * being -1; otherwise it holds the requested row id.
     */
    public static final String BROADCAST_ACTION = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service";
    // Query unread fcm results
    public static final String EXTRA_RESULT_OPEN = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open";
    public static final String EXTRA_RESULT_ID = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_id";
    public static final String EXTRA_RESULT_MESSAGE_ID = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_message_id";
    public static final String EXTRA_RESULT_MESSAGE_TYPE = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_message_type";
    public static final String EXTRA_RESULT_FROM = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_from";
    public static final String EXTRA_RESULT_SENT_TIME = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_sent_time";
    public static final String EXTRA_RESULT_TTL = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_ttl";
    public static final String EXTRA_RESULT_DATA = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_data";
    public static final String EXTRA_RESULT_IS_READ = "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_is_read";

    public static final int NO_RESULT = 0;

    /**
     * Sends a result broadcast whose only extra is an EXTRA_RESULT_ID of -1. The query path uses
     * it when the provider gives no cursor or no row, so listeners still hear back for a missing
     * message.
     */
    public static void sendEmptyResultBroadcast(@NonNull Context context) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_RESULT_ID, -1));
    }

    /**
     * Enqueues saving the Firebase token to the server.
     */
    public static void enqueueTokenSave(final Context context, final String token) {
        // The application context keeps the queued work from holding on to a caller such as an
        // activity. JobIntentService expects the same job id for every enqueue of one service
        // class.
        final Context appContext = context.getApplicationContext();
        // Makes an explicit Intent for starting the service.
        // This ensures that only our app handles this intent.
        JobIntentService.enqueueWork(appContext, FirebaseJobIntentService.class
                , 2147481647, IntentFactory.createIntent(appContext, FirebaseJobIntentService.class, ACTION_SAVE_TOKEN_TO_SERVER,
                        EXTRA_PARAM_TOKEN, token));
    }

    /**
     * Handles each enqueued intent on the worker thread.
     */
    @Override
    public void onHandleWork(final Intent intent) {
        // The action decides which of the three tasks runs. Each task reads only its own extras.
        final String action = intent.getAction();
        if (ACTION_INSERT_NEW_MESSAGE.equals(action)) {
            final String messageId = intent.getStringExtra(EXTRA_PARAM_MESSAGE_ID);
            final String messageType = intent.getStringExtra(EXTRA_PARAM_MESSAGE_TYPE);
            final String from = intent.getStringExtra(EXTRA_PARAM_FROM);
            final long sentTime = intent.getLongExtra(EXTRA_PARAM_SENT_TIME, -1);
            final int ttl = intent.getIntExtra(EXTRA_PARAM_TTL, -1);
            final String data = intent.getStringExtra(EXTRA_PARAM_DATA);
            final ContentValues inserterValues = new ContentValues(6);
            // No row is inserted without a message id. Each other column is added only when
            // present, with -1 as the absent marker for sent time and TTL. For example, an intent
            // without EXTRA_PARAM_TTL leaves _data94 out of the insert.
            if (!TextUtils.isEmpty(messageId))
            {
                inserterValues.put("_data90", messageId);
                if (!TextUtils.isEmpty(messageType))
                    inserterValues.put("_data91", messageType);
                if (!TextUtils.isEmpty(from))
                    inserterValues.put("_data92", from);
                if (sentTime != -1)
                    inserterValues.put("_data93", sentTime);
                if (ttl != -1)
                    inserterValues.put("_data94", ttl);
                if (!TextUtils.isEmpty(data))
                    inserterValues.put("_data95", data);
                try {
                    // A non-null Uri means the row was stored, and only then is the message spoken
                    // and shown. An insert that returns null stays silent.
                    if (getContentResolver().insert(FirebaseMessagingColumns.CONTENT_URI, inserterValues) != null) {
                        TextToSpeechService.speak(this, getString(R.string.warning_new_fcm),
                                TextToSpeech.QUEUE_ADD);
                        // If data is JSON holding a non-empty tt_message, that text becomes the
                        // notification body and the method returns early. A missing key or
                        // malformed JSON throws JSONException, which is logged, and control falls
                        // through to the generic notification.
                        if (data != null) {
                            try {
                                final JSONObject root = new JSONObject(data);
                                final String message = root.getString("tt_message");
                                if (!TextUtils.isEmpty(message)) {
                                    showNewMessageNotification(message);
                                    return;
                                }
                            } catch (final JSONException jsonEx) {
                                jsonEx.printStackTrace();
                            }
                        }
                        // Reached when data is null, unparsable or has an empty tt_message.
                        // Passing null makes the notification use its default text.
                        showNewMessageNotification(null);
                    }
                } catch (final SQLiteFullException ex) {
                    // A full database is reported through the app's error broadcast instead of
                    // ending the worker. No speech or notification follows.
                    IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error"
                            , "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", ex
                            , LocalBroadcastManager.getInstance(this));
                }
            }
        } else if (ACTION_SAVE_TOKEN_TO_SERVER.equals(action)) {
            final String token = intent.getStringExtra(EXTRA_PARAM_TOKEN);
            final UrlFetcher fetcher = new UrlFetcher();
            // The request is a POST whose reply must be a JSON object with a "code" field for the
            // token to be kept.
            fetcher.addUrl(String.format("https://%s/firebase/messaging/register3.php", "server.example"));
            fetcher.post = true;
            fetcher.connectTimeout = 500;
            fetcher.readTimeout = 60000;
            fetcher.doInput = true;
            final RouteRepository repo = RouteRepository.getInstance2();
            // The serial, token and package parameters are added in that order. addParamAndExecute
            // adds the last one and runs the fetch, and the response is parsed only when it
            // returns true.
            IntentFactory.addParam("serial", repo.getHashedSerial("ttt"), fetcher.params.pairs);
            IntentFactory.addParam("token", token, fetcher.params.pairs);
            if (IntentFactory.addParamAndExecute("package", "com.albetia.smartbusroute4", fetcher.params.pairs, fetcher)) {
                try {
                    final JSONObject root = new JSONObject(fetcher.getResponse());
                    // The code arrives as a string and is parsed, so a reply of {"code":"200"}
                    // gives 200 and passes the check.
                    final int code = Integer.parseInt(root.getString("code"));
                    if (HttpURLConnection.HTTP_OK == code) {
                        // The token is written locally only after the server accepts it. The
                        // stored preference therefore tracks a token the server answered with code
                        // 200.
                        MapUtils.getAppPreferences(this).edit()
                                .putString("FIREBASE_INSTANCE_ID_TOKEN", token)
                                .apply();
                    }
                } catch (final JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }
            }
        } else if (ACTION_QUERY_UNREAD_MESSAGE.equals(action)) {
            // A missing id extra gives -1, which is still appended to the URI. For example, id 42
            // queries CONTENT_URI/42.
            final long id = intent.getLongExtra(EXTRA_PARAM_ID, -1);
            final Uri queryUri = FirebaseMessagingColumns.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
            final Cursor cursor = getContentResolver().query(queryUri, null, null, null, null);
            if (cursor == null) {
                sendEmptyResultBroadcast(this);
                return;
            }
            try {
                // The row is marked read (_data96 = 1) through the same item URI before its fields
                // are packed into the reply.
                if (MapUtils.moveToFirstSafe(cursor)) {
                    final ContentValues updaterValues = new ContentValues(1);
                    updaterValues.put("_data96", 1);
                    try {
                        getContentResolver().update(queryUri, updaterValues, null, null);
                    } catch (final SQLiteFullException ex) {
                        final Intent errorIntent = new Intent("com.albetia.smartbusroute4.broadcast.error")
                                .putExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception", ex);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                        return;
                    }
                    // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks
                    // any of these columns.
                    final int messageIdIndex = cursor.getColumnIndexOrThrow("_data90");
                    final int messageTypeIndex = cursor.getColumnIndexOrThrow("_data91");
                    final int fromIndex = cursor.getColumnIndexOrThrow("_data92");
                    final int sentTimeIndex = cursor.getColumnIndexOrThrow("_data93");
                    final int ttlIndex = cursor.getColumnIndexOrThrow("_data94");
                    final int dataIndex = cursor.getColumnIndexOrThrow("_data95");
                    final int isReadIndex = cursor.getColumnIndexOrThrow("_data96");
                    // Null string columns map to null and null numeric columns to -1, matching the
                    // absent markers used on insert. EXTRA_RESULT_ID echoes the requested id.
                    final Intent intentResult = new Intent(BROADCAST_ACTION)
                            .putExtra(EXTRA_RESULT_ID, id)
                            .putExtra(EXTRA_RESULT_MESSAGE_ID, cursor.isNull(messageIdIndex) ? null : cursor.getString(messageIdIndex))
                            .putExtra(EXTRA_RESULT_MESSAGE_TYPE, cursor.isNull(messageTypeIndex) ? null : cursor.getString(messageTypeIndex))
                            .putExtra(EXTRA_RESULT_FROM, cursor.isNull(fromIndex) ? null : cursor.getString(fromIndex))
                            .putExtra(EXTRA_RESULT_SENT_TIME, cursor.isNull(sentTimeIndex) ? -1 : cursor.getLong(sentTimeIndex))
                            .putExtra(EXTRA_RESULT_TTL, cursor.isNull(ttlIndex) ? -1 : cursor.getInt(ttlIndex))
                            .putExtra(EXTRA_RESULT_DATA, cursor.isNull(dataIndex) ? null : cursor.getString(dataIndex))
                            .putExtra(EXTRA_RESULT_IS_READ, !cursor.isNull(isReadIndex));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
                } else {
                    sendEmptyResultBroadcast(this);
                }
            } finally {
                // The finally block closes the cursor on every path through the try, including the
                // early return after a failed update.
                cursor.close();
            }
        }
    }

    /**
     * Shows a high-priority notification that opens MainActivity when tapped. A null or empty
     * message is replaced by a default string.
     */
    public final void showNewMessageNotification(final @Nullable String message) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        final Resources res = getResources();
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add a second one, so calling this for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                final String channelId = "com.albetia.smartbusroute4.messages";
                final int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, res.getString(R.string.app_message_channel_name), importance);
                channel.setDescription(res.getString(R.string.app_message_channel_description));
                channel.setShowBadge(true);
                channel.enableLights(false);
                channel.enableVibration(false);
                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message.
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front with
        // EXTRA_RESULT_OPEN set to true. FLAG_IMMUTABLE is required for PendingIntents from API
        // 31.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0
                , new Intent(this, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(EXTRA_RESULT_OPEN, true)
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = message;
        if (TextUtils.isEmpty(text))
            text = res.getString(R.string.warning_new_fcm_action);
        // The channel id must equal the one registered above. PRIORITY_HIGH and the default sound
        // matter on devices below API 26, where the channel settings do not exist.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.albetia.smartbusroute4.messages")
                .setContentIntent(contentIntent)
                .setContentTitle(res.getString(R.string.warning_new_fcm))
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_message_text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);
        builder.setVisibility(1);
        builder.setShowWhen(true);
        final Notification notification = builder.build();
        final NotificationManagerCompat sender = NotificationManagerCompat.from(this);
        // A fixed tag and id mean each new message replaces the previous notification instead of
        // stacking. Auto-cancel removes it when tapped.
        sender.notify("com.albetia.smartbusroute4", 1338, notification);
    }
}
