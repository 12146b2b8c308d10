/*
 * Wires up the positive button of the registration dialog once the dialog is shown. If the phone
 * field is empty, a warning toast appears and the dialog stays open. Otherwise the phone is queued
 * with AccountJobIntentService, the dialog is cancelled, and the parent's registering flag is
 * cleared.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.lookup.DoubleEditTextDialogHelper;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

public class RegistrationDialogListener implements DialogInterface.OnShowListener {
    public final AboutFragment parent;
    public final DoubleEditTextDialogHelper dialog;

    public RegistrationDialogListener(AboutFragment parent, DoubleEditTextDialogHelper dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        final DoubleEditTextDialogHelper d = this.dialog;
        // The click handler set here is the only shown code that closes the dialog. The
        // empty-phone path returns before the cancel call, so the user can correct the field.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                final String phone = d.keyEditText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(context, R.string.warning_registration_phone_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                AccountJobIntentService.enqueueSetRegistrationStatus(context, phone, 100);

                DialogInterface dialogInterface = d.dialog;
                dialogInterface.cancel();
                parent.registering = false;
            }
        });
    }
}
