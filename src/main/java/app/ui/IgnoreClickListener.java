/*
 * Shared, stateless dialog button handler that does nothing, so the button just closes the dialog
 * through the dialog's default handling.
 */
package app.ui;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener {

	public static final IgnoreClickListener INSTANCE = new IgnoreClickListener();

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
