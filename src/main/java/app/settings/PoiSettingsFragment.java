/*
 * Builds the points-of-interest settings screen and keeps map category visibility in step with its
 * switches. The static isPoiEnabled maps a numeric category code, plus a type for two categories,
 * to the stored show setting so other code can query it. While the screen is resumed it listens
 * for preference changes. Each known switch key is read as a boolean and passed to
 * PoiJobIntentService as a visibility change, and for several categories turning it off also
 * clears the matching nearby-warning key. Clicking some entries opens a sub-screen in the same
 * container and marks the list to be rebuilt on return.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import androidx.preference.PreferenceFragmentCompat;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.List;

public class PoiSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set when the warnings or truck-stop sub-screen is opened, and consumed once by onResume to
	 * rebuild the list. The third sub-screen branch leaves it untouched.
	 */
	public boolean needsReload;
	public static final int UNSET_CODE = 0;

	/**
	 * Returns false for any category not listed. Most keys read false when unset, but both parking
	 * keys and PREFS_SHOW_RETAIL_OUTLETS read true. type is only consulted for 9522, where it is
	 * handed to TruckStopsPreferenceFragment, and for 9720.
	 */
	public static boolean isPoiEnabled(Context context, int category, Integer type) {
		boolean show = false;
		switch (category) {
		case 5540:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_GAS_STATIONS", false);
			break;
		case 7897:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_REST_AREAS", false);
			break;
		case 9522:
			show = TruckStopsPreferenceFragment.isTruckStopShown(context, type);
			break;
		case 9710:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_WEIGH_STATIONS", false);
			break;
		case 9719:
			// Categories 9719, 424990 and 721211 give false here whatever their stored switch
			// holds.
			show = false;
			break;
		case 9720:
			// Example: (9720, 2704) reads the parking-subtype key, which defaults to true; (9720,
			// null) or any other type reads PREFS_SHOW_TRUCK_PARKING2. The null check comes first
			// because type is a boxed Integer.
			if (type != null && type.intValue() == 2704) {
				show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_WALMART_PARKING", true);
			} else {
				show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_TRUCK_PARKING2", true);
			}
			break;
		case 424990:
		case 721211:
			show = false;
			break;
		case 10000001:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_MILE_MARKERS", false);
			break;
		case 10000002:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_CAT_SCALES", false);
			break;
		case 10000003:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_TRUCK_WASHES", false);
			break;
		case 10000004:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_TRULOS", false);
			break;
		case 10000005:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SPEED_CAMERAS", false);
			break;
		case 10000009:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_RED_LIGHT_CAMERAS", false);
			break;
		case 10000010:
			show = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_RETAIL_OUTLETS", true);
			break;
		}
		return show;
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// getParentFragmentManager throws when the fragment is not attached, so navigation is
		// skipped in that case; the super call still runs either way.
		if (isAdded()) {
			switch (preference.getKey()) {
			case "PREFS_WARN_POIS_NEARBY":
				FragmentManager manager = getParentFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				// replace swaps this screen out of R.id.template_fragment under a tag equal to the
				// key, and addToBackStack lets Back restore it, bringing this fragment back
				// through onResume.
				transaction.replace(R.id.template_fragment, new PoiWarningsFragment(), preference.getKey());
				transaction.addToBackStack(null);
				transaction.commit();
				needsReload = true;
				break;
			case "PREFS_SHOW_TRUCK_STOPS_BY_CHAIN":
				manager = getParentFragmentManager();
				transaction = manager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				transaction.replace(R.id.template_fragment, new TruckStopsPreferenceFragment(), preference.getKey());
				transaction.addToBackStack(null);
				transaction.commit();
				needsReload = true;
				break;
			case "PREFS_SHOW_TRULOS_SETTINGS":
				manager = getParentFragmentManager();
				transaction = manager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
				transaction.replace(R.id.template_fragment, new TrulosPrefsFragment(), preference.getKey());
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			}
		}
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setupPreferences();
	}

	/**
	 * Used both on first creation and by the rebuild in onResume, which calls removeAll first so
	 * the resource is not inflated on top of existing entries. Preferences are added before the
	 * context check, so with no context the list exists but icons and visibility are left as
	 * inflated.
	 */
	public final void setupPreferences() {
		addPreferencesFromResource(R.xml.pref_pois);
		Context context = getContext();
		if (context == null) {
			return;
		}
		Preference preds = findPreference("PREFS_SHOW_FAVORITES");
		// Favorites and road closures pass null as the tint argument; only the streetview icon
		// gets the colorOnSurface color.
		Drawable NonlinearVerticalImpliedDrawing = MapUtils.getTintedDrawable(context, R.drawable.poi_favorite, null);
		preds.setIcon(NonlinearVerticalImpliedDrawing);

		preds = findPreference("PREFS_SHOW_ROAD_CLOSURES");
		NonlinearVerticalImpliedDrawing = MapUtils.getTintedDrawable(context, R.drawable.poi_road_closure, null);
		preds.setIcon(NonlinearVerticalImpliedDrawing);

		preds = findPreference("PREFS_ENABLE_STREETVIEW");
		NonlinearVerticalImpliedDrawing = MapUtils.getTintedDrawable(context, R.drawable.poi_streetview, ContextCompat.getColor(context, R.color.colorOnSurface));
		preds.setIcon(NonlinearVerticalImpliedDrawing);

		// This entry is hidden on every build of the screen, so the TRULOS branch in onPreferenceTreeClick is reached
		// only if something makes it visible again.
		findPreference("PREFS_SHOW_TRULOS_SETTINGS").setVisible(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			// Runs again whenever the activity is recreated, so the title is restored after a
			// configuration change.
			activity.setTitle(R.string.pref_header_pois);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so changes are handled only while this screen
		// is in the foreground. While a sub-screen has replaced it, this fragment is paused and
		// does not receive changes.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		if (needsReload) {
			// Rebuild the screen after coming back from a sub-screen.
			PreferenceScreen screen = getPreferenceScreen();
			screen.removeAll();
			setupPreferences();
			// Cleared after one rebuild so later resumes, such as returning from the background,
			// keep the current list.
			needsReload = false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		switch (s) {
		case "PREFS_SHOW_FAVORITES":
			try {
				// The value is read only to test its type; nothing here depends on it.
				sharedPreferences.getBoolean(s, true);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_WEIGH_STATIONS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				// Whole-category updates pass -1 as the type; only the parking subtype passes
				// 2704.
				PoiJobIntentService.updateCategoryVisibility(context, 9710, -1, drawables);
				// Hiding a category also turns off its nearby-warning key, so a hidden category
				// does not keep its warning enabled.
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_TRUCK_WASHES":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 10000003, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_TRUCK_WASHES_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_MILE_MARKERS":
			try {
				// No warning key is tied to this category, so only visibility is updated.
				PoiJobIntentService.updateCategoryVisibility(context, 10000001, -1, sharedPreferences.getBoolean(s, false));
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_SPEED_CAMERAS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 10000005, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_SPEED_CAMERAS_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_RED_LIGHT_CAMERAS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 10000009, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_RETAIL_OUTLETS":
			try {
				// Defaults to true, the same default isPoiEnabled uses for this key.
				boolean drawables = sharedPreferences.getBoolean(s, true);
				PoiJobIntentService.updateCategoryVisibility(context, 10000010, -1, drawables);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_GAS_STATIONS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 5540, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_GAS_STATIONS_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_CAT_SCALES":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 10000002, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_CAT_SCALES_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_REST_AREAS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 7897, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_REST_AREAS_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_TRUCK_DEALERSHIPS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 9719, -1, drawables);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_DISTRIBUTION_CENTERS":
			try {
				PoiJobIntentService.updateCategoryVisibility(context, 424990, -1, sharedPreferences.getBoolean(s, false));
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_RV_CAMPGROUNDS":
			try {
				PoiJobIntentService.updateCategoryVisibility(context, 721211, -1, sharedPreferences.getBoolean(s, false));
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_VERIFIED_TRUCK_LOTS":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, false);
				PoiJobIntentService.updateCategoryVisibility(context, 10000007, -1, drawables);
				if (!drawables) {
					MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_VERIFIED_TRUCK_LOTS_NEARBY", false).apply();
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_WALMART_PARKING":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, true);
				// The parking subtype shares category 9720 but passes type 2704. The shared
				// truck-parking warning is turned off only when both this key and
				// PREFS_SHOW_TRUCK_PARKING2 are off; while either is on, it stays as it is.
				PoiJobIntentService.updateCategoryVisibility(context, 9720, 2704, drawables);
				if (!drawables) {
					if (!sharedPreferences.getBoolean("PREFS_SHOW_TRUCK_PARKING2", true)) {
						PoiWarningsFragment.setTruckParkingNearby(context, false);
					}
				}
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_TRUCK_PARKING2":
			try {
				boolean drawables = sharedPreferences.getBoolean(s, true);
				PoiJobIntentService.updateCategoryVisibility(context, 9720, -1, drawables);
				if (!drawables) {
					if (!sharedPreferences.getBoolean("PREFS_SHOW_WALMART_PARKING", true)) {
						PoiWarningsFragment.setTruckParkingNearby(context, false);
					}
				}
				// The remaining steps run only when truck parking is switched on.
				if (!drawables) {
					return;
				}
				// If none of the nine PREFS_TRUCK_STOPS_SHOW_* keys is true, truck stops are
				// turned on with type -1 through TruckStopsPreferenceFragment; if any one is true,
				// that choice is kept. After this the parking-subtype switch is checked, which
				// stores true and fires this listener again for that key.
				if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ALL", false)) {
					if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", false)) {
						if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", false)) {
							if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", false)) {
								if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", false)) {
									if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", false)) {
										if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", false)) {
											if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", false)) {
												if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", false)) {
													TruckStopsPreferenceFragment.setTruckStopShown(context, -1, true);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				((SwitchPreferenceCompat) findPreference("PREFS_SHOW_WALMART_PARKING")).setChecked(true);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_ROAD_CLOSURES":
			try {
				sharedPreferences.getBoolean(s, true);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_SPEED_LIMIT_CHANGES2":
			try {
				sharedPreferences.getBoolean(s, false);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_GOOGLE_MAP_POIS":
			try {
				sharedPreferences.getBoolean(s, true);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_SHOW_GOOGLE_MAP_POIS_INFO":
			try {
				sharedPreferences.getBoolean(s, false);
				return;
			} catch (ClassCastException e) {
			}
			break;
		case "PREFS_ENABLE_STREETVIEW":
			try {
				sharedPreferences.getBoolean(s, false);
				return;
			} catch (ClassCastException e) {
			}
			break;
		default:
			return;
		}
		// The stored value had the wrong type: reset the switch to its default.
		Preference NonlinearVerticalImpliedDrawing = findPreference(s);
		// Reset pass. The switches set to true are the same keys read with a true default above:
		// favorites, map POIs, road closures, retail outlets and both parking keys. setChecked
		// stores a boolean through the preference in place of the wrongly typed value, so the next
		// change event for that key goes through the first pass.
		switch (s) {
		case "PREFS_SHOW_FAVORITES":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(true);
			break;
		case "PREFS_SHOW_GOOGLE_MAP_POIS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(true);
			break;
		case "PREFS_SHOW_GOOGLE_MAP_POIS_INFO":
			sharedPreferences.getBoolean(s, false);
			break;
		case "PREFS_SHOW_ROAD_CLOSURES":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(true);
			break;
		case "PREFS_ENABLE_STREETVIEW":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_SPEED_LIMIT_CHANGES2":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_MILE_MARKERS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_RED_LIGHT_CAMERAS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_SPEED_CAMERAS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_RETAIL_OUTLETS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(true);
			break;
		case "PREFS_SHOW_TRUCK_WASHES":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_GAS_STATIONS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_CAT_SCALES":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_TRUCK_DEALERSHIPS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_DISTRIBUTION_CENTERS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_REST_AREAS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_RV_CAMPGROUNDS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_VERIFIED_TRUCK_LOTS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		case "PREFS_SHOW_TRUCK_PARKING2":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(true);
			break;
		case "PREFS_SHOW_WALMART_PARKING":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(true);
			break;
		case "PREFS_SHOW_WEIGH_STATIONS":
			((SwitchPreferenceCompat) NonlinearVerticalImpliedDrawing).setChecked(false);
			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The divider is added each time the view is created; the list view exists by this point
		// because it was built in onCreateView.
		getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
	}

}
