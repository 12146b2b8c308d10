/*
 * Adds input checks to the edit-phone dialog by replacing the positive button's click handling
 * once the dialog is shown. An empty phone field only shows a warning and leaves the dialog open.
 * Otherwise the phone number is queued with the account service and the dialog is cancelled.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.lookup.DoubleEditTextDialogHelper;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

/**
 * Implements the edit phone/registration code dialog show listener; allows for validation.
 */
public class PhoneDialogShowListener implements DialogInterface.OnShowListener {

    public final DoubleEditTextDialogHelper dialog;

    public PhoneDialogShowListener(OdometerReportFragment fragment, DoubleEditTextDialogHelper dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The button exists only once the dialog is shown, which is why the handler is attached
        // here and not at construction. A listener set on the button itself replaces the default
        // one, which would close the dialog on every tap.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = dialog.keyEditText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(view.getContext(), R.string.warning_registration_phone_missing, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The request is queued in the background service with the typed phone number,
                    // and the dialog closes without waiting for any result.
                    AccountJobIntentService.enqueueSetRegistrationStatus(view.getContext(), phone, 101);
                    dialog.dialog.cancel();
                }
            }
        });
    }
}
