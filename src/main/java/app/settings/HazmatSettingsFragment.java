package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smartbusroute4.R;
import com.albetia.route_lib.model.Vehicle;

/**
 * Hazmat preference screen whose layout depends on the unit system; useMetric records which one
 * was inflated so onResume reads the matching vehicle profile.
 */
public class HazmatSettingsFragment extends PreferenceFragmentCompat {
	public boolean useMetric;

	@Override
	public boolean onPreferenceTreeClick(Preference preds) {
		// Close the screen shortly after a choice is made, unless the state was already saved.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				Activity activity = getActivity();
				// The delayed task can run after the fragment is detached or the activity
				// finished, so all three are checked; isStateSaved() true means state is saved and finish()
				// is skipped.
				if (!MapUtils.isActivityFinished(activity) && isAdded() && !getParentFragmentManager().isStateSaved()) {
					activity.finish();
				}
			}

		}, 300);
		return super.onPreferenceTreeClick(preds);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Context context = getContext();
		if (context != null) {
			// Chosen once at creation; if the unit setting changes while this screen is open, the
			// profile read in onResume still follows the inflated layout.
			useMetric = VehiclePreferenceFragment.isMetricEnabled(context);
			if (useMetric) {
				addPreferencesFromResource(R.xml.pref_hazmat_metric);
			} else {
				addPreferencesFromResource(R.xml.pref_hazmat_us);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(R.string.pref_hazmat_title);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		if (context == null) {
			return;
		}
		Vehicle profile;
		if (useMetric) {
			profile = VehiclePreferenceFragment.readMetricVehicle(context);
		} else {
			profile = VehiclePreferenceFragment.readUsVehicle(context);
		}

		// Scroll the list to the entry matching the current vehicle type.
		Integer position = null;
		// Only types 0 to 9 map to a row, each to the same index; any other type leaves position
		// null and nothing scrolls.
		switch (profile.hazMatClass) {
		case 0:
			position = 0;
			break;
		case 1:
			position = 1;
			break;
		case 2:
			position = 2;
			break;
		case 3:
			position = 3;
			break;
		case 4:
			position = 4;
			break;
		case 5:
			position = 5;
			break;
		case 6:
			position = 6;
			break;
		case 7:
			position = 7;
			break;
		case 8:
			position = 8;
			break;
		case 9:
			position = 9;
			break;
		}
		if (position != null) {
			final int values = position;
			// Delayed by one second so the list has its rows before scrolling; getListView() is checked
			// again because the view may be gone by then.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!MapUtils.isActivityFinished(getActivity()) && getListView() != null) {
						getListView().scrollToPosition(values);
					}
				}

			}, 1000);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
	}

}
