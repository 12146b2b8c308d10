/*
 * Button handler that opens a second dialog listing support options from R.array.support_via, with
 * OptionsDialogListener handling the pick and ClearPendingOnCancelListener handling cancel. It
 * then records the new dialog as the fragment's activeDialog.
 */
package app.ui;

import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import android.content.DialogInterface;

import com.albetia.smartbusroute4.R;

import app.util.IntentFactory;
import app.route.map.MapUtils;

public final class ShowSupportDialogListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;

    public ShowSupportDialogListener(AccountFragment accountFragment) {
        this.fragment = accountFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AccountFragment accountFragment = this.fragment;
        FragmentActivity activity = accountFragment.getActivity();
        // Nothing is shown once MapUtils.isActivityFinished reports the fragment's activity
        // finished, so a click after the screen closes opens no dialog.
        if (!MapUtils.isActivityFinished(activity)) {
            AlertDialog.Builder createAlertBuilder = IntentFactory.createAlertBuilderWithTitle(activity, R.string.pref_contact_ask);
            createAlertBuilder.setItems(R.array.support_via, new OptionsDialogListener(accountFragment));
            ClearPendingOnCancelListener clearPendingOnCancelListener = new ClearPendingOnCancelListener(accountFragment);
            createAlertBuilder.setOnCancelListener(clearPendingOnCancelListener);
            Dialog supportDialog = createAlertBuilder.create();
            supportDialog.show();
            // activeDialog is set only after show(), so the fragment's cancel listeners can later
            // clear it back to null.
            accountFragment.activeDialog = supportDialog;
        }
    }
}
