package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.route.map.MapUtils;

/**
 * On cancel, drops the fragment's progress dialog reference and unlocks screen orientation.
 */
public final class DismissCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;

    public DismissCancelListener(@NonNull AccountFragment fragment) {
        this.fragment = fragment;
    }

    /***
     * this method is invoked when the dialog is cancelled
     * @param dialog the dialog that was cancelled
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.progressDialog = null;
        FragmentActivity activity = fragment.getActivity();
        // Orientation is only unlocked while the activity is still alive.
        if (!MapUtils.isActivityFinished(activity)) {
            MapUtils.setOrientationLocked(activity, false);
        }
    }
}
