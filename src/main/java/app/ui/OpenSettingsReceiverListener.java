/*
 * Dialog button handler that opens the device's system settings screen. It reaches the activity
 * through a MainActivityReceiver rather than holding it directly.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

// This implementation of on-click listener opens
// the system settings UI.
public final class OpenSettingsReceiverListener implements DialogInterface.OnClickListener {
    public final MainActivityReceiver /* not null */ receiver;

    public OpenSettingsReceiverListener(final MainActivityReceiver /* not null */ receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        try {
            final Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // A missing settings activity is caught below, printed, and otherwise ignored, so the
            // click never throws ActivityNotFoundException.
            receiver.activity.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
