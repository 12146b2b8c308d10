/*
 * On cancel, sets the AccountFragment's activeDialog to null; the dialog passed in is not
 * inspected.
 */
package app.ui;

import android.content.DialogInterface;

public final class ClearOnCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;

    public ClearOnCancelListener(AccountFragment accountFragment) {
        this.fragment = accountFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.fragment.activeDialog = null;
    }
}
