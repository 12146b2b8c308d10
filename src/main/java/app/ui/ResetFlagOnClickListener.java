/*
 * Dialog button handler that only sets the receiver's registrationDialogShown back to false,
 * leaving the stored registration setting that ClearFlagAndResetOnClickListener changes untouched.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.MainActivityReceiver holder;

    public ResetFlagOnClickListener(MainActivity.MainActivityReceiver statusReceiver) {
        this.holder = statusReceiver;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.holder.registrationDialogShown = false;
    }
}
