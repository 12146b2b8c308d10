/*
 * Dialog button handler that passes 0 to SettingsPrefs.setUserRegistered for the receiver's
 * activity, then sets the receiver's registrationDialogShown flag back to false. The which
 * argument is ignored, so every button wired to it acts the same.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.settings.SettingsPrefs;

public final class ClearFlagAndResetOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.MainActivityReceiver holder;

    public ClearFlagAndResetOnClickListener(MainActivity.MainActivityReceiver statusReceiver) {
        this.holder = statusReceiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.MainActivityReceiver statusReceiver = this.holder;
        SettingsPrefs.setUserRegistered(statusReceiver.mainActivity, 0);
        statusReceiver.registrationDialogShown = false;
    }
}
