/*
 * Runs the route settings screen built from R.xml.pref_route and keeps each row's summary, and the
 * avoid-tolls switch, in step with the stored values. The fragment listens for SharedPreferences
 * changes only between onResume and onPause. onResume also replays four keys through
 * onSharedPreferenceChanged, so summaries are filled before any edit is made. Tapping the route
 * type row swaps in RouteTypeFragment on the back stack. Static helpers give a validated route
 * type and set the two toll flags so that avoiding tolls always implies minimizing them.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.lookup.EditTextPreferenceDialogFragment;
import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.smartbusroute4.R;
import app.util.IntentFactory;

import java.util.Objects;

/**
 * Implements the change listener itself, so onSharedPreferenceChanged serves both live edits and
 * the replay calls made in onResume.
 */
public class RouteSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Fallback route type code, kept as a string because PREFS_ROUTE_TYPE is read with getString;
     * used whenever the stored value is missing, unparsable, of the wrong type or outside the
     * accepted codes.
     */
    public static final String DEFAULT_ROUTE_TYPE = Integer.toString(16);
    /**
     * Default high wind threshold, used as the read default for that summary and passed to the
     * edit dialog with its "Use Default" label.
     */
    public static final String DEFAULT_WIND_MIN_SPEED = Integer.toString(60);
    /**
     * Gust threshold as a number, with DEFAULT_GUST_MIN_SPEED below as its string form, so both
     * hold 60.
     */
    public static final Integer DEFAULT_GUST_MIN_SPEED_MPH = 60;
    public static final String DEFAULT_GUST_MIN_SPEED = Integer.toString(DEFAULT_GUST_MIN_SPEED_MPH);

    /**
     * Returns the stored route type as one of the fourteen accepted codes, or 16 otherwise. For
     * example "17" gives 17 and "5" gives 16. "abc" throws NumberFormatException and gives 16, and
     * a non-string stored value makes getString throw ClassCastException, which also gives 16.
     */
    public static int getRouteType(final Context context) {
        int routeType;

        try {
            SharedPreferences preferences = MapUtils.getAppPreferences(context);
            String value = preferences.getString("PREFS_ROUTE_TYPE", DEFAULT_ROUTE_TYPE);
            Objects.requireNonNull(value);
            int selectedValue = Integer.parseInt(value);

            switch (selectedValue) {
                // Listed first and without a break, so an unlisted code is replaced by 16 and then
                // runs into the assignment shared by every accepted case.
                default:
                    selectedValue = 16;
                case 16:
                case 17:
                case 18:
                case 23:
                case 1:
                case 2:
                case 21:
                case 8:
                case 10:
                case 7:
                case 9:
                case 13:
                case 14:
                case 22:
                    routeType = selectedValue;
            }
        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
            routeType = 16;
        }

        return routeType;
    }

    /**
     * Stores PREFS_AVOID_TOLLS, turning PREFS_MINIMIZE_TOLLS on first when avoid is set true. The
     * two setters stop after one hop: setAvoidTolls(true) calls setMinimizeTolls(true), which does
     * not call back.
     */
    public static void setAvoidTolls(Context context, boolean value) {
        if (value) {
            setMinimizeTolls(context, true);
        }

        IntentFactory.putBoolean(context, "PREFS_AVOID_TOLLS", value);
    }

    /**
     * Stores PREFS_MINIMIZE_TOLLS, and turning it off also clears PREFS_AVOID_TOLLS;
     * setAvoidTolls(false) does not call back here, because it only calls setMinimizeTolls for
     * true.
     */
    public static void setMinimizeTolls(Context context, boolean show) {
        IntentFactory.putBoolean(context, "PREFS_MINIMIZE_TOLLS", show);

        if (!show) {
            setAvoidTolls(context, false);
        }
    }

    /**
     * EditTextWithLabelPreference rows get EditTextPreferenceDialogFragment, built with a "Use
     * Default" label and the default speed for the row's key. Any other preference, or a call
     * while the fragment is not added, goes to the library's own dialog handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof EditTextWithLabelPreference && isAdded()) {
            String key = preference.getKey();
            // Only this exact key picks the wind default; every other key, including the gust key,
            // gets the gust default, and both defaults are 60.
            boolean isWind = key.equals("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH");
            String defaultMinSpeed = isWind ? DEFAULT_WIND_MIN_SPEED : DEFAULT_GUST_MIN_SPEED;
            final EditTextPreferenceDialogFragment fragment = EditTextPreferenceDialogFragment.newInstanceWithDefaults(key, "Use Default", defaultMinSpeed);
            // Points the dialog's target fragment at this screen, with request code 0, so the
            // dialog can reach back to it.
            fragment.setTargetFragment(this, 0);
            // Same tag string the androidx preference library uses for its own preference dialogs.
            final String fragmentTag = "androidx.preference.PreferenceFragment.DIALOG";
            fragment.show(getParentFragmentManager(), fragmentTag);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * When the route type row is tapped while the fragment is added, puts RouteTypeFragment in the
     * R.id.template_fragment container. The new fragment is tagged with the key and pushed on the
     * back stack, so Back or a pop returns here. Every tap still goes to the library's handling,
     * whose result is returned.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        if ("PREFS_ROUTE_TYPE".equals(key) && isAdded()) {
            final FragmentManager fragmentManager = getParentFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Enter and exit animations for this replace, then the pop-enter and pop-exit pair
            // used when the back stack entry is popped.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
            transaction.replace(R.id.template_fragment, new RouteTypeFragment(), key);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Inflates the route settings hierarchy from R.xml.pref_route.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_route);
    }

    /**
     * Sets the activity title once the activity exists; skipped when the fragment has none.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();

        if (activity != null) {
            activity.setTitle(R.string.pref_header_route);
        }
    }

    /**
     * Stops listening while paused, pairing with the registration in onResume so no callbacks
     * reach a screen that is not showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Starts listening, then replays four keys so their summaries and the avoid-tolls switch match
     * the stored values each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Replaying the route type runs its full handler. A stored type that sets
        // showTripInformation therefore also opens the advance-warning dialog on each resume,
        // including the return from RouteTypeFragment.
        onSharedPreferenceChanged(preferences, "PREFS_ROUTE_TYPE");
        onSharedPreferenceChanged(preferences, "PREFS_MINIMIZE_TOLLS");
        onSharedPreferenceChanged(preferences, "PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2");
        onSharedPreferenceChanged(preferences, "PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2");
    }

    /**
     * Handles one key per call, from a real change or a replay. Keys with no case are ignored. A
     * stored value of the wrong type makes getString or getBoolean throw ClassCastException, and
     * the catch at the bottom turns that into a reset for that key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Looked up once for both the summary update and the reset branch; a key with no row on
        // this screen gives null.
        final Preference preference = findPreference(key);

        try {
            switch (key) {
                case "PREFS_ROUTE_TYPE": {
                    // A value outside the accepted codes, so a missing entry falls into the
                    // default branch below and is written back as 16.
                    final String defaultValue = "-1";
                    String value = sharedPreferences.getString(key, defaultValue);
                    int selectedValue = -1;

                    try {
                        Objects.requireNonNull(value);
                        selectedValue = Integer.parseInt(value);
                    } catch (NumberFormatException | NullPointerException e) {
                        // allow default to be assigned below
                    }

                    // Same fourteen codes getRouteType accepts. Anything else, such as -1 from a
                    // missing or unparsable value, becomes 16 and is stored back so later reads
                    // agree.
                    switch (selectedValue) {
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 13:
                        case 14:
                        case 16:
                        case 17:
                        case 18:
                        case 21:
                        case 22:
                        case 23:
                            break;
                        default:
                            selectedValue = 16;
                            sharedPreferences.edit().putString(key, DEFAULT_ROUTE_TYPE).apply();
                            break;
                    }

                    // Every accepted code except 16, 1, 8 and 13 sets this flag, which also shows
                    // the summary in a dialog.
                    boolean showTripInformation = false;
                    String summary;

                    // Each case formats R.string.pref_route_type_summary with a title and a
                    // description string for that code; for example 17 uses
                    // pref_bus_shortest_title and pref_bus_shortest_summary.
                    switch (selectedValue) {
                        case 16:
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_bus_quickest_title), getString(R.string.pref_bus_quickest_summary));
                            break;
                        case 17:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_bus_shortest_title), getString(R.string.pref_bus_shortest_summary));
                            break;
                        case 18:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_bus_freeway_title), getString(R.string.pref_bus_freeway_summary));
                            break;
                        case 23:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_bus_ferry_title), getString(R.string.pref_bus_ferry_summary));
                            break;
                        case 1:
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_car_quickest_title), getString(R.string.pref_car_quickest_summary));
                            break;
                        case 2:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_car_shortest_title), getString(R.string.pref_car_shortest_summary));
                            break;
                        case 21:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_car_ferry_title), getString(R.string.pref_car_ferry_summary));
                            break;
                        case 8:
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_truck_quickest_title), getString(R.string.pref_truck_quickest_summary));
                            break;
                        case 10:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_truck_shortest_title), getString(R.string.pref_truck_shortest_summary));
                            break;
                        case 7:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_truck_freeway_title), getString(R.string.pref_truck_freeway_summary));
                            break;
                        case 9:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_truck_ferry_title), getString(R.string.pref_truck_ferry_summary));
                            break;
                        case 13:
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_rv_quickest_title), getString(R.string.pref_rv_quickest_summary));
                            break;
                        case 14:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_rv_shortest_title), getString(R.string.pref_rv_shortest_summary));
                            break;
                        case 22:
                            showTripInformation = true;
                            summary = getString(R.string.pref_route_type_summary, getString(R.string.pref_rv_ferry_title), getString(R.string.pref_rv_ferry_summary));
                            break;
                        // The check above lets through only codes that have a case here, since
                        // both switches list the same fourteen codes.
                        default: {
                            summary = "";
                        }
                    }

                    preference.setSummary(summary);

                    // The summary text doubles as the dialog message. OK has no listener and only
                    // closes the dialog, and nothing is shown when the fragment has no activity.
                    if (showTripInformation) {
                        final FragmentActivity context = getActivity();
                        if (context != null) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.pref_advance_warning_title);
                            builder.setMessage(summary);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    }
                    break;
                }
                case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE2": {
                    // Read only as a type check: a non-boolean value throws ClassCastException,
                    // and the reset below sets the switch back to this default of true.
                    boolean value = sharedPreferences.getBoolean(key, true);
                    break;
                }
                case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2": {
                    String value = sharedPreferences.getString(key, DEFAULT_WIND_MIN_SPEED);
                    // Builds text such as "... at or above 60 " followed by the unit string,
                    // passes it with the value and SettingsPrefs.largeSizeSpan to
                    // MapUtils.highlightText, and uses the result as the summary.
                    String speed = String.format("Show alerts when high wind speed is at or above %s %s", value, getString(R.string.label_symbol_miles_per_hour));
                    CharSequence spannable = MapUtils.highlightText(speed, value, SettingsPrefs.largeSizeSpan);
                    preference.setSummary(spannable);
                    break;
                }
                case "PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2": {
                    // Same steps as the wind case, for gusts, with DEFAULT_GUST_MIN_SPEED as the
                    // read default.
                    String value = sharedPreferences.getString(key, DEFAULT_GUST_MIN_SPEED);
                    String speed = String.format("Show alerts when gust wind speed is at or above %s %s", value, getString(R.string.label_symbol_miles_per_hour));
                    CharSequence spannable = MapUtils.highlightText(speed, value, SettingsPrefs.largeSizeSpan);
                    preference.setSummary(spannable);
                    break;
                }
                case "PREFS_AVOID_TUNNELS": {
                    // Like the other bare boolean reads below, this only checks the stored type;
                    // the value itself goes nowhere.
                    boolean value = sharedPreferences.getBoolean(key, false);
                    break;
                }
                case "PREFS_MINIMIZE_TOLLS": {
                    boolean value = sharedPreferences.getBoolean(key, false);

                    // Keeps the rule from setMinimizeTolls on the screen: clearing minimize
                    // unchecks the avoid-tolls switch.
                    if (!value) {
                        ((SwitchPreferenceCompat) findPreference("PREFS_AVOID_TOLLS")).setChecked(false);
                    }
                    break;
                }
                case "PREFS_AVOID_TOLLS": {
                    boolean value = sharedPreferences.getBoolean(key, false);
                    break;
                }
                case "PREFS_ROUTE_DETAILS_WEATHER": {
                    boolean value = sharedPreferences.getBoolean(key, false);
                    break;
                }
                case "PREFS_SIMPLIFIED_INSTRUCTIONS": {
                    boolean value = sharedPreferences.getBoolean(key, false);
                    break;
                }
                case "PREFS_SHOW_ALTERNATE_ROUTE": {
                    boolean value = sharedPreferences.getBoolean(key, false);
                    break;
                }
            }
        } catch (ClassCastException e) { // the stored value may have a different type than expected; reset it
            // Resets the key whose stored value had the wrong type to the default its read above
            // uses. The route type gets DEFAULT_ROUTE_TYPE written directly, and switches are set
            // through their rows. Keys with no case here, such as the two speed keys, are left as
            // stored.
            switch (key) {
                case "PREFS_ROUTE_TYPE":
                    sharedPreferences.edit().putString(key, DEFAULT_ROUTE_TYPE).apply();
                    break;
                case "PREFS_HIGH_WINDS_ALONG_THE_ROUTE2":
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_AVOID_TUNNELS":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
                // Clearing minimize here also clears avoid, keeping the same rule as the normal
                // path.
                case "PREFS_MINIMIZE_TOLLS":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    ((SwitchPreferenceCompat) findPreference("PREFS_AVOID_TOLLS")).setChecked(false);
                    break;
                case "PREFS_AVOID_TOLLS":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
                case "PREFS_ROUTE_DETAILS_WEATHER":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
                case "PREFS_SIMPLIFIED_INSTRUCTIONS":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
                case "PREFS_SHOW_ALTERNATE_ROUTE":
                    ((SwitchPreferenceCompat) preference).setChecked(false);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a DividerItemDecoration to the RecyclerView that lists the preference rows.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }

}
