/*
 * Dialog button handler that abandons an in-progress restore. It clears the fragment's active
 * dialog, the pending phone and both restoring flags, then opens the restore-by-email dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class ResetDialogClickListener implements DialogInterface.OnClickListener {
    public final AccountFragment state;

    public ResetDialogClickListener(AccountFragment state) {
        this.state = state;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountFragment state = this.state;
        state.activeDialog = null;
        state.restorePhone = null;
        state.restoring = false;
        state.restoringPhone = false;
        state.showRestoreEmailDialog();
    }

}
