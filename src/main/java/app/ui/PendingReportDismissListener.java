/*
 * Dismiss listener for the pending report warning. If the dialog's checkbox was ticked, it stores
 * DoNotShowWarningHavePendingReport as true. In every case where the activity is alive and an
 * alert is pending, it then clears the activity's pendingAlert.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.util.IntentFactory;
import app.route.map.MapUtils;

// Dismiss listener for the pending report warning.
public final class PendingReportDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity /* not null */ activity;

    public PendingReportDismissListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // Without a live activity and a pending alert there is no checkbox to read, so nothing is
        // stored or cleared.
        if (   !MapUtils.isActivityFinished(activity)
            && (activity.pendingAlert != null)) {
            if (activity.pendingAlert.checkBox.isChecked()) {
                IntentFactory.putBoolean(activity, "DoNotShowWarningHavePendingReport", true);
            }

            // The reference is cleared whether or not the box was ticked, so the next warning
            // starts from a new alert.
            activity.pendingAlert = null;
        }
    }
}
