/*
 * Stateless dialog button handler, shared through INSTANCE, that cancels its dialog; cancelling
 * rather than dismissing also fires any cancel listener.
 */
package app.ui;

import android.content.DialogInterface;

public final class CloseDialogClickListener implements DialogInterface.OnClickListener {

	public static final CloseDialogClickListener INSTANCE = new CloseDialogClickListener();

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
