/*
 * Lets the user drag the service's overlay window and remembers where it was dropped. A down event
 * records the window position and the raw touch point. Each move shifts the window by the finger's
 * travel since then, and an up event saves the final coordinates to settings under the overlay
 * key.
 */
package app.service.listeners;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import app.settings.SettingsPrefs;

public class LocationOverlayTouchListener implements View.OnTouchListener {
    public final LocationUpdateService service;
    public final WindowManager windowManager;

    public LocationOverlayTouchListener(LocationUpdateService service, WindowManager windowManager) {
        this.service = service;
        this.windowManager = windowManager;
    }

    /**
     * Window position and raw screen touch point captured on ACTION_DOWN; every later move is
     * measured against these.
     */
    public int startX, startY;
    public float touchStartRawX, touchStartRawY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean touchDown = false;
        // Without layout params there is no position to track, so every event is ignored and false
        // is returned.
        if (service.overlayParams != null)
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDown = true;
                    startX = service.overlayParams.x;
                    startY = service.overlayParams.y;
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Example: window y 50, finger down at raw 400, now at raw 380, gives y 30.
                    service.overlayParams.x = startX + (int)(event.getRawX() - touchStartRawX);
                    service.overlayParams.y = startY + (int)(event.getRawY() - touchStartRawY);
                    // The position is updated even when there is no overlay view. The window is
                    // only relaid, and the move only consumed, when the view exists; otherwise
                    // false is returned.
                    if (service.overlayView != null) {
                        touchDown = true;
                        windowManager.updateViewLayout(service.overlayView, service.overlayParams);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchDown = true;
                    SettingsPrefs.setNavPanelPoint(service, "ELD_OVERLAY_KEY",
                            service.overlayParams.x, service.overlayParams.y);
                    break;
                }
            }
        // Cancel and other actions fall through with false and do not save a position.
        return touchDown;
    }
}
