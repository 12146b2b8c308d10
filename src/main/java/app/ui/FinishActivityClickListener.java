/*
 * A dialog button handler that only finishes the main activity, with no route reset or other step
 * before it.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public FinishActivityClickListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
