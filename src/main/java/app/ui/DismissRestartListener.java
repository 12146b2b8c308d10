/*
 * Button listener that marks the receiver's activity route as not dirty and then calls its
 * requestLocationPermission2.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class DismissRestartListener implements DialogInterface.OnClickListener {

	public final MainActivity.MainActivityReceiver owner;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = owner.activity;

		// The flag is cleared before the permission call, so it is already false whatever that
		// call does.
		activity.isRouteDirty = false;

        activity.requestLocationPermission2();
	}

	public DismissRestartListener(MainActivity.MainActivityReceiver owner) {
		super();

		this.owner = owner;
	}
}
