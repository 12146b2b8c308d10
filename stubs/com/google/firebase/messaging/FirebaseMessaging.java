// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (it needs Google Play services, not on
// this machine): the registration token is made on the device, a random id kept in the app's own
// preferences until the app's data is cleared. Upstream messages go, off the caller's thread, to
// the stand-in server (AppServer) when the app.server setting holds its address, as UrlFetcher
// reads it: the message id, the addressee and the data as a form; otherwise they are dropped.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final SharedPreferences prefs;

    private FirebaseMessaging(FirebaseApp app) {
        prefs = app.getApplicationContext().getSharedPreferences("firebase_messaging_stand_in", 0);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance());
        }
        return instance;
    }

    public Task<String> getToken() {
        synchronized (prefs) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    public void send(RemoteMessage message) {
        final String server = System.getProperty("app.server");
        if (server == null) {
            return;
        }
        final StringBuilder form = new StringBuilder("message_id=").append(encode(message.getMessageId()))
                .append("&to=").append(encode(message.getTo()));
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            form.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/firebase/messaging/upstream").openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace(); // not delivered, as a message that FCM gives up on
            }
        }).start();
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
