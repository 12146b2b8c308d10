/*
 * Once the registration dialog is shown, this replaces the positive button's click handling with a
 * check of the entered phone number. An empty number shows a toast and leaves the dialog open. A
 * non-empty one queues a registration status update through AccountJobIntentService and cancels
 * the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import app.lookup.DoubleEditTextDialogHelper;

public class RegistrationDialogShowListener implements DialogInterface.OnShowListener {
    public final DoubleEditTextDialogHelper dialogBinding;

    public RegistrationDialogShowListener(
            final RouteDetailsFragment /* not null */ fragment,
            final DoubleEditTextDialogHelper /* not null */ dialogBinding)
    {
        this.dialogBinding = dialogBinding;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // The button is wired here, after show, so it exists by the time it is looked up. With
        // this handler in place, only a valid entry reaches the cancel call.
        dialogBinding.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String phone = dialogBinding.keyEditText.getText().toString();
                // isEmpty treats null and "" alike. Text made only of spaces counts as non-empty
                // and is sent.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(view.getContext(), R.string.warning_registration_phone_missing, Toast.LENGTH_SHORT).show();
                } else {
                    // The number is passed as typed, with the status value 101 as given.
                    AccountJobIntentService.enqueueSetRegistrationStatus(view.getContext(), phone, 101);
                    dialogBinding.dialog.cancel();
                }
            }
        });
    }
}
