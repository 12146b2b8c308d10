/*
 * Unless the activity is finishing, this Runnable may show up to two reminder dialogs. The first
 * appears when the route type is not 16, which the message calls Bus Quickest. The second appears
 * when the governor speed is below a floor that depends on the units. Each reminder is skipped if
 * its do-not-remind preference is true, and its buttons lead to listeners that open settings or
 * set that preference. Both dialogs can appear in the same run.
 */
package app.ui;

import android.content.SharedPreferences;


import androidx.appcompat.app.AlertDialog;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;

/** A Runnable that reminds the user when the route type or the max speed limit settings may affect the route. */
public final class CheckRouteSettingsTask implements Runnable {

	/**
	 * Used for preference reads, settings lookups and as the dialog context.
	 */
	public final MainActivity activity;

	@Override
	public final void run() {
		// Nothing is read or shown once the activity is finishing.
		boolean finished = MapUtils.isActivityFinished(activity);

		if (!finished) {
			SharedPreferences buffer = MapUtils.getAppPreferences(activity);
			boolean promptQuickestAlert = buffer.getBoolean("PREFS_DO_NOT_REMIND_QUICKEST", false);

			if (promptQuickestAlert == false) {
				String message = null;

				int routeType = RouteSettingsFragment.getRouteType(activity);

				// Any type other than 16 sets the message, so a null message below means no
				// reminder.
				if (routeType != 16) {
					message = "Route settings are not on Bus Quickest which might impede your ability to have the best route.";
				}

				if (message != null) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
					dialogBuilder.setMessage(message);
					dialogBuilder.setPositiveButton("Ignore", null);
					dialogBuilder.setNegativeButton("Change Settings", new OpenRouteSettingsClickListener(activity));
					dialogBuilder.setNeutralButton("Do not remind", new DoNotRemindQuickestListener(activity));
					dialogBuilder.show();
				}
			}
			// The flag variable is reused for the separate max-speed opt-out, read fresh from
			// preferences.
			promptQuickestAlert = MapUtils.getAppPreferences(activity).getBoolean("PREFS_DO_NOT_REMIND_MAX_SPEED", false);

			if (promptQuickestAlert == false) {
				String message = null;
				int value;

				value = SettingsPrefs.getMaxSpeedLimit(activity);
				// A limit of 0 never produces a reminder, whatever the units.
				if (value != 0) {

					// The floor depends on the units: 50 triggers the reminder in metric (below 60
					// km/h) but not in imperial (floor of 40 mph).
					if (SettingsPrefs.isUseMetric(activity)) {
						if (value < 60) {
							message = "Max Speed Limit (Governor Speed) is set at less than 60 km/h. This will impact the route time estimate.";
						}
					} else {
						if (value < 40) {
							message = "Max Speed Limit (Governor Speed) is set at less than 40 mph. This will impact the route time estimate.";
						}
					}
				}

				if (message != null) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
					dialogBuilder.setMessage(message);
					dialogBuilder.setPositiveButton("Ignore", null);
					dialogBuilder.setNegativeButton("Change Settings", new DrivingAssistsDialogListener(activity));
					dialogBuilder.setNeutralButton("Do not remind", new MaxSpeedReminderListener(activity));
					dialogBuilder.show();
				}
			}
		}
	}

	public CheckRouteSettingsTask(MainActivity activity) {
		super();

		this.activity = activity;
	}
}
