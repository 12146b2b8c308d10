package app.ui;

import android.content.DialogInterface;

/**
 * Implements the account fragment cancel listener; clears the pending product list and the active dialog.
 */
public final class FragmentCancelListener implements DialogInterface.OnCancelListener {

    public final AccountFragment fragment;

    public FragmentCancelListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.productSkus = null;
        fragment.activeDialog = null;
    }
}
