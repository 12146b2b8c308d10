package app.core.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

/**
 * "Later" on the registration prompt: closes it and allows it to be shown again on the next check.
 */
public final class RegisterLaterClickListener implements DialogInterface.OnClickListener {
    public final MainActivityReceiver receiver;

    public RegisterLaterClickListener(MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the in-memory flag is cleared and no state is stored. That is what lets a later
        // check show the prompt again.
        receiver.registrationDialogShown = false;
        // cancel also runs any cancel listener, which dismiss would not.
        dialog.cancel();
    }
}
