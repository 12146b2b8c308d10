// Stand-in for the rarepebble colour picker's preference dialog (the library's artifact does not
// resolve from the registry here): the colour is typed as #RRGGBB or #AARRGGBB.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

public class ColorPreferenceFragment extends PreferenceDialogFragmentCompat {
    private EditText colorText;

    @Override
    protected View onCreateDialogView(Context context) {
        colorText = new EditText(context);
        colorText.setSingleLine();
        return colorText;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        colorText.setText(String.format("#%08X", ((ColorPreference) getPreference()).getColor()));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ColorPreference preference = (ColorPreference) getPreference();
            try {
                int color = Color.parseColor(colorText.getText().toString().trim());
                if (preference.callChangeListener(color)) {
                    preference.setColor(color);
                }
            } catch (IllegalArgumentException e) {
                // not a colour: the preference keeps its value
            }
        }
    }
}
