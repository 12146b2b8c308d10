package app.lookup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;

/**
 * Holds an AlertDialog with two number fields, each followed by a unit label, such as the hours
 * and minutes of a layover.
 */
public class LabeledDoubleEditTextDialog {
    public final AlertDialog dialog;
    public final EditText keyEditText;
    public final TextView keyLabel;
    public final EditText valueEditText;
    public final TextView valueLabel;

    public LabeledDoubleEditTextDialog(AlertDialog dialog, ViewGroup root) {
        this.dialog = dialog;
        // Inflated against root only for its layout params and not attached; the dialog takes the
        // view through setView.
        final View view = LayoutInflater.from(dialog.getContext())
                .inflate(R.layout.dialog_labeled_double_edit_text, root, false);
        dialog.setView(view);
        // The ids pair up as text with label1 and text2 with label2.
        keyEditText = view.findViewById(R.id.text);
        keyLabel = view.findViewById(R.id.label1);
        valueEditText = view.findViewById(R.id.text2);
        valueLabel = view.findViewById(R.id.label2);
    }

    /**
     * Buttons only exist once the dialog is shown.
     */
    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }
}
