package app.lookup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.albetia.smartbusroute4.R;

/**
 * Holds an AlertDialog whose custom view has two text fields, so callers can fill and read them
 * before and after the dialog is shown.
 */
public class DoubleEditTextDialogHelper {
    public final AlertDialog dialog;
    public final View view;
    public final AppCompatEditText keyEditText;
    public final AppCompatEditText valueEditText;

    public DoubleEditTextDialogHelper(AlertDialog dialog) {
        this.dialog = dialog;
        // The view is set before the dialog is shown, so the fields exist as soon as the helper
        // does.
        view = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_double_edit_text, null);
        // Set before the dialog is shown, so the dialog builds its content around this view.
        dialog.setView(view);
        keyEditText = view.findViewById(R.id.text);
        valueEditText = view.findViewById(R.id.text2);
    }

    /**
     * Buttons only exist once the dialog is shown, so this is called from an OnShowListener.
     */
    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    /**
     * Searches only the custom view, not the dialog's title or buttons.
     */
    public View findView(int id) {
        return view.findViewById(id);
    }
}
