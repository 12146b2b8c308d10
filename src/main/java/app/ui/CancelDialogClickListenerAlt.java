/*
 * Shared stateless click listener that cancels its dialog whichever button was pressed, which also
 * triggers any cancel listener.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogClickListenerAlt implements DialogInterface.OnClickListener {

    public static final CancelDialogClickListenerAlt INSTANCE = new CancelDialogClickListenerAlt();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
