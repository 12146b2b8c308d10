/*
 * Opens the account screen from a dialog button on the main activity and then cancels the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

/**
 * Implements the main activity dialog click listener; launches Account activity.
 */
public final class AccountOpenClickListener implements DialogInterface.OnClickListener {

    public final MainActivityReceiver receiver;

    public AccountOpenClickListener(MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The intent is built and started on the receiver's activity. The dialog is cancelled only
        // after the launch call returns, so closing it does not depend on the new activity.
        receiver.activity.startActivity(new Intent(receiver.activity, AccountActivity.class));
        dialog.cancel();
    }
}
