/*
 * Shared stateless dialog button handler that cancels the dialog for any button pressed, so the
 * dialog's cancel listener, if set, runs.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissDialogListener22 implements DialogInterface.OnClickListener {
    public static final DismissDialogListener22 INSTANCE = new DismissDialogListener22();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
