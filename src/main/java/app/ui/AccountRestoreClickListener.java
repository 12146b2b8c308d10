package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.appcompat.widget.AppCompatEditText;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import app.lookup.DoubleEditTextDialogHelper;
import app.route.map.MapUtils;
import app.util.IntentFactory;

import java.util.Objects;

public final class AccountRestoreClickListener
    implements View.OnClickListener
{
    @NonNull
    public final AccountFragment fragment;

    @NonNull
    public final DoubleEditTextDialogHelper viewFinder;

    public AccountRestoreClickListener(@NonNull final AccountFragment fragment, @NonNull final DoubleEditTextDialogHelper viewFinder) {
        this.fragment = fragment;
        this.viewFinder = viewFinder;
    }

    @Override
    public final void onClick(View v) {
        final AppCompatEditText emailEdit = (AppCompatEditText) viewFinder.findView(R.id.text);
        if (emailEdit != null) {
            try {
                final Editable text = emailEdit.getText();
                Objects.requireNonNull(text);
                fragment.restoreEmail = text.toString().trim();
            } catch (NullPointerException e) {
                fragment.restoreEmail = null;
            }
        }

        final AppCompatEditText orderIdEdit = (AppCompatEditText) viewFinder.findView(R.id.text2);
        if (orderIdEdit != null) {
            try {
                final Editable text = orderIdEdit.getText();
                Objects.requireNonNull(text);
                fragment.restoreOrderId = text.toString().trim();
            } catch (NullPointerException e) {
                fragment.restoreOrderId = null;
            }
        }

        if (TextUtils.isEmpty(fragment.restoreEmail)) {
            Toast.makeText(v.getContext(), com.albetia.smartbusroute4.R.string.pref_account_restore_email_missing,
                Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(fragment.restoreOrderId)) {
            Toast.makeText(v.getContext(), com.albetia.smartbusroute4.R.string.pref_account_restore_order_id_missing,
                Toast.LENGTH_SHORT).show();
        } else {
            MapUtils.setOrientationLocked(fragment.getActivity(), true);

            final Context context = v.getContext();
            final String email = fragment.restoreEmail;
            final String orderId = fragment.restoreOrderId;
            final Context applicationContext = context.getApplicationContext();
            final Intent intent = IntentFactory.createIntent(applicationContext, AccountJobIntentService.class,
                "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.restore_account",
                "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_email", email);
            intent.putExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_orderid",
                orderId);
            JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);

            final DialogInterface dialog = fragment.activeDialog;
            if (dialog == null) {
                fragment.restoreEmail = null;
                fragment.restoreOrderId = null;
                fragment.restoring = false;
            } else {
                dialog.cancel();
            }
        }
    }
}
