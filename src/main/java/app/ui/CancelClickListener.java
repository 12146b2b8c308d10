package app.ui;

import android.content.DialogInterface;

/**
 * Shared stateless listener that cancels the dialog, so cancel listeners also run.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener instance = new CancelClickListener();

    /***
     * this method is invoked when the user presses a button on a dialog
     * @param dialog dialog invoking this listener
     * @param which which button on the dialog was pressed, e.g. DialogInterface.BUTTON_NEGATIVE
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
