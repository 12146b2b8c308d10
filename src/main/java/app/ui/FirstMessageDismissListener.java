/*
 * A click handler that marks the first message as seen by writing false to PREFS_FIRST_MESSAGE,
 * then asks the map controller to refresh its unread count.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

import java.util.Objects;

public final class FirstMessageDismissListener implements View.OnClickListener {
    public final MainActivity activity;

    public FirstMessageDismissListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        final MainActivity a = Objects.requireNonNull(activity);
        // apply() writes to disk in the background, but the in-memory preferences already hold
        // false when the refresh runs.
        MapUtils.getAppPreferences(v.getContext()).edit().putBoolean("PREFS_FIRST_MESSAGE", false)
                .apply();
        a.mapController.refreshUnreadCount();
    }
}
