/*
 * A dialog button handler that passes the press on as a click on the main activity's map overlay
 * view, and skips it once the activity has finished.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

import java.util.Objects;

public final class DelegateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public DelegateClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This fails fast with an exception if the listener was built without an activity.
        final MainActivity a = Objects.requireNonNull(activity);
        if (!MapUtils.isActivityFinished(a)) {
            a.mapOverlayView.performClick();
        }
    }
}
