/*
 * Button listener that finishes the main activity and then clears its stored dialogBuilder.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class FinishActivityListener2 implements DialogInterface.OnClickListener  {

    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Close the activity.
        activity.finish();
        // finish() only schedules the shutdown, so the activity's fields can still be written
        // right after it.
        activity.dialogBuilder = null;
    }

    public FinishActivityListener2(MainActivity activity) {
        super();

        this.activity = activity;
    }
}
