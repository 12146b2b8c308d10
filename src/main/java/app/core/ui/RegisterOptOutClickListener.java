package app.core.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.settings.SettingsPrefs;

/**
 * "Opt out" on the registration prompt: stores state 2, so the prompt is not offered again, and
 * closes it. State 1 is the one stored once registration is settled.
 */
public final class RegisterOptOutClickListener implements DialogInterface.OnClickListener {
    public final MainActivityReceiver receiver;

    public RegisterOptOutClickListener(MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Unlike Later, registrationDialogShown is left unchanged. The stored 2 is what keeps the
        // prompt from coming back.
        SettingsPrefs.setUserRegistered(receiver.activity, 2);
        dialog.cancel();
    }
}
