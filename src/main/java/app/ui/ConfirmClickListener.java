package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

/**
 * Dialog button listener that picks the restore path: phone when confirmed, email otherwise.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;
    public final boolean confirmed;

    public ConfirmClickListener(@NonNull AccountFragment fragment, boolean confirmed) {
        this.fragment = fragment;
        this.confirmed = confirmed;
    }

    /***
     * this method is invoked when the user presses a button on a dialog
     * @param dialog dialog invoking this listener
     * @param which which button on the dialog was pressed, e.g. DialogInterface.BUTTON_POSITIVE
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (confirmed) {
            fragment.showRestorePhoneDialog();
        } else {
            fragment.showRestoreEmailDialog();
        }
    }
}
