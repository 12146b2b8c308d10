/*
 * Dialog button handler that marks the activity as no longer showing an overlay dialog and then
 * writes false under the key PREFS_ACTION_PANEL through IntentFactory.putBoolean.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.style.CharacterStyle;

import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.MainActivity;

public final class ActionPanelHideListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    /**
     * The same steps run for any button, since the button index i is never read.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        mainActivity.isOverlayDialogShown = false;
        CharacterStyle style = SettingsPrefs.largeSizeSpan;
        app.util.IntentFactory.putBoolean(mainActivity, "PREFS_ACTION_PANEL", false);
    }

    public ActionPanelHideListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
