/*
 * On cancel of the account progress dialog, this drops the fragment's progressDialog reference and
 * unlocks screen orientation.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.route.map.MapUtils;

public final class CancelProgressListener implements DialogInterface.OnCancelListener {

	public final AccountFragment fragment;

	@Override
	public final void onCancel(DialogInterface dialog) {
		fragment.progressDialog = null;

		Activity activity = fragment.getActivity();

		// A detached fragment returns a null activity here, and it goes to MapUtils without a
		// check.
		MapUtils.setOrientationLocked(activity, false);
	}

	public CancelProgressListener(AccountFragment fragment) {
		super();

		this.fragment = fragment;
	}
}
