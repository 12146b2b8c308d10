/*
 * Runnable that, unless the activity is finishing or destroyed, clears the shared marker icon
 * cache and then recreates the activity.
 */
package app.billing;

import app.route.map.MapUtils;

public final class RecreateTask implements Runnable {
    public final ScrollingActivity activity;

    public RecreateTask(ScrollingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ScrollingActivity owner = this.activity;
        if (!owner.isFinishingOrDestroyed()) {
            MapUtils.markerIconCache.clear();
            owner.recreate();
        }
    }
}
