package app.ui;

import android.view.View;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Objects;

/**
 * Switches navigation to the alternate route by enqueuing work on RouteJobIntentService. This
 * happens only while the activity is running and the map, the map controller and the alternate
 * route polyline are all present; if any of them is missing, the click does nothing.
 */
public final class StartRouteClickListener implements View.OnClickListener {

	public final MainActivity activity;

	public StartRouteClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = this.activity;
		Objects.requireNonNull(activity);
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		if (activity.googleMap == null) {
			return;
		}
		if (activity.mapController == null) {
			return;
		}
		if (activity.alternatePolyline == null) {
			return;
		}
		RouteJobIntentService.enqueueSwitchToAltRoute(activity);
	}
}
