/*
 * Cancel listener that sets the AccountFragment's activeDialog field to null, so the fragment
 * stops holding the cancelled dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class ClearDialogOnCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;

    public ClearDialogOnCancelListener(AccountFragment accountFragment) {
        this.fragment = accountFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.fragment.activeDialog = null;
    }
}
