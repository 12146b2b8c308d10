/*
 * Dismiss handler that holds the activity receiver and an alert's message, and stores that message
 * through SettingsPrefs under the activity.
 */
package app.core.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.settings.SettingsPrefs;

/**
 * Remembers a dismissed user alert, so the same message is not shown again.
 */
public final class UserAlertDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivityReceiver receiver;
    public final String message;

    public UserAlertDismissListener(MainActivityReceiver receiver, String message) {
        this.receiver = receiver;
        this.message = message;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Runs for every close of the dialog, by a button or a cancel alike.
        SettingsPrefs.setAlertsUser(receiver.activity, message);
    }
}
