/*
 * Controls which truck-stop categories are shown, keeping a set of boolean preferences and
 * PoiJobIntentService.updateCategoryVisibility in step. The static isTruckStopShown and
 * setTruckStopShown map an integer type code to one of nine SHOW keys, with -1 standing for the
 * ALL key and unmatched codes for the OTHERS key; the setter also pushes the change to the
 * service. The fragment shows the same switches from a resource and, while resumed, listens for
 * their changes. It forwards each change to the service, fans ALL switched on out to every switch,
 * and clears the nearby-stop warning flag once every individual switch is off.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import app.util.IntentFactory;

public class TruckStopsPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Reads the SHOW flag for one type code; every key defaults to false when unset. A null code,
     * 0 and any code not listed all read the OTHERS key, while -1 reads only the ALL key, not the
     * individual ones. For example, 5001 and 5002 each read their own key, while 42 falls to the
     * default and reads OTHERS.
     */
    public static boolean isTruckStopShown(Context context, Integer truckStopsType) {
        boolean showTruckStops;
        // A null code is treated like an unknown one here, whereas setTruckStopShown treats null
        // as -1 and writes every key.
        if (truckStopsType == null) showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", false);
        else switch (truckStopsType) {
            case -1:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_ALL", false);
                break;
            case 21:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", false);
                break;
            case 138:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", false);
                break;
            case 573:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", false);
                break;
            case 4798:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", false);
                break;
            case 5001:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", false);
                break;
            case 5002:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", false);
                break;
            case 9900000:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", false);
                break;
            case 0:
            default:
                showTruckStops = MapUtils.getAppPreferences(context).getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", false);
                break;
        }
        return showTruckStops;
    }

    /**
     * Writes the flag for one type code, then updates the warning flag and the service visibility.
     * A null code becomes -1, which writes the ALL key and all eight individual keys together. Any
     * other code writes only its own key, with unlisted codes, 0 included, going to OTHERS. Writes
     * use apply, which updates the in-memory values at once and saves to disk in the background,
     * so the reads in the warning check below already see them.
     */
    public static void setTruckStopShown(Context context, Integer truckStopsType, boolean show) {
        // Reassigning the parameter matters: the updateCategoryVisibility call at the end receives
        // -1, not null.
        if (truckStopsType == null) truckStopsType = -1;
        SharedPreferences sharedPreferences = MapUtils.getAppPreferences(context);
        if (truckStopsType == -1) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_ALL", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", show)
                    .putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", show)
                    .apply();
            editor.apply();
        } else {
            switch (truckStopsType) {
                case 21:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", show).apply();
                    break;
                case 138:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", show).apply();
                    break;
                case 573:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", show).apply();
                    break;
                case 4798:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", show).apply();
                    break;
                case 5001:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", show).apply();
                    break;
                case 5002:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", show).apply();
                    break;
                case 9900000:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", show).apply();
                    break;
                default:
                    sharedPreferences.edit().putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", show).apply();
                    break;
            }
        }
        // The warning flag is only ever cleared here, never set. That happens when hiding all at
        // once, or when hiding one type leaves every individual key false. Turning a type on, or
        // hiding one while another is still shown, leaves the flag untouched, and the ALL key is
        // not part of the check.
        if (// Manages the warning about truck stops when no truck stops are shown:
                !show && (truckStopsType == -1 ||
                        !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", false) &&
                                !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", false)))
            IntentFactory.putBoolean(context, "PREFS_WARN_TRUCKSTOP_NEARBY", false);
        // Runs on every call, for show and hide alike, with the possibly remapped code; 9522 is
        // the same first argument used by every call in this class.
        PoiJobIntentService.updateCategoryVisibility(context, 9522, truckStopsType, show);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_truck_stops);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // A null activity is skipped, so the title is only set while the fragment is attached.
        if (activity != null) activity.setTitle(R.string.pref_header_truck_stops);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so this listener only runs while the screen is
        // in the foreground. Changes made elsewhere, for instance through setTruckStopShown, must
        // notify the service themselves, as that method does.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = getContext();
        // A detached fragment has no context, so the event is dropped without reaching the
        // service.
        if (context == null) return;
        // getBoolean throws ClassCastException when a key holds a non-boolean value; wrapping the
        // whole block keeps such a value from crashing the listener.
        try {
            switch (key) {
                case "PREFS_TRUCK_STOPS_SHOW_AMBEST":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 9900000, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_OTHERS":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 0, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_PILOT":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 573, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_FLYINGJ":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 138, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_LOVES":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 4798, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_TA":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 5001, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_ROADRANGER":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 21, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_PETRO":
                    PoiJobIntentService.updateCategoryVisibility(context, 9522, 5002, sharedPreferences.getBoolean(key, false));
                    break;
                case "PREFS_TRUCK_STOPS_SHOW_ALL":
                    // Only switching ALL on fans out. Switching it off changes nothing else here
                    // and only reaches the warning check, which stays unmet while any individual
                    // switch is on. When on, it calls the service once with -1, ticks the eight
                    // switches, and writes their keys plus two further keys outside the nine SHOW
                    // keys. Switches whose value actually changes persist it, so this listener may
                    // run again for their own keys.
                    if (sharedPreferences.getBoolean(key, false)) {
                        // Activate POIs:
                        PoiJobIntentService.updateCategoryVisibility(context, 9522, -1, true);
                        // Update UI:
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_PILOT")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_FLYINGJ")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_LOVES")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_AMBEST")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_TA")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_PETRO")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_ROADRANGER")).setChecked(true);
                        ((SwitchPreferenceCompat) findPreference("PREFS_TRUCK_STOPS_SHOW_OTHERS")).setChecked(true);
                        // Update preferences:
                        sharedPreferences.edit()
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true)
                                .putBoolean("PREFS_SHOW_WALMART_PARKING", true)
                                .putBoolean("PREFS_SHOW_TRUCK_PARKING2", true)
                                .putBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true)
                                .apply();
                    }
                    break;
            }
            // Manages the warning about truck stops when no truck stops are shown:
            if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", false) &&
                    !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", false))
                MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_TRUCKSTOP_NEARBY", false).apply();
        } catch (ClassCastException e) {
            // The stored value is not a boolean: switch the preference off
            final Preference preference = findPreference(key);
            // Only the nine SHOW keys are reset. Unchecking persists false through the switch,
            // replacing the bad stored value with a boolean. Other keys are ignored, which also
            // keeps the cast away from preferences that are not switches.
            switch (key) {
                case "PREFS_TRUCK_STOPS_SHOW_PILOT":
                case "PREFS_TRUCK_STOPS_SHOW_FLYINGJ":
                case "PREFS_TRUCK_STOPS_SHOW_LOVES":
                case "PREFS_TRUCK_STOPS_SHOW_AMBEST":
                case "PREFS_TRUCK_STOPS_SHOW_TA":
                case "PREFS_TRUCK_STOPS_SHOW_PETRO":
                case "PREFS_TRUCK_STOPS_SHOW_ROADRANGER":
                case "PREFS_TRUCK_STOPS_SHOW_OTHERS":
                case "PREFS_TRUCK_STOPS_SHOW_ALL":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the same divider decoration as the equipment-type list, once the list view exists.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
