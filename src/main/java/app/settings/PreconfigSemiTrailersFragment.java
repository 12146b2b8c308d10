/*
 * Applies a semi trailer preset when the user taps an entry in the list inflated from
 * pref_preconfig_semi_trailers. Every tap clears the stored US vehicle id and label. The switch
 * then builds an SAEVehicle for the tapped key, or uses the library default for one key, saves it
 * with VehiclePreferenceFragment.saveVehicleToPrefs and passes false to
 * SettingsPrefs.setUseMetric. For every key, a main-thread runnable finishes the host activity 300
 * ms later, unless the fragment has been detached or its manager has saved state.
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

/** Fragment for preconfigured semi trailer vehicle presets. */
public class PreconfigSemiTrailersFragment extends PreferenceFragmentCompat {

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The key picks the preset, and the switch below needs it to be non-null.
        String key = preference.getKey();
        Context context = preference.getContext();
        // This runs before the switch, so even a key with no case removes the stored US vehicle id
        // and label; apply() writes the change asynchronously.
        MapUtils.getAppPreferences(context).edit()
                .remove("PREFS_VEHICLE_ID_US")
                .remove("PREFS_VEHICLE_LABEL_US")
                .apply();
        // Each builder case sets the load to twelve times the number at the end of its key, for
        // example 28 × 12 = 336 and 57 × 12 = 684. All of them keep height 162, width 102, gross
        // weight 80000, hazmat class 0, one trailer and a fifth wheel.
        switch (key) {
            // This is the only preset in this list with three axles; every other builder case uses
            // five.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_28": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(336);
                builder.setWidth(102);
                builder.setGrossWeight(80000);
                builder.setHazMatClass(0);
                builder.setAxleCount(3);
                builder.setTrailerCount(1);
                builder.setHave5thWheel(true);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // Load 384 is 32 × 12. The other values match the 34 to 57 builder cases.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_32": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(384);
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
            // Load 408 is 34 × 12. Only the load differs from the neighbouring cases.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_34": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(408);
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
            // Load 432 is 36 × 12.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_36": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(432);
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
            // Load 480 is 40 × 12.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_40": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(480);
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
            // Load 540 is 45 × 12.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_45": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(540);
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
            // Load 576 is 48 × 12.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_48": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(576);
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
            // This key does not follow the times-twelve rule; it saves the library default vehicle
            // built from 17, the same call the auto carrier 65 entry makes.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_53":
                VehiclePreferenceFragment.saveVehicleToPrefs(context, Vehicle.createDefault(17));
                SettingsPrefs.setUseMetric(context, false);
                break;
            // This is the largest builder preset here, with load 684 (57 × 12) and the same
            // height, width and weight as the rest.
            case "PREFS_PRECONFIGURED_SEMI_TRAILER_57": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(162);
                builder.setLoad(684);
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
            // An unknown key saves nothing, but the removal above and the delayed close below
            // still happen.
            default:
                break;
        }
        /* Close the settings screen shortly after the selection */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time this runs, 300 ms after the tap, the activity may be finishing or
                // the fragment may be detached, so both are checked first.
                Activity activity = getActivity();
                if (MapUtils.isActivityFinished(activity) | !isAdded()) return;
                // The activity is finished only while the parent fragment manager has not saved
                // its state; after a state save the activity stays open.
                FragmentManager fragmentManager = getParentFragmentManager();
                if (!fragmentManager.isStateSaved() || !fragmentManager.isStateSaved()) {
                    activity.finish();
                }
            }
        }, 300L);
        // This returns before the delayed close runs, leaving any default handling to the base
        // class.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each preference key in this resource must match a case above for a tap to save a
        // vehicle.
        addPreferencesFromResource(R.xml.pref_preconfig_semi_trailers);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* Change title to correspond with specific selection */
        Activity activity = getActivity();
        // getActivity() is null when the fragment is detached, so the title is set only when there
        // is an activity.
        if (activity != null)
            activity.setTitle(R.string.pref_preconfig_semi_trailers);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Once the view exists, the divider is attached to the preference list below.
        super.onViewCreated(view, savedInstanceState);
        // The divider decoration is added to the preference list.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
