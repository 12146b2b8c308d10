/*
 * Dialog click handler that opens a second dialog asking how to contact support, which lists the
 * support_via items. Item taps go to SelectionDialogClickListener and cancellation goes to
 * ClearDialogOnCancelListener. Both are bound to the same fragment. Nothing opens while the
 * activity is missing or finishing.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.route.map.MapUtils;
import app.util.IntentFactory;

import com.albetia.smartbusroute4.R;

public final class SupportDialogListener implements DialogInterface.OnClickListener {
  public final AccountFragment fragment;

  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    AccountFragment fragment = this.fragment;
    FragmentActivity activity = fragment.getActivity();
    if (!MapUtils.isActivityFinished(activity)) {
      int title = R.string.pref_contact_ask;
      AlertDialog.Builder builder = IntentFactory.createAlertBuilderWithTitle(activity, title);
      SelectionDialogClickListener listener = new SelectionDialogClickListener(fragment);
      builder.setItems(R.array.support_via, listener);
      ClearDialogOnCancelListener onCancelListener = new ClearDialogOnCancelListener(fragment);
      builder.setOnCancelListener(onCancelListener);
      Dialog activeDialog = builder.create();
      activeDialog.show();
      // Stored after show(), so activeDialog refers to the dialog now on screen.
      // ClearDialogOnCancelListener is attached to this same dialog.
      fragment.activeDialog = activeDialog;
    }
  }

  public SupportDialogListener(AccountFragment fragment) {
    this.fragment = fragment;
  }
}
