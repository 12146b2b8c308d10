/*
 * When the dialog is cancelled, drops the fragment's activeDialog and resets all restore state.
 * The email and the order id are set to null and the restoring flag is cleared, so a later restore
 * starts with nothing left over.
 */
package app.ui;

import android.content.DialogInterface;

public final class ClearRouteOnCancelListener implements DialogInterface.OnCancelListener {

	public final AccountFragment fragment;

	public ClearRouteOnCancelListener(AccountFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		fragment.activeDialog = null;
		fragment.restoreEmail = null;
		fragment.restoreOrderId = null;
		fragment.restoring = false;
	}
}
