/*
 * Starts one of three feedback channels chosen from the account screen's selection dialog, then
 * clears the fragment's active dialog.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.route.map.MapUtils;
import app.settings.AboutFragment;

/**
 * Handles dialog item click events of the selection dialog.
 */
public final class SelectionDialogClickListener implements DialogInterface.OnClickListener {

    public final AccountFragment fragment;

    public SelectionDialogClickListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // Nothing is launched if the activity is gone, but the active dialog is cleared below in
        // every case.
        if (!MapUtils.isActivityFinished(activity)) {
            // Item 0 sends feedback by SMS, 1 by email, and 2 opens the feedback dialog. Any other
            // index does nothing.
            switch (which) {

                case 0:
                    AboutFragment.sendFeedbackSms(activity);
                    break;

                case 1:
                    AboutFragment.sendFeedbackEmail(activity);
                    break;

                case 2:
                    AboutFragment.showFeedbackDialog(activity);
                    break;

                default:
                    break;
            }
        }
        fragment.activeDialog = null;
    }
}
