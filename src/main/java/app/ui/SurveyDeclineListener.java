/*
 * Dialog button handler for declining the survey. It sets PREFS_SURVEY_PARTICIPATION2 to false and
 * removes the stored PREFS_LAST_ENTRANCE_SURVEY value from the app preferences.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.route.map.MapUtils;

// Turns survey participation off.
public final class SurveyDeclineListener implements DialogInterface.OnClickListener {
    public final MainActivityReceiver /* not null */ receiver;

    public SurveyDeclineListener(final MainActivityReceiver /* not null */ receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        MapUtils.getAppPreferences(receiver.activity).edit().putBoolean("PREFS_SURVEY_PARTICIPATION2", false).apply();
        // Each line opens and applies its own editor. The participation change is applied first,
        // then the removal, and both are written in the background.
        MapUtils.getAppPreferences(receiver.activity).edit().remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
    }
}
