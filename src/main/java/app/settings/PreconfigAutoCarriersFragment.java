/*
 * Applies an auto carrier preset when the user taps an entry in the list inflated from
 * pref_preconfig_auto_carriers. A tap first clears the stored US vehicle id and label. It then
 * saves the chosen vehicle through VehiclePreferenceFragment.saveVehicleToPrefs and passes false
 * to SettingsPrefs.setUseMetric. For every key, a runnable posted to the main thread closes the
 * host activity 300 ms later, so the choice takes effect and the screen goes away without another
 * tap.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;

/** Fragment for preconfigured auto carrier vehicle presets. */
public class PreconfigAutoCarriersFragment extends PreferenceFragmentCompat {

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The key picks the preset, and the switch below needs it to be non-null.
        String key = preference.getKey();
        Context context = preference.getContext();
        // This runs for every tap, including keys that match no case, so the old US vehicle id and
        // label are removed before any new vehicle is written; apply() saves the change
        // asynchronously.
        MapUtils.getAppPreferences(context).edit()
                .remove("PREFS_VEHICLE_ID_US")
                .remove("PREFS_VEHICLE_LABEL_US")
                .apply();
        switch (key) {
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_65":
                // This case builds no vehicle by hand and uses the library default built from 17,
                // the same call the semi trailer 53 entry makes.
                VehiclePreferenceFragment.saveVehicleToPrefs(context, Vehicle.createDefault(17));
                SettingsPrefs.setUseMetric(context, false);
                break;
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_75": {
                // Both builder presets here share width 102, gross weight 80000, hazmat class 0,
                // five axles, one trailer and a fifth wheel; only height and load differ (162 and
                // 756 here, 168 and 816 for the 80 entry).
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(756);
                builder.setWidth(102);
                builder.setGrossWeight(80000);
                builder.setHazMatClass(0);
                builder.setAxleCount(5);
                builder.setTrailerCount(1);
                builder.setHave5thWheel(true);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // Same values as the 75 entry except height 168 and load 816.
            case "PREFS_PRECONFIGURED_AUTO_CARRIER_80": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(168);
                builder.setLoad(816);
                builder.setWidth(102);
                builder.setGrossWeight(80000);
                builder.setHazMatClass(0);
                builder.setAxleCount(5);
                builder.setTrailerCount(1);
                builder.setHave5thWheel(true);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // An unknown key saves no vehicle, but the id and label removal above and the delayed
            // close below still run.
            default:
                break;
        }
        /* Close the settings screen shortly after the selection */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time this runs, 300 ms after the tap, the activity may be finishing or
                // the fragment may be detached, so both are checked before either is used.
                Activity activity = getActivity();
                if (MapUtils.isActivityFinished(activity) | !isAdded()) return;
                // The activity is finished only while the parent fragment manager has not yet
                // saved its state; otherwise the activity is left open.
                FragmentManager fragmentManager = getParentFragmentManager();
                if (!fragmentManager.isStateSaved() || !fragmentManager.isStateSaved()) {
                    activity.finish();
                }
            }
        }, 300L);
        // This returns at once, before the delayed close runs, and leaves any default handling to
        // the base class.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each preference key in this resource must match a case in onPreferenceTreeClick for a
        // tap to save a vehicle.
        addPreferencesFromResource(R.xml.pref_preconfig_auto_carriers);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* Change title to correspond with specific selection */
        Activity activity = getActivity();
        // getActivity() returns null when the fragment is not attached, so the title is set only
        // when there is an activity.
        if (activity != null)
            activity.setTitle(R.string.pref_preconfig_auto_carriers);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The divider decoration is added to the preference list.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
