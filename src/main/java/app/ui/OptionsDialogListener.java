/*
 * Handles a choice in the account fragment's feedback options. Index 0 starts feedback by SMS, 1
 * by email and 2 through a feedback dialog, but only while MapUtils reports the activity as not
 * finished; any other index does nothing.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.settings.AboutFragment;
import app.route.map.MapUtils;

public class OptionsDialogListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;

    public OptionsDialogListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final AccountFragment fragment = this.fragment;
        final Activity activity = fragment.getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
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

        // This is cleared after every click, even when the activity has finished, so the fragment
        // no longer refers to the dismissed dialog.
        fragment.activeDialog = null;
    }
}
