/*
 * Builds the side-menu settings screen. It loads the preference XML, tints each item's icon, hides
 * some items, and shows three shortcut slots whose summaries name the action assigned to each.
 * Tapping a slot swaps in a ShortcutFragment on the back stack and passes it the slot's key. The
 * fragment listens for shared-preference changes only between onResume and onPause. When a
 * side-menu key holds a value that is not a boolean, its switch is set back on. Shortcut summaries
 * are rebuilt on every resume, so a value picked on the shortcut screen appears once this screen
 * resumes.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;

import com.albetia.smartbusroute4.R;

/**
 * Acts as both the preference screen and its own SharedPreferences listener. The listener is
 * registered in onResume and removed in onPause, and that pairing must be kept when either method
 * changes.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SideMenuPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static int ZERO = 0;

    /**
     * Only the three shortcut slots get custom handling, and only while the activity is still
     * running. Every path ends by returning super's result, so the library's default click
     * handling still runs for all preferences, including the shortcut slots.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Proceed only if the activity is not finished
        if (MapUtils.isActivityFinished(getActivity())) return super.onPreferenceTreeClick(preference);

        // A String switch throws on null, so every preference that can reach this method must have
        // a key.
        final String key = preference.getKey();

        switch (key) {
            case "PREFS_ASSIGN_SHORTCUT_1":
            case "PREFS_ASSIGN_SHORTCUT_2":
            case "PREFS_ASSIGN_SHORTCUT_3":
                // getParentFragmentManager throws IllegalStateException when the fragment is not
                // attached to a manager. This check avoids starting a transaction from a detached
                // fragment.
                if (isAdded()) {
                    Bundle args = new Bundle();
                    // ShortcutFragment receives the clicked slot's key under
                    // PREFS_ASSIGN_SHORTCUT_KEY. The same key is also used as the new fragment's
                    // tag. For example, tapping slot 2 sends "PREFS_ASSIGN_SHORTCUT_2" both ways.
                    args.putString("PREFS_ASSIGN_SHORTCUT_KEY", key);
                    final FragmentManager parentFragmentManager = getParentFragmentManager();
                    final FragmentTransaction ft = parentFragmentManager.beginTransaction();
                    // Animations order: enter, exit, popEnter, popExit
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
                    Fragment fg = new ShortcutFragment();
                    fg.setArguments(args);
                    // replace removes whatever fragments sit in R.id.template_fragment.
                    // addToBackStack lets Back undo the swap, and that undo plays the popEnter and
                    // popExit animations.
                    ft.replace(R.id.template_fragment, fg, key);
                    ft.addToBackStack(null);
                    // commit only schedules the transaction to run later. It throws
                    // IllegalStateException if called after the host has saved its state.
                    ft.commit();
                }
                break;
            default:
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before any findPreference lookup. findPreference returns null
        // for a key that is not in pref_side_menu, and the setIcon and setVisible calls below
        // would then throw. So every key used here must exist in that resource.
        addPreferencesFromResource(R.xml.pref_side_menu);
        Context context = getContext();
        // Without a context the method stops after loading the XML. Icons then keep their untinted
        // drawables, and the ELD item stays visible.
        if (context == null) return;
        // Tint icons
        @ColorInt final int tintColor = ContextCompat.getColor(context, R.color.colorOnSurface);
        findPreference("PREFS_SHOW_SIDE_MENU_BUILDINGS").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_location_city, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_POIS").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_place, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_SATELLITE").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_satellite, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_TERRAIN").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_terrain, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_TRAFFIC").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_traffic, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_brightness_auto, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_ODO_REPORT").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_road_variant, tintColor));
        // The ELD item appears only when SettingsPrefs.isEldEnabled reports true. Otherwise it is
        // hidden and its icon is never loaded.
        if (SettingsPrefs.isEldEnabled(context)) {
            findPreference("PREFS_SHOW_SIDE_MENU_ELD_REPORT").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_assignment, tintColor));
        } else {
            findPreference("PREFS_SHOW_SIDE_MENU_ELD_REPORT").setVisible(false);
        }
        findPreference("PREFS_SHOW_SIDE_MENU_ITINERARIES").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_places, tintColor));
        // This item is hidden regardless of any setting and gets no icon. It still exists in the
        // hierarchy, so findPreference can find it later.
        findPreference("PREFS_SHOW_SIDE_MENU_TRULOS").setVisible(false);
        findPreference("PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS").setIcon(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_list, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_VIA").setIcon(MapUtils.getTintedDrawable(context,R.drawable.vec_ic_via, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE").setIcon(MapUtils.getTintedDrawable(context,R.drawable.vec_ic_zoom_out_map, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS").setIcon(MapUtils.getTintedDrawable(context,R.drawable.vec_ic_truck_rollover_simple, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE").setIcon(MapUtils.getTintedDrawable(context,R.drawable.vec_ic_delete, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_OPEN_MENU").setIcon(MapUtils.getTintedDrawable(context,R.drawable.vec_ic_more_vert, tintColor));
        findPreference("PREFS_SHOW_SIDE_MENU_EXIT").setIcon(MapUtils.getTintedDrawable(context,R.drawable.vec_ic_logout, tintColor));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title is set here, after the activity exists, so the host shows the side-menu header
        // while this screen is displayed.
        super.onActivityCreated(savedInstanceState);
        // noinspection deprecation
        Activity activity = getActivity();
        if (activity != null) activity.setTitle(R.string.pref_header_side_menu);
    }

    @Override
    public void onPause() {
        // Removing the listener here means changes made while this screen is paused, for example
        // on the shortcut screen, do not reach onSharedPreferenceChanged. onResume then picks them
        // up by rebuilding the summaries.
        super.onPause();
        // Stop listening for preference changes
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener
                        (this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // setup the shortcuts summary
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // These three keys must match the keys handled in onPreferenceTreeClick and defined in the
        // XML. Otherwise findPreference(key).setSummary fails for a missing one.
        final String[] shortcutKeys = {"PREFS_ASSIGN_SHORTCUT_1", "PREFS_ASSIGN_SHORTCUT_2", "PREFS_ASSIGN_SHORTCUT_3"};

        for(String key : shortcutKeys) {
            // A slot that was never assigned defaults to "0", which shows the none label.
            String val = sp.getString(key, "0");
            String valString;

            // Codes are stored as strings. "1", "2", "4", "5" and "6" map to their own labels,
            // while "0", "3" and any other string show the none label. For example, a stored "4"
            // produces the truck-stops label, which is inserted into the summary format and shown
            // in bold.
            switch (val) {
                case "0":
                    valString=getString(R.string.pref_shortcuts_none);
                    break;
                case "1":
                    valString=getString(R.string.pref_shortcuts_hazmat);
                    break;
                case "2":
                    valString=getString(R.string.pref_shortcuts_driving_assists);
                    break;
                case "3":
                    valString=getString(R.string.pref_shortcuts_none);
                    break;
                case "4":
                    valString=getString(R.string.pref_shortcuts_truck_stops);
                    break;
                case "5":
                    valString=getString(R.string.pref_shortcuts_route);
                    break;
                case "6":
                    valString=getString(R.string.pref_shortcuts_mute);
                    break;
                default:
                    valString=getString(R.string.pref_shortcuts_none);
                    break;
            }

            // build the summary around the value
            String summary = getString(R.string.pref_side_menu_shorcut_summary, valString);

            // highlight the value
            CharSequence highlightedString = MapUtils.highlightText(summary, valString, new StyleSpan(Typeface.BOLD));

            // update the summary
            findPreference(key).setSummary(highlightedString);
        }

        // Set up a listener whenever a key changes
        sp
                .registerOnSharedPreferenceChangeListener
                        (this);
    }

    /**
     * Only the side-menu visibility keys are checked. Any other key, including the shortcut slots,
     * falls to default and does nothing, so shortcut summaries are refreshed only in onResume.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A side menu value of the wrong type turns its switch back on
        try {
            //noinspection ConstantConditions
            switch (key) {
                case "PREFS_SHOW_SIDE_MENU_BUILDINGS":
                    // The result is discarded. The call is made only because getBoolean throws
                    // ClassCastException when the stored value has another type. The default true
                    // applies only when the key is absent, and absence does not throw.
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_POIS":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_SATELLITE":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_TERRAIN":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_TRAFFIC":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ODO_REPORT":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ELD_REPORT":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ITINERARIES":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_TRULOS":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_VIA":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_OPEN_MENU":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_EXIT":
                    sharedPreferences.getBoolean(key, true);
                    break;
                default:
                    break;
            }
        }
        catch (ClassCastException ex) {
            // The lookup happens only after a type mismatch on a listed key. A key that is missing
            // from this screen yields null.
            final Preference preference = findPreference(key);
            //noinspection ConstantConditions
            switch (key) {
                // Checking the switch re-enables the menu item that had a malformed stored value.
                // For example, a string stored under PREFS_SHOW_SIDE_MENU_BUILDINGS makes
                // getBoolean throw, and the Buildings switch is then turned on here.
                case "PREFS_SHOW_SIDE_MENU_BUILDINGS":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_POIS":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_SATELLITE":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_TERRAIN":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_TRAFFIC":
                    //noinspection PointlessBooleanExpression,ConstantConditions
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ODO_REPORT":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ELD_REPORT":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ITINERARIES":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                // This case still runs even though the item is hidden in onCreatePreferences.
                // setChecked works on an invisible preference because it stays in the hierarchy.
                case "PREFS_SHOW_SIDE_MENU_TRULOS":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_VIA":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_OPEN_MENU":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                case "PREFS_SHOW_SIDE_MENU_EXIT":
                    //noinspection PointlessBooleanExpression,ConstantConditions,PointlessBooleanExpression
                    ((SwitchPreferenceCompat) preference).setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Customize the preference's layout
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
