/*
 * Once the save-itinerary dialog is shown, takes over its positive button to check the name before
 * saving. An empty or all-space name shows a toast and keeps the dialog open; otherwise
 * saveItinerary runs with the trimmed name and the dialog is cancelled.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.lookup.DoubleEditTextDialogHelper;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

public class ViaSaveDialogShowListenerAlt implements DialogInterface.OnShowListener {

    public final ViaFragment fragment;

    public ViaSaveDialogShowListenerAlt(ViaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        final DoubleEditTextDialogHelper saveDialog = fragment.saveDialog;
        // Without a save dialog on the fragment, the positive button is left with its default
        // behaviour.
        if (saveDialog == null) {
            return;
        }
        // Keep dialog open in case of invalid input
        saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoubleEditTextDialogHelper dialogHelper = fragment.saveDialog;
                // Re-reads the fragment's dialog on each click; if it has been cleared meanwhile,
                // the dialog is cancelled without saving.
                if (dialogHelper == null) {
                    dialogInterface.cancel();
                    return;
                }
                // A name of only spaces trims to empty and is rejected below.
                final String itineraryName = dialogHelper.keyEditText.getText().toString().trim();
                if (TextUtils.isEmpty(itineraryName)) {
                    Toast.makeText(view.getContext(), R.string.manage_via_save_input_error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes true as the third argument, the one difference from the plain listener,
                // which passes false.
                ViaFragment.saveItinerary(fragment, itineraryName, true);
                fragment.saveDialog.dialog.cancel();
            }
        });
    }
}
