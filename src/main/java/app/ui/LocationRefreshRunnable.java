/*
 * Posted task that asks MainActivity to update its navigation mode with the arguments true and
 * false. It skips the call once MapUtils reports that the activity is finished, because the task
 * may run after the activity is gone.
 */
package app.ui;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class LocationRefreshRunnable implements Runnable {

	public final MainActivity activity;

	public LocationRefreshRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		MainActivity activity = this.activity;
		Objects.requireNonNull(activity);
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		activity.updateNavigationMode(true, false);
	}
}
