/*
 * Dialog button handler that quits the main screen, whichever button was pressed: it resets the
 * activity's route state first and then finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class ExitOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        activity.resetRoute();
        activity.finish();
    }
}
