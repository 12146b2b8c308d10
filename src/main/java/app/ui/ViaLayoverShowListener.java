/*
 * Runs when the layover edit dialog appears and attaches the Reset and OK handlers to its neutral
 * and positive buttons. Each handler is given this listener, through which it reaches the click
 * listener's adapter, the dialog helper, the place and its list position.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import app.lookup.LabeledDoubleEditTextDialog;

import com.albetia.route_lib.model.TeltaVex;

public class ViaLayoverShowListener implements DialogInterface.OnShowListener {
    public final ViaLayoverClickListener clickListener;
    public final LabeledDoubleEditTextDialog dialogHelper;
    public final TeltaVex place;
    public final int position;

    public ViaLayoverShowListener(ViaLayoverClickListener clickListener, LabeledDoubleEditTextDialog dialog, TeltaVex place, int position) {
        this.clickListener = clickListener;
        dialogHelper = dialog;
        this.place = place;
        this.position = position;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Setting a button's click listener directly replaces the dialog's default handling, so
        // these buttons close the dialog only when their handlers call dismiss.
        Button neutralButton = dialogHelper.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new ViaLayoverResetListener(this));

        Button positiveButton = dialogHelper.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new ViaLayoverSaveListener(this));
    }
}
