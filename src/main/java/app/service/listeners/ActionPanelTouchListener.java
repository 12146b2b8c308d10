/*
 * Lets the user drag the service's action panel window and remembers where it was dropped. A down
 * event records the window position and the raw touch point. Each move shifts the window by the
 * finger's travel since then, and an up event saves the final coordinates to settings under the
 * action panel key.
 */
package app.service.listeners;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.albetia.smarttruckroute4.services.RouteUpdateService;

import app.settings.SettingsPrefs;

public class ActionPanelTouchListener implements View.OnTouchListener {
    public final RouteUpdateService service;
    public final WindowManager windowManager;

    public ActionPanelTouchListener(RouteUpdateService service, WindowManager windowManager) {
        this.service = service;
        this.windowManager = windowManager;
    }

    /**
     * Window position and raw screen touch point captured on ACTION_DOWN; every later move is
     * measured against these, so they must be set before any move arrives.
     */
    public int startX, startY;
    public float touchStartRawX, touchStartRawY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean touchDown = false;
        // With no layout params the panel has no window to move, so every event is ignored and
        // false is returned.
        if (service.actionPanelParams != null)
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDown = true;
                    startX = service.actionPanelParams.x;
                    startY = service.actionPanelParams.y;
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    touchDown = true;
                    // Raw screen coordinates are used because the view itself moves under the
                    // finger. Example: window x 100, finger down at raw 300, now at raw 340, gives
                    // x 140.
                    service.actionPanelParams.x = startX + (int)(event.getRawX() - touchStartRawX);
                    service.actionPanelParams.y = startY + (int)(event.getRawY() - touchStartRawY);
                    windowManager.updateViewLayout(service.actionPanelView, service.actionPanelParams);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchDown = true;
                    SettingsPrefs.setNavPanelPoint(service, "ACTION_PANEL_OVERLAY_KEY",
                            service.actionPanelParams.x, service.actionPanelParams.y);
                    break;
                }
            }
        // Returning true for down, move and up keeps the rest of the gesture coming to this
        // listener; other actions such as cancel return false and save nothing.
        return touchDown;
    }
}
