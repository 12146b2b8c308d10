/*
 * Reads and writes the app's stored settings through the SharedPreferences returned by
 * MapUtils.getAppPreferences, so every caller gets a typed value and never handles a raw
 * preference entry. Most getters start from a hard-coded default, read one key, and keep that
 * default when the stored entry has another type (ClassCastException) or, for numeric settings
 * stored as text, when it can't be parsed. Some settings depend on others: toll avoidance needs
 * toll minimizing, weigh station warnings need that POI category shown, and hiding a POI category
 * also turns off its nearby warning. Setters write with apply(), which updates the in-memory copy
 * at once and saves to disk later, so a getter called right after a setter sees the new value.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.road.ref.ColumnChecker;
import app.route.map.MapUtils;
import app.util.IntentFactory;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

/**
 * Holds only static members and no instance state, so every call goes back to the shared
 * preferences and sees the latest stored value.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SettingsPrefs {
	// One span instance that enlarges text to 1.25 times its size, shared by every caller that
	// applies it.
	public static final CharacterStyle largeSizeSpan = new RelativeSizeSpan(1.25f);

	// Maps the stored mode onto 0, 1 or 2: a stored 1 or 2 is returned as is, while a missing key
	// (read as -1) or any other number, such as 7, gives 0.
	public static int getDayNightMode(final Context context) {
		switch (MapUtils.getAppPreferences(context).getInt("DAY_NIGHT_MODE", -1)) {
			case 1:
				return 1;

			case 2:
				return 2;

			default:
				return 0;
		}
	}

	// The threshold is stored as text, so it is parsed here; "45" gives 45, while "abc", an entry
	// stored as an int, or a null string all give 60.
	public static int getHighWindsMinSpeedMph(final Context context) {
		try {
			return Integer.parseInt(MapUtils.getAppPreferences(context).getString("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", RouteSettingsFragment.DEFAULT_WIND_MIN_SPEED));
		} catch (final NumberFormatException | ClassCastException | NullPointerException e) {
			return 60;
		}
	}

	// Metric and US limits are kept under separate keys, so switching units shows the limit saved
	// for that unit system and not a converted one.
	public static int getMaxSpeedLimit(final Context context) {
		final SharedPreferences preferences = MapUtils.getAppPreferences(context);
		final String key = isUseMetric(context) ? "PREFS_MAX_SPEED_LIMIT_METRIC" : "PREFS_MAX_SPEED_LIMIT_US";
		// A missing key parses as 0, which is the same value returned when parsing fails.
		final String def = "0";
		try {
			final String pref = preferences.getString(key, def);
			//noinspection ConstantConditions
			return Integer.parseInt(pref);
		} catch (final NumberFormatException | ClassCastException | NullPointerException e) {
			return 0;
		}
	}

	// Distance in meters past the last placemark before the position counts as off the route.
	// Values below the minimum threshold are raised to it; any failure to read or parse gives the
	// default.
	public static double getMinOffRouteDistance(final Context context) {
		// The stored text is parsed and then raised to the parsed minimum threshold, so the result
		// is never below that minimum. A null string makes Double.parseDouble throw
		// NullPointerException, which the catch below turns into the default.
		try {
			final String pref = MapUtils.getAppPreferences(context).getString("PREFS_REROUTE_DISTANCE_THRESHOLD7", AdvancedSettingsFragment.defaultDistanceThreshold);
			//noinspection ConstantConditions
			return Math.max(Double.parseDouble(pref), Double.parseDouble(AdvancedSettingsFragment.minDistanceThreshold));
		} catch (final NumberFormatException | ClassCastException | NullPointerException e) {
			return Double.parseDouble(AdvancedSettingsFragment.defaultDistanceThreshold);
		}
	}

	// Colors are stored as packed ARGB ints. The theme resource color is used both when the key is
	// missing and when the entry has another type.
	public static int getNavPanelArrowColor(final Context context) {
		try {
			return MapUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_ARROW", ContextCompat.getColor(context, R.color.colorTurnArrowFill));
		} catch (final ClassCastException e) {
			return ContextCompat.getColor(context, R.color.colorTurnArrowFill);
		}
	}

	// Same pattern as the arrow color: the stored int is used when present, and the resource color
	// is used when the key is missing or the entry has another type.
	public static int getNavPanelColor1(final Context context) {
		try {
			return MapUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_1", ContextCompat.getColor(context, R.color.colorNavPanel2));
		} catch (final ClassCastException e) {
			return ContextCompat.getColor(context, R.color.colorNavPanel2);
		}
	}

	// Same pattern as the first panel color, with its own key and its own resource color.
	public static int getNavPanelColor2(final Context context) {
		try {
			return MapUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_2", ContextCompat.getColor(context, R.color.colorNavPanel1));
		} catch (final ClassCastException e) {
			return ContextCompat.getColor(context, R.color.colorNavPanel1);
		}
	}

	// Reads the two coordinates that setNavPanelPoint writes, under the key plus ":X" and plus
	// ":Y"; a prefKey of "PANEL" reads "PANEL:X" and "PANEL:Y". A coordinate that was never saved
	// comes back as -1, so callers can tell it apart from a real position.
	public static Point getNavPanelPoint(final Context context, final String prefKey) {
		final Point point = new Point();
		final SharedPreferences preferences = MapUtils.getAppPreferences(context);
		point.x = preferences.getInt(prefKey + ":X", -1);
		point.y = preferences.getInt(prefKey + ":Y", -1);
		return point;
	}

	// Text color for the panel, read with the same stored-int-or-resource pattern as the panel
	// colors.
	public static int getNavPanelTextColor(final Context context) {
		try {
			return MapUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_TEXT", ContextCompat.getColor(context, R.color.colorWhite));
		} catch (final ClassCastException e) {
			return ContextCompat.getColor(context, R.color.colorWhite);
		}
	}

	// The interval is stored as text. When the stored text does not parse, or the entry has
	// another type, the result is 120.
	public static int getOverSpeedInterval(final Context context) {
		final SharedPreferences preferences = MapUtils.getAppPreferences(context);
		final String def = DrivingAssistsFragment.DEFAULT_INTERVAL_SECONDS;
		try {
			final String pref = preferences.getString("PREFS_OVER_SPEED_INTERVAL", def);
			//noinspection ConstantConditions
			return Integer.parseInt(pref);
		} catch (final NumberFormatException | ClassCastException | NullPointerException e) {
			return 120;
		}
	}

	// The threshold is read from the key for the current unit system. With metric on and a stored
	// "x", the parse fails and the metric default "20" gives 20; the same failure with US units
	// gives 15.
	public static int getOverSpeedThreshold(final Context context) {
		final SharedPreferences preferences = MapUtils.getAppPreferences(context);
		String pref;
		final String defUS = "15";
		final String defMetric = "20";
		// Only the branch for the active unit system is read. The US branch below runs only when
		// metric is off.
		if (isUseMetric(context)) {
			try {
				pref = preferences.getString("PREFS_OVER_SPEED_THRESHOLD_METRIC", defMetric);
				//noinspection ConstantConditions
				return Integer.parseInt(pref);
			} catch (final NumberFormatException | ClassCastException e) {
				return Integer.parseInt(defMetric);
			}
		}
		try {
			pref = preferences.getString("PREFS_OVER_SPEED_THRESHOLD_US", defUS);
			//noinspection ConstantConditions
			return Integer.parseInt(pref);
		} catch (final NumberFormatException | ClassCastException e) {
			return Integer.parseInt(defUS);
		}
	}

	public static int getRouteColor(final Context context) {
		try {
			return MapUtils.getAppPreferences(context).getInt("PREFS_COLOR_ROUTE1", ContextCompat.getColor(context, R.color.colorRoute1));
		} catch (final ClassCastException e) {
			return ContextCompat.getColor(context, R.color.colorRoute1);
		}
	}

	// Each of the three shortcut menu items has its own key. The stored code "0" means nothing is
	// assigned, and it is also the result for any other menu id.
	public static String getShortcutLabel(final Context context, final int shortcutMenuItemId) {
		String shortcutAction = "0";
		try {
			switch (shortcutMenuItemId) {
				case R.id.action_nav_shortcut1:
					shortcutAction = MapUtils.getAppPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_1", shortcutAction);
					break;

				case R.id.action_nav_shortcut2:
					shortcutAction = MapUtils.getAppPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_2", shortcutAction);
					break;

				case R.id.action_nav_shortcut3:
					shortcutAction = MapUtils.getAppPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_3", shortcutAction);
					break;
			}
		} catch (final ClassCastException ignored) {
		}
		if ("0".equals(shortcutAction)) {
			return null;
		}
		// Codes map to labels. Code "3" and any code not listed here give null, just like "0".
		switch (shortcutAction) {
			case "1":
				return context.getString(R.string.pref_shortcuts_hazmat);
			case "2":
				return context.getString(R.string.pref_shortcuts_driving_assists);
			case "4":
				return context.getString(R.string.pref_shortcuts_truck_stops);
			case "5":
				return context.getString(R.string.pref_shortcuts_route);
			case "6":
				// The label shows the action a tap would take: while speech is on it reads as the
				// mute action, and while speech is off it reads as the unmute action.
				return context.getString(SettingsPrefs.isTtsEnabled(context) ? R.string.pref_shortcuts_mute_off : R.string.pref_shortcuts_mute_on);
			default:
				return null;
		}
	}

	// The unit system comes from VehiclePreferenceFragment.isMetricEnabled, not from isUseMetric
	// in this class. Whichever unit system it reports decides which stored vehicle profile is
	// read.
	public static Vehicle getSelectedVehicle(final Context context) {
		return VehiclePreferenceFragment.isMetricEnabled(context) ? VehiclePreferenceFragment.readMetricVehicle(context) : VehiclePreferenceFragment.readUsVehicle(context);
	}

	// True when street view previews are requested instead of full images.
	public static boolean getStreetViewOption(final Context context) {
		boolean preview = false;
		try {
			preview = MapUtils.getAppPreferences(context).getBoolean("PREFS_PREVIEW_STREETVIEW", preview);
		} catch (final ClassCastException ignored) {
		}
		return preview;
	}

	// On failure this falls back to RouteSettingsFragment.DEFAULT_GUST_MIN_SPEED_MPH rather than
	// parsing the string default again, so the fallback does not depend on that string being
	// parseable.
	public static int getWindGustsMinSpeedMph(final Context context) {
		try {
			return Integer.parseInt(MapUtils.getAppPreferences(context).getString("PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", RouteSettingsFragment.DEFAULT_GUST_MIN_SPEED));
		} catch (final NumberFormatException | ClassCastException | NullPointerException e) {
			return RouteSettingsFragment.DEFAULT_GUST_MIN_SPEED_MPH;
		}
	}

	// Every boolean getter below works the same way: a local default is overwritten by the stored
	// value, and an entry stored with another type leaves the local default in place.
	public static boolean isAlternateRoadNames(final Context context) {
		boolean use = false;
		try {
			use = MapUtils.getAppPreferences(context).getBoolean("PREFS_ALTERNATE_ROAD_NAMES", use);
		} catch (final ClassCastException ignored) {
		}
		return use;
	}

	public static boolean isAutoRemoveViaEnabled(final Context context) {
		// This setting is on by default, so it is only off once the user has turned it off.
		boolean enabled = true;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_AUTO_REMOVE_VIA", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	/**
	 * The app starts again by itself after the device boots.
	 */
	public static boolean isAutoRestoreEnabled(final Context context) {
		boolean enabled = false;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_AUTO_START", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	/**
	 * Tolls are only avoided while minimizing tolls is also on.
	 */
	public static boolean isAvoidTolls(final Context context) {
		// The minimize flag is read first. The avoid flag only counts while minimizing is on, so a
		// stored avoid=true with minimize=false gives false.
		boolean avoid = false;
		try {
			avoid = MapUtils.getAppPreferences(context).getBoolean("PREFS_MINIMIZE_TOLLS", avoid);
		} catch (final ClassCastException ignored) {
		}
		if (avoid) {
			try {
				avoid = MapUtils.getAppPreferences(context).getBoolean("PREFS_AVOID_TOLLS", false);
			} catch (final ClassCastException e) {
				// An entry stored with another type counts as not avoiding, even though minimizing
				// is on.
				avoid = false;
			}
		}
		return avoid;
	}

	public static boolean isAvoidTunnels(final Context context) {
		boolean avoid = false;
		try {
			avoid = MapUtils.getAppPreferences(context).getBoolean("PREFS_AVOID_TUNNELS", avoid);
		} catch (final ClassCastException ignored) {
		}
		return avoid;
	}

	// Whether avoid points are dropped from the route request.
	public static boolean isDropAvoidPoints(final Context context) {
		boolean drop = false;
		try {
			drop = MapUtils.getAppPreferences(context).getBoolean("PREFS_DROP_AVOID", drop);
		} catch (final ClassCastException ignored) {
		}
		return drop;
	}

	// Returns straight from inside the try, so the final return only runs when the read threw
	// ClassCastException.
	public static boolean isEldEnabled(final Context context) {
		boolean defaultValue = false;
		try {
			return MapUtils.getAppPreferences(context).getBoolean("PREFS_ELD", defaultValue);
		} catch (final ClassCastException ignored) {
		}
		return defaultValue;
	}

	// Full screen comes from either of two settings. An explicit full-screen flag wins, and
	// otherwise the touch-to-exit setting decides. With neither key stored, the result is true
	// because the second default is true.
	public static boolean isFullScreenNavActive(final Context context) {
		boolean fullScreen = false;
		try {
			fullScreen = MapUtils.getAppPreferences(context).getBoolean("PREFS_FULLSCREEN_NAV", fullScreen);
		} catch (final ClassCastException ignored) {
		}
		if (fullScreen) {
			return true;
		}
		boolean touchToCancel = true;
		try {
			touchToCancel = MapUtils.getAppPreferences(context).getBoolean("PREFS_TOUCH_MAP_TO_EXIT_NAV", touchToCancel);
		} catch (final ClassCastException ignored) {
		}
		return touchToCancel;
	}

	public static boolean isForceGpsProvider(final Context context) {
		// On by default, so the GPS provider is forced unless the user has turned this off.
		boolean forceGps = true;
		try {
			forceGps = MapUtils.getAppPreferences(context).getBoolean("PREFS_FORCE_GPS_PROVIDER2", forceGps);
		} catch (final ClassCastException ignored) {
		}
		return forceGps;
	}

	public static boolean isHighWindsAlongRoute(final Context context) {
		// Wind warnings along the route are on by default; the thresholds for them come from
		// getHighWindsMinSpeedMph and getWindGustsMinSpeedMph.
		boolean highWindsAlongRoute = true;
		try {
			highWindsAlongRoute = MapUtils.getAppPreferences(context).getBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", highWindsAlongRoute);
		} catch (final ClassCastException ignored) {
		}
		return highWindsAlongRoute;
	}

	public static boolean isHourMarkersEnabled(final Context context) {
		boolean show = true;
		try {
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_HOUR_MARKERS", show);
		} catch (final ClassCastException ignored) {
		}
		return show;
	}

	public static boolean isIftaEnabled(final Context context) {
		boolean enable = false;
		try {
			enable = MapUtils.getAppPreferences(context).getBoolean("PREFS_ENABLE_IFTA", enable);
		} catch (final ClassCastException ignored) {
		}
		return enable;
	}

	public static boolean isMaxVolEnabled(final Context context) {
		boolean enabled = false;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_MAX_VOL", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	/**
	 * Whether to minimize tolls, not whether to avoid them.
	 */
	public static boolean isMinimizeTolls(final Context context) {
		// Reads the same key that isAvoidTolls checks first, which is why avoiding tolls can't be
		// on while minimizing is off.
		boolean minimizeTolls = false;
		try {
			minimizeTolls = MapUtils.getAppPreferences(context).getBoolean("PREFS_MINIMIZE_TOLLS", minimizeTolls);
		} catch (final ClassCastException ignored) {
		}
		return minimizeTolls;
	}

	public static boolean isNorthUp(final Context context) {
		boolean enabled = false;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_NORTH_UP", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	/**
	 * Navigation was running when location was turned off, and resumes once it is back.
	 */
	public static boolean isRouteBegun(final Context context) {
		// This flag is read only here. Whatever stores the navigation state writes it under the
		// same key.
		boolean begun = false;
		try {
			begun = MapUtils.getAppPreferences(context).getBoolean("PREFS_LAST_NAVIGATE_STATE", begun);
		} catch (final ClassCastException ignored) {
		}
		return begun;
	}

	public static boolean isShowAlternateRoute(final Context context) {
		boolean showAlternateRoute = false;
		try {
			showAlternateRoute = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_ALTERNATE_ROUTE", showAlternateRoute);
		} catch (final ClassCastException ignored) {
		}
		return showAlternateRoute;
	}

	public static boolean isShowBigHighwayShields(final Context context) {
		boolean defaultValue = false;
		try {
			defaultValue = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_BIG_HIGHWAY_SHIELDS", defaultValue);
		} catch (final ClassCastException ignored) {
		}
		return defaultValue;
	}

	public static boolean isShowHighwayShields(final Context context) {
		// Shields are shown by default, but big shields (the setting above) are off by default, so
		// the two settings are read independently.
		boolean defaultValue = true;
		try {
			defaultValue = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_HIGHWAY_SHIELDS", defaultValue);
		} catch (final ClassCastException ignored) {
		}
		return defaultValue;
	}

	public static boolean isShowLocalTimezone(final Context context) {
		boolean use = true;
		try {
			use = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_LOCAL_TIMEZONE", use);
		} catch (final ClassCastException ignored) {
		}
		return use;
	}

	public static boolean isShowSpeedLimit(final Context context) {
		boolean show = true;
		try {
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SPEED_LIMIT", show);
		} catch (final ClassCastException ignored) {
		}
		return show;
	}

	public static boolean isShowTimezone(final Context context) {
		boolean use = false;
		try {
			use = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_TIMEZONE", use);
		} catch (final ClassCastException ignored) {
		}
		return use;
	}

	public static boolean isSimplifiedInstructions(final Context context) {
		boolean use = false;
		try {
			use = MapUtils.getAppPreferences(context).getBoolean("PREFS_SIMPLIFIED_INSTRUCTIONS", use);
		} catch (final ClassCastException ignored) {
		}
		return use;
	}

	public static boolean isSmallPoiIcons(final Context context) {
		boolean use = true;
		try {
			use = MapUtils.getAppPreferences(context).getBoolean("PREFS_SMALL_POI_ICONS", use);
		} catch (final ClassCastException ignored) {
		}
		return use;
	}

	public static boolean isSmoothMap(final Context context) {
		boolean defaultValue = false;
		try {
			defaultValue = MapUtils.getAppPreferences(context).getBoolean("PREFS_SMOOTH_MAP2", defaultValue);
		} catch (final ClassCastException ignored) {
		}
		return defaultValue;
	}

	/**
	 * Returns true if StreetView support is enabled, false otherwise.
	 *
	 * @return boolean
	 */
	public static boolean isStreetViewEnabled(final Context context) {
		boolean enabled = false;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_ENABLE_STREETVIEW", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	public static boolean isSurveyParticipation(final Context context) {
		boolean participate = false;
		try {
			participate = MapUtils.getAppPreferences(context).getBoolean("PREFS_SURVEY_PARTICIPATION2", true);
		} catch (final ClassCastException ignored) {
		}
		return participate;
	}

	public static boolean isSyncFavoritesEnabled(final Context context) {
		boolean enabled = false;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_SYNC_FAVORITES", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	public static boolean isSyncOdometerEnabled(final Context context) {
		boolean enabled = false;
		try {
			enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_SYNC_ODOMETER", enabled);
		} catch (final ClassCastException ignored) {
		}
		return enabled;
	}

	public static boolean isTtsEnabled(final Context context) {
		// Speech is on by default. getShortcutLabel also reads this setting to choose the mute or
		// unmute label.
		boolean use = true;
		try {
			use = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_TTS", use);
		} catch (final ClassCastException ignored) {
		}
		return use;
	}

	public static boolean isTurnMarkersEnabled(final Context context) {
		boolean show = false;
		try {
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_TURN_MARKERS", show);
		} catch (final ClassCastException ignored) {
		}
		return show;
	}

	/**
	 * Use metric units or US units?
	 *
	 * @param context Context
	 * @return true if using metric units, otherwise US
	 */
	public static boolean isUseMetric(final Context context) {
		// Decides which key getMaxSpeedLimit and getOverSpeedThreshold read. setUseMetric writes
		// the same key.
		boolean defaultValue = false;
		try {
			defaultValue = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_METRIC", defaultValue);
		} catch (final ClassCastException ignored) {
		}
		return defaultValue;
	}

	/**
	 * Returns true if zoom controls are enabled, false otherwise.
	 */
	public static boolean isZoomControlsEnabled(final Context context) {
		boolean defaultValue = true;
		try {
			defaultValue = MapUtils.getAppPreferences(context).getBoolean("PREFS_USE_ZOOMCONTROLS", defaultValue);
		} catch (final ClassCastException ignored) {
		}
		return defaultValue;
	}

	// Over-speed warnings are on by default. The threshold and the repeat interval come from
	// getOverSpeedThreshold and getOverSpeedInterval.
	public static boolean isWarnOverSpeed(final Context context) {
		boolean warn = true;
		try {
			warn = MapUtils.getAppPreferences(context).getBoolean("PREFS_WARN_OVER_SPEED", warn);
		} catch (final ClassCastException ignored) {
		}
		return warn;
	}

	public static boolean isWeighStationWarningEnabled(final Context context) {
		// Category 9710 must be shown for this warning to apply. Hiding that category through
		// setPoiVisibility also writes false to the warning key read below.
		if (!PoiSettingsFragment.isPoiEnabled(context, 9710, null)) {
			return false;
		}
		// When the category is shown and the warning key was never written, the warning is on.
		boolean warn = true;
		try {
			warn = MapUtils.getAppPreferences(context).getBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", warn);
		} catch (final ClassCastException ignored) {
		}
		return warn;
	}

	/**
	 * Stores the encoded alerts-everyone data, or clears it when null.
	 */
	public static void setAlertsEveryone(final Context context, @Nullable final String value) {
		// Null removes the key instead of storing an empty marker, so a later read finds no entry
		// at all.
		if (value == null) {
			MapUtils.getAppPreferences(context).edit()
					.remove("ALERTS_EVERYONE")
					.apply();
			return;
		}
		// The caller's string is not stored. What gets stored is the result of
		// ColumnChecker.md5Hex applied to it.
		MapUtils.getAppPreferences(context).edit()
				.putString("ALERTS_EVERYONE", ColumnChecker.md5Hex(value))
				.apply();
	}

	/**
	 * Stores the encoded expiring-alerts data with its modification time, or clears both when null.
	 */
	public static void setAlertsExpiring(final Context context, @Nullable final String value) {
		// Both keys are removed in one edit, so the data and its time are never left out of step.
		if (value == null) {
			MapUtils.getAppPreferences(context).edit()
					.remove("ALERTS_EXPIRING")
					.remove("ALERTS_EXPIRING_MODIFIED")
					.apply();
			return;
		}
		// The modification time is the wall-clock time in milliseconds at the moment of writing,
		// and it is saved in the same edit as the data.
		MapUtils.getAppPreferences(context).edit()
				.putString("ALERTS_EXPIRING", ColumnChecker.md5Hex(value))
				.putLong("ALERTS_EXPIRING_MODIFIED", System.currentTimeMillis())
				.apply();
	}

	/**
	 * Enable IFTA
	 */
	public static void enableIfta(final Context context) {
		// Writes true to the key that isIftaEnabled reads. There is no matching method here to
		// turn it off.
		final String key = "PREFS_ENABLE_IFTA";
		IntentFactory.putBoolean(context, key, true);
	}

	/**
	 * Stores the encoded alerts-update data with its modification time, or clears both
	 * when either part is null.
	 *
	 * @param context Context
	 * @param value first part of the stored data
	 * @param version second part, appended to value
	 */
	public static void setAlertsUpdate(final Context context, @Nullable final String value, @Nullable final String version) {
		// Both parts are needed. If either is null, the stored data and its time are removed
		// together.
		if (value == null || version == null) {
			MapUtils.getAppPreferences(context).edit()
					.remove("ALERTS_UPDATE")
					.remove("ALERTS_UPDATE_MODIFIED")
					.apply();
			return;
		}
		// The two parts are joined before encoding: a value "abc" and a version "7" give
		// md5Hex("abc7"). A change to either part changes what is stored.
		MapUtils.getAppPreferences(context).edit()
				.putString("ALERTS_UPDATE", ColumnChecker.md5Hex(value + version))
				.putLong("ALERTS_UPDATE_MODIFIED", System.currentTimeMillis())
				.apply();
	}

	/**
	 * Stores the encoded user alerts data, or clears it when null.
	 */
	public static void setAlertsUser(final Context context, final String value) {
		// This parameter has no @Nullable mark, but null is handled the same way as in the other
		// alert setters: it removes the key.
		if (value == null) {
			MapUtils.getAppPreferences(context).edit()
					.remove("ALERTS_USER")
					.apply();
			return;
		}
		MapUtils.getAppPreferences(context).edit()
				.putString("ALERTS_USER", ColumnChecker.md5Hex(value))
				.apply();
	}

	// Returns -1 when no status has been stored. setEldStatus writes -1 itself for any
	// out-of-range status, so -1 covers both cases.
	public static int getEldStatus(final Context context) {
		return MapUtils.getAppPreferences(context).getInt("ELD_STATUS", -1);
	}

	/**
	 * true removes the stored flag, false stores it as true.
	 */
	public static void setOdometerAutosyncComplete(final Context context, final boolean complete) {
		// Writes the flag only when complete is false and removes it when complete is true, just
		// as the comment above says.
		if (complete) {
			MapUtils.getAppPreferences(context).edit()
					.remove("ODOMETER_AUTOSYNC_COMPLETE")
					.apply();
		} else {
			IntentFactory.putBoolean(context, "ODOMETER_AUTOSYNC_COMPLETE", true);
		}
	}

	public static void setEldStatus(final Context context, final int status) {
		// Only statuses 0 to 3 are stored as given. Any other value, for example 5 or -2, is
		// stored as -1, the same value getEldStatus returns when nothing is stored.
		switch (status) {
			case 0:
			case 1:
			case 2:
			case 3:
				MapUtils.getAppPreferences(context).edit()
						.putInt("ELD_STATUS", status)
						.apply();
				break;
			default:
				MapUtils.getAppPreferences(context).edit()
						.putInt("ELD_STATUS", -1)
						.apply();
				break;
		}
	}

	// Stored as given, with no null check, through the same apply() path as the other setters.
	public static void setFavoritesDotWayEncodedDriveId(final Context context, final String value) {
		MapUtils.getAppPreferences(context).edit().putString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", value).apply();
	}

	public static void setFavoritesDotWayModifiedDate(final Context context, final long modified) {
		MapUtils.getAppPreferences(context).edit().putLong("FAVORITES_DOT_WAY_MODIFIED_DATE", modified).apply();
	}

	// Both coordinates are written in one edit, under the same ":X" and ":Y" suffixes that
	// getNavPanelPoint reads, so a reader never sees one updated without the other.
	public static void setNavPanelPoint(final Context context, final String prefKey, final int x, final int y) {
		MapUtils.getAppPreferences(context).edit()
				.putInt(prefKey + ":X", x)
				.putInt(prefKey + ":Y", y)
				.apply();
	}

	// Each category code stores its own show flag and then passes the new visibility to the
	// service that updates the shown points. Codes not listed are ignored. For categories that
	// have a nearby warning, hiding the category also turns that warning off, while showing it
	// again leaves the warning off until the user turns it back on.
	public static void setPoiVisibility(final Context context, final int poi, final Integer poiIconCode, final boolean visible) {
		switch (poi) {
			case 10000004:
				// This category's visibility goes to TrulosJobIntentService rather than
				// PoiJobIntentService, and it has no warning flag to clear.
				IntentFactory.putBoolean(context, "PREFS_SHOW_TRULOS", visible);
				TrulosJobIntentService.updateVisibility(context, visible);
				break;
			case 10000002:
				IntentFactory.putBoolean(context, "PREFS_SHOW_CAT_SCALES", visible);
				// The -1 icon code passed to the service stands for the whole category, without
				// narrowing to a subset.
				PoiJobIntentService.updateCategoryVisibility(context, 10000002, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_CAT_SCALES_NEARBY", false);
				}
				break;
			case 5540:
				IntentFactory.putBoolean(context, "PREFS_SHOW_GAS_STATIONS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 5540, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_GAS_STATIONS_NEARBY", false);
				}
				break;
			case 10000001:
				// Mile markers have no nearby warning, so only the show flag and the service are
				// updated.
				IntentFactory.putBoolean(context, "PREFS_SHOW_MILE_MARKERS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 10000001, -1, visible);
				break;
			case 7897:
				IntentFactory.putBoolean(context, "PREFS_SHOW_REST_AREAS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 7897, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_REST_AREAS_NEARBY", false);
				}
				break;
			case 10000010:
				IntentFactory.putBoolean(context, "PREFS_SHOW_RETAIL_OUTLETS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 10000010, -1, visible);
				break;
			case 10000005:
				IntentFactory.putBoolean(context, "PREFS_SHOW_SPEED_CAMERAS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 10000005, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_SPEED_CAMERAS_NEARBY", false);
				}
				break;
			case 9720:
				// Category 9720 is split by icon code: icon 2704 has its own show flag, and every
				// other icon code, or null, uses the general flag. The null check must come first
				// because the comparison unboxes poiIconCode.
				if (poiIconCode != null && poiIconCode == 2704) {
					IntentFactory.putBoolean(context, "PREFS_SHOW_WALMART_PARKING", visible);
					PoiJobIntentService.updateCategoryVisibility(context, 9720, 2704, visible);
					if (!visible) {
						// The shared truck-parking warning is turned off only once both parts are
						// hidden. Hiding the 2704 subset while the general part is still shown
						// keeps the warning.
						if (!PoiSettingsFragment.isPoiEnabled(context, 9720, null)) {
							PoiWarningsFragment.setTruckParkingNearby(context, false);
						}
					}
					break;
				}
				IntentFactory.putBoolean(context, "PREFS_SHOW_TRUCK_PARKING2", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 9720, -1, visible);
				if (!visible) {
					// This is the mirror check: hiding the general part clears the warning only
					// when the 2704 subset is also hidden.
					if (!PoiSettingsFragment.isPoiEnabled(context, 9720, 2704)) {
						PoiWarningsFragment.setTruckParkingNearby(context, false);
					}
				}
				break;
			case 9522:
				// Truck stops are handled per icon code elsewhere, so this method stores nothing
				// for them and only passes the call on.
				TruckStopsPreferenceFragment.setTruckStopShown(context, poiIconCode, visible);
				break;
			case 10000003:
				IntentFactory.putBoolean(context, "PREFS_SHOW_TRUCK_WASHES", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 10000003, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_TRUCK_WASHES_NEARBY", false);
				}
				break;
			case 10000007:
				IntentFactory.putBoolean(context, "PREFS_SHOW_VERIFIED_TRUCK_LOTS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 10000007, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_VERIFIED_TRUCK_LOTS_NEARBY", false);
				}
				break;
			case 9710:
				IntentFactory.putBoolean(context, "PREFS_SHOW_WEIGH_STATIONS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 9710, -1, visible);
				if (!visible) {
					// Clears the same key that isWeighStationWarningEnabled reads. Even without
					// this, that method already returns false once the category is hidden.
					IntentFactory.putBoolean(context, "PREFS_WARN_WEIGHSTATION_NEARBY", false);
				}
				break;
			case 10000009:
				IntentFactory.putBoolean(context, "PREFS_SHOW_RED_LIGHT_CAMERAS", visible);
				PoiJobIntentService.updateCategoryVisibility(context, 10000009, -1, visible);
				if (!visible) {
					IntentFactory.putBoolean(context, "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false);
				}
				break;
		}
	}

	public static void setRouteType(final Context context, final int routeType) {
		// Only the listed route type codes are saved. Any other code is ignored and leaves the
		// stored type unchanged.
		switch (routeType) {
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
				// The route type is stored as decimal text, so 13 becomes "13"; whatever reads it
				// must parse the string back.
				MapUtils.getAppPreferences(context).edit()
						.putString("PREFS_ROUTE_TYPE", Integer.toString(routeType)).apply();
				break;
		}
	}

	public static void setShowBothOdometers(final Context context, final boolean tripOnly) {
		final String key = "PREFS_SHOW_BOTH_ODOMETERS";
		// The parameter value is written to the key exactly as passed.
		IntentFactory.putBoolean(context, key, tripOnly);
	}

	public static void setUseMetric(final Context context, final boolean useMetric) {
		final String key = "PREFS_USE_METRIC";
		IntentFactory.putBoolean(context, key, useMetric);
	}

	public static void setUserRegistered(final Context context, final Integer registered) {
		// Registration is kept as three states: null removes the key, 1 stores 1, and any other
		// number stores 0, so 5 is saved as 0.
		if (registered == null) {
			MapUtils.getAppPreferences(context).edit()
					.remove("USER_REGISTERED")
					.apply();
			return;
		}
		MapUtils.getAppPreferences(context).edit()
				.putInt("USER_REGISTERED", registered == 1 ? 1 : 0)
				.apply();
	}

	@Nullable
	public static Integer getUserRegistered(final Context context) {
		// A missing key reads as -1, which is turned into null. The result is therefore null, 0 or
		// 1, matching what setUserRegistered can write.
		final int registered = MapUtils.getAppPreferences(context).getInt("USER_REGISTERED", -1);
		if (registered == -1) {
			return null;
		}
		return registered;
	}

	public static boolean isSideMenuItemEnabled(final Context context, final int menuId) {
		// Each side-menu item has its own key and is shown by default. An id with no case here
		// returns false, so new menu items stay hidden until they get a key.
		switch (menuId) {
			case R.id.action_nav_brightness:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT", true);
			case R.id.action_nav_buildings:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_BUILDINGS", true);
			case R.id.action_nav_exit:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_EXIT", true);
			case R.id.action_nav_eld_report:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ELD_REPORT", true);
			case R.id.action_nav_odo_report:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ODO_REPORT", true);
			case R.id.action_nav_high_wind_alerts:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS", true);
			case R.id.action_nav_itineraries:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ITINERARIES", true);
			case R.id.action_nav_clear_route:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE", true);
			case R.id.action_nav_route_details:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS", true);
			case R.id.action_nav_terrain:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TERRAIN", true);
			case R.id.action_nav_route_via:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_VIA", true);
			case R.id.action_nav_poi:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_POIS", true);
			case R.id.action_nav_refresh_loadboards:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TRULOS", true);
			case R.id.action_nav_satellite:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_SATELLITE", true);
			case R.id.action_nav_traffic:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TRAFFIC", true);
			case R.id.action_nav_zoom_route:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE", true);
			case R.id.action_nav_open_menu:
				return MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_OPEN_MENU", true);
		}
		return false;
	}
}
