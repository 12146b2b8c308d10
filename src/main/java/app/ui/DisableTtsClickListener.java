/*
 * A dialog button handler that turns off text-to-speech by storing false under PREFS_USE_TTS
 * through IntentFactory.
 */
package app.ui;

import android.content.DialogInterface;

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
        // This throws at once if the listener was built without an activity, which supplies the
        // context for the write.
        final MainActivity a = Objects.requireNonNull(activity);
        IntentFactory.putBoolean(a, "PREFS_USE_TTS", false);
    }
}
