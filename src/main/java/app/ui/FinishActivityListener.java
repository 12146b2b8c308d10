/*
 * Dialog button handler that finishes the activity held by the given MainActivityReceiver.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

// Finishes the activity.
public final class FinishActivityListener implements DialogInterface.OnClickListener {
    public final MainActivityReceiver /* not null */ receiver;

    public FinishActivityListener(final MainActivityReceiver /* not null */ receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        receiver.activity.finish();
    }
}
