/*
 * Handles the activation dialog's button by queuing an account activation request. It takes the
 * email and order id held by the owning AccountFragment, puts them into an intent for
 * AccountJobIntentService and enqueues that intent as background work. It then cancels the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import app.util.IntentFactory;
import app.route.map.MapUtils;

public final class ActivateAccountListener implements DialogInterface.OnClickListener {
    public final AccountFragment /* not null */ owner;

    public ActivateAccountListener(final AccountFragment /* not null */ owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        // The orientation is locked before the context check, so it stays locked even when the
        // fragment is detached and no work is queued.
        MapUtils.setOrientationLocked(owner.getActivity(), true);
        final Context context = owner.getContext();
        if (context != null) {
            final String email = owner.activateEmail;
            final String orderId = owner.activateOrderId;
            // The application context is used for both the intent and the enqueue, so the queued
            // work holds no reference to the fragment's activity.
            final Context applicationContext = context.getApplicationContext();
            final Intent intent = IntentFactory.createIntent(applicationContext, AccountJobIntentService.class,
                    "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.activate_account",
                    "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_email", email);
            intent.putExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_orderid",
                    orderId);
            // JobIntentService tells work apart by this fixed job id, and work for one service
            // class must always be enqueued with the same id.
            JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);
        }
        // cancel is used rather than dismiss so that any OnCancelListener on the dialog also runs,
        // whether or not work was queued.
        dialog.cancel();
    }
}
