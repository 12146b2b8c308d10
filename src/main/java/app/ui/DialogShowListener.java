package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.lookup.DoubleEditTextDialogHelper;

/**
 * Attaches the restore action to the positive button after show, when the button exists.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AccountFragment fragment;
    public final DoubleEditTextDialogHelper dialog;

    public DialogShowListener(@NonNull AccountFragment fragment, @NonNull DoubleEditTextDialogHelper dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    /***
     * this method is called when the dialog associated with this listener is shown
     * @param dialog the dialog that was shown
     */
    @Override
    public final void onShow(DialogInterface dialog) {
        final Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the listener on the button itself keeps the dialog open until the restore
        // handler closes it.
        button.setOnClickListener(new AccountRestoreClickListener(fragment, this.dialog));
    }
}
