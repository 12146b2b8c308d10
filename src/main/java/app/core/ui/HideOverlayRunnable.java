package app.core.ui;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.route.map.MapUtils;

/**
 * Hides the map overlays, skipping the work once the activity has finished.
 */
public final class HideOverlayRunnable implements Runnable {
    public final MainActivityReceiver receiver;

    public HideOverlayRunnable(MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // Posted work may run after the activity has finished.
        if (MapUtils.isActivityFinished(receiver.activity)) {
            return;
        }
        // Reapplying the fullscreen flags is what hides the overlays.
        receiver.activity.applyFullscreenFlags();
    }
}
