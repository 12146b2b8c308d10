/*
 * Cancel listener that clears the owning AccountFragment's activeDialog reference once its dialog
 * is cancelled.
 */
package app.ui;

import android.content.DialogInterface;

public final class ClearDialogCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment /* not null */ owner;

    public ClearDialogCancelListener(final AccountFragment /* not null */ owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        owner.activeDialog = null;
    }
}
