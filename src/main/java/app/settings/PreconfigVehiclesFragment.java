/*
 * Shows the top list of preset categories and sends each tap to the right place. Three entries
 * replace this fragment in R.id.template_fragment with a category screen and push the change onto
 * the back stack. One entry saves a commercial van preset straight away and closes the activity
 * after 300 ms. Another entry closes the activity after 300 ms, or asks a
 * VehiclePreferenceFragment to open saved configs if the fragment manager has saved its state. The
 * category screens then save a preset and close the activity on their own.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;

/**
 * This fragment lists the categories of preconfigured vehicles.
 */
public class PreconfigVehiclesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The keys in this resource must match the case labels in onPreferenceTreeClick for their
        // taps to be handled.
        addPreferencesFromResource(R.xml.pref_preconfig_vehicles);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* Change title to correspond with specific selection */
        Activity activity = getActivity();
        // getActivity() is null when the fragment is detached, so the title is set only when there
        // is an activity.
        if (activity != null)
            activity.setTitle(R.string.pref_preconfig_vehicles_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated so the preference list exists before the divider is
        // added.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The key chooses the branch, and the switch below needs it to be non-null.
        String key = preference.getKey();
        switch (key) {
            case "PREFS_PRECONFIG_AUTO_CARRIERS":
                // getParentFragmentManager() throws when the fragment is not attached, so the
                // navigation runs only while the fragment is added.
                if (isAdded()) {
                    FragmentManager fragmentManager = getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The four animations are the enter, exit, pop-enter and pop-exit animations,
                    // so going back plays the last two.
                    fragmentTransaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_down,
                            R.anim.slide_in_up, R.anim.slide_out_left);
                    // The tapped key becomes the new fragment's tag. addToBackStack lets Back
                    // return to this category list.
                    fragmentTransaction.replace(R.id.template_fragment,
                            new PreconfigAutoCarriersFragment(), key);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                break;
            // This is the same navigation as the auto carrier case, but it shows the semi trailer
            // presets.
            case "PREFS_PRECONFIG_SEMI_TRAILERS":
                if (isAdded()) {
                    FragmentManager fragmentManager = getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_down,
                            R.anim.slide_in_up, R.anim.slide_out_left);
                    fragmentTransaction.replace(R.id.template_fragment,
                            new PreconfigSemiTrailersFragment(), key);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                break;
            // This is the same navigation again, showing the straight truck presets.
            case "PREFS_PRECONFIG_STRAIGHT_TRUCKS":
                if (isAdded()) {
                    FragmentManager fragmentManager = getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_down,
                            R.anim.slide_in_up, R.anim.slide_out_left);
                    fragmentTransaction.replace(R.id.template_fragment,
                            new PreconfigStraightTrucksFragment(), key);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                break;
            // This entry saves its vehicle here instead of opening a sub-list: height 85, load
            // 224, width 80, gross weight 8600, two axles, no trailer and no fifth wheel. Unlike
            // the category screens, this branch does not remove the stored US vehicle id and
            // label.
            case "PREFS_PRECONFIG_COMMERCIAL_VAN": {
                Context context = preference.getContext();
                Vehicle.Builder builder = new SAEVehicle.Builder();
                builder.setHeight(85);
                builder.setLoad(224);
                builder.setWidth(80);
                builder.setGrossWeight(8600);
                builder.setHazMatClass(0);
                builder.setAxleCount(2);
                builder.setTrailerCount(0);
                builder.setHave5thWheel(false);
                VehiclePreferenceFragment.saveVehicleToPrefs(context, builder.build());
                SettingsPrefs.setUseMetric(preference.getContext(), false);
                // The activity closes 300 ms later, and only if it is not finishing, this fragment
                // is still added and the fragment manager has not saved its state.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (MapUtils.isActivityFinished(activity) || !isAdded()) return;
                        FragmentManager fragmentManager = getParentFragmentManager();
                        if (!fragmentManager.isStateSaved()) {
                            activity.finish();
                        }
                    }
                }, 300L);
                break;
            }
            // No vehicle is saved here. The delayed runnable either closes the activity or, after
            // a state save, opens the saved configurations instead.
            case "PREFS_PRECONFIG_FAVORITES":
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (MapUtils.isActivityFinished(activity) || !isAdded()) return;
                        FragmentManager fragmentManager = getParentFragmentManager();
                        if (!fragmentManager.isStateSaved()) {
                            activity.finish();
                        } else {
                            // This cast needs the host to be a SettingsActivity. openSavedConfigs
                            // is called only if that activity's template_fragment slot holds a
                            // VehiclePreferenceFragment at that moment.
                            SettingsActivity settingsActivity = (SettingsActivity) activity;
                            Fragment fragment = settingsActivity.getSupportFragmentManager()
                                    .findFragmentById(R.id.template_fragment);
                            if (fragment instanceof VehiclePreferenceFragment) {
                                VehiclePreferenceFragment vehiclePreferenceFragment
                                        = (VehiclePreferenceFragment) fragment;
                                vehiclePreferenceFragment.openSavedConfigs();
                            }
                        }
                    }
                }, 300L);
                break;
            // Any other key does nothing extra and is passed on to the base class below.
            default:
                break;
        }
        // Navigation is committed and the delayed tasks are posted before this returns; any
        // default handling is left to the base class.
        return super.onPreferenceTreeClick(preference);
    }
}
