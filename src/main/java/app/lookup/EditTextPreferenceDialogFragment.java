/*
 * Extends the library's edit-text preference dialog. The factories put the preference key into the
 * arguments, and optionally a label and value for an extra button. onBindDialogView replaces the
 * dialog message with the preference's label. onPrepareDialogBuilder adds the neutral button only
 * when a default value was supplied.
 */
package app.lookup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.albetia.common.widget.EditTextWithLabelPreference;

/**
 * Text dialog of an EditTextWithLabelPreference. The preference's label is shown as the dialog
 * message, and an optional extra button stores a given default value.
 */
public class EditTextPreferenceDialogFragment extends EditTextPreferenceDialogFragmentCompat {

    public static EditTextPreferenceDialogFragment newInstance(String key) {
        final EditTextPreferenceDialogFragment fragment = new EditTextPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        // "key" is the argument the preference dialog base class reads to find its preference, so
        // every instance must come from these factories.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The neutral button, titled defaultLabel, stores defaultValue and closes the dialog.
     */
    public static EditTextPreferenceDialogFragment newInstanceWithDefaults(String key, String defaultLabel, String defaultValue) {
        final EditTextPreferenceDialogFragment fragment = newInstance(key);
        // The arguments cannot be null here, because newInstance has just set them.
        fragment.getArguments().putString("defaultLabel", defaultLabel);
        fragment.getArguments().putString("defaultValue", defaultValue);
        return fragment;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final String label = ((EditTextWithLabelPreference) getPreference()).label;
        final View message = view.findViewById(android.R.id.message);
        // An empty or null label leaves the message as the base class set it. The instanceof test
        // also covers a layout without a message view, where findViewById returns null.
        if (!TextUtils.isEmpty(label) && message instanceof TextView) {
            ((TextView) message).setText(label);
            message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final Bundle args = getArguments();
        // Only the presence of "defaultValue" decides. newInstance alone adds no button, while
        // newInstanceWithDefaults adds one even when the value passed is null.
        if (args != null && args.containsKey("defaultValue")) {
            builder.setNeutralButton(args.getString("defaultLabel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final EditTextWithLabelPreference preference = (EditTextWithLabelPreference) getPreference();
                    // The default value goes through the same change-listener check as a typed
                    // value, and whatever was typed in the field is not used.
                    final String value = args.getString("defaultValue");
                    if (preference.callChangeListener(value)) {
                        preference.setText(value);
                    }
                }
            });
        }
    }
}
