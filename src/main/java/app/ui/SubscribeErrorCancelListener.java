/*
 * Holds the fragment it works on; unlike the progress cancel listeners, it does not call
 * setOrientationLocked, it only nulls activeDialog.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * On cancel, forgets the fragment's open dialog.
 */
public final class SubscribeErrorCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;

    public SubscribeErrorCancelListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.activeDialog = null;
    }
}
