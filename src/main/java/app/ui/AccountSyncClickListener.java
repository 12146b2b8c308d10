/*
 * Dialog click handler that locks the screen orientation and then queues the account fetch job.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.route.map.MapUtils;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;

public final class AccountSyncClickListener implements DialogInterface.OnClickListener {
  public final AccountFragment fragment;

  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    AccountFragment fragment = this.fragment;
    FragmentActivity activity = fragment.getActivity();
    // Both steps are skipped if the fragment has no activity or its activity is finishing, so no
    // job is ever queued without a live activity.
    if (!MapUtils.isActivityFinished(activity)) {
      boolean locked = true;
      MapUtils.setOrientationLocked(activity, locked);
      AccountJobIntentService.enqueueGetAccount(activity);
    }
  }

  public AccountSyncClickListener(AccountFragment fragment) {
    this.fragment = fragment;
  }
}
