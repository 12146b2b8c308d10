/*
 * On cancel, sets the fragment's progressDialog field to null and calls setOrientationLocked with
 * false for the fragment's activity.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;

public final class PlansCancelListener implements DialogInterface.OnCancelListener {
    public final AccountFragment fragment;

    public PlansCancelListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.progressDialog = null;
        MapUtils.setOrientationLocked(fragment.getActivity(), false);
    }
}
