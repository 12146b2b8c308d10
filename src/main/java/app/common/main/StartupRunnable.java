package app.common.main;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.route.map.MapUtils;

/**
 * Runs a few seconds after start-up while automatic updates are on, and asks the trip stats
 * service to bring its sync state up to date.
 */
public final class StartupRunnable implements Runnable {

	public final MainActivity activity;

	public StartupRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// This runs after a delay, so the activity may have finished by then.
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		// param_now stays false: this is the routine start-up check, not a user request.
		Context applicationContext = activity.getApplicationContext();
		// Uses the application context so the queued work does not hold on to the activity.
		Intent intent = new Intent(applicationContext, TripStatsJobIntentService.class)
				.setAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.update_sync_tripstats")
				.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_now", false);
		// JobIntentService requires one fixed job id for all work enqueued for the same service
		// class, so every caller must pass this id.
		JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class, 2147482647, intent);
	}
}
