package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.settings.SettingsPrefs;

// OnCancelListener that passes the dialog's tag on to the settings.
public final class PendingDialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivityReceiver /* not null */ receiver;
    public final String               /* not null */ tag;

    public PendingDialogCancelListener(final MainActivityReceiver /* not null */ receiver, final String /* not null */ tag) {
        this.receiver = receiver;
        this.tag = tag;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // The tag given at construction is saved through setAlertsEveryone when the dialog is
        // cancelled.
        SettingsPrefs.setAlertsEveryone(receiver.activity, tag);
    }
}
