/*
 * Stateless dialog button handler, shared through INSTANCE, that cancels its dialog so that any
 * cancel listener also runs.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelDialogClickListener2 implements DialogInterface.OnClickListener {

	public static final CancelDialogClickListener2 INSTANCE = new CancelDialogClickListener2();

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
