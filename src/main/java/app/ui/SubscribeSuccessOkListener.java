/*
 * Shared stateless OK handler for the success dialog; it cancels the dialog rather than dismissing
 * it, so cancel listeners run.
 */
package app.ui;

import android.content.DialogInterface;

public final class SubscribeSuccessOkListener implements DialogInterface.OnClickListener {
    public static final SubscribeSuccessOkListener INSTANCE = new SubscribeSuccessOkListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
