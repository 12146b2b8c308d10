package app.lib.ui;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;
import app.ui.SearchLaunchClickListener;

/**
 * Handles the "route to" launch action once the map has had time to load: opens the search for a
 * destination, as the search button does.
 */
public final class RouteToRunnable implements Runnable {

	public final MainActivity activity;

	public RouteToRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!MapUtils.isActivityFinished(activity)) {
			new SearchLaunchClickListener(activity).onClick(null);
		}
	}
}
