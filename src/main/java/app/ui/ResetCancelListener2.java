/*
 * Cancel listener that clears the owning AccountFragment's activeDialog reference when its dialog
 * is cancelled.
 */
package app.ui;

import android.content.DialogInterface;

public final class ResetCancelListener2 implements DialogInterface.OnCancelListener {
    public final AccountFragment /* not null */ owner;

    public ResetCancelListener2(final AccountFragment /* not null */ owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        owner.activeDialog = null;
    }
}
