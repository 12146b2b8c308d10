/*
 * Opens the help web page named by the app_website_help string resource from the given activity,
 * with an error string to show when no app can open it.
 */
package app.ui;

import androidx.annotation.NonNull;

import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

public final class OpenHelpRunnable implements Runnable {
    public final MainActivity activity;

    public OpenHelpRunnable(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    /***
     * method in which this runnable will execute when it is ran
     */
    @Override
    public final void run() {
        // The check happens when the runnable runs, not when it is built, so nothing opens for an
        // activity that has finished in between.
        if (!MapUtils.isActivityFinished(activity)) {
            MapUtils.openUrl(activity, activity.getString(R.string.app_website_help), R.string.error_no_app_available);
        }
    }
}
