package app.ui;

import android.content.DialogInterface;

/**
 * Stateless shared instance whose button just cancels the dialog.
 */
public final class CancelDialogListener4 implements DialogInterface.OnClickListener {
    public static final CancelDialogListener4 INSTANCE = new CancelDialogListener4();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
