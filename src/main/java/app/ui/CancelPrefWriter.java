/*
 * On dialog cancel, this forwards the receiver's activity and two keys, both fixed at
 * construction, to SettingsPrefs.setAlertsUpdate.
 */
package app.ui;

import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.MainActivity;

import android.content.DialogInterface;

public final class CancelPrefWriter implements DialogInterface.OnCancelListener {

	public final MainActivity.MainActivityReceiver owner;
    public final String primaryKey;
    public final String secondaryKey;

	@Override
	public final void onCancel(DialogInterface dialog) {
		// primaryKey goes before secondaryKey, in the order the constructor received them; the
		// activity is read from owner at cancel time.
		SettingsPrefs.setAlertsUpdate(owner.activity, primaryKey, secondaryKey);
	}

    public CancelPrefWriter(MainActivity.MainActivityReceiver owner, String primaryKey, String secondaryKey) {
		super();

		this.owner = owner;
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
	}
}
