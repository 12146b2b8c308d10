/*
 * Hosts the advanced settings screen: it loads the preference layout, checks and clamps numeric
 * reroute values when they change, shows their current values in the summaries, and applies
 * font-scale choices to the activity. onResume registers this fragment as the shared-preferences
 * listener and then replays four keys through onSharedPreferenceChanged, so summaries are filled
 * before any edit. onPause removes the listener. The static font helpers read the app preferences
 * through MapUtils so other code can use the same scale and flags without this fragment.
 */
package app.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.lookup.EditTextPreferenceDialogFragment;
import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public class AdvancedSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Each bound is kept as the string Double.toString gives, so "30" becomes "30.0". These exact
	 * strings are what get written back to preferences and passed into the summary text.
	 */
	public static final String minDistanceThreshold = Double.toString(Integer.parseInt("30"));
	public static final String maxDistanceThreshold = Double.toString(Integer.parseInt("2000"));
	public static final String defaultDistanceThreshold = Double.toString(Integer.parseInt("93"));

	public static final String defaultSpeedThreshold = Double.toString(6.0);
	/**
	 * The speed has only a lower bound; no maximum is checked anywhere below.
	 */
	public static final String minSpeedThreshold = Double.toString(4.828032);

	public static final String defaultDestinationDistance = Double.toString(Integer.parseInt("400"));

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// load the advance settings preferences from an XML resource
		addPreferencesFromResource(R.xml.pref_advance);


		// The street view switch is hidden whatever its stored value is, but its key is still
		// handled in the change and reset branches.
		final Preference prefStreetView = findPreference("PREFS_PREVIEW_STREETVIEW");
		if (prefStreetView != null) {
			prefStreetView.setVisible(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity a = getActivity();
		if (a != null) {
			// change the header title
			a.setTitle(R.string.pref_header_advance);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregister listener for changes in preferences
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		// The listener is registered before the replay loop. A clamping write made during the
		// replay therefore comes back through onSharedPreferenceChanged with the corrected value.
		super.onResume();
		// Append the user's numeric preferences to the summary text
		final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

		// and register listener for changes in preferences
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		for (final String key : new String[]{
				"PREFS_REROUTE_DISTANCE_THRESHOLD7",
				"PREFS_REROUTE_SPEED_THRESHOLD2",
				"PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD",
				"PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE"
		}) {
			onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final FragmentActivity activity = getActivity();
		// Returns early once the activity is finishing. Without this, getString, dialogs and font
		// changes would run against a dead activity.
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}

		final Preference pref = findPreference(key);
		// will not allow user to input numbers outside the range
		try {
			switch (key) {
				// The stored value is parsed and then held to the range from minDistanceThreshold
				// to maxDistanceThreshold. For example, "2500" becomes 2000.0: the string "2000.0"
				// is saved and put in the edit field, and the summary highlights the formatted
				// number. A value inside the range is not written back.
				case "PREFS_REROUTE_DISTANCE_THRESHOLD7":
					// should always find a valid number, but possible that non-numeric somehow
					double rrThreshold = Double.parseDouble(Objects.requireNonNull(
							sharedPreferences.getString(key, defaultDistanceThreshold)));

					final EditTextWithLabelPreference editTextPref;

					if (rrThreshold < Double.parseDouble(minDistanceThreshold)) {
						rrThreshold = Double.parseDouble(minDistanceThreshold);
						sharedPreferences.edit().putString(key, minDistanceThreshold).apply();
						editTextPref = (EditTextWithLabelPreference) pref;
						editTextPref.setText(minDistanceThreshold);

					} else if (rrThreshold > Double.parseDouble(maxDistanceThreshold)) {
						rrThreshold = Double.parseDouble(maxDistanceThreshold);
						sharedPreferences.edit().putString(key, maxDistanceThreshold).apply();
						editTextPref = (EditTextWithLabelPreference) pref;
						editTextPref.setText(maxDistanceThreshold);
					}

					final String fmtThreshold = getString(R.string.format_number_decimal_tenths, rrThreshold);
					pref.setSummary(MapUtils.highlightText(getString(R.string.pref_reroute_distance_threshold_summary,
							fmtThreshold, defaultDistanceThreshold, minDistanceThreshold, maxDistanceThreshold), fmtThreshold, SettingsPrefs.largeSizeSpan));
					break;

				// Only values below minSpeedThreshold are raised to it; "3" becomes "4.828032".
				// Larger values pass through unchanged.
				case "PREFS_REROUTE_SPEED_THRESHOLD2":
					double rrSpeedThreshold = Double.parseDouble(
							Objects.requireNonNull(sharedPreferences.getString(key, defaultSpeedThreshold)));

					if (rrSpeedThreshold < Double.parseDouble(minSpeedThreshold)) {
						rrSpeedThreshold = Double.parseDouble(minSpeedThreshold);
						sharedPreferences.edit().putString(key, minSpeedThreshold).apply();
						EditTextWithLabelPreference cur1 = (EditTextWithLabelPreference) pref;
						cur1.setText(minSpeedThreshold);
					}

					final String fmtSpeed = getString(R.string.format_number_decimal_tenths, rrSpeedThreshold);
					pref.setSummary(MapUtils.highlightText(getString(R.string.pref_reroute_speed_threshold_summary,
							fmtSpeed, defaultSpeedThreshold), fmtSpeed, SettingsPrefs.largeSizeSpan));
					break;

				// The destination distance is parsed only to format the summary; it is never
				// clamped.
				case "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD":
					final double rrDestination = Double.parseDouble(Objects.requireNonNull(
							sharedPreferences.getString(key, defaultDestinationDistance)));

					final String fmtDestination = getString(R.string.format_number_decimal_tenths, rrDestination);
					pref.setSummary(MapUtils.highlightText(getString(R.string.pref_reroute_destination_distance_threshold_summary,
							fmtDestination, defaultDestinationDistance), fmtDestination, SettingsPrefs.largeSizeSpan));
					break;
				// These switches only read their value here. A stored value of the wrong type
				// throws ClassCastException, and the catch block then turns the switch off.
				case "PREFS_DROP_AVOID":
				case "PREFS_PREVIEW_STREETVIEW":
				case "PREFS_USE_TEST_SERVER_ONLY":
					sharedPreferences.getBoolean(key, false);
					break;

				case "PREFS_SHOW_MILE_MARKER_DURING_NAV":
				case "PREFS_RECORD_ACCELEROMETER":
					sharedPreferences.getBoolean(key, false);
					break;

				case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE":
					final boolean overrideSystemFontSize = sharedPreferences.getBoolean(key, false);
					// Turning the override off does not restore the scale in place. The user must
					// accept a non-cancelable dialog that restarts the app, and the method returns
					// so no scale is applied.
					if (!overrideSystemFontSize) {
						// alert the user that the app will close, no need to change font scale now
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						final String message = getString(R.string.warning_factory_reset_restart, getString(android.R.string.ok));
						final AlertDialog alert = builder.setMessage(message)
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										// restart the app
										final Activity activity = getActivity();
										if (!MapUtils.isActivityFinished(activity)) {
											// A one-shot RTC alarm relaunches MainActivity about
											// one second later. FLAG_CANCEL_CURRENT replaces any
											// earlier pending intent with the same request code.
											// The process exits even when the alarm could not be
											// set.
											final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
											if (alarmManager != null) {
												final int stdAlarmDelay = 1000; // ms
												alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + stdAlarmDelay,
														PendingIntent.getActivity(activity.getApplicationContext(), 123456,
																new Intent(activity.getApplicationContext(), MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
											}
										}
										System.exit(0); // now close the app
									}
								}).create();
						alert.setCanceledOnTouchOutside(false); // close only if button clicked
						alert.show();

						return;
					}
					// Turning the override on applies the scale that is already stored, together
					// with the stay-relative flag.
					MapUtils.applyFontScale(activity, getFontSizeScale(activity), isFontSizeStayRelative(activity));
					break;
				case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE":
					final String pref1 = sharedPreferences.getString(key, "100"); //100 is default
					float fontScale;
					// Maps the stored percentage string to a scale and a summary label. Any value
					// not listed, including "100", gives 1.0 and "Normal". The scale is applied
					// only while the override switch is on.
					switch (pref1) {
						case "85":
							fontScale = 0.85f;
							pref.setSummary("Small");
							break;
						case "115":
							fontScale = 1.15f;
							pref.setSummary("Large");
							break;
						case "130":
							fontScale = 1.3f;
							pref.setSummary("Larger");
							break;
						case "145":
							fontScale = 1.45f;
							pref.setSummary("Huge");
							break;
						case "100":
						default:
							//normal
							fontScale = 1f;
							pref.setSummary("Normal");
							break;
					}

					if (isFontSizeOverridden(activity)) {
						MapUtils.applyFontScale(activity, fontScale, isFontSizeStayRelative(activity));
					}
					break;
				case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE":
					// Reapplies the stored scale so the new relative flag takes effect at once,
					// but only while the override is on.
					final boolean stayRelative = sharedPreferences.getBoolean(key, false);
					if (isFontSizeOverridden(activity)) {
						// reapply system font scale to update relative flag
						MapUtils.applyFontScale(activity, getFontSizeScale(activity), stayRelative);
					}
					break;
			}
		} catch (final NumberFormatException | ClassCastException | NullPointerException ex) {
			// reset to default settings
			switch (key) {
				case "PREFS_DROP_AVOID":
				case "PREFS_SHOW_MILE_MARKER_DURING_NAV":
				case "PREFS_RECORD_ACCELEROMETER":
				case "PREFS_USE_TEST_SERVER_ONLY":
				case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE":
				case "PREFS_PREVIEW_STREETVIEW":
					((SwitchPreferenceCompat) pref).setChecked(false);
					break;
				case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE":
					((SwitchPreferenceCompat) pref).setChecked(false);
					if (isFontSizeOverridden(activity)) {
						MapUtils.applyFontScale(activity, getFontSizeScale(activity), false);
					}
					break;
				case "PREFS_REROUTE_DISTANCE_THRESHOLD7":
					((EditTextWithLabelPreference) pref).setText(defaultDistanceThreshold);
					break;
				case "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD":
					((EditTextWithLabelPreference) pref).setText(defaultDestinationDistance);
					break;
				case "PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE":
					// The reset is written straight to preferences. Because the listener is
					// registered, this write re-enters this method with "100".
					sharedPreferences.edit().putString(key, "100").apply();
					if (isFontSizeOverridden(activity)) {
						MapUtils.applyFontScale(activity, 1f, isFontSizeStayRelative(activity));
					}
					break;
				case "PREFS_REROUTE_SPEED_THRESHOLD2":
					((EditTextWithLabelPreference) pref).setText(defaultSpeedThreshold);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads the stored percentage string and divides by 100, so "115" gives 1.15. A non-numeric or
	 * non-string value gives 1.0.
	 */
	public static float getFontSizeScale(final Context context) {
		try {
			final SharedPreferences sharedPreferences = MapUtils.getAppPreferences(context);
			final String userChoice = sharedPreferences.getString("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE", "100");
			return Integer.parseInt(userChoice) / 100f;
		} catch (final NumberFormatException | ClassCastException ignore) {
			return 1.f;
		}
	}

	/**
	 * Returns false when the stored value is not a boolean, the same as when the key is missing.
	 */
	public static boolean isFontSizeStayRelative(final Context context) {
		try {
			final SharedPreferences sharedPreferences = MapUtils.getAppPreferences(context);
			return sharedPreferences.getBoolean("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_STAY_RELATIVE", false);
		} catch (final ClassCastException ignore) {
			return false;
		}
	}

	/**
	 * The override switch decides whether the user-size and stay-relative changes are applied at
	 * all.
	 */
	public static boolean isFontSizeOverridden(final Context context) {
		try {
			final SharedPreferences sharedPreferences = MapUtils.getAppPreferences(context);
			return sharedPreferences.getBoolean("PREFS_OVERRIDE_SYSTEM_FONT_SIZE", false);
		} catch (final ClassCastException ignore) {
			return false;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Adds a divider decoration to the preference list once the view exists.
		final DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext());
		getListView().addItemDecoration(itemDecoration);
	}

	/**
	 * EditTextWithLabelPreference gets the app's own dialog fragment. The target fragment lets the
	 * dialog reach this fragment, and the tag matches the preference library's dialog tag.
	 */
	@Override
	public void onDisplayPreferenceDialog(final Preference preference) {
		// Try to display the EditText dialog
		if (preference instanceof EditTextWithLabelPreference && isAdded()) {
			final EditTextPreferenceDialogFragment f = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
			f.setTargetFragment(this, 0);
			f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return;
		}

		// Let the superclass handle any other preference types
		super.onDisplayPreferenceDialog(preference);
	}

	@Override
	public boolean onPreferenceTreeClick(final Preference preference) {
		final String key = preference.getKey();
		// The font-size entry opens FontSizeFragment in place of the settings container, on the
		// back stack so Back returns here. The click is still passed to the superclass afterwards.
		if ("PREFS_OVERRIDE_SYSTEM_FONT_SIZE_USER_SIZE".equals(key) && isAdded()) {
			final FragmentManager fm = getParentFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
			ft.replace(R.id.template_fragment, new FontSizeFragment(), key);
			ft.addToBackStack(null);
			ft.commit();
		}

		return super.onPreferenceTreeClick(preference);
	}
}
