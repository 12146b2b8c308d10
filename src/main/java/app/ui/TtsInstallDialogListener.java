/*
 * On any button, launches the platform action for installing text-to-speech data and then finishes
 * the host activity. If no app handles that action, it shows a short error toast and leaves the
 * activity running.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

public final class TtsInstallDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity host;

    public TtsInstallDialogListener(final MainActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final MainActivity host = this.host;

        try {
            final Intent ttsInstalledIntent = new Intent()
                    .setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
            host.startActivity(ttsInstalledIntent);
            // finish runs only after startActivity has returned without throwing.
            host.finish();
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(host, R.string.error_tts_install_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
