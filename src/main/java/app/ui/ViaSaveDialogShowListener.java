/*
 * Once the save-itinerary dialog is shown, takes over its positive button so the name is checked
 * before anything is saved. A blank name shows a toast and leaves the dialog open; otherwise the
 * itinerary is saved under the trimmed name and the dialog is cancelled.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.lookup.DoubleEditTextDialogHelper;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

public class ViaSaveDialogShowListener implements DialogInterface.OnShowListener {

    public final ViaFragment fragment;

    public ViaSaveDialogShowListener(ViaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        final DoubleEditTextDialogHelper saveDialog = fragment.saveDialog;
        // If the fragment has no save dialog, the button keeps its default handling.
        if (saveDialog == null) {
            return;
        }
        // Keep dialog open in case of invalid input
        saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoubleEditTextDialogHelper dialogHelper = fragment.saveDialog;
                // The fragment's dialog is read again at click time because it may have been
                // cleared since the dialog was shown; in that case the dialog is just cancelled.
                if (dialogHelper == null) {
                    dialogInterface.cancel();
                    return;
                }
                // Trimming makes a name made only of spaces count as empty.
                final String itineraryName = dialogHelper.keyEditText.getText().toString().trim();
                if (TextUtils.isEmpty(itineraryName)) {
                    Toast.makeText(view.getContext(), R.string.manage_via_save_input_error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes false as the third argument; the Alt listener is the same except that it
                // passes true.
                ViaFragment.saveItinerary(fragment, itineraryName, false);
                fragment.saveDialog.dialog.cancel();
            }
        });
    }
}
