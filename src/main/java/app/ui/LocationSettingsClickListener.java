/*
 * On click, shows a dialog with the location-setting message. Its OK button is handled by
 * LocationSettingsClickListener2 with the same activity, and no cancel button is added.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;

import java.util.Objects;

public final class LocationSettingsClickListener implements View.OnClickListener {

	public final com.albetia.smarttruckroute4.MainActivity activity;

	public LocationSettingsClickListener(com.albetia.smarttruckroute4.MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		com.albetia.smarttruckroute4.MainActivity activity = this.activity;
		// requireNonNull fails here, at click time, rather than later inside the dialog builder.
		Objects.requireNonNull(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.permissions_location_setting);
		builder.setPositiveButton(android.R.string.ok, new LocationSettingsClickListener2(activity));
		builder.show();
	}
}
