/*
 * Receives Firebase Cloud Messaging callbacks and passes the work to FirebaseJobIntentService. For
 * each incoming message, its id, type, sender, send time, TTL and data map are copied into intent
 * extras, with the data map turned into a JSON string, and queued under a fixed job id. A token
 * refresh starts an asynchronous fetch of the current token, and a non-empty result is queued for
 * saving.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.IntentFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Обрабатывает входящие сообщения Firebase.
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final int defaultFlags = 0;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        final String messageId = remoteMessage.getMessageId();
        final String messageType = remoteMessage.getMessageType();
        final String fromSenderId = remoteMessage.getFrom();
        final long sentTime = remoteMessage.getSentTime();
        final int ttl = remoteMessage.getTtl();
        Map<String, String> data = remoteMessage.getData();
        // Data values are strings, so the JSON object holds only string values; a put that throws
        // skips just that key.
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The whole data map goes as one string extra, e.g. a map with k → v becomes {"k":"v"},
        // and an empty map becomes {}.
        String dataJsonStr = jsonObject.toString();
        int flags = defaultFlags;
        Context applicationContext = getApplicationContext();
        Intent intent = IntentFactory.createIntent(applicationContext, FirebaseJobIntentService.class,
                "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.action.insert_new_message",
                "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_message_id",
                messageId);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_message_type",
                messageType);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_from", fromSenderId);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_sent_time",
                sentTime);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_ttl", ttl);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_data", dataJsonStr);
        // Uses one fixed job id, so all incoming messages share one work queue.
        JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);
    }

    @Override
    public void onNewToken(@NonNull String newToken) {
        // The token is fetched again from FirebaseMessaging instead of taking newToken. It is
        // queued for saving only when the fetch succeeds with a non-empty string.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        String tokenStr = (String) result;
                        if (!TextUtils.isEmpty(tokenStr)) {
                            FirebaseJobIntentService.enqueueTokenSave(MyFirebaseMessagingService.this, tokenStr);
                        }
                    }
                });
    }

}
