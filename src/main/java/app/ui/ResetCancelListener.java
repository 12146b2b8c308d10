package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

/**
 * On cancel, resets all restore state so a later restore starts fresh.
 */
public final class ResetCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;

    public ResetCancelListener(@NonNull AccountFragment fragment) {
        this.fragment = fragment;
    }

    /***
     * this method is invoked when the dialog is cancelled
     * @param dialog the dialog that was cancelled
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.activeDialog = null;
        fragment.restorePhone = null;
        fragment.restoring = false;
        fragment.restoringPhone = false;
    }
}
