/*
 * On dialog cancel, this passes the receiver's activity and a key fixed at construction to
 * SettingsPrefs.setAlertsUser.
 */
package app.ui;

import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.MainActivity;

import android.content.DialogInterface;

public final class CancelPrefRemover implements DialogInterface.OnCancelListener {

	public final MainActivity.MainActivityReceiver owner;
    public final String key;

	@Override
	public final void onCancel(DialogInterface dialog) {
		// The activity is read from owner when the cancel happens, not when the listener is built.
		SettingsPrefs.setAlertsUser(owner.activity, key);
	}

    public CancelPrefRemover(MainActivity.MainActivityReceiver owner, String key) {
		super();

		this.owner = owner;
        this.key = key;
	}
}
