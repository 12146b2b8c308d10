/*
 * When a dialog is cancelled, drops the fragment's activeDialog reference so the fragment stops
 * holding the closed dialog; no other state changes.
 */
package app.ui;

import android.content.DialogInterface;

public final class ClearPendingOnCancelListener implements DialogInterface.OnCancelListener {

	public final AccountFragment fragment;

	public ClearPendingOnCancelListener(AccountFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		fragment.activeDialog = null;
	}
}
