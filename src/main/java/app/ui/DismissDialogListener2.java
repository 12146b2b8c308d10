/*
 * Shared stateless dialog button handler that cancels the dialog for any button, so the dialog's
 * cancel listener, if one is set, is invoked.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissDialogListener2 implements DialogInterface.OnClickListener {
    public static final DismissDialogListener2 INSTANCE = new DismissDialogListener2();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
