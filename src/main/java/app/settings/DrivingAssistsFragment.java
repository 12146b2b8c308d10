/*
 * Shows the driving-assist settings screen loaded from an XML resource and keeps its summaries and
 * stored values in step. Preference dialogs go either to a labelled edit-text dialog or to a color
 * picker, and a tap on the POI-warnings item slides in a sub-screen. The fragment listens for
 * shared-preference changes only between onResume, which registers the listener, and onPause,
 * which removes it. onResume also hides the speed rows for the unit system not in use and calls
 * the change handler by hand so the visible summaries get filled in. The handler formats
 * summaries, and when a stored value has the wrong type or will not parse, it writes a default
 * back through the preference widget.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;

import com.rarepebble.colorpicker.ColorPreference;
import com.rarepebble.colorpicker.ColorPreferenceFragment;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.smartbusroute4.R;

import app.lookup.EditTextPreferenceDialogFragment;
import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;

import java.util.Objects;

public class DrivingAssistsFragment
	extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Default over-speed warning interval in seconds. It is kept as the string "120" because the
	 * interval is stored as text and read back with Integer.parseInt.
	 */
	public static final String DEFAULT_INTERVAL_SECONDS = Integer.toString(120);

	@Override
	public void onDisplayPreferenceDialog(final Preference preference) {
		// When the fragment is not attached, an EditTextWithLabelPreference is not handled here
		// and drops through to the later branches.
		if (preference instanceof EditTextWithLabelPreference && isAdded()) {
			final EditTextPreferenceDialogFragment dialogFragment;
			switch (preference.getKey()) {
				case "PREFS_MAX_SPEED_LIMIT_METRIC":
				case "PREFS_MAX_SPEED_LIMIT_US":
					// The max-speed fields get a dialog with a label and a default of "0". The
					// change handler treats 0 as no limit and shows the "off" summary.
					dialogFragment = EditTextPreferenceDialogFragment.newInstanceWithDefaults(preference.getKey(),
							getString(R.string.pref_max_speed_limit_default_label),
							"0"
					);
					break;
				default:
					dialogFragment = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
			}
			// The target fragment lets the dialog report the entered value back to this fragment.
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
		} else if (preference instanceof ColorPreference) {
			final ColorPreference colorPreference = (ColorPreference) preference;
			// Create color picker dialog.
			final ColorPreferenceFragment dialogFragment = new ColorPreferenceFragment();
			final Bundle bundle = new Bundle(1);
			// The picker reads which preference to edit from the "key" argument. The same key also
			// serves as the fragment tag.
			bundle.putString("key", colorPreference.getKey());
			dialogFragment.setArguments(bundle);
			dialogFragment.setTargetFragment(this, 0);
			// A null manager means the fragment is detached, and then no picker is shown.
			final FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				dialogFragment.show(fragmentManager, colorPreference.getKey());
			}
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(final Preference preference) {
		if (isAdded()) {
			final String key = preference.getKey();
			// Only the POI-warnings item navigates. Every click, this one included, still goes on
			// to the superclass afterwards.
			if ("PREFS_WARN_POIS_NEARBY".equals(key)) {
				final FragmentManager parentFragmentManager = getParentFragmentManager();
				final FragmentTransaction fragmentTransaction = parentFragmentManager.beginTransaction();
				// The four animations are applied in order to enter, exit, pop-enter and pop-exit.
				fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				fragmentTransaction.replace(R.id.template_fragment, new PoiWarningsFragment(), key);
				// Adding to the back stack makes Back return to this screen.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		addPreferencesFromResource(R.xml.pref_driving_assists);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(R.string.pref_header_driving_assists);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume, so changes made while paused do not trigger
		// summaries or alert dialogs here.
		getPreferenceManager().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = getContext();
		if (context != null) {
			final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);

			// Make sure we only have one max speed limit preference visible
			if (SettingsPrefs.isUseMetric(context)) {
				findPreference("PREFS_MAX_SPEED_LIMIT_US").setVisible(false);
				findPreference("PREFS_OVER_SPEED_THRESHOLD_US").setVisible(false);
				onSharedPreferenceChanged(sharedPreferences, "PREFS_MAX_SPEED_LIMIT_METRIC");
				onSharedPreferenceChanged(sharedPreferences, "PREFS_OVER_SPEED_THRESHOLD_METRIC");
			} else {
				findPreference("PREFS_MAX_SPEED_LIMIT_METRIC").setVisible(false);
				findPreference("PREFS_OVER_SPEED_THRESHOLD_METRIC").setVisible(false);
				onSharedPreferenceChanged(sharedPreferences, "PREFS_MAX_SPEED_LIMIT_US");
				onSharedPreferenceChanged(sharedPreferences, "PREFS_OVER_SPEED_THRESHOLD_US");
			}
			// The interval has no per-unit variant, so it is refreshed whichever unit is active.
			onSharedPreferenceChanged(sharedPreferences, "PREFS_OVER_SPEED_INTERVAL");
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final FragmentActivity activity = getActivity();
		// The handler builds dialogs with the activity and reads resources, so it does nothing
		// once the activity is finished.
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}

		// This is null for keys that have no row on this screen.
		final Preference preference = findPreference(key);
		try {
			switch (key) {
				case "PREFS_FULLSCREEN_NAV": {
					// Turning full-screen navigation on also forces touch-to-exit on, and turning
					// it off leaves that switch alone. setChecked stores the value, which fires
					// this listener again for PREFS_TOUCH_MAP_TO_EXIT_NAV.
					if (sharedPreferences.getBoolean(key, false)) {
						((SwitchPreferenceCompat) findPreference("PREFS_TOUCH_MAP_TO_EXIT_NAV")).setChecked(true);
					}
				}
				break;
				// values are only read to verify the stored type
				case "PREFS_TOUCH_MAP_TO_EXIT_NAV":
				case "PREFS_SHOW_LOCAL_TIMEZONE":
				case "PREFS_SHOW_SPEED_LIMIT":
				case "PREFS_ALWAYS_SHOW_SPEED_LIMIT":
				case "PREFS_SHOW_SMALL_SPEED_LIMIT":
				case "PREFS_WARN_OVER_SPEED":
				case "PREFS_WARN_BORDER_CROSSING":
				case "PREFS_SMALL_POI_ICONS":
				case "PREFS_AUTO_REMOVE_VIA":
				case "PREFS_HOUR_MARKERS":
				case "PREFS_SHOW_HIGHWAY_SHIELDS":
					// getBoolean throws ClassCastException if the key holds another type, which
					// leads to the reset below. The default given here matches the value the catch
					// block writes.
					sharedPreferences.getBoolean(key, true);
					break;
				case "PREFS_SHOW_CURRENT_TARGET":
				case "PREFS_TURN_MARKERS":
				case "PREFS_ACTION_PANEL":
				case "PREFS_SHOW_MUTE":
				case "PREFS_SPEECH_RECOGNITION_INCIDENT_REPORT":
				case "PREFS_NOTIFY_TURN":
				case "PREFS_NOTIFY_EARLIER":
				case "PREFS_ELD":
				case "PREFS_ENABLE_IFTA":
				case "PREFS_SHOW_BIG_HIGHWAY_SHIELDS":
					sharedPreferences.getBoolean(key, false);
					break;
				case "PREFS_MAX_SPEED_LIMIT_US": {
					final String speedLimit = sharedPreferences.getString(key, "0");
					// The limit is stored as a string. A value such as "abc" throws
					// NumberFormatException and is reset to "0".
					final int speedLimitInt = Integer.parseInt(Objects.requireNonNull(speedLimit));
					// For example, "70" gives a summary with "70" set in the large span, followed
					// by a warning dialog. The dialog appears on every call with a positive limit,
					// including the call made from onResume.
					if (speedLimitInt > 0) {
						final var speedLimitString = getString(R.string.format_number_integer_with_separator, speedLimitInt);
						final var speedLimitWithUnitString = getString(R.string.label_speed_miles_per_hour, speedLimitString);
						preference.setSummary(MapUtils.highlightText(getString(R.string.pref_max_speed_limit_summary_on, speedLimitWithUnitString), speedLimitString, SettingsPrefs.largeSizeSpan));
						final var alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setTitle(R.string.warning_title);
						alertDialogBuilder.setMessage(R.string.warning_max_speed_change);
						alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
						alertDialogBuilder.show();
					} else {
						// Zero or a negative value counts as no limit.
						preference.setSummary(R.string.pref_max_speed_limit_summary_off);
					}

				}
				break;
				case "PREFS_MAX_SPEED_LIMIT_METRIC": {
					final String speedLimit = sharedPreferences.getString(key, "0");
					final int speedLimitInt = Integer.parseInt(Objects.requireNonNull(speedLimit));
					if (speedLimitInt > 0) {
						final var speedLimitString = getString(R.string.format_number_integer_with_separator, speedLimitInt);
						final var speedLimitWithUnitString = getString(R.string.label_speed_kilometers_per_hour, speedLimitString);
						preference.setSummary(MapUtils.highlightText(getString(R.string.pref_max_speed_limit_summary_on, speedLimitWithUnitString), speedLimitString, SettingsPrefs.largeSizeSpan));
						final var alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setTitle(R.string.warning_title);
						alertDialogBuilder.setMessage(R.string.warning_max_speed_change);
						alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
						alertDialogBuilder.show();
					} else {
						preference.setSummary(R.string.pref_max_speed_limit_summary_off);
					}
				}
				break;
				case "PREFS_OVER_SPEED_THRESHOLD_US": {
					// The defaults are 15 mph here and 25 km/h in the metric case, the same values
					// the catch block restores.
					final String value = sharedPreferences.getString(key, "15");
					final int valueInt = Integer.parseInt(Objects.requireNonNull(value));
					final var valueString = getString(R.string.format_number_integer_with_separator, valueInt);
					final var valueWithUnitString = getString(R.string.label_speed_miles_per_hour, valueString);
					preference.setSummary(MapUtils.highlightText(getString(R.string.pref_over_speed_threshold_summary, valueWithUnitString), valueString, SettingsPrefs.largeSizeSpan));
				}
				break;
				case "PREFS_OVER_SPEED_THRESHOLD_METRIC": {
					final String value = sharedPreferences.getString(key, "25");
					final int valueInt = Integer.parseInt(Objects.requireNonNull(value));
					final var valueString = getString(R.string.format_number_integer_with_separator, valueInt);
					final var valueWithUnitString = getString(R.string.label_speed_kilometers_per_hour, valueString);
					preference.setSummary(MapUtils.highlightText(getString(R.string.pref_over_speed_threshold_summary, valueWithUnitString), valueString, SettingsPrefs.largeSizeSpan));
				}
				break;
				case "PREFS_OVER_SPEED_INTERVAL": {
					// For example, a stored "90" is formatted with a thousands separator, put into
					// the seconds label, and then highlighted within the summary.
					final String value = sharedPreferences.getString(key, DEFAULT_INTERVAL_SECONDS);
					final int valueInt = Integer.parseInt(Objects.requireNonNull(value));
					final var valueString = getString(R.string.format_number_integer_with_separator, valueInt);
					final var valueWithUnitString = getString(R.string.label_time_seconds, valueString);
					preference.setSummary(MapUtils.highlightText(getString(R.string.pref_over_speed_interval_summary, valueWithUnitString), valueString, SettingsPrefs.largeSizeSpan));
				}
				break;
			}
		} catch (final NumberFormatException | ClassCastException | NullPointerException e) {
			// something went wrong, set preferences back to default
			switch (key) {
				// Each reset value equals the default used when the key was read above. The
				// widget's setter stores it, so the listener runs again and now finds a valid
				// value.
				case "PREFS_ENABLE_IFTA":
				case "PREFS_NOTIFY_TURN":
				case "PREFS_NOTIFY_EARLIER":
				case "PREFS_SPEECH_RECOGNITION_INCIDENT_REPORT":
				case "PREFS_SHOW_MUTE":
				case "PREFS_TURN_MARKERS":
				case "PREFS_ACTION_PANEL":
				case "PREFS_SHOW_CURRENT_TARGET": {
					final SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
					switchPreference.setChecked(false);
				}
				break;
				case "PREFS_ELD": {
					final SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
					switchPreference.setChecked(false);
				}
				break;
				case "PREFS_MAX_SPEED_LIMIT_METRIC":
				case "PREFS_MAX_SPEED_LIMIT_US": {
					// setText replaces the unparsable string with "0", the value the handler reads
					// as no limit.
					final var editTextPreference = (EditTextWithLabelPreference) findPreference(key);
					editTextPreference.setText("0");
				}
				break;
				case "PREFS_OVER_SPEED_INTERVAL": {
					final var editTextPreference = (EditTextWithLabelPreference) findPreference(key);
					editTextPreference.setText(DEFAULT_INTERVAL_SECONDS);
				}
				break;
				case "PREFS_OVER_SPEED_THRESHOLD_US": {
					final var editTextPreference = (EditTextWithLabelPreference) findPreference(key);
					editTextPreference.setText("15");
				}
				break;
				case "PREFS_OVER_SPEED_THRESHOLD_METRIC": {
					final var editTextPreference = (EditTextWithLabelPreference) findPreference(key);
					editTextPreference.setText("25");
				}
				break;
				case "PREFS_SHOW_SPEED_LIMIT":
				case "PREFS_SHOW_LOCAL_TIMEZONE":
				case "PREFS_ALWAYS_SHOW_SPEED_LIMIT":
				case "PREFS_SHOW_SMALL_SPEED_LIMIT":
				case "PREFS_WARN_OVER_SPEED":
				case "PREFS_WARN_BORDER_CROSSING":
				case "PREFS_HOUR_MARKERS":
				case "PREFS_SMALL_POI_ICONS":
				case "PREFS_AUTO_REMOVE_VIA":
				case "PREFS_TOUCH_MAP_TO_EXIT_NAV": {
					final SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
					switchPreference.setChecked(true);
				}
				break;
				case "PREFS_SHOW_BIG_HIGHWAY_SHIELDS": {
					final SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
					switchPreference.setChecked(false);
				}
				break;
				case "PREFS_FULLSCREEN_NAV": {
					final SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
					switchPreference.setChecked(false);
				}
				break;
				case "PREFS_SHOW_HIGHWAY_SHIELDS": {
					final SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
					switchPreference.setChecked(true);
				}
				break;
			}
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Adds a divider decoration between the rows of the preference list.
		getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
	}
}
