/*
 * A single shared, stateless listener that cancels whatever dialog it is attached to, whichever
 * button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogListener3 implements DialogInterface.OnClickListener {
    public static final CancelDialogListener3 instance = new CancelDialogListener3();

    @Override
    public void onClick(final DialogInterface d, final int whichButton) {
        d.cancel();
    }
}
