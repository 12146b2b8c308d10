/*
 * Dialog listener shared through a single static instance; pressing any button cancels the dialog
 * it belongs to.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.cancel();
    }
}
