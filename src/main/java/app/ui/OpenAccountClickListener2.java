/*
 * Dialog button handler that starts AccountActivity, using the receiver's activity both as the
 * intent's context and as the caller.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

public final class OpenAccountClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivityReceiver receiver;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivityReceiver mainActivityReceiver = this.receiver;
        // The intent names the activity class directly, so this exact screen is launched whichever
        // button was pressed.
        mainActivityReceiver.activity.startActivity(new Intent(mainActivityReceiver.activity, AccountActivity.class));
    }

    public OpenAccountClickListener2(MainActivityReceiver mainActivityReceiver) {
        this.receiver = mainActivityReceiver;
    }
}
