package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.albetia.smartbusroute4.R;

import app.common.IntentFactory;
import app.route.map.MapUtils;

/**
 * Opens the support-contact chooser dialog, one item per entry of the support_via array.
 */
public final class ShowSupportDialogListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;

    public ShowSupportDialogListener(AccountFragment accountFragment) {
        this.fragment = accountFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AccountFragment accountFragment = this.fragment;
        c.m.b.d_2 activity = accountFragment.getActivity();
        // No dialog is built for a missing or finishing activity.
        if (!MapUtils.isActivityFinished(activity)) {
            c.b.c.k.a_2 createAlertBuilder = IntentFactory.createAlertBuilder(activity, R.string.pref_contact_ask);
            createAlertBuilder.c(R.array.support_via, new OptionsDialogListener(accountFragment));
            ClearPendingOnCancelListener clearPendingOnCancelListener = new ClearPendingOnCancelListener(accountFragment);
            createAlertBuilder.a.n = clearPendingOnCancelListener;
            Dialog supportDialog = createAlertBuilder.a();
            supportDialog.show();
            // Kept so the fragment can track the open dialog; the cancel listener clears it.
            accountFragment.activeDialog = supportDialog;
        }
    }
}
