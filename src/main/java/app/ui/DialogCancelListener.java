package app.ui;

import android.content.DialogInterface;

/**
 * Implements the account fragment dialog cancel listener; clears the active dialog.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final AccountFragment fragment;

    public DialogCancelListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.activeDialog = null;
    }
}
