/*
 * Applies a straight truck preset when the user taps an entry in the list inflated from
 * pref_preconfig_straight_trucks. A tap clears the stored US vehicle id and label, builds an
 * SAEVehicle for the matching key, saves it through VehiclePreferenceFragment.saveVehicleToPrefs
 * and passes false to SettingsPrefs.setUseMetric. For every key, a runnable posted to the main
 * thread closes the host activity after 300 ms, unless the fragment has been detached or the
 * fragment manager has saved its state.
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

/** Fragment for preconfigured straight truck vehicle presets. */
public class PreconfigStraightTrucksFragment extends PreferenceFragmentCompat {

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The key picks the preset, and the switch below needs it to be non-null.
        String key = preference.getKey();
        Context context = preference.getContext();
        // This runs for every tap, matched or not, so the old US vehicle id and label are removed
        // before a new vehicle is saved; apply() writes asynchronously.
        MapUtils.getAppPreferences(context).edit()
                .remove("PREFS_VEHICLE_ID_US")
                .remove("PREFS_VEHICLE_LABEL_US")
                .apply();
        // Every case here uses two axles, no trailer, no fifth wheel and hazmat class 0. Height,
        // load, width and gross weight grow with the key's number.
        switch (key) {
            // This is the smallest preset: height 103, load 239, width 76 and gross weight 8600,
            // the only case with width below 92.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_10": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(103);
                builder.setLoad(239);
                builder.setWidth(76);
                builder.setGrossWeight(8600);
                builder.setHazMatClass(0);
                builder.setAxleCount(2);
                builder.setTrailerCount(0);
                builder.setHave5thWheel(false);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // The 15 and 17 entries differ only by height (119 vs 120) and load (270 vs 287); both
            // use width 92 and gross weight 14500.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_15": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(119);
                builder.setLoad(270);
                builder.setWidth(92);
                builder.setGrossWeight(14500);
                builder.setHazMatClass(0);
                builder.setAxleCount(2);
                builder.setTrailerCount(0);
                builder.setHave5thWheel(false);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_17": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(120);
                builder.setLoad(287);
                builder.setWidth(92);
                builder.setGrossWeight(14500);
                builder.setHazMatClass(0);
                builder.setAxleCount(2);
                builder.setTrailerCount(0);
                builder.setHave5thWheel(false);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // This entry keeps the 14500 gross weight of the 15 and 17 entries but raises height
            // to 121 and load to 319.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_20": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(121);
                builder.setLoad(319);
                builder.setWidth(92);
                builder.setGrossWeight(14500);
                builder.setHazMatClass(0);
                builder.setAxleCount(2);
                builder.setTrailerCount(0);
                builder.setHave5thWheel(false);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // This is the largest preset: height 138, load 409 and gross weight 25500, the only
            // case above 14500.
            case "PREFS_PRECONFIG_RENTAL_TRUCKS_26": {
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(138);
                builder.setLoad(409);
                builder.setWidth(92);
                builder.setGrossWeight(25500);
                builder.setHazMatClass(0);
                builder.setAxleCount(2);
                builder.setTrailerCount(0);
                builder.setHave5thWheel(false);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(context, false);
                break;
            }
            // An unknown key saves nothing, but the removal above and the delayed close below
            // still run.
            default:
                break;
        }
        /* Close the settings screen shortly after the selection */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time this runs, 300 ms after the tap, the activity may be finishing or
                // the fragment may be detached, so the runnable stops if either is true.
                Activity activity = getActivity();
                if (MapUtils.isActivityFinished(activity) || !isAdded()) return;
                // The activity is finished only while the parent fragment manager has not saved
                // its state.
                FragmentManager fragmentManager = getParentFragmentManager();
                if (!fragmentManager.isStateSaved() || !fragmentManager.isStateSaved()) {
                    activity.finish();
                }
            }
        }, 300L);
        // This returns immediately, before the posted close, and leaves any default handling to
        // the base class.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference keys in this resource must match the case labels above for a tap to save
        // a vehicle.
        addPreferencesFromResource(R.xml.pref_preconfig_straight_trucks);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* Change title to correspond with specific selection */
        Activity activity = getActivity();
        // getActivity() is null when the fragment is detached, hence the guard before setting the
        // title.
        if (activity != null)
            activity.setTitle(R.string.pref_preconfig_straight_trucks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getListView() returns the list built for this fragment's view, so this runs after
        // super.onViewCreated.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
