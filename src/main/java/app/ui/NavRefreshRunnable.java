/*
 * Runnable that passes -1 to the nav panel's setIncidentProgress. It does so only while the
 * receiver's activity is not finished and its nav panel fragment exists.
 */
package app.ui;

import com.albetia.smarttruckroute4.MainActivityReceiverTask;

import app.route.map.MapUtils;

public final class NavRefreshRunnable implements Runnable {
    public final MainActivityReceiverTask /* not null */ receiver;

    public NavRefreshRunnable(final MainActivityReceiverTask /* not null */ receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // The activity is reached through two receiver levels. The finished check keeps the
        // runnable from touching the fragment after the activity has gone.
        if (!MapUtils.isActivityFinished(receiver.receiver.activity)) {
            if (receiver.receiver.activity.navPanelFragment != null) {
                receiver.receiver.activity.navPanelFragment.setIncidentProgress(-1);
            }
        }
    }
}
