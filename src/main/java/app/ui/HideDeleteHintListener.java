/*
 * Button listener that stores 2 under the delete-circle hint key in the app preferences.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

public final class HideDeleteHintListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SharedPreferences buffer = MapUtils.getAppPreferences(activity);

		// apply writes in the background, and the meaning of 2 is decided by whatever code reads
		// PREFS_HINT_DELETE_CIRCLE.
		buffer.edit().putInt("PREFS_HINT_DELETE_CIRCLE", 2).apply();
	}

	public HideDeleteHintListener(MainActivity activity) {
		super();

		this.activity = activity;
	}
}
