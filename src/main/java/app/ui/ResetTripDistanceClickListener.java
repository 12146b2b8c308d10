/*
 * Dialog button handler that asks TripStatsJobIntentService to reset the trip distance. It
 * enqueues an intent carrying the reset action on the application context, so the work is not tied
 * to the activity. It uses job id 2147482647, and JobIntentService expects every enqueue for the
 * same service to use the same id.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.core.app.JobIntentService;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import app.util.IntentFactory;

import java.util.Objects;

public final class ResetTripDistanceClickListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	public ResetTripDistanceClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = activity;
		Objects.requireNonNull(context);
		Class<TripStatsJobIntentService> serviceClass = TripStatsJobIntentService.class;
		Context applicationContext = context.getApplicationContext();
		JobIntentService.enqueueWork(applicationContext, serviceClass, 2147482647,
			IntentFactory.createIntent(applicationContext,
				TripStatsJobIntentService.class,
				"com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.update_reset_trip_distance"
			)
		);
	}
}
