/*
 * When the voice-feature prompt is dismissed, records the checkbox choice. If the box is ticked,
 * PREFS_WARN_NEW_VOICE_FEATURE is set to 1 in the app preferences through apply(), which writes in
 * the background. Nothing is saved if the box is unticked or the activity is already finished.
 */
package app.ui;

import android.content.DialogInterface;

import app.lookup.CheckBoxDialogHelper;
import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.SearchActivity;

import java.util.Objects;

public final class VoiceFeaturePromptDismissListener implements DialogInterface.OnDismissListener {

	public final SearchActivity activity;
	public final CheckBoxDialogHelper dialogBinding;

	public VoiceFeaturePromptDismissListener(SearchActivity activity, CheckBoxDialogHelper dialogBinding) {
		this.activity = activity;
		this.dialogBinding = dialogBinding;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SearchActivity activity = this.activity;
		CheckBoxDialogHelper dialogBinding = this.dialogBinding;
		Objects.requireNonNull(activity);
		if (MapUtils.isActivityFinished(activity)) {
			return;
		}
		if (dialogBinding.checkBox.isChecked()) {
			MapUtils.getAppPreferences(activity).edit().putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1).apply();
		}
	}
}
