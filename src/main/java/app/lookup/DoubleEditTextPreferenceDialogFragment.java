/*
 * Runs the preference dialog in three steps. onCreateDialogView inflates the labeled two-field
 * layout. onBindDialogView fills the labels and current values from the preference and keeps both
 * fields. onDialogClosed reads the fields back. The preference is reached through getPreference2.
 */
package app.lookup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;
import com.albetia.smartbusroute4.R;

/**
 * Dialog of a DoubleEditTextWithLabelsPreference: two fields, each with the preference's label
 * beside it, stored together when the dialog is confirmed.
 */
public class DoubleEditTextPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Both fields are set in onBindDialogView and read in onDialogClosed, so they are null until
     * the view is bound.
     */
    public EditText firstEdit;
    public EditText secondEdit;

    @Override
    public View onCreateDialogView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.dialog_labeled_double_edit_text, null);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final DoubleEditTextWithLabelsPreference preference = getPreference2();
        firstEdit = view.findViewById(R.id.text);
        secondEdit = view.findViewById(R.id.text2);
        ((TextView) view.findViewById(R.id.label1)).setText(preference.firstLabel);
        ((TextView) view.findViewById(R.id.label2)).setText(preference.secondLabel);
        firstEdit.setText(preference.firstValue);
        secondEdit.setText(preference.secondValue);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // On cancel or the negative button, nothing is read or stored.
        if (positiveResult) {
            final String first = firstEdit.getText().toString();
            final String second = secondEdit.getText().toString();
            final DoubleEditTextWithLabelsPreference preference = getPreference2();
            // The change listener sees the two values as one joined value, and only when it
            // accepts are they stored separately through setValues.
            if (preference.callChangeListener(preference.joinValues(first, second))) {
                preference.setValues(first, second);
            }
        }
    }

    /**
     * Casts the base fragment's preference, so attaching this fragment to any other preference
     * type throws ClassCastException here.
     */
    public final DoubleEditTextWithLabelsPreference getPreference2() {
        return (DoubleEditTextWithLabelsPreference) getPreference();
    }
}
