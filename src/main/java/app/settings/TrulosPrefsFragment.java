package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smartbusroute4.R;

import app.route.map.MapUtils;

/**
 * Load board settings: the equipment type that filters the loads, and the radius searched around
 * the map center.
 */
public class TrulosPrefsFragment extends PreferenceFragmentCompat {

    /**
     * One of the values listed in pref_trulos_equipment_type; "all" means no filter.
     */
    public static String getEquipmentType(Context context) {
        return MapUtils.getAppPreferences(context).getString("PREFS_TRULOS_EQUIPMENT_TYPE", "all");
    }

    /**
     * The stored radius is in miles; the loads search takes meters, so 50 miles gives 80467.
     */
    public static int getRefreshRadius(Context context) {
        final String miles = MapUtils.getAppPreferences(context).getString("PREFS_TRULOS_REFRESH_RADIUS", "50");
        // The list preference stores the radius as a string, and a value that is not a number
        // throws NumberFormatException. The product is rounded once, so 1 mile gives 1609 and 50
        // miles give 80467.
        return (int) Math.round(Integer.parseInt(miles) * 1609.34);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_trulos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // getActivity is null while the fragment is not attached.
        if (activity != null) activity.setTitle(R.string.pref_header_trulos);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The equipment type row opens its own list screen, the same way PoiSettingsFragment
        // opens this one.
        if ("PREFS_TRULOS_EQUIPMENT_TYPE_SCREEN".equals(preference.getKey())) {
            final FragmentManager manager = getParentFragmentManager();
            // The back stack entry makes back return to this screen, whose onResume then shows the
            // new choice. The preference key is used as the fragment tag.
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left)
                    .replace(R.id.template_fragment, new EquipmentTypePreferenceFragment(), preference.getKey())
                    .addToBackStack(null)
                    .commit();
            // Returning true marks the click as handled, so the default handling does not run as
            // well.
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary shows the type chosen on the list screen when coming back from it.
        final Preference equipment = findPreference("PREFS_TRULOS_EQUIPMENT_TYPE_SCREEN");
        final Context context = getContext();
        // getContext is null when the fragment is detached. findPreference is null if the XML has
        // no row with this key.
        if (equipment != null && context != null) {
            equipment.setSummary(getEquipmentType(context));
        }
    }
}
