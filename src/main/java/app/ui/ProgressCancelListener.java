/*
 * When the account progress dialog is cancelled, drops the fragment's reference to it and unlocks
 * screen orientation.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;

public final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;
    public ProgressCancelListener(final AccountFragment f) {
        fragment = f;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.progressDialog = null;
        // This releases the orientation lock set before account work is queued.
        MapUtils.setOrientationLocked(fragment.getActivity(), false);
    }
}
