/*
 * Handles a tap on an item in a list dialog of billing items. It stores the tapped item on the
 * account fragment, then starts the Play services account picker from that fragment with request
 * code 4098, so the result comes back to the fragment. If no app can show the picker, the
 * exception message is shown as a short toast, but only while the activity is still alive. The
 * list dialog is cancelled in either case.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.billing.BillingWrapper;
import app.route.map.MapUtils;

import com.google.android.gms.common.AccountPicker;
import com.albetia.smartbusroute4.R;

import java.util.Collections;
import java.util.Objects;

public final class AccountPickerClickListener implements DialogInterface.OnClickListener {
  public final AccountFragment fragment;
  public final AccountFragment.SkuAdapter accountsAdapter;

  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    AccountFragment fragment = this.fragment;
    AccountFragment.SkuAdapter accountsAdapter = this.accountsAdapter;
    Objects.requireNonNull(fragment);
    // The cast assumes the adapter holds only SkuDetailsData items. The item is stored before the
    // picker starts, so it is already on the fragment when the result for request 4098 arrives.
    fragment.skuDetails = ((BillingWrapper.SkuDetailsData) accountsAdapter.getItem(position));
    // With setAlwaysShowAccountPicker(false), Play services may skip the chooser when only one
    // account fits. Only accounts of type com.google are offered.
    Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
        .setAlwaysShowAccountPicker(false)
        .setTitleOverrideText(fragment.getString(R.string.warning_choose_account))
        .setAllowableAccountsTypes(Collections.singletonList("com.google"))
        .build());
    try {
      fragment.startActivityForResult(intent, 4098);
    } catch (ActivityNotFoundException e) {
      FragmentActivity activity = fragment.getActivity();
      if (!MapUtils.isActivityFinished(activity)) {
        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
    // This runs after both the success and the failure path, so the list closes whether or not the
    // picker started.
    dialogInterface.cancel();
  }

  public AccountPickerClickListener(AccountFragment fragment, AccountFragment.SkuAdapter accountsAdapter) {
    this.fragment = fragment;
    this.accountsAdapter = accountsAdapter;
  }
}
