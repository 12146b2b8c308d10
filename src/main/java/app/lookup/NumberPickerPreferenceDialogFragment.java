/*
 * Shows a NumberPickerPreference value as a NumberPicker wheel in place of a text field, and
 * writes the chosen value back when the dialog is confirmed. onCreate sets selectedValue from the
 * preference, or from saved state after recreation. onBindDialogView builds the wheel from that
 * value and from the preference's min, max and wrap settings. onSaveInstanceState stores the
 * wheel's current value, and onDialogClosed keeps the value only if the preference accepts it.
 */
package app.lookup;

import android.content.Context;
import androidx.preference.PreferenceDialogFragmentCompat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.albetia.common.widget.NumberPickerPreference;
import com.albetia.smartbusroute4.R;

public class NumberPickerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Set only in onBindDialogView, so it stays null until the dialog view has been bound.
     */
    public NumberPicker picker;

    /**
     * Starting value for the wheel; it is carried across recreation in the saved-state bundle.
     */
    public int selectedValue;

    @Override
    public boolean needInputMethod() {
        // If the preference hides the soft keyboard, the dialog does not ask for an input method.
        return !getPreference().hideSoftInput;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        View dialogMessageView = view.findViewById(android.R.id.custom);

        // A view with id custom means the picker was already added, since it gets that id when
        // created, so binding again does not add a second wheel.
        if (dialogMessageView != null) {
            return;
        }

        EditText editText = (EditText) view.findViewById(android.R.id.edit);

        // The picker goes into the EditText's parent, so a layout without that field cannot host
        // it.
        if (editText == null) {
            throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        }

        ViewParent oldParent = editText.getParent();

        if (!(oldParent instanceof ViewGroup)) {
            return;
        }

        Context context = view.getContext();

        // The text field and message are hidden rather than removed, and the picker is added to
        // the same parent after them.
        editText.setVisibility(View.GONE);

        View messageTextView = view.findViewById(android.R.id.message);

        if (messageTextView != null) {
            messageTextView.setVisibility(View.GONE);
        }

        picker = new NumberPicker(context);
        picker.setId(android.R.id.custom);
        picker.setMinValue(getPreference().minValue);
        picker.setMaxValue(getPreference().maxValue);
        picker.setValue(selectedValue);
        picker.setWrapSelectorWheel(getPreference().wrapSelectorWheel);

        if (getPreference().hideSoftInput) {
            // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
            // the keyboard does not appear.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }

        LinearLayout.LayoutParams pickerLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pickerLayoutParams.gravity = Gravity.CENTER;
        picker.setLayoutParams(pickerLayoutParams);
        picker.setGravity(Gravity.CENTER);

        TypedValue resolvedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.dialogPreferredPadding, resolvedValue, true);

        ViewGroup newParent = (ViewGroup) oldParent;

        newParent.addView(picker);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // getDimension converts the theme dimension to pixels for this display; for example,
            // 24dp at density 2.0 gives 48, applied to left and right only.
            int dim = (int) resolvedValue.getDimension(displayMetrics);

            newParent.setPadding(dim, 0, dim, 0);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int value = picker.getValue();

            // If the preference rejects the value, nothing is written and the preference keeps its
            // old value.
            if (getPreference().isValid(value)) {
                getPreference().setValue(value);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new dialog starts from the preference's current value, and a recreated one restores
        // the value saved below.
        if (savedInstanceState == null) {
            selectedValue = getPreference().currentValue;
        }

        else {
            selectedValue = savedInstanceState.getInt("NumberPickerPreferenceDialogFragment.int");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Reading the live wheel keeps a choice the user has not confirmed across a rotation; if
        // no view was bound, the earlier selectedValue is saved.
        if (picker != null) {
            selectedValue = picker.getValue();
        }
        bundle.putInt("NumberPickerPreferenceDialogFragment.int", selectedValue);
    }

    /**
     * Narrows the base preference to the type this dialog reads; the cast throws if the dialog is
     * attached to another preference type.
     */
    public final NumberPickerPreference getPreference() {
        return (NumberPickerPreference) super.getPreference();
    }
}
