/*
 * Lets the user edit one bus's dimensions, weights, hazmat class, axle count, trailer count and
 * fifth-wheel flag, and keeps them in the app's shared preferences under two separate key sets:
 * one for US units and one for metric units. PREFS_METRIC_VEHICLE picks the key set and the
 * preference XML when the fragment is created. If that flag changes, the fragment replaces itself
 * with a fresh instance instead of switching in place. Each stored change goes through
 * onSharedPreferenceChanged, then the unit-specific field updater, then updateSummary, which
 * rebuild summaries and enforce limits; a value that fails to parse is reset to its default. Named
 * configurations are loaded from a content provider into savedVehicles, and inserts, updates and
 * deletes are queued to VehiclesJobIntentService, whose result broadcasts reach
 * vehicleChangeReceiver. The usVehicle and metricVehicle snapshots let hasUnsavedChanges compare
 * the live preferences with the last loaded or saved configuration.
 */
package app.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.teltavex.VehicleContract;
import app.lookup.DoubleEditTextDialogHelper;
import app.lookup.DoubleEditTextPreferenceDialogFragment;
import app.lookup.EditTextPreferenceDialogFragment;
import app.lookup.NumberPickerPreferenceDialogFragment;
import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.common.widget.NumberPickerPreference;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.VehiclesJobIntentService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VehiclePreferenceFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Snapshots of the last loaded or saved configuration for each unit system, compared with
	 * freshly read preferences by hasUnsavedChanges; defaultVehicle is the default for the unit
	 * system chosen in onCreatePreferences and feeds every reset and fallback below.
	 */
	public Vehicle usVehicle, metricVehicle, defaultVehicle;
	/**
	 * Fixed for the life of this instance once onCreatePreferences runs; every key choice below
	 * depends on it, and a stored flag that disagrees with it leads to a rebuild in onResume.
	 */
	public boolean isMetric;
	/**
	 * Row id of the saved configuration being edited, or null when the values belong to no saved
	 * row; null makes saveVehicle insert instead of update and disables the delete item.
	 */
	public Long vehicleId;
	public String vehicleLabel;
	/**
	 * Filled in onActivityCreated; restored as the activity title whenever the current
	 * configuration is cleared.
	 */
	public CharSequence defaultTitle;
	/**
	 * Both stay null until onCreateOptionsMenu runs, which is why updateSaveIcon checks
	 * saveMenuItem first.
	 */
	public MenuItem deleteMenuItem, saveMenuItem;
	/**
	 * False while the saved-configurations loader is still running; openSavedConfigs keeps polling
	 * until it turns true.
	 */
	public boolean savedVehiclesLoaded = false;
	/**
	 * One Bundle per saved row, holding the id, the label and the parsed Vehicle under the
	 * result_* extra keys; null when no load has finished or the cursor was empty.
	 */
	public ArrayList<Bundle> savedVehicles;
	
	/**
	 * Copies a vehicle into the key set that matches its unit system, so that reads and the
	 * preference screen see it. Counts and sizes are stored as strings, except the axle count
	 * (int) and the fifth-wheel flag (boolean), which are the same types readMetricVehicle and
	 * readUsVehicle expect. The unit flag is written in its own edit, before the fields.
	 */
	public static void saveVehicleToPrefs(
			@NonNull Context context, @NonNull Vehicle vehicle) {
		
		// A unit system of 1 means metric; any other value is handled as US.
		if (vehicle.getUnitSystem() == 1) {
			
			MapUtils.getAppPreferences(context)
					.edit()
					.putBoolean("PREFS_METRIC_VEHICLE", true)
					.apply();
			
			MapUtils.getAppPreferences(context)
					.edit()
					.putString("PREFS_HEIGHT_METRIC",
							Integer.toString(vehicle.height))
					.putString("PREFS_LENGTH_METRIC",
							Integer.toString(vehicle.length))
					.putString("PREFS_WIDTH_METRIC",
							Integer.toString(vehicle.width))
					.putString("PREFS_WEIGHT_METRIC",
							Integer.toString(vehicle.grossWeight))
					.putString("PREFS_WEIGHT2_METRIC",
							Integer.toString(vehicle.grossWeight2))
					.putString("PREFS_WEIGHT3_METRIC",
							Integer.toString(vehicle.grossWeight3))
					.putString("PREFS_HAZMAT_METRIC",
							Integer.toString(vehicle.hazMatClass))
					.putInt("PREFS_AXLES_METRIC", vehicle.axleCount)
					.putString("PREFS_TRAILERS_METRIC",
							Integer.toString(vehicle.trailerCount))
					.putBoolean("PREFS_5THWHEEL_METRIC", vehicle.have5thWheel)
					.apply();
			
		} else {
			
			MapUtils.getAppPreferences(context)
					.edit()
					.putBoolean("PREFS_METRIC_VEHICLE", false)
					.apply();
			
			MapUtils.getAppPreferences(context)
					.edit()
					.putString("PREFS_HEIGHT_US",
							Integer.toString(vehicle.height))
					.putString("PREFS_LENGTH_US",
							Integer.toString(vehicle.length))
					.putString("PREFS_WIDTH_US",
							Integer.toString(vehicle.width))
					.putString("PREFS_WEIGHT_US",
							Integer.toString(vehicle.grossWeight))
					.putString("PREFS_WEIGHT2_US",
							Integer.toString(vehicle.grossWeight2))
					.putString("PREFS_WEIGHT3_US",
							Integer.toString(vehicle.grossWeight3))
					.putString("PREFS_HAZMAT_US",
							Integer.toString(vehicle.hazMatClass))
					.putInt("PREFS_AXLES_US", vehicle.axleCount)
					.putString("PREFS_TRAILERS_US",
							Integer.toString(vehicle.trailerCount))
					.putBoolean("PREFS_5THWHEEL_US", vehicle.have5thWheel)
					.apply();
			
		}
	}
	
	/**
	 * Metric default vehicle, used for defaultVehicle, metric fallbacks and metric resets.
	 */
	public static Vehicle defaultMetricVehicle() {
		return Vehicle.createDefault(49);
	}
	
	/**
	 * US default vehicle, the counterpart of defaultMetricVehicle for the _US keys.
	 */
	public static Vehicle defaultUsVehicle() {
		return Vehicle.createDefault(48);
	}
	
	/**
	 * Builds a MetricVehicle from the _METRIC keys one field at a time. A missing key falls back
	 * to the default value through the getString default. A non-numeric string
	 * (NumberFormatException) or a value stored with another type (ClassCastException) also falls
	 * back, but only for that one field. For example, if PREFS_HEIGHT_METRIC holds "abc", only the
	 * height comes from the default and the other fields still come from preferences.
	 */
	public static Vehicle readMetricVehicle(@NonNull Context context) {
		final SharedPreferences preferences = MapUtils.getAppPreferences(context);
		final Vehicle defaultVehicle = defaultMetricVehicle();
		final MetricVehicle.Builder builder = new MetricVehicle.Builder();
		
		try {
			builder.setHeight(Integer.parseInt(preferences.getString(
					"PREFS_HEIGHT_METRIC", Integer.toString(defaultVehicle.height))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setHeight(defaultVehicle.height);
		}
		
		// The stored length is passed to setLoad; the metric and US readers do the same.
		try {
			builder.setLoad(Integer.parseInt(preferences.getString(
					"PREFS_LENGTH_METRIC", Integer.toString(defaultVehicle.length))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setLoad(defaultVehicle.length);
		}
		
		try {
			builder.setWidth(Integer.parseInt(preferences.getString(
					"PREFS_WIDTH_METRIC", Integer.toString(defaultVehicle.width))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setWidth(defaultVehicle.width);
		}
		
		try {
			builder.setGrossWeight(Integer.parseInt(preferences.getString(
					"PREFS_WEIGHT_METRIC", Integer.toString(defaultVehicle.grossWeight))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setGrossWeight(defaultVehicle.grossWeight);
		}
		
		try {
			builder.setGrossWeight2(Integer.parseInt(preferences.getString(
					"PREFS_WEIGHT2_METRIC", Integer.toString(defaultVehicle.grossWeight2))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setGrossWeight2(defaultVehicle.grossWeight2);
		}
		
		try {
			builder.setGrossWeight3(Integer.parseInt(preferences.getString(
					"PREFS_WEIGHT3_METRIC", Integer.toString(defaultVehicle.grossWeight3))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setGrossWeight3(defaultVehicle.grossWeight3);
		}
		
		try {
			builder.setHazMatClass(Integer.parseInt(preferences.getString(
					"PREFS_HAZMAT_METRIC", Integer.toString(defaultVehicle.hazMatClass))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setHazMatClass(defaultVehicle.hazMatClass);
		}
		
		// The axle count is stored as an int, not a string, so the only failure it can meet is a
		// type mismatch.
		try {
			builder.setAxleCount(preferences.getInt(
					"PREFS_AXLES_METRIC", defaultVehicle.axleCount));
		} catch (ClassCastException e) {
			builder.setAxleCount(defaultVehicle.axleCount);
		}
		
		try {
			builder.setTrailerCount(Integer.parseInt(preferences.getString(
					"PREFS_TRAILERS_METRIC", Integer.toString(defaultVehicle.trailerCount))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setTrailerCount(defaultVehicle.trailerCount);
		}
		
		// Stored as a boolean, so only a type mismatch can force the default.
		try {
			builder.setHave5thWheel(preferences.getBoolean(
					"PREFS_5THWHEEL_METRIC", defaultVehicle.have5thWheel));
		} catch (ClassCastException e) {
			builder.setHave5thWheel(defaultVehicle.have5thWheel);
		}
		
		return builder.build();
	}
	
	/**
	 * Same field-by-field read as readMetricVehicle, but from the _US keys into an SAEVehicle
	 * builder, with the US defaults as fallback.
	 */
	public static Vehicle readUsVehicle(@NonNull Context context) {
		final SharedPreferences preferences = MapUtils.getAppPreferences(context);
		final Vehicle defaultVehicle = defaultUsVehicle();
		final SAEVehicle.Builder builder = new SAEVehicle.Builder();
		
		try {
			builder.setHeight(Integer.parseInt(preferences.getString(
					"PREFS_HEIGHT_US", Integer.toString(defaultVehicle.height))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setHeight(defaultVehicle.height);
		}
		
		try {
			builder.setLoad(Integer.parseInt(preferences.getString(
					"PREFS_LENGTH_US", Integer.toString(defaultVehicle.length))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setLoad(defaultVehicle.length);
		}
		
		try {
			builder.setWidth(Integer.parseInt(preferences.getString(
					"PREFS_WIDTH_US", Integer.toString(defaultVehicle.width))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setWidth(defaultVehicle.width);
		}
		
		try {
			builder.setGrossWeight(Integer.parseInt(preferences.getString(
					"PREFS_WEIGHT_US", Integer.toString(defaultVehicle.grossWeight))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setGrossWeight(defaultVehicle.grossWeight);
		}
		
		try {
			builder.setGrossWeight2(Integer.parseInt(preferences.getString(
					"PREFS_WEIGHT2_US", Integer.toString(defaultVehicle.grossWeight2))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setGrossWeight2(defaultVehicle.grossWeight2);
		}
		
		try {
			builder.setGrossWeight3(Integer.parseInt(preferences.getString(
					"PREFS_WEIGHT3_US", Integer.toString(defaultVehicle.grossWeight3))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setGrossWeight3(defaultVehicle.grossWeight3);
		}
		
		try {
			builder.setHazMatClass(Integer.parseInt(preferences.getString(
					"PREFS_HAZMAT_US", Integer.toString(defaultVehicle.hazMatClass))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setHazMatClass(defaultVehicle.hazMatClass);
		}
		
		try {
			builder.setAxleCount(preferences.getInt(
					"PREFS_AXLES_US", defaultVehicle.axleCount));
		} catch (ClassCastException e) {
			builder.setAxleCount(defaultVehicle.axleCount);
		}
		
		try {
			builder.setTrailerCount(Integer.parseInt(preferences.getString(
					"PREFS_TRAILERS_US", Integer.toString(defaultVehicle.trailerCount))));
		} catch (NumberFormatException | ClassCastException e) {
			builder.setTrailerCount(defaultVehicle.trailerCount);
		}
		
		try {
			builder.setHave5thWheel(preferences.getBoolean(
					"PREFS_5THWHEEL_US", defaultVehicle.have5thWheel));
		} catch (ClassCastException e) {
			builder.setHave5thWheel(defaultVehicle.have5thWheel);
		}
		
		return builder.build();
	}
	
	/**
	 * Returns the stored unit flag. When no flag is stored, metric is the default unless the
	 * default locale equals Locale.US exactly: en_US gives false, en_GB gives true. A flag stored
	 * with the wrong type uses the same locale rule.
	 */
	public static boolean isMetricEnabled(@NonNull Context context) {
		try {
			return MapUtils.getAppPreferences(context).getBoolean("PREFS_METRIC_VEHICLE",
					!Locale.US.equals(Locale.getDefault()));
		} catch (ClassCastException e) {
			return !Locale.US.equals(Locale.getDefault());
		}
	}
	
	/**
	 * Ignores its argument and always returns a blank fragment; all state is rebuilt from shared
	 * preferences during the new instance's lifecycle.
	 */
	public static VehiclePreferenceFragment newInstance(
			@Nullable Bundle savedInstanceState) {
		return new VehiclePreferenceFragment();
	}
	
	/**
	 * Tints the save icon with the accent colour while the preferences differ from the snapshot,
	 * and passes a null tint otherwise. hasUnsavedChanges is false when no saved configuration is
	 * loaded, so a configuration that was never saved is never tinted.
	 */
	public final void updateSaveIcon(@NonNull Context context) {
		if (saveMenuItem != null) {
			final Drawable icon = MapUtils.getTintedDrawable(context,
					R.drawable.vec_ic_save,
					hasUnsavedChanges(context)
							? Integer.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
							: null);
			if (icon != null) {
				saveMenuItem.setIcon(icon);
			}
		}
	}
	
	/**
	 * Lists savedVehicles by label in a dialog. Picking a row copies its vehicle into preferences
	 * and records its id and label under the unit-specific keys. Then either the unit switch is
	 * flipped (other unit system) or the on-screen preferences are updated in place. The caller
	 * must make sure savedVehicles is non-null; openSavedConfigs checks this before calling.
	 */
	public final void showConfigPicker(@NonNull Activity activity) {
		final ArrayAdapter<Bundle> adapter =
				new ArrayAdapter<Bundle>(activity,
						android.R.layout.simple_list_item_1, savedVehicles) {
					@Override
					@NonNull
					@SuppressWarnings("NullableProblems")
					public View getView(int position,
							View convertView, ViewGroup parent) {
						// Recycles convertView when the list supplies one and inflates the stock
						// one-line row only when it is null.
						final Context context = parent.getContext();
						View view = convertView;
						if (convertView == null) {
							view = LayoutInflater.from(context)
									.inflate(android.R.layout.simple_list_item_1,
											parent, false);
						}
						((TextView) view.findViewById(android.R.id.text1))
								.setText(getItem(position).getString(
										"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_label"));
						return view;
					}
				};
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Choose a saved configuration");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows without an id read as Long.MIN_VALUE, so this check drops them together
				// with any non-positive id.
				final Bundle data = adapter.getItem(which);
				final long id = data.getLong(
						"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_id",
						Long.MIN_VALUE);
				if (id <= 0L) {
					return;
				}
				final String label = data.getString(
						"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_label");
				if (TextUtils.isEmpty(label)) {
					return;
				}
				// A row whose Vehicle is missing is ignored silently and changes nothing.
				final Vehicle vehicle = data.getParcelable(
						"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_vehicle");
				if (vehicle != null) {
					// Writes the picked values, and its unit flag, to preferences before any
					// widget is touched, so the stored data is already complete if the fragment is
					// rebuilt.
					saveVehicleToPrefs(activity, vehicle);
					
					final boolean isMetric = vehicle.getUnitSystem() == 1;
					
					// Stores the id and label under the picked vehicle's own unit keys; a rebuilt
					// fragment reads them back in onViewCreated.
					MapUtils.getAppPreferences(activity).edit()
							.putLong(isMetric
											? "PREFS_VEHICLE_ID_METRIC"
											: "PREFS_VEHICLE_ID_US",
									id)
							.putString(isMetric
											? "PREFS_VEHICLE_LABEL_METRIC"
											: "PREFS_VEHICLE_LABEL_US",
									label)
							.apply();
					
					// a vehicle of the other unit system flips the switch, which rebuilds this fragment
					if (isMetric && !VehiclePreferenceFragment.this.isMetric) {
						// setChecked on the switch writes PREFS_METRIC_VEHICLE, which reaches
						// onSharedPreferenceChanged and replaces the fragment. The early return
						// skips the widget updates because this instance shows the other unit
						// system's preferences.
						final SwitchPreferenceCompat metricVehicle =
								(SwitchPreferenceCompat)
										findPreference("PREFS_METRIC_VEHICLE");
						metricVehicle.setChecked(!metricVehicle.isChecked());
						return;
					} else if (!isMetric && VehiclePreferenceFragment.this.isMetric) {
						// Mirror case: a US vehicle picked while the metric screen is shown.
						final SwitchPreferenceCompat metricVehicle =
								(SwitchPreferenceCompat)
										findPreference("PREFS_METRIC_VEHICLE");
						metricVehicle.setChecked(!metricVehicle.isChecked());
						return;
					}
					
					// Same unit system: each widget is set from the picked vehicle so the screen
					// matches the values just stored.
					if (isMetric) {
						((MetersCentimetersDoubleEditPreference)
								findPreference("PREFS_HEIGHT_METRIC"))
								.setTotalCentimeters(vehicle.height);
						((MetersCentimetersDoubleEditPreference)
								findPreference("PREFS_LENGTH_METRIC"))
								.setTotalCentimeters(vehicle.length);
						((MetersCentimetersDoubleEditPreference)
								findPreference("PREFS_WIDTH_METRIC"))
								.setTotalCentimeters(vehicle.width);
						((EditTextWithLabelPreference)
								findPreference("PREFS_WEIGHT_METRIC"))
								.setText(Integer.toString(vehicle.grossWeight));
						((EditTextWithLabelPreference)
								findPreference("PREFS_WEIGHT2_METRIC"))
								.setText(Integer.toString(vehicle.grossWeight2));
						((EditTextWithLabelPreference)
								findPreference("PREFS_WEIGHT3_METRIC"))
								.setText(Integer.toString(vehicle.grossWeight3));
						// Hazmat has no editing widget on this screen (a click opens
						// HazmatSettingsFragment), so its value is written straight to shared
						// preferences.
						getPreferenceManager().getSharedPreferences().edit()
								.putString("PREFS_HAZMAT_METRIC",
										Integer.toString(vehicle.hazMatClass))
								.apply();
						((NumberPickerPreference)
								findPreference("PREFS_AXLES_METRIC"))
								.setValue(vehicle.axleCount);
						((ListPreference) findPreference("PREFS_TRAILERS_METRIC"))
								.setValue(Integer.toString(vehicle.trailerCount));
						// The trailer count decides which extra weight fields are editable: 2
						// enables only WEIGHT2, 3 enables WEIGHT2 and WEIGHT3, and 1, 0 or
						// anything else disables both.
						switch (vehicle.trailerCount) {
							case 1: {
								findPreference("PREFS_WEIGHT2_METRIC").setEnabled(false);
								findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
								break;
							}
							case 2: {
								findPreference("PREFS_WEIGHT2_METRIC").setEnabled(true);
								findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
								break;
							}
							case 3: {
								findPreference("PREFS_WEIGHT2_METRIC").setEnabled(true);
								findPreference("PREFS_WEIGHT3_METRIC").setEnabled(true);
								break;
							}
							default: {
								findPreference("PREFS_WEIGHT2_METRIC").setEnabled(false);
								findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
								break;
							}
						}
						((SwitchPreferenceCompat)
								findPreference("PREFS_5THWHEEL_METRIC"))
								.setChecked(vehicle.have5thWheel);
						// The snapshot becomes the picked vehicle, so hasUnsavedChanges compares
						// later edits against it.
						metricVehicle = vehicle;
					} else {
						((FeetInchesDoubleEditPreference)
								findPreference("PREFS_HEIGHT_US"))
								.setTotalInches(vehicle.height);
						((FeetInchesDoubleEditPreference)
								findPreference("PREFS_LENGTH_US"))
								.setTotalInches(vehicle.length);
						((FeetInchesDoubleEditPreference)
								findPreference("PREFS_WIDTH_US"))
								.setTotalInches(vehicle.width);
						((EditTextWithLabelPreference)
								findPreference("PREFS_WEIGHT_US"))
								.setText(Integer.toString(vehicle.grossWeight));
						((EditTextWithLabelPreference)
								findPreference("PREFS_WEIGHT2_US"))
								.setText(Integer.toString(vehicle.grossWeight2));
						((EditTextWithLabelPreference)
								findPreference("PREFS_WEIGHT3_US"))
								.setText(Integer.toString(vehicle.grossWeight3));
						getPreferenceManager().getSharedPreferences().edit()
								.putString("PREFS_HAZMAT_US",
										Integer.toString(vehicle.hazMatClass))
								.apply();
						((NumberPickerPreference)
								findPreference("PREFS_AXLES_US"))
								.setValue(vehicle.axleCount);
						((ListPreference)
								findPreference("PREFS_TRAILERS_US"))
								.setValue(Integer.toString(vehicle.trailerCount));
						switch (vehicle.trailerCount) {
							case 1: {
								findPreference("PREFS_WEIGHT2_US").setEnabled(false);
								findPreference("PREFS_WEIGHT3_US").setEnabled(false);
								break;
							}
							case 2: {
								findPreference("PREFS_WEIGHT2_US").setEnabled(true);
								findPreference("PREFS_WEIGHT3_US").setEnabled(false);
								break;
							}
							case 3: {
								findPreference("PREFS_WEIGHT2_US").setEnabled(true);
								findPreference("PREFS_WEIGHT3_US").setEnabled(true);
								break;
							}
							default: {
								findPreference("PREFS_WEIGHT2_US").setEnabled(false);
								findPreference("PREFS_WEIGHT3_US").setEnabled(false);
								break;
							}
						}
						((SwitchPreferenceCompat)
								findPreference("PREFS_5THWHEEL_US"))
								.setChecked(vehicle.have5thWheel);
						usVehicle = vehicle;
					}
					// The picked row becomes the current configuration, and its label becomes the
					// screen title.
					vehicleId = id;
					vehicleLabel = label;
					activity.setTitle(label);
				}
			}
		});
		// Cancel only dismisses the dialog; "Create new" opens the naming dialog, which inserts
		// the current values as a new row.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setNeutralButton("Create new", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSaveDialog(activity);
			}
		});
		builder.show();
	}
	
	/**
	 * Pushes the current unit system's snapshot back into the widgets, using the same mapping as
	 * the picker. It needs usVehicle or metricVehicle to be set already, which onViewCreated does.
	 */
	public void refreshPreferences() {
		if (isMetric) {
			((MetersCentimetersDoubleEditPreference)
					findPreference("PREFS_HEIGHT_METRIC"))
					.setTotalCentimeters(metricVehicle.height);
			((MetersCentimetersDoubleEditPreference)
					findPreference("PREFS_LENGTH_METRIC"))
					.setTotalCentimeters(metricVehicle.length);
			((MetersCentimetersDoubleEditPreference)
					findPreference("PREFS_WIDTH_METRIC"))
					.setTotalCentimeters(metricVehicle.width);
			((EditTextWithLabelPreference)
					findPreference("PREFS_WEIGHT_METRIC"))
					.setText(Integer.toString(metricVehicle.grossWeight));
			((EditTextWithLabelPreference)
					findPreference("PREFS_WEIGHT2_METRIC"))
					.setText(Integer.toString(metricVehicle.grossWeight2));
			((EditTextWithLabelPreference)
					findPreference("PREFS_WEIGHT3_METRIC"))
					.setText(Integer.toString(metricVehicle.grossWeight3));
			getPreferenceManager().getSharedPreferences().edit()
					.putString("PREFS_HAZMAT_METRIC",
							Integer.toString(metricVehicle.hazMatClass))
					.apply();
			((NumberPickerPreference)
					findPreference("PREFS_AXLES_METRIC"))
					.setValue(metricVehicle.axleCount);
			((ListPreference)
					findPreference("PREFS_TRAILERS_METRIC"))
					.setValue(Integer.toString(metricVehicle.trailerCount));
			// Same trailer-count rule as in showConfigPicker: only counts 2 and 3 enable extra
			// weight fields.
			switch (metricVehicle.trailerCount) {
				case 1: {
					findPreference("PREFS_WEIGHT2_METRIC").setEnabled(false);
					findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
					break;
				}
				case 2: {
					findPreference("PREFS_WEIGHT2_METRIC").setEnabled(true);
					findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
					break;
				}
				case 3: {
					findPreference("PREFS_WEIGHT2_METRIC").setEnabled(true);
					findPreference("PREFS_WEIGHT3_METRIC").setEnabled(true);
					break;
				}
				default: {
					findPreference("PREFS_WEIGHT2_METRIC").setEnabled(false);
					findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
					break;
				}
			}
			((SwitchPreferenceCompat)
					findPreference("PREFS_5THWHEEL_METRIC"))
					.setChecked(metricVehicle.have5thWheel);
		} else {
			((FeetInchesDoubleEditPreference)
					findPreference("PREFS_HEIGHT_US"))
					.setTotalInches(usVehicle.height);
			((FeetInchesDoubleEditPreference)
					findPreference("PREFS_LENGTH_US"))
					.setTotalInches(usVehicle.length);
			((FeetInchesDoubleEditPreference)
					findPreference("PREFS_WIDTH_US"))
					.setTotalInches(usVehicle.width);
			((EditTextWithLabelPreference)
					findPreference("PREFS_WEIGHT_US"))
					.setText(Integer.toString(usVehicle.grossWeight));
			((EditTextWithLabelPreference)
					findPreference("PREFS_WEIGHT2_US"))
					.setText(Integer.toString(usVehicle.grossWeight2));
			((EditTextWithLabelPreference)
					findPreference("PREFS_WEIGHT3_US"))
					.setText(Integer.toString(usVehicle.grossWeight3));
			getPreferenceManager().getSharedPreferences().edit()
					.putString("PREFS_HAZMAT_US",
							Integer.toString(usVehicle.hazMatClass))
					.apply();
			((NumberPickerPreference)
					findPreference("PREFS_AXLES_US"))
					.setValue(usVehicle.axleCount);
			((ListPreference)
					findPreference("PREFS_TRAILERS_US"))
					.setValue(Integer.toString(usVehicle.trailerCount));
			// US counterpart of the trailer rule above, driven by the US snapshot.
			switch (usVehicle.trailerCount) {
				case 1: {
					findPreference("PREFS_WEIGHT2_US").setEnabled(false);
					findPreference("PREFS_WEIGHT3_US").setEnabled(false);
					break;
				}
				case 2: {
					findPreference("PREFS_WEIGHT2_US").setEnabled(true);
					findPreference("PREFS_WEIGHT3_US").setEnabled(false);
					break;
				}
				case 3: {
					findPreference("PREFS_WEIGHT2_US").setEnabled(true);
					findPreference("PREFS_WEIGHT3_US").setEnabled(true);
					break;
				}
				default: {
					findPreference("PREFS_WEIGHT2_US").setEnabled(false);
					findPreference("PREFS_WEIGHT3_US").setEnabled(false);
					break;
				}
			}
			((SwitchPreferenceCompat)
					findPreference("PREFS_5THWHEEL_US"))
					.setChecked(usVehicle.have5thWheel);
		}
	}
	
	/**
	 * Sends the three custom preference types to their own dialog fragments. Each dialog gets the
	 * preference key and this fragment as its target, so it can find the preference it edits. All
	 * three use one fixed tag. Any other type goes to the base class.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// Without being added there is no parent fragment manager to show a dialog on, so the base
		// class handles it.
		if (isAdded()) {
			final FragmentManager manager = getParentFragmentManager();
			if (preference instanceof NumberPickerPreference) {
				final String key = preference.getKey();
				final NumberPickerPreferenceDialogFragment dialog =
						new NumberPickerPreferenceDialogFragment();
				final Bundle args = new Bundle(1);
				args.putString("key", key);
				dialog.setArguments(args);
				dialog.setTargetFragment(this, 0);
				dialog.show(manager,
						"androidx.preference.PreferenceFragment.DIALOG");
			} else if (preference instanceof EditTextWithLabelPreference) {
				final EditTextPreferenceDialogFragment dialog =
						EditTextPreferenceDialogFragment.newInstance(
								preference.getKey());
				dialog.setTargetFragment(this, 0);
				dialog.show(manager,
						"androidx.preference.PreferenceFragment.DIALOG");
			} else if (preference instanceof DoubleEditTextWithLabelsPreference) {
				final String key = preference.getKey();
				final DoubleEditTextPreferenceDialogFragment dialog =
						new DoubleEditTextPreferenceDialogFragment();
				final Bundle args = new Bundle(1);
				args.putString("key", key);
				dialog.setArguments(args);
				dialog.setTargetFragment(this, 0);
				dialog.show(manager,
						"androidx.preference.PreferenceFragment.DIALOG");
			} else {
				super.onDisplayPreferenceDialog(preference);
			}
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}
	
	/**
	 * Handles three special rows. Reset asks for confirmation first. Preconfigured vehicles and
	 * hazmat replace the template container with another fragment and put this one on the back
	 * stack, so Back returns here. Every path still ends in the base implementation.
	 */
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		
		Activity activity = getActivity();
		if (MapUtils.isActivityFinished(activity) || !isAdded()) {
			return super.onPreferenceTreeClick(preference);
		}
		
		String key = preference.getKey();
		switch (key) {
			case "PREFS_VEHICLE_RESET":
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.pref_vehicle_reset_ask_title);
				builder.setMessage(R.string.pref_vehicle_reset_ask_message);
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Passing null resets every field and drops the link to a saved
								// configuration.
								resetVehicleFields(null);
								// The activity is fetched again because the dialog can outlive the
								// one captured when it was built.
								final Activity currentActivity = getActivity();
								if (!MapUtils.isActivityFinished(currentActivity)) {
									Toast.makeText(currentActivity,
											R.string.pref_vehicle_reset_toast,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
				break;
			case "PREFS_PRECONFIGURED_VEHICLES_US":
				final FragmentManager fragmentManager = getParentFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				// The new fragment is tagged with the clicked key.
				transaction.replace(R.id.template_fragment,
						new PreconfigVehiclesFragment(), key);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			// Both unit systems open the same hazmat screen; the key passed as tag tells the two
			// cases apart.
			case "PREFS_HAZMAT_METRIC":
			case "PREFS_HAZMAT_US":
				final FragmentManager hazmatFragmentManager = getParentFragmentManager();
				FragmentTransaction hazmatTransaction =
						hazmatFragmentManager.beginTransaction();
				hazmatTransaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				hazmatTransaction.replace(R.id.template_fragment,
						new HazmatSettingsFragment(), key);
				hazmatTransaction.addToBackStack(null);
				hazmatTransaction.commit();
				break;
		}
		return super.onPreferenceTreeClick(preference);
	}
	
	/**
	 * Reads the unit flag and inflates the matching preference XML, picking defaultVehicle from
	 * the same flag. If the activity is already finished, nothing is inflated and every field is
	 * left unset.
	 */
	@Override
	public void onCreatePreferences(
			@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
		final Activity activity = getActivity();
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		defaultVehicle = isMetricEnabled(activity) ? defaultMetricVehicle() : defaultUsVehicle();
		isMetric = isMetricEnabled(activity);
		if (isMetric) {
			addPreferencesFromResource(R.xml.pref_vehicle_bus_metric);
		} else {
			addPreferencesFromResource(R.xml.pref_vehicle_bus);
			
			// On the US screen, the unit switch gets a listener that accepts every change, so each
			// toggle is persisted and reaches onSharedPreferenceChanged.
			final Preference.OnPreferenceChangeListener itl =
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							return true;
						}
					};
			final Preference metricV = findPreference("PREFS_METRIC_VEHICLE");
			metricV.setOnPreferenceChangeListener(itl);
		}
	}
	
	/**
	 * Receives result broadcasts from VehiclesJobIntentService; a broadcast without a result id,
	 * or with an id of 0 or less, is ignored. A positive id becomes the current configuration: its
	 * id and original label are stored under the unit keys and the label becomes the title. The
	 * snapshot is then read again from preferences, the delete item is enabled and the save icon
	 * is refreshed.
	 */
	public final BroadcastReceiver vehicleChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity activity = getActivity();
			if (MapUtils.isActivityFinished(activity)) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if ("com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service".equals(action)
					&& intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_id")) {
				final long rowId = intent.getLongExtra(
						"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_id",
						Long.MIN_VALUE);
				// The id defaults to Long.MIN_VALUE when unreadable, so this check also rejects
				// broken extras.
				if (rowId > 0L) {
					vehicleId = rowId;
					vehicleLabel = intent.getStringExtra(
							"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_orig_label");
					MapUtils.getAppPreferences(context).edit()
							.putLong(isMetric
											? "PREFS_VEHICLE_ID_METRIC"
											: "PREFS_VEHICLE_ID_US",
									vehicleId)
							.putString(isMetric
											? "PREFS_VEHICLE_LABEL_METRIC"
											: "PREFS_VEHICLE_LABEL_US",
									vehicleLabel)
							.apply();
					activity.setTitle(vehicleLabel);
					if (isMetric) {
						// The inserted or updated row was built from the current preferences, so
						// reading them again makes the snapshot equal to what was saved, and
						// hasUnsavedChanges becomes false.
						metricVehicle = readMetricVehicle(context);
					} else {
						usVehicle = readUsVehicle(context);
					}
					if (deleteMenuItem != null) {
						deleteMenuItem.setEnabled(true);
					}
					updateSaveIcon(activity);
				}
			}
		}
	};
	
	/**
	 * Registers the result receiver and starts loader 8 while the fragment is visible. initLoader
	 * reuses an existing loader with that id, and forceLoad still runs a fresh query, so the list
	 * is current on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final Context context = getContext();
		if (context != null) {
			final IntentFilter filter = new IntentFilter(
					"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service");
			LocalBroadcastManager.getInstance(context)
					.registerReceiver(vehicleChangeReceiver, filter);
			final SavedVehiclesLoaderCallbacks loadercallbacks =
					new SavedVehiclesLoaderCallbacks(context);
			LoaderManager.getInstance(this)
					.initLoader(8, null, loadercallbacks)
					.forceLoad();
		}
	}
	
	/**
	 * Mirrors onStart. Unregistering stops result handling while stopped, and destroying the
	 * loader resets it; if it had already delivered data, that reset runs onLoaderReset, which
	 * clears savedVehicles.
	 */
	@Override
	public void onStop() {
		super.onStop();
		final Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context)
					.unregisterReceiver(vehicleChangeReceiver);
		}
		LoaderManager.getInstance(this)
				.destroyLoader(8);
	}
	
	/**
	 * Restores the current saved-configuration id and label for this unit system, and takes
	 * snapshots of both unit systems from preferences. Right after creation, hasUnsavedChanges is
	 * therefore false.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		final Context context = view.getContext();
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
		
		final long id = MapUtils.getAppPreferences(context)
				.getLong(isMetric
								? "PREFS_VEHICLE_ID_METRIC"
								: "PREFS_VEHICLE_ID_US",
						-1L);
		// -1 is the "no saved configuration" marker used when the key is absent.
		vehicleId = id == -1L ? null : Long.valueOf(id);
		vehicleLabel = MapUtils.getAppPreferences(context)
				.getString(isMetric
								? "PREFS_VEHICLE_LABEL_METRIC"
								: "PREFS_VEHICLE_LABEL_US",
						null);
		usVehicle = readUsVehicle(context);
		metricVehicle = readMetricVehicle(context);
		if (vehicleLabel != null) {
			getActivity().setTitle(vehicleLabel);
		}
		setHasOptionsMenu(true);
	}
	
	/**
	 * Only a loaded saved configuration can have unsaved changes. For it, the stored values are
	 * read again and compared with the snapshot using Vehicle.equals. Example: with configuration
	 * 5 loaded, changing only the height makes the read vehicle differ, so this returns true and
	 * the save icon is tinted.
	 */
	public boolean hasUnsavedChanges(@NonNull Context context) {
		if (vehicleId == null) {
			return false;
		}
		return isMetric
				? !readMetricVehicle(context).equals(metricVehicle)
				: !readUsVehicle(context).equals(usVehicle);
	}
	
	/**
	 * Validates and summarises the trailer, hazmat, axle and fifth-wheel keys; other keys fall
	 * through with no effect. Parse failures are not caught here; they propagate to
	 * onSharedPreferenceChanged, which resets the key.
	 */
	public final void updateSummary(
			@NonNull final SharedPreferences sharedPreferences,
			@NonNull final String key) {
		final Activity activity = getActivity();
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		final Preference preference = findPreference(key);
		switch (key) {
			////////////////////// TRAILER COUNT //////////////////////
			case "PREFS_TRAILERS_US":
			case "PREFS_TRAILERS_METRIC":
				// A missing key gives "-1", which lands in the default branch. Any count outside
				// 0..3 is replaced by the default count through the list preference.
				int trailerCount = Integer.parseInt(sharedPreferences.getString(key, "-1"));
				switch (trailerCount) {
					case 0:
					case 1:
					case 2:
					case 3: {
						break;
					}
					
					default: {
						trailerCount = defaultVehicle.trailerCount;
						((ListPreference) preference)
								.setValue(Integer.toString(trailerCount));
						break;
					}
				}
				
				// The length preference always gets the total-length title and dialog title,
				// whatever the trailer count.
				final String lengthPrefKey =
						isMetric ? "PREFS_LENGTH_METRIC" : "PREFS_LENGTH_US";
				
				final Preference lengthPreference = findPreference(lengthPrefKey);
				lengthPreference.setTitle(R.string.pref_length_total_title);
				if (lengthPreference instanceof DialogPreference) {
					final DialogPreference dialogPreference =
							((DialogPreference) lengthPreference);
					dialogPreference.setDialogTitle(R.string.pref_length_total_title);
				}
				// Sets the summary (plain for no trailers, highlighted otherwise) and the editable
				// weight fields. For example, 2 trailers enables WEIGHT2 and disables WEIGHT3.
				switch (trailerCount) {
					case 0: {
						preference.setSummary(getString(R.string.pref_trailers_none_summary));
						findPreference(isMetric ? "PREFS_WEIGHT2_METRIC"
								: "PREFS_WEIGHT2_US").setEnabled(false);
						findPreference(isMetric ? "PREFS_WEIGHT3_METRIC"
								: "PREFS_WEIGHT3_US").setEnabled(false);
						break;
					}
					case 1: {
						final String summary =
								getString(R.string.pref_trailers_one_summary);
						preference.setSummary(MapUtils
								.highlightText(summary, summary, SettingsPrefs.largeSizeSpan));
						findPreference(isMetric ? "PREFS_WEIGHT2_METRIC"
								: "PREFS_WEIGHT2_US").setEnabled(false);
						findPreference(isMetric ? "PREFS_WEIGHT3_METRIC"
								: "PREFS_WEIGHT3_US").setEnabled(false);
						break;
					}
					case 2: {
						final String summary =
								getString(R.string.pref_trailers_two_summary);
						preference.setSummary(MapUtils
								.highlightText(summary, summary, SettingsPrefs.largeSizeSpan));
						findPreference(isMetric ? "PREFS_WEIGHT2_METRIC"
								: "PREFS_WEIGHT2_US").setEnabled(true);
						findPreference(isMetric ? "PREFS_WEIGHT3_METRIC"
								: "PREFS_WEIGHT3_US").setEnabled(false);
						break;
					}
					case 3: {
						final String summary =
								getString(R.string.pref_trailers_three_summary);
						preference.setSummary(MapUtils
								.highlightText(summary, summary, SettingsPrefs.largeSizeSpan));
						findPreference(isMetric ? "PREFS_WEIGHT2_METRIC"
								: "PREFS_WEIGHT2_US").setEnabled(true);
						findPreference(isMetric ? "PREFS_WEIGHT3_METRIC"
								: "PREFS_WEIGHT3_US").setEnabled(true);
						break;
					}
				}
				break;
			
			////////////////////// HAZMAT //////////////////////
			case "PREFS_HAZMAT_US":
			case "PREFS_HAZMAT_METRIC":
				
				// A missing key gives -1, so it takes the same repair path as an out-of-range
				// class.
				int hazmatClass =
						Integer.parseInt(sharedPreferences.getString(key, "-1"));
				
				// Classes 0..9 are accepted as they are. Anything else is replaced by the default
				// class and written back, so the stored value and the summary agree.
				switch (hazmatClass) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9: {
						break;
					}
					
					default: {
						hazmatClass = defaultVehicle.hazMatClass;
						sharedPreferences.edit()
								.putString(key, Integer.toString(hazmatClass))
								.apply();
						break;
					}
				}
				
				// Each class has its own title and description string, which are combined into one
				// summary format.
				switch (hazmatClass) {
					case 0: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_0_title),
								getString(R.string.pref_hazmat_0_summary)));
						break;
					}
					case 1: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_1_title),
								getString(R.string.pref_hazmat_1_summary)));
						break;
					}
					case 2: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_2_title),
								getString(R.string.pref_hazmat_2_summary)));
						break;
					}
					case 3: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_3_title),
								getString(R.string.pref_hazmat_3_summary)));
						break;
					}
					case 4: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_4_title),
								getString(R.string.pref_hazmat_4_summary)));
						break;
					}
					case 5: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_5_title),
								getString(R.string.pref_hazmat_5_summary)));
						break;
					}
					case 6: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_6_title),
								getString(R.string.pref_hazmat_6_summary)));
						break;
					}
					case 7: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_7_title),
								getString(R.string.pref_hazmat_7_summary)));
						break;
					}
					case 8: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_8_title),
								getString(R.string.pref_hazmat_8_summary)));
						break;
					}
					case 9: {
						preference.setSummary(getString(R.string.pref_hazmat_summary,
								getString(R.string.pref_hazmat_9_title),
								getString(R.string.pref_hazmat_9_summary)));
						break;
					}
				}
				break;
			
			////////////////////// AXLES //////////////////////
			case "PREFS_AXLES_US":
			case "PREFS_AXLES_METRIC": {
				
				// A missing key reads as -1. Any count outside 2..33 becomes the default and is
				// pushed into the number picker.
				int axleCount = sharedPreferences.getInt(key, -1);
				
				if (axleCount < 2 || axleCount > 33) {
					axleCount = defaultVehicle.axleCount;
					((NumberPickerPreference) preference).setValue(axleCount);
				}
				final String axleCountString = getString(
						R.string.format_number_integer_with_separator, axleCount);
				preference.setSummary(MapUtils.highlightText(
						axleCountString, axleCountString, SettingsPrefs.largeSizeSpan));
				// Reads the fifth-wheel flag and trailer count from the _US keys. The warning
				// appears only when all three conditions hold: fewer than 5 axles, fifth wheel on,
				// and at least one trailer. For example, 3 axles, fifth wheel on and trailers "1"
				// shows the dialog.
				final boolean have5thWheel = sharedPreferences.getBoolean(
						"PREFS_5THWHEEL_US", defaultVehicle.have5thWheel);
				if (axleCount < 5 && have5thWheel
						&& Integer.parseInt(sharedPreferences.getString("PREFS_TRAILERS_US",
						Integer.toString(defaultVehicle.trailerCount))) > 0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning_title);
					builder.setMessage("The Axle value is for the total number of " +
							"axles. This is usually FIVE for a typical Semi-Tractor " +
							"Trailer (18-Wheelers). Please verify.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
				}
				break;
			}
			
			case "PREFS_5THWHEEL_US":
			case "PREFS_5THWHEEL_METRIC": {
				
				// The fifth-wheel flag changes no other field; it only sets the total-length
				// titles on the length preference again.
				final String lengthPrefKey2 =
						isMetric ? "PREFS_LENGTH_METRIC" : "PREFS_LENGTH_US";
				
				final Preference lengthPreference2 = findPreference(lengthPrefKey2);
				// read only to check the stored type; a wrong type throws ClassCastException
				sharedPreferences.getBoolean(key, defaultVehicle.have5thWheel);
				
				lengthPreference2.setTitle(R.string.pref_length_total_title);
				if (lengthPreference2 instanceof DialogPreference) {
					final DialogPreference dialogPreference =
							(DialogPreference) lengthPreference2;
					dialogPreference.setDialogTitle(R.string.pref_length_total_title);
				}
				break;
			}
		}
	}
	
	/**
	 * Builds summaries for the metric dimension and weight keys; other keys are ignored.
	 * Dimensions are formatted from the stored string by MetersCentimetersDoubleEditPreference,
	 * and weights are shown with thousands separators and a kilogram label.
	 */
	public final void updateMetricField(
			@NonNull final SharedPreferences sharedPreferences,
			@NonNull final String key) {
		
		final Preference preference = findPreference(key);
		final Context context = getContext();
		if (context == null) {
			return;
		}
		
		switch (key) {
			case "PREFS_HEIGHT_METRIC": {
				CharSequence summary =
						MetersCentimetersDoubleEditPreference.formatMetersCentimeters(
								context,
								sharedPreferences.getString(key,
										Integer.toString(defaultVehicle.height)),
								SettingsPrefs.largeSizeSpan);
				preference.setSummary(summary);
				break;
			}
			
			case "PREFS_LENGTH_METRIC": {
				CharSequence summary =
						MetersCentimetersDoubleEditPreference.formatMetersCentimeters(
								context,
								sharedPreferences.getString(key,
										Integer.toString(defaultVehicle.length)),
								SettingsPrefs.largeSizeSpan);
				preference.setSummary(summary);
				break;
			}
			
			case "PREFS_WIDTH_METRIC": {
				CharSequence summary =
						MetersCentimetersDoubleEditPreference.formatMetersCentimeters(
								context,
								sharedPreferences.getString(key,
										Integer.toString(defaultVehicle.width)),
								SettingsPrefs.largeSizeSpan);
				preference.setSummary(summary);
				break;
			}
			
			// A non-numeric weight throws here; onSharedPreferenceChanged catches it and resets
			// the field.
			case "PREFS_WEIGHT_METRIC": {
				int weight =
						Integer.parseInt(sharedPreferences.getString(key,
								Integer.toString(defaultVehicle.grossWeight)));
				
				final String weightString =
						getString(R.string.format_number_integer_with_separator,
								weight);
				final CharSequence summary =
						MapUtils.highlightText(
								getString(R.string.label_unit_kilograms, weightString),
								weightString, SettingsPrefs.largeSizeSpan);
				preference.setSummary(summary);
				break;
			}
			// The second and third weights default to 15400 when missing. A stored 0 is also
			// replaced by 15400, both in the preference and in the summary.
			case "PREFS_WEIGHT2_METRIC":
			case "PREFS_WEIGHT3_METRIC": {
				int weight =
						Integer.parseInt(sharedPreferences.getString(key,
								Integer.toString(15400)));
				
				if (weight == 0) {
					((EditTextWithLabelPreference) preference).setText(
							Integer.toString(15400));
					weight = 15400;
				}
				
				final String weightString =
						getString(R.string.format_number_integer_with_separator,
								weight);
				final CharSequence summary =
						MapUtils.highlightText(
								getString(R.string.label_unit_kilograms, weightString),
								weightString, SettingsPrefs.largeSizeSpan);
				preference.setSummary(summary);
				break;
			}
		}
	}
	
	/**
	 * Builds summaries for the US dimension and weight keys, and warns or clamps at fixed limits.
	 * Dimensions are in total inches and weights in pounds.
	 */
	public final void updateUsField(
			@NonNull final SharedPreferences sharedPreferences,
			@NonNull final String key) {
		
		final Activity activity = getActivity();
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		final Preference preference = findPreference(key);
		AlertDialog.Builder builder;
		int value;
		switch (key) {
			case "PREFS_HEIGHT_US":
				String height =
						sharedPreferences.getString(key,
								Integer.toString(
										defaultVehicle.height));
				final CharSequence heightString =
						FeetInchesDoubleEditPreference.formatFeetInches(activity, height, SettingsPrefs.largeSizeSpan);
				preference.setSummary(heightString);
				
				// The height is parsed only after its summary is set. Above 162 in (13 ft 6 in) a
				// warning is shown; below 72 in the value is raised to 72 and a toast explains the
				// minimum.
				value = Integer.parseInt(height);
				if (value > 162) {
					
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning_title);
					builder.setMessage(R.string.warning_tall_loads);
					builder.setPositiveButton(R.string.action_agree, null);
					builder.show();
				} else if (value < 72) {
					((FeetInchesDoubleEditPreference) preference)
							.setTotalInches(72);
					Toast.makeText(activity, "Minimum height allowed is 6 ft.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			
			case "PREFS_LENGTH_US":
				
				height =
						sharedPreferences.getString(key,
								Integer.toString(
										defaultVehicle.length));
				final CharSequence lengthString =
						FeetInchesDoubleEditPreference.formatFeetInches(activity, height, SettingsPrefs.largeSizeSpan);
				preference.setSummary(lengthString);
				
				value = Integer.parseInt(height);
				// Lengths above 1200 in (100 ft) only show a warning; there is no minimum.
				if (value > 1200) {
					
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning_title);
					builder.setMessage(R.string.warning_long_loads);
					builder.setPositiveButton(R.string.action_agree, null);
					builder.show();
				}
				break;
			
			case "PREFS_WIDTH_US":
				height =
						sharedPreferences.getString(key,
								Integer.toString(
										defaultVehicle.width));
				final CharSequence widthString =
						FeetInchesDoubleEditPreference.formatFeetInches(activity, height, SettingsPrefs.largeSizeSpan);
				preference.setSummary(widthString);
				
				value = Integer.parseInt(height);
				// Widths above 102 in (8 ft 6 in) only show a warning.
				if (value > 102) {
					
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning_title);
					builder.setMessage(R.string.warning_wide_loads);
					builder.setPositiveButton(R.string.action_agree, null);
					builder.show();
				}
				break;
			
			case "PREFS_WEIGHT_US":
				int weight =
						Integer.parseInt(sharedPreferences.getString(key,
								Integer.toString(defaultVehicle.grossWeight)));
				
				final String weightString =
						getString(R.string.format_number_integer_with_separator,
								weight);
				final CharSequence summarySpanned =
						MapUtils.highlightText(
								getString(R.string.label_unit_pounds, weightString),
								weightString, SettingsPrefs.largeSizeSpan);
				preference.setSummary(summarySpanned);
				
				// Above 80000 lb a warning is shown; below 5000 lb the value is raised to 5000.
				// Example: 4000 becomes 5000 with a toast.
				if (weight > 80000) {
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning_title);
					builder.setMessage(R.string.warning_heavy_loads);
					builder.setPositiveButton(R.string.action_agree, null);
					builder.show();
				} else if (weight < 5000) {
					((EditTextWithLabelPreference) preference).setText(
							Integer.toString(5000));
					Toast.makeText(activity,
							"Minimum weight allowed is 5000 lb.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			
			
			case "PREFS_WEIGHT2_US":
			case "PREFS_WEIGHT3_US":
				// The second and third weights default to 34000 lb, and a stored 0 is replaced by
				// 34000. The same 80000/5000 limits then apply, so 0 ends as 34000 with no
				// warning.
				weight =
						Integer.parseInt(sharedPreferences.getString(key,
								Integer.toString(34000)));
				
				if (weight == 0) {
					((EditTextWithLabelPreference) preference).setText(
							Integer.toString(34000));
					weight = 34000;
				}
				
				final String weightString2 =
						getString(R.string.format_number_integer_with_separator,
								weight);
				final CharSequence summarySpanned2 =
						MapUtils.highlightText(
								getString(R.string.label_unit_pounds, weightString2),
								weightString2, SettingsPrefs.largeSizeSpan);
				
				preference.setSummary(summarySpanned2);
				if (weight > 80000) {
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning_title);
					builder.setMessage(R.string.warning_heavy_loads);
					builder.setPositiveButton(R.string.action_agree, null);
					builder.show();
				} else if (weight < 5000) {
					((EditTextWithLabelPreference) preference).setText(
							Integer.toString(5000));
					Toast.makeText(activity,
							"Minimum weight allowed is 5000 lb.",
							Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
	
	/**
	 * Opens the saved-configuration picker once the loader has finished. If nothing is saved, a
	 * toast is shown instead. If the loaded configuration has unsaved edits, the user can save
	 * first, go on without saving, or cancel.
	 */
	public void openSavedConfigs() {
		
		if (!savedVehiclesLoaded) {
			
			// the saved configurations are still loading, try again shortly
			final Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					openSavedConfigs();
				}
			}, 500L);
			return;
		}
		
		final Activity activity = getActivity();
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		
		if (savedVehicles == null || savedVehicles.size() <= 0) {
			Toast.makeText(activity,
					"There are no saved configurations to open.",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (hasUnsavedChanges(activity)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Save changes to the current Vehicle Configuration?");
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// saveVehicle only queues the update, so the picker opens at once with
							// the list that is already loaded.
							saveVehicle(activity);
							showConfigPicker(activity);
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setNeutralButton("Continue without saving",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showConfigPicker(activity);
						}
					});
			builder.show();
		} else {
			showConfigPicker(activity);
		}
	}
	
	/**
	 * With a null key, every field of the current unit system goes back to defaultVehicle. The
	 * saved id and label are then dropped, both in memory and in preferences, and the default
	 * title returns. With a key, only that field is reset; this is how onSharedPreferenceChanged
	 * recovers from unparseable values. An unknown key does nothing.
	 */
	public final void resetVehicleFields(@Nullable String _key) {
		if (_key == null) {
			
			if (isMetric) {
				((MetersCentimetersDoubleEditPreference)
						findPreference("PREFS_HEIGHT_METRIC"))
						.setTotalCentimeters(defaultVehicle.height);
				((MetersCentimetersDoubleEditPreference)
						findPreference("PREFS_LENGTH_METRIC"))
						.setTotalCentimeters(defaultVehicle.length);
				((MetersCentimetersDoubleEditPreference)
						findPreference("PREFS_WIDTH_METRIC"))
						.setTotalCentimeters(defaultVehicle.width);
				((EditTextWithLabelPreference)
						findPreference("PREFS_WEIGHT_METRIC"))
						.setText(Integer.toString(defaultVehicle.grossWeight));
				// The extra weight fields are disabled directly, before the trailer count is set.
				// The updateSummary path can then re-enable them from the new count if it runs.
				findPreference("PREFS_WEIGHT2_METRIC").setEnabled(false);
				findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
				getPreferenceManager().getSharedPreferences().edit()
						.putString("PREFS_HAZMAT_METRIC",
								Integer.toString(defaultVehicle.hazMatClass))
						.apply();
				((NumberPickerPreference)
						findPreference("PREFS_AXLES_METRIC"))
						.setValue(defaultVehicle.axleCount);
				((ListPreference)
						findPreference("PREFS_TRAILERS_METRIC"))
						.setValue(Integer.toString(defaultVehicle.trailerCount));
				((SwitchPreferenceCompat)
						findPreference("PREFS_5THWHEEL_METRIC"))
						.setChecked(defaultVehicle.have5thWheel);
				final Context context = getContext();
				if (context != null) {
					MapUtils.getAppPreferences(context).edit()
							.remove("PREFS_VEHICLE_ID_METRIC")
							.remove("PREFS_VEHICLE_LABEL_METRIC")
							.apply();
				}
				// The snapshot becomes the default; vehicleId is cleared just below, so
				// hasUnsavedChanges stays false.
				metricVehicle = defaultVehicle;
			} else {
				((FeetInchesDoubleEditPreference)
						findPreference("PREFS_HEIGHT_US"))
						.setTotalInches(defaultVehicle.height);
				((FeetInchesDoubleEditPreference)
						findPreference("PREFS_LENGTH_US"))
						.setTotalInches(defaultVehicle.length);
				((FeetInchesDoubleEditPreference)
						findPreference("PREFS_WIDTH_US"))
						.setTotalInches(defaultVehicle.width);
				((EditTextWithLabelPreference)
						findPreference("PREFS_WEIGHT_US"))
						.setText(Integer.toString(defaultVehicle.grossWeight));
				findPreference("PREFS_WEIGHT2_US").setEnabled(false);
				findPreference("PREFS_WEIGHT3_US").setEnabled(false);
				getPreferenceManager().getSharedPreferences().edit()
						.putString("PREFS_HAZMAT_US",
								Integer.toString(defaultVehicle.hazMatClass))
						.apply();
				((NumberPickerPreference)
						findPreference("PREFS_AXLES_US"))
						.setValue(defaultVehicle.axleCount);
				((ListPreference)
						findPreference("PREFS_TRAILERS_US"))
						.setValue(Integer.toString(defaultVehicle.trailerCount));
				((SwitchPreferenceCompat)
						findPreference("PREFS_5THWHEEL_US"))
						.setChecked(defaultVehicle.have5thWheel);
				final Context context = getContext();
				if (context != null) {
					MapUtils.getAppPreferences(context).edit()
							.remove("PREFS_VEHICLE_ID_US")
							.remove("PREFS_VEHICLE_LABEL_US")
							.apply();
				}
				usVehicle = defaultVehicle;
			}
			
			vehicleId = null;
			vehicleLabel = null;
			
			Activity activity = getActivity();
			if (MapUtils.isActivityFinished(activity)) {
				return;
			}
			// The title and save icon are updated only while the activity is alive; the field
			// resets above have already been applied either way.
			activity.setTitle(defaultTitle);
			updateSaveIcon(activity);
			return;
		}
		
		switch (_key) {
			////////////////////// HEIGHT //////////////////////
			case "PREFS_HEIGHT_METRIC":
				((MetersCentimetersDoubleEditPreference)
						findPreference(_key))
						.setTotalCentimeters(defaultVehicle.height);
				break;
			case "PREFS_HEIGHT_US":
				((FeetInchesDoubleEditPreference)
						findPreference(_key))
						.setTotalInches(defaultVehicle.height);
				break;
			
			////////////////////// LENGTH //////////////////////
			case "PREFS_LENGTH_METRIC":
				((MetersCentimetersDoubleEditPreference)
						findPreference(_key))
						.setTotalCentimeters(defaultVehicle.length);
				break;
			case "PREFS_LENGTH_US":
				((FeetInchesDoubleEditPreference)
						findPreference(_key))
						.setTotalInches(defaultVehicle.length);
				break;
			
			////////////////////// WIDTH //////////////////////
			case "PREFS_WIDTH_US":
				((FeetInchesDoubleEditPreference)
						findPreference(_key))
						.setTotalInches(defaultVehicle.width);
				break;
			case "PREFS_WIDTH_METRIC":
				((MetersCentimetersDoubleEditPreference)
						findPreference(_key))
						.setTotalCentimeters(defaultVehicle.width);
				break;
			
			////////////////////// WEIGHT //////////////////////
			case "PREFS_WEIGHT_US":
			case "PREFS_WEIGHT_METRIC":
				((EditTextWithLabelPreference)
						findPreference(_key))
						.setText(Integer.toString(defaultVehicle.grossWeight));
				break;
			
			////////////////////// WEIGHT 2 AND 3 //////////////////////
			case "PREFS_WEIGHT2_US":
			case "PREFS_WEIGHT3_US":
				((EditTextWithLabelPreference)
						findPreference(_key))
						.setText(Integer.toString(34000));
				break;
			case "PREFS_WEIGHT2_METRIC":
			case "PREFS_WEIGHT3_METRIC":
				((EditTextWithLabelPreference)
						findPreference(_key))
						.setText(Integer.toString(15400));
				break;
			
			////////////////////// HAZMAT //////////////////////
			case "PREFS_HAZMAT_US":
			case "PREFS_HAZMAT_METRIC":
				// Hazmat has no widget here, so its default is written straight to shared
				// preferences.
				getPreferenceManager().getSharedPreferences().edit()
						.putString(_key, Integer.toString(defaultVehicle.hazMatClass))
						.apply();
				break;
			
			////////////////////// AXLES //////////////////////
			case "PREFS_AXLES_US":
			case "PREFS_AXLES_METRIC":
				((NumberPickerPreference) findPreference(_key)).setValue(defaultVehicle.axleCount);
				break;
			
			////////////////////// 5TH WHEEL //////////////////////
			case "PREFS_5THWHEEL_US":
			case "PREFS_5THWHEEL_METRIC":
				((SwitchPreferenceCompat)
						findPreference(_key))
						.setChecked(defaultVehicle.have5thWheel);
				break;
			
			////////////////////// TRAILER COUNT //////////////////////
			case "PREFS_TRAILERS_US":
				((ListPreference) findPreference(_key))
						.setValue(Integer.toString(defaultVehicle.trailerCount));
				findPreference("PREFS_WEIGHT2_US").setEnabled(false);
				findPreference("PREFS_WEIGHT3_US").setEnabled(false);
				break;
			case "PREFS_TRAILERS_METRIC":
				((ListPreference) findPreference(_key))
						.setValue(Integer.toString(defaultVehicle.trailerCount));
				findPreference("PREFS_WEIGHT2_METRIC").setEnabled(false);
				findPreference("PREFS_WEIGHT3_METRIC").setEnabled(false);
				break;
		}
	}
	
	/**
	 * A change of the unit flag replaces this fragment with a fresh one. Pending transactions are
	 * executed first so the replace does not overlap one already queued. Any other key goes to the
	 * field updater for the unit system, then to updateSummary, then to the save icon. A
	 * NumberFormatException or ClassCastException resets only that key, and the rewritten default
	 * can come back here as a new change.
	 */
	@Override
	public void onSharedPreferenceChanged(
			@NonNull SharedPreferences sharedPreferences,
			@NonNull String key) {
		
		if ("PREFS_METRIC_VEHICLE".equals(key)) {
			
			if (isAdded()) {
				final FragmentManager fragmentManager = getParentFragmentManager();
				fragmentManager.executePendingTransactions();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				transaction.replace(R.id.template_fragment, newInstance(null), key);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} else {
			try {
				if (isMetric) {
					updateMetricField(sharedPreferences, key);
				} else {
					updateUsField(sharedPreferences, key);
				}
				updateSummary(sharedPreferences, key);
				final Activity activity = getActivity();
				if (!MapUtils.isActivityFinished(activity)) {
					updateSaveIcon(activity);
				}
			} catch (NumberFormatException | ClassCastException e) {
				resetVehicleFields(key);
			}
		}
	}
	
	/**
	 * Stops listening while paused; onResume registers the listener again after refreshing every
	 * summary.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * The stored unit flag is checked against this instance first. On a mismatch the listener is
	 * not registered and a rebuild is scheduled instead. Otherwise each field key is replayed
	 * through onSharedPreferenceChanged to build summaries and repair invalid values, and only
	 * then is the listener registered.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if ((isMetric && !isMetricEnabled(getContext())) ||
				(!isMetric && isMetricEnabled(getContext()))) {
			
			// the unit system changed elsewhere, rebuild this fragment
			final Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						final FragmentManager manager = getParentFragmentManager();
						manager.executePendingTransactions();
						final FragmentTransaction transaction = manager.beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in_right,
								R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
						transaction.replace(R.id.template_fragment,
								newInstance(null), "PREFS_METRIC_VEHICLE");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
			}, 500L);
			return;
		}
		
		final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		if (isMetric) {
			onSharedPreferenceChanged(sharedPreferences, "PREFS_HEIGHT_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_LENGTH_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WIDTH_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WEIGHT_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WEIGHT2_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WEIGHT3_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_HAZMAT_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_AXLES_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_TRAILERS_METRIC");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_5THWHEEL_METRIC");
		} else {
			onSharedPreferenceChanged(sharedPreferences, "PREFS_HEIGHT_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_LENGTH_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WIDTH_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WEIGHT_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WEIGHT2_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_WEIGHT3_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_HAZMAT_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_AXLES_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_TRAILERS_US");
			onSharedPreferenceChanged(sharedPreferences, "PREFS_5THWHEEL_US");
		}
		// On the US screen the fifth-wheel switch is set again from the snapshot, after the
		// replays.
		if (!isMetric) {
			((SwitchPreferenceCompat)
					findPreference("PREFS_5THWHEEL_US"))
					.setChecked(usVehicle.have5thWheel);
		}
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * onViewCreated runs before this method, so a label restored there is already set and can be
	 * used as the title; with no label the vehicle header string is used.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		if (activity != null) {
			defaultTitle = getString(R.string.pref_header_vehicle);
			activity.setTitle(TextUtils.isEmpty(vehicleLabel)
					? defaultTitle : vehicleLabel);
		}
	}
	
	/**
	 * Delete is enabled only while a saved configuration is loaded. The save item is kept so
	 * updateSaveIcon can tint it.
	 */
	@Override
	public void onCreateOptionsMenu(
			@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_vehicle, menu);
		deleteMenuItem = menu.findItem(R.id.action_vehicle_delete);
		deleteMenuItem.setEnabled(vehicleId != null);
		saveMenuItem = menu.findItem(R.id.action_vehicle_save);
	}
	
	/**
	 * Open shows the picker. Delete, after confirmation, queues a delete of the current row,
	 * clears the id and label, resets the fields and disables itself. Save inserts or updates
	 * through saveVehicle. Other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		Activity activity = getActivity();
		if (MapUtils.isActivityFinished(activity)) {
			return super.onOptionsItemSelected(item);
		}
		final Context context = activity;
		switch (item.getItemId()) {
			case R.id.action_vehicle_open:
				openSavedConfigs();
				return true;
			
			case R.id.action_vehicle_delete:
				
				if (vehicleId != null) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(vehicleLabel);
					builder.setMessage("Delete this configuration?");
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Activity activity = getActivity();
									if (MapUtils.isActivityFinished(activity)) {
										return;
									}
									// The id is copied before vehicleId is cleared below, so the
									// queued delete still carries it.
									final long id = vehicleId;
									final Context applicationContext = activity.getApplicationContext();
									final Intent intent = new Intent(applicationContext,
											VehiclesJobIntentService.class);
									intent.setAction(
											"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.action.delete_vehicle");
									intent.putExtra(
											"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_id",
											id);
									// Every enqueue in this fragment uses the same job id for
									// VehiclesJobIntentService, as JobIntentService requires for
									// work queued to one service class.
									JobIntentService.enqueueWork(applicationContext,
											VehiclesJobIntentService.class, 2147468647, intent);
									vehicleId = null;
									vehicleLabel = null;
									activity.setTitle(defaultTitle);
									// The full reset also removes the stored id and label keys, so
									// the deleted configuration is not restored on the next start.
									resetVehicleFields(null);
									Toast.makeText(activity,
											R.string.pref_vehicle_reset_toast,
											Toast.LENGTH_SHORT).show();
									deleteMenuItem.setEnabled(false);
								}
							});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
				return true;
			
			case R.id.action_vehicle_save:
				saveVehicle(context);
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Asks for a name and queues an insert of the current preference values. The positive button's
	 * listener is replaced in onShow, so an empty name shows a toast and the dialog stays open.
	 * The new row's id comes back by broadcast to vehicleChangeReceiver, which makes it the
	 * current configuration. Only the first text field of the helper is used; the second is
	 * hidden.
	 */
	public final void showSaveDialog(@NonNull final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Create a name for this configuration");
		builder.setPositiveButton(R.string.action_save, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		final DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(dialog);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				helper.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The name is trimmed first, so a name made only of spaces counts
								// as empty.
								final String label = helper.keyEditText.getText().toString().trim();
								if (TextUtils.isEmpty(label)) {
									Toast.makeText(view.getContext(),
											"Name can not be empty.",
											Toast.LENGTH_SHORT).show();
								} else {
									Vehicle vehicle = isMetric
											? readMetricVehicle(view.getContext())
											: readUsVehicle(view.getContext());
									final Context applicationContext =
											view.getContext().getApplicationContext();
									final Intent intent = new Intent(applicationContext,
											VehiclesJobIntentService.class);
									intent.setAction(
											"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.action.insert_vehicle");
									intent.putExtra(
											"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_label",
											label);
									intent.putExtra(
											"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_vehicle",
											vehicle);
									JobIntentService.enqueueWork(applicationContext,
											VehiclesJobIntentService.class, 2147468647, intent);
									helper.dialog.cancel();
								}
							}
						});
			}
		});
		helper.keyEditText.setHint("Configuration name");
		helper.keyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		helper.keyEditText.setText(null);
		helper.valueEditText.setVisibility(View.GONE);
		helper.dialog.show();
	}
	
	/**
	 * Without a current id this falls back to the naming dialog, which inserts a new row.
	 * Otherwise an update with the current preferences is queued, and the snapshot is set to the
	 * same vehicle at once, so the save icon loses its tint before the service replies.
	 */
	public void saveVehicle(@NonNull Context context) {
		if (vehicleId == null) {
			showSaveDialog(context);
		} else {
			Vehicle vehicle = isMetric
					? readMetricVehicle(context)
					: readUsVehicle(context);
			final long id = vehicleId;
			final Context applicationContext = context.getApplicationContext();
			final Intent intent = new Intent(applicationContext, VehiclesJobIntentService.class);
			intent.setAction(
					"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.action.update_vehicle");
			intent.putExtra(
					"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_id",
					id);
			intent.putExtra(
					"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_vehicle",
					vehicle);
			JobIntentService.enqueueWork(applicationContext,
					VehiclesJobIntentService.class, 2147468647, intent);
			if (isMetric) {
				metricVehicle = vehicle;
			} else {
				usVehicle = vehicle;
			}
			updateSaveIcon(context);
		}
	}
	
	/**
	 * Loads the saved configurations from the vehicle content provider into savedVehicles and
	 * savedVehiclesLoaded. The query returns id, label and a JSON data column, sorted by label
	 * without regard to case.
	 */
	public class SavedVehiclesLoaderCallbacks implements LoaderManager.LoaderCallbacks {
		
		public final Context context;
		
		public SavedVehiclesLoaderCallbacks(Context context) {
			this.context = context;
		}
		
		@Override
		@NonNull
		@SuppressWarnings("NullableProblems")
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Reset while a new loader is being created, so openSavedConfigs waits for its result.
			savedVehiclesLoaded = false;
			return new CursorLoader(
					context,
					VehicleContract.VehicleColumns.CONTENT_URI,
					new String[]{
							"_id",
							"_data3",
							"_vdata1"
					},
					null, null,
					"_data3 COLLATE NOCASE ASC");
		}
		
		@Override
		public void onLoadFinished(
				@NonNull Loader loader, Object data) {
			// Rebuilds savedVehicles from scratch. An empty or null cursor leaves it null while
			// marking the load as done, so openSavedConfigs shows its "no saved configurations"
			// toast.
			Cursor cursor = (Cursor) data;
			savedVehicles = null;
			savedVehiclesLoaded = true;
			if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
				savedVehicles = new ArrayList<>(cursor.getCount());
				do {
					try {
						final int
								idColumn =
								cursor.getColumnIndexOrThrow("_id"),
								labelColumn = cursor.getColumnIndexOrThrow(
										"_data3"),
								dataColumn = cursor.getColumnIndexOrThrow(
										"_vdata1");
						final Bundle bundle = new Bundle();
						// Each row becomes a Bundle under the same result_* keys that
						// showConfigPicker reads.
						bundle.putLong(
								"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_id",
								cursor.getLong(idColumn));
						bundle.putString(
								"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_label",
								cursor.getString(labelColumn));
						bundle.putParcelable(
								"com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_vehicle",
								Vehicle.fromJson(
										new JSONObject(cursor.getString(dataColumn))).build());
						savedVehicles.add(bundle);
					} catch (JSONException ignored) {
					}
				} while (cursor.moveToNext());
			}
		}
		
		@Override
		@SuppressWarnings("NullableProblems")
		public void onLoaderReset(Loader loader) {
			// Runs when the loader is reset, for example by destroyLoader in onStop; the list is
			// dropped and marked as not loaded.
			savedVehicles = null;
			savedVehiclesLoaded = false;
		}
	}
}
