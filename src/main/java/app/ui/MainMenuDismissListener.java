/*
 * Dialog button handler that resets the route on the activity held by the given receiver,
 * whichever button it is attached to.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

public final class MainMenuDismissListener implements DialogInterface.OnClickListener {
    /**
     * Only its activity field is used, and the receiver itself is not changed.
     */
    public final MainActivityReceiver receiver;

    public MainMenuDismissListener(MainActivityReceiver mainActivityReceiver) {
        this.receiver = mainActivityReceiver;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.receiver.activity;
        mainActivity.resetRoute();
    }
}
