package com.albetia.smarttruckroute4.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albetia.smarttruckroute4.SplashActivity;

/**
 * Starts the app after the device boots. The receiver is declared disabled; the PREFS_AUTO_START
 * setting enables or disables the component (GeneralPreferencesFragment), so no check is made here.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // A receiver has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(new Intent(context, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
