package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class DismissRestartListener implements DialogInterface.OnClickListener {

	public final MainActivity.StatusReceiver owner;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = owner.getActivity();

		// The dirty flag is cleared before location permission is requested again.
		activity.isRouteDirty = false;

        activity.requestLocationPermission2();
	}

	public DismissRestartListener(MainActivity.StatusReceiver owner) {
		super();

		this.owner = owner;
	}
}
