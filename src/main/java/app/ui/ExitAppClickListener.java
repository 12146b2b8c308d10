/*
 * A dialog button handler that first clears the current route on the main activity and then
 * finishes it, so the route reset happens before the activity closes.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class ExitAppClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public ExitAppClickListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetRoute();
        activity.finish();
    }
}
