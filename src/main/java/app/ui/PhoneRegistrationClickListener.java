/*
 * Button handler for the phone registration dialog. It reads the phone number from the helper's
 * key field, and an empty entry shows a warning and keeps the dialog open. Otherwise the number is
 * queued through AccountJobIntentService with code 253, the dialog is cancelled and the receiver's
 * registrationDialogShown flag is cleared.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.lookup.DoubleEditTextDialogHelper;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.util.Objects;

public final class PhoneRegistrationClickListener implements View.OnClickListener {
    public final DoubleEditTextDialogHelper dialog;
    public final MainActivityReceiver receiver;

    @Override
    public final void onClick(View view) {
        MainActivityReceiver mainActivityReceiver = this.receiver;
        DoubleEditTextDialogHelper doubleEditTextDialogHelper = this.dialog;
        Objects.requireNonNull(mainActivityReceiver);
        String phone = doubleEditTextDialogHelper.keyEditText.getText().toString();
        // Returning here skips the cancel, so the user can correct the entry in the same dialog.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mainActivityReceiver.activity, R.string.warning_registration_phone_missing, 0).show();
            return;
        }
        AccountJobIntentService.enqueueSetRegistrationStatus(mainActivityReceiver.activity, phone, 253);
        doubleEditTextDialogHelper.dialog.cancel();
        // The flag is cleared only on this success path. After an empty entry the receiver still
        // counts the dialog as shown.
        mainActivityReceiver.registrationDialogShown = false;
    }

    public PhoneRegistrationClickListener(MainActivityReceiver mainActivityReceiver, DoubleEditTextDialogHelper doubleEditTextDialogHelper) {
        this.receiver = mainActivityReceiver;
        this.dialog = doubleEditTextDialogHelper;
    }
}
