/*
 * When the account dialog is cancelled, drops the fragment's reference to it and, if the host
 * activity is still running, locks screen orientation and queues a fresh account fetch.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import app.route.map.MapUtils;

public final class AccountCancelListener implements DialogInterface.OnCancelListener {

    public final AccountFragment fragment;

    public AccountCancelListener(final AccountFragment f) {
        fragment = f;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This is cleared first, so the fragment no longer treats the cancelled dialog as open,
        // even when the activity has finished.
        fragment.activeDialog = null;
        final FragmentActivity host = fragment.getActivity();
        if (!MapUtils.isActivityFinished(host)) {
            MapUtils.setOrientationLocked(host, true);
            AccountJobIntentService.enqueueGetAccount(host);
        }
    }
}
