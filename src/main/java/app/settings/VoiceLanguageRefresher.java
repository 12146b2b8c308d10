/*
 * Runnable that replays a change of "PREFS_VOICE_LANGUAGE21" to a TtsSettingsFragment, passing its
 * current shared preferences. This makes the fragment's change handler reapply the stored value as
 * if the preference had just been edited.
 */
package app.settings;

import android.content.SharedPreferences;

/**
 * Re-applies the voice language preference
 */
public class VoiceLanguageRefresher implements Runnable {

    public final TtsSettingsFragment preferenceListener;

    public VoiceLanguageRefresher(final TtsSettingsFragment prefListener) {
        super();
        preferenceListener = prefListener;
    }

    @Override
    public void run() {
        //noinspection deprecation
        final SharedPreferences sharedPreferences = preferenceListener.getPreferenceManager().getSharedPreferences();
        preferenceListener.onSharedPreferenceChanged(sharedPreferences, "PREFS_VOICE_LANGUAGE21");
    }
}
