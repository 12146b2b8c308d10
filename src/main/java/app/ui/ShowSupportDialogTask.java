/*
 * Unless the activity is finishing, this Runnable shows a titled list dialog of support channels
 * from an array resource, and MainMenuDialogListener handles the item taps.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

public final class ShowSupportDialogTask implements Runnable {

	public final MainActivity activity;

	@Override
	public final void run() {
		boolean finished = MapUtils.isActivityFinished(activity);

		if (!finished) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.pref_contact_ask);
			// The chosen index reaches the listener as which; no buttons are added, so the dialog
			// closes on a pick or a cancel.
			dialogBuilder.setItems(R.array.support_via,new MainMenuDialogListener(activity));
			dialogBuilder.show();
		}
	}

    public ShowSupportDialogTask(MainActivity activity) {
		super();

		this.activity = activity;
	}
}
