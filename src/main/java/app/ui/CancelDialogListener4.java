package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

/**
 * Stateless shared instance whose button just cancels the dialog; the static read has no effect on
 * it.
 */
public final class CancelDialogListener4 implements DialogInterface.OnClickListener {
    public static final CancelDialogListener4 INSTANCE = new CancelDialogListener4();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int requestCode = MainActivityReceiver.requestCode;
        dialogInterface.cancel();
    }
}
