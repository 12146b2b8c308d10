/*
 * When the voice-feature prompt is dismissed, stores PREFS_WARN_NEW_VOICE_FEATURE as 1 if the
 * dialog's check box is ticked. The box is read at close time, so whatever state the user leaves
 * it in decides.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

import app.lookup.CheckBoxDialogHelper;
import app.route.map.MapUtils;

public final class SaveVoicePromptDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final CheckBoxDialogHelper checkBoxHolder;

    public SaveVoicePromptDismissListener(MainActivity mainActivity, CheckBoxDialogHelper checkBoxDialogHelper) {
        this.activity = mainActivity;
        this.checkBoxHolder = checkBoxDialogHelper;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        CheckBoxDialogHelper checkBoxDialogHelper = this.checkBoxHolder;
        // A null activity throws here, before the check box is read.
        Objects.requireNonNull(mainActivity);
        // Skipped when the activity is finished, and an unticked box writes nothing, so a 1 stored
        // earlier is never cleared here.
        if (!MapUtils.isActivityFinished(mainActivity) && checkBoxDialogHelper.checkBox.isChecked()) {
            MapUtils.getAppPreferences(mainActivity).edit().putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1).apply();
        }
    }
}
