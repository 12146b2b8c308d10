/*
 * The positive-button handler for the account-restore dialog. It reads the phone number from the
 * dialog's text field into the fragment and shows a toast when it is empty. Otherwise it locks
 * screen orientation and queues a restore-account job on AccountJobIntentService, with the phone
 * number as an extra. After that it either resets the fragment's restore state itself or cancels
 * the fragment's active dialog.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.appcompat.widget.AppCompatEditText;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import app.lookup.DoubleEditTextDialogHelper;
import app.route.map.MapUtils;
import app.util.IntentFactory;

import java.util.Objects;

public final class RestoreAccountClickListener implements View.OnClickListener {
    public final AccountFragment dialogFragment;
    public final DoubleEditTextDialogHelper dialog;
    public RestoreAccountClickListener(final AccountFragment f, final DoubleEditTextDialogHelper d) {
        dialogFragment = f;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        final AccountFragment frag = dialogFragment;
        final DoubleEditTextDialogHelper dlg = dialog;
        final AppCompatEditText editText = (AppCompatEditText) dlg.findView(R.id.text);
        // If the field is missing, restorePhone keeps whatever value the fragment already had.
        if (editText != null) {
            try {
                // The input is trimmed, so a field holding only spaces counts as empty in the
                // check below.
                frag.restorePhone = Objects.requireNonNull(editText.getText())
                        .toString().trim();
            } catch (final NullPointerException ignored) {
                frag.restorePhone = null;
            }
        }
        if (TextUtils.isEmpty(frag.restorePhone)) {
            Toast.makeText(v.getContext(), com.albetia.smartbusroute4.R.string.pref_account_restore_phone_missing,
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            MapUtils.setOrientationLocked(frag.getActivity(), true);
            final Context context = v.getContext();
            // The phone number is put into the intent before the reset below can null the field.
            final String phone = frag.restorePhone;
            final Class<AccountJobIntentService> serviceClass = AccountJobIntentService.class;
            final Context applicationContext = context.getApplicationContext();
            // The work is queued with the application context and a fixed job ID, so repeated
            // restore requests go to the same job and the request does not hold the activity.
            JobIntentService.enqueueWork(applicationContext, serviceClass, 2147477647,
                    IntentFactory.createIntent(applicationContext, AccountJobIntentService.class,
                            "com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.restore_account",
                            "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_phone",
                            phone));
            // With no active dialog, the phone number and both restore flags are cleared here.
            // Otherwise the active dialog is cancelled and those fields are left as they are.
            if (null == frag.activeDialog) {
                frag.restorePhone = null;
                frag.restoring = frag.restoringPhone = false;
            } else {
                frag.activeDialog.cancel();
            }
        }
    }
}
