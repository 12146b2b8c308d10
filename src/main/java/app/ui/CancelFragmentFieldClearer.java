/*
 * When its dialog is cancelled, this clears the fragment's activeDialog field so the
 * AccountFragment no longer holds the closed dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelFragmentFieldClearer implements DialogInterface.OnCancelListener {

    public final AccountFragment fragment;

	@Override
	public final void onCancel(DialogInterface dialog) {
		fragment.activeDialog = null;
	}

	public CancelFragmentFieldClearer(AccountFragment fragment) {
		super();

		this.fragment = fragment;
	}
}
