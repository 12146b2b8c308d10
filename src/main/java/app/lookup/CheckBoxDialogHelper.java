package app.lookup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;

/**
 * Holds an AlertDialog with a single check box below its message, used for "do not show again".
 */
public class CheckBoxDialogHelper {
    public final AlertDialog dialog;
    public final CheckBox checkBox;

    public CheckBoxDialogHelper(AlertDialog dialog, ViewGroup root) {
        this.dialog = dialog;
        // Inflated against root only for its layout params and not attached, because the dialog
        // takes the view through setView.
        final View view = LayoutInflater.from(dialog.getContext())
                .inflate(R.layout.dialog_check_box, root, false);
        dialog.setView(view);
        checkBox = view.findViewById(R.id.checkbox);
    }
}
