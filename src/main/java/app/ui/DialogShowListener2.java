/*
 * Once the two-field dialog is shown, this sets its positive button's click handler to a
 * PhoneRegistrationClickListener bound to the stored receiver and dialog helper.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.lookup.DoubleEditTextDialogHelper;

import java.util.Objects;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final MainActivity.MainActivityReceiver owner;
    public final DoubleEditTextDialogHelper dialog;
    public DialogShowListener2(final MainActivity.MainActivityReceiver r, final DoubleEditTextDialogHelper d) {
        owner = r;
        dialog = d;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // This fails fast if no receiver was given. The button is taken from the stored helper,
        // not from the DialogInterface passed to onShow.
        final MainActivity.MainActivityReceiver r = Objects.requireNonNull(owner);
        final DoubleEditTextDialogHelper d = this.dialog;
        d.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new PhoneRegistrationClickListener(r, d));
    }
}
