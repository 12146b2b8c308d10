/*
 * Once the feedback dialog is shown, replaces the positive button's click handling with
 * FeedbackSendClickListener. That listener reads the helper, template and sender id stored here,
 * and the dialog stays open until it cancels it.
 */
package app.settings;

import android.content.DialogInterface;

import app.lookup.DoubleEditTextDialogHelper;

public final class FeedbackDialogShowListener implements DialogInterface.OnShowListener {
    public final DoubleEditTextDialogHelper helper;
    public final String template;
    public final String senderId;

    public FeedbackDialogShowListener(final DoubleEditTextDialogHelper h, final String t, final String s) {
        super();
        helper = h;
        template = t;
        senderId = s;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        helper.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FeedbackSendClickListener(this));
    }
}
