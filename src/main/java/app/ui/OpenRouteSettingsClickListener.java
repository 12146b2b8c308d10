/*
 * Dialog button handler that opens the settings screen with an extra naming the route preference
 * header.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;

public final class OpenRouteSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public OpenRouteSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        // Launches only when MapUtils.isActivityFinished reports false for the activity, so
        // nothing starts from a closing screen.
        if (!MapUtils.isActivityFinished(activity)) {
            // The extra's key is prefixed with getPackageName(), so the settings screen must read
            // it under the same package-prefixed key.
            activity.startActivity(new Intent(activity, SettingsActivity.class)
                    .putExtra(activity.getPackageName() + ".prefs", "pref_header_route"));
        }
    }
}
