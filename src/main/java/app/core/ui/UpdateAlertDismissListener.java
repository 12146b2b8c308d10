/*
 * Dismiss handler that holds the activity receiver plus an alert's version and message, and passes
 * both strings to SettingsPrefs under that activity.
 */
package app.core.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.settings.SettingsPrefs;

/**
 * Remembers a dismissed update alert together with its version, and when it was dismissed.
 */
public final class UpdateAlertDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivityReceiver receiver;
    public final String version;
    public final String message;

    public UpdateAlertDismissListener(MainActivityReceiver receiver, String version, String message) {
        this.receiver = receiver;
        this.version = version;
        this.message = message;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // An OnDismissListener runs however the dialog closes, by a button, back or cancel, so any
        // close is stored.
        SettingsPrefs.setAlertsUpdate(receiver.activity, version, message);
    }
}
