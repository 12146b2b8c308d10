/*
 * Task that applies the app-wide night mode from settings while the activity is still running. It
 * sets mode 1 when PREFS_NIGHT_MAP_ONLY is true. Otherwise it sets 2 if the activity's darkMode
 * flag is on and 1 if it is not.
 */
package app.ui;

import android.text.style.CharacterStyle;
import androidx.appcompat.app.AppCompatDelegate;

import app.route.map.MapUtils;
import app.settings.GeneralPreferencesFragment;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class NightModeRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        if (!MapUtils.isActivityFinished(mainActivity)) {
            CharacterStyle style = SettingsPrefs.largeSizeSpan;
            int mode = GeneralPreferencesFragment.DEFAULT_COUNT;
            boolean nightMapOnly = false;
            // A value stored under this key with another type raises ClassCastException. That
            // exception is swallowed, and the flag stays false.
            try {
                nightMapOnly = MapUtils.getAppPreferences(mainActivity).getBoolean("PREFS_NIGHT_MAP_ONLY", false);
            } catch (ClassCastException unused) {
            }
            if (nightMapOnly) {
                // setDefaultNightMode applies to every AppCompat activity in the process, not just
                // this one.
                AppCompatDelegate.setDefaultNightMode(1);
            } else {
                AppCompatDelegate.setDefaultNightMode(mainActivity.darkMode ? 2 : 1);
            }
        }
    }

    public NightModeRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
