/*
 * Finishes the given activity when a dialog it is registered on is dismissed, so closing the
 * dialog also closes that screen.
 */
package app.route.map;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissFinishListener implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public DismissFinishListener(Activity activity_) {
        activity = activity_;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
