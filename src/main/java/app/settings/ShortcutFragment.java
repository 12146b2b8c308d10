/*
 * Lets the user pick a shortcut value for the preference key passed in the arguments, from the
 * radio rows in R.xml.pref_shortcuts. onCreatePreferences reads the current value for that key,
 * turns it into a row index and copies it to PREFS_ASSIGN_SHORTCUT. A tap writes the tapped row's
 * value under the key, then pops back after a short delay. The stored value doubles as the row
 * index that onResume scrolls to, and a pop that comes while state is saved waits in mPopPending.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.common.widget.RadioButtonPreference;
import com.albetia.smartbusroute4.R;

import java.util.Objects;

public class ShortcutFragment extends PreferenceFragmentCompat {

    /**
     * Current choice as both the parsed value and a list position; 0 after a read error or when
     * the stored value is 3.
     */
    public int selectedShortcut;
    /**
     * Key in the app preferences that this screen reads and writes, taken from the
     * PREFS_ASSIGN_SHORTCUT_KEY argument; stays null without arguments.
     */
    public String preferenceKey;
    /**
     * Set when the delayed pop finds the fragment manager's state saved; onResume then pops
     * instead.
     */
    private boolean mPopPending;

    /**
     * Casts every tapped row to RadioButtonPreference and stores its value field under
     * preferenceKey, but only when a context is available. The screen then closes after 300 ms, or
     * at the next onResume if state has been saved by then.
     */
    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        final Context context = getContext();

        if (context != null) {
            final RadioButtonPreference buttonPreference = (RadioButtonPreference) preference;
            final String value = buttonPreference.value;
            MapUtils.getAppPreferences(context).edit().putString(preferenceKey, value).apply();
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!MapUtils.isActivityFinished(getActivity()) && isAdded()) {
                    final FragmentManager manager = getParentFragmentManager();
                    if (manager.isStateSaved()) {
                        mPopPending = true;
                    } else {
                        manager.popBackStack();
                    }
                }
            }
        }, 300);

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_shortcuts);

        // Without a context the screen keeps selectedShortcut at 0 and preferenceKey null, and
        // writes nothing.
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final Bundle arguments = getArguments();
        if (arguments != null) {
            preferenceKey = arguments.getString("PREFS_ASSIGN_SHORTCUT_KEY");
        }

        final SharedPreferences preferences = MapUtils.getAppPreferences(context);

        // Worked cases: stored "5" gives selectedShortcut 5 and copies "5"; stored "3" gives 0 and
        // copies "0"; an absent key reads "0" and gives 0.
        try {
            final String defaultValue = "0";
            String value = preferences.getString(preferenceKey, defaultValue);
            Objects.requireNonNull(value);
            selectedShortcut = Integer.parseInt(value);

            // entry 3 is disabled below, so fall back to the first entry
            if (selectedShortcut == 3) {
                value = defaultValue;
                selectedShortcut = 0;
            }

            preferences.edit().putString("PREFS_ASSIGN_SHORTCUT", value).apply();
        } catch (NumberFormatException e) {
            // An unparsable string resets only the PREFS_ASSIGN_SHORTCUT copy, while the text
            // under preferenceKey stays as it was.
            selectedShortcut = 0;
            preferences.edit().putString("PREFS_ASSIGN_SHORTCUT", "0").apply();
        } catch (ClassCastException | NullPointerException e) {
            // A stored value of another type, or a null string, resets both the key and the copy
            // to "0".
            selectedShortcut = 0;
            preferences.edit().putString(preferenceKey, "0").putString("PREFS_ASSIGN_SHORTCUT", "0").apply();
        }

        getPreferenceScreen().getPreference(3).setEnabled(false); // entry 3 cannot be chosen here
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();

        if (activity != null) {
            activity.setTitle(R.string.pref_shortcuts_title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deferred pop runs first and ends the method, so no scroll is scheduled.
        if (mPopPending) {
            mPopPending = false;
            getParentFragmentManager().popBackStack();
            return;
        }

        // Values of 0 or below schedule no scroll. A higher value scrolls to that row one second
        // after resume, unless the activity is finished.
        if (selectedShortcut > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (!MapUtils.isActivityFinished(getActivity())) {
                        final RecyclerView view = getListView();
                        if (view != null) {
                            view.scrollToPosition(selectedShortcut);
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a DividerItemDecoration to the RecyclerView that lists the shortcut rows.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }

}
