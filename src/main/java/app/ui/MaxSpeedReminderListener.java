/*
 * Dialog button handler that stores a true PREFS_DO_NOT_REMIND_MAX_SPEED flag in the app
 * preferences. Other code can read that flag to stop the max speed reminder.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

// Implementation of the "Do not remind again" command.
public final class MaxSpeedReminderListener implements DialogInterface.OnClickListener {
    public final MainActivity /* not null */ activity;

    public MaxSpeedReminderListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        final SharedPreferences appData = MapUtils.getAppPreferences(activity);
        final SharedPreferences.Editor   editor = appData.edit();
        editor.putBoolean("PREFS_DO_NOT_REMIND_MAX_SPEED", true);
        // apply commits the change asynchronously. Reads from the same preferences see the new
        // value immediately.
        editor.apply();
    }
}
