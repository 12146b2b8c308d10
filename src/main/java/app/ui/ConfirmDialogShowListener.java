/*
 * Once the account dialog is shown, sets a restore-account listener on its positive button, bound
 * to the same fragment and dialog helper. The button is looked up here, in onShow, after the
 * dialog is on screen. Clicks on that button then go to the restore listener.
 */
package app.ui;

import android.content.DialogInterface;

import app.lookup.DoubleEditTextDialogHelper;

public final class ConfirmDialogShowListener implements DialogInterface.OnShowListener {
    public final AccountFragment state;
    public final DoubleEditTextDialogHelper dialog;

    public ConfirmDialogShowListener(AccountFragment state, DoubleEditTextDialogHelper dialog) {
        this.state = state;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AccountFragment state = this.state;
        DoubleEditTextDialogHelper dialog = this.dialog;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(
                        new RestoreAccountClickListener(state, dialog)
                );
    }

}
