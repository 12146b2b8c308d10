package app.ui;

import android.content.DialogInterface;
import android.text.style.CharacterStyle;

import app.settings.SettingsPrefs;
import app.settings.TtsSettingsFragment;

import com.albetia.smarttruckroute4.MainActivity;

import app.util.IntentFactory;

import java.util.Objects;

public final class DisableTtsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public DisableTtsClickListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final MainActivity a = Objects.requireNonNull(activity);
        final CharacterStyle textStyle = SettingsPrefs.largeSizeSpan;
        final int defaultValue = TtsSettingsFragment.DEFAULT_INDEX;
        IntentFactory.putBoolean(a, "PREFS_USE_TTS", false);
    }
}
