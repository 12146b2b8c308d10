/*
 * Stateless button listener that cancels the dialog it is attached to; the one shared INSTANCE
 * serves every dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogListener5 implements DialogInterface.OnClickListener {

    public static final CancelDialogListener5 INSTANCE = new CancelDialogListener5();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
