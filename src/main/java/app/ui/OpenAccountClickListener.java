/*
 * Dialog button handler that opens the account screen, whichever button was pressed. It launches
 * from the activity held by the given receiver, which serves as both the context and the caller.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity;

public final class OpenAccountClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.MainActivityReceiver receiver;

    public OpenAccountClickListener(MainActivity.MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.MainActivityReceiver receiver = this.receiver;
        receiver.activity.startActivity(new Intent(receiver.activity, AccountActivity.class));
    }
}
