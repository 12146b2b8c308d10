/*
 * On dialog cancel, clears the fragment's pending activation email and order id, forgets the
 * active dialog and drops the activating flag.
 */
package app.ui;

import android.content.DialogInterface;

public final class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment state;

    public ResetOnCancelListener(AccountFragment state) {
        this.state = state;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        AccountFragment state = this.state;
        state.activateEmail = null;
        state.activateOrderId = null;
        state.activeDialog = null;
        state.activating = false;
    }
}
