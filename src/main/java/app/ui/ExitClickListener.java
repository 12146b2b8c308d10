package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.MainActivity;

/**
 * Clears the high accuracy request before finishing the activity.
 */
public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    /***
     * this method is invoked when the user presses a button on a dialog
     * @param dialog dialog invoking this listener
     * @param which which button on the dialog was pressed, e.g. DialogInterface.BUTTON_POSITIVE
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.highAccuracyRequested = false;
        activity.finish();
    }
}
