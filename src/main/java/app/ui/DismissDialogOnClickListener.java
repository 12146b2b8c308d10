/*
 * A single shared instance that cancels the dialog on any button press, which also fires any
 * cancel listener registered on it.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissDialogOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissDialogOnClickListener instance = new DismissDialogOnClickListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
