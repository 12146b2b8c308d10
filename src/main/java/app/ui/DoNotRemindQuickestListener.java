/*
 * Dialog button handler that stores a true PREFS_DO_NOT_REMIND_QUICKEST flag in the app
 * preferences. Other code can read that flag to suppress the quickest-route reminder.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

// OnClickListener for a "Do not remind again" button.
public final class DoNotRemindQuickestListener implements DialogInterface.OnClickListener {
    public final MainActivity /* not null */ activity;

    public DoNotRemindQuickestListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        SharedPreferences preferences = MapUtils.getAppPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREFS_DO_NOT_REMIND_QUICKEST", true);
        // apply writes to disk in the background. The in-memory preferences already show the flag
        // as soon as this returns.
        editor.apply();
    }
}
