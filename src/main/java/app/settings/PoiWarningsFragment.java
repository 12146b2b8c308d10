/*
 * Shows the nearby-POI warning switches from R.xml.pref_warn_pois and keeps POI map visibility in
 * step with them. While the fragment is resumed it listens to its shared preferences. When a
 * warning switch turns on, onSharedPreferenceChanged calls SettingsPrefs.setPoiVisibility so the
 * matching POI kind is shown on the map as well. Turning a switch off leaves visibility as it is.
 * If a key holds a value that is not a boolean, the ClassCastException path resets that switch to
 * the same default its read uses.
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

import app.util.IntentFactory;
import app.settings.widget.DividerItemDecoration;
import com.albetia.smartbusroute4.R;

public class PoiWarningsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int NO_FLAGS = 0;

    /**
     * Writes the truck-parking warning flag through IntentFactory, under the key that
     * onSharedPreferenceChanged handles in its truck-parking case.
     */
    public static void setTruckParkingNearby(final Context context, final boolean enabled) {
        IntentFactory.putBoolean(context, "PREFS_WARN_TRUCK_PARKING_NEARBY", enabled);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        addPreferencesFromResource(R.xml.pref_warn_pois);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.pref_header_warn_poi_nearby);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. While the fragment is paused, preference
        // changes run no visibility sync, and the listener does not outlive the visible screen.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume. The listener fires after the new value is stored, so
        // the reads below see the switch's new state.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        final Context context = getContext();
        // The callback can arrive after the fragment is detached, when getContext returns null.
        // The visibility helpers need a context, so the change is ignored in that case.
        if (context == null) {
            return;
        }
        try {
            // Each case reads the new value with a default: true for truck stops and weigh
            // stations, false for the rest. The catch below resets each switch to that same
            // default. Only a change to on does anything here.
            switch (key) {
                case "PREFS_WARN_TRUCKSTOP_NEARBY":
                    // Visibility is restored only when none of the listed truck-stop entries is
                    // shown. If even one is visible, the existing per-entry choices are kept. The
                    // restore call passes -1, the same value the first check tests.
                    if (sharedPreferences.getBoolean(key, true)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, -1)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 573)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 138)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 4798)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 9900000)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 5001)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 5002)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, 21)
                            && !TruckStopsPreferenceFragment.isTruckStopShown(context, null)) {
                        // No truck stop is shown; turn truck stops back on.
                        SettingsPrefs.setPoiVisibility(context, 9522, -1, true);
                    }
                    break;
                case "PREFS_WARN_WEIGHSTATION_NEARBY":
                    if (sharedPreferences.getBoolean(key, true)) {
                        SettingsPrefs.setPoiVisibility(context, 9710, null, true);
                    }
                    break;
                case "PREFS_WARN_TRUCK_PARKING_NEARBY":
                    // Both the 2704 entry and the null entry of 9720 must be disabled before both
                    // are turned on. If either is already enabled, nothing changes.
                    if (sharedPreferences.getBoolean(key, false)
                            && ! PoiSettingsFragment.isPoiEnabled(context, 9720, 2704)
                            && ! PoiSettingsFragment.isPoiEnabled(context, 9720, null)) {
                        // Truck parking is hidden; turn it back on.
                        SettingsPrefs.setPoiVisibility(context, 9720, 2704, true);
                        SettingsPrefs.setPoiVisibility(context, 9720, null, true);
                    }
                    break;
                case "PREFS_WARN_CAT_SCALES_NEARBY":
                    if (sharedPreferences.getBoolean(key, false)) {
                        SettingsPrefs.setPoiVisibility(context, 10000002, null, true);
                    }
                    break;
                case "PREFS_WARN_REST_AREAS_NEARBY":
                    if (sharedPreferences.getBoolean(key, false)) {
                        SettingsPrefs.setPoiVisibility(context, 7897, null, true);
                    }
                    break;
                case "PREFS_WARN_GAS_STATIONS_NEARBY":
                    if (sharedPreferences.getBoolean(key, false)) {
                        SettingsPrefs.setPoiVisibility(context, 5540, null, true);
                    }
                    break;
                case "PREFS_WARN_TRUCK_WASHES_NEARBY":
                    if (sharedPreferences.getBoolean(key, false)) {
                        SettingsPrefs.setPoiVisibility(context, 10000003, null, true);
                    }
                    break;
                case "PREFS_WARN_SPEED_CAMERAS_NEARBY":
                    if (sharedPreferences.getBoolean(key, false)) {
                        SettingsPrefs.setPoiVisibility(context, 10000005, null, true);
                    }
                    break;
                case "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY":
                    if (sharedPreferences.getBoolean(key, false)) {
                        SettingsPrefs.setPoiVisibility(context, 10000009, null, true);
                    }
                    break;
                case "PREFS_WARN_POI_EARLIER":
                    // No POI visibility is tied to this key. The read matters only because a value
                    // that is not a boolean makes it throw, which sends this key to the reset
                    // below.
                    sharedPreferences.getBoolean(key, false);
                    break;
            }
        } catch (final ClassCastException e) {
            final Preference preference = findPreference(key);
            switch (key) {
                case "PREFS_WARN_TRUCK_PARKING_NEARBY":
                case "PREFS_WARN_CAT_SCALES_NEARBY":
                case "PREFS_WARN_REST_AREAS_NEARBY":
                case "PREFS_WARN_GAS_STATIONS_NEARBY":
                case "PREFS_WARN_TRUCK_WASHES_NEARBY":
                case "PREFS_WARN_SPEED_CAMERAS_NEARBY":
                case "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY":
                case "PREFS_WARN_POI_EARLIER":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
                case "PREFS_WARN_TRUCKSTOP_NEARBY":
                case "PREFS_WARN_WEIGHSTATION_NEARBY":
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds dividers between the list rows. It is done here because getListView is available
        // only once the view has been created.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
