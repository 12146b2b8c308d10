package app.service.listeners;

import android.view.View;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import app.settings.SettingsPrefs;

/**
 * Selects ELD status 1: button 1 is highlighted and buttons 0, 2 and 3 are shown as idle.
 */
public final class EldStatus1ClickListener implements View.OnClickListener {
    public final LocationUpdateService service;

    public EldStatus1ClickListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        LocationUpdateService service = this.service;
        service.eldButtons[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
        service.eldButtons[0].setTextColor(c.h.c.a_2.b(service, R.color.colorWhite));

        service.eldButtons[1].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
        service.eldButtons[1].setTextColor(c.h.c.a_2.b(service, R.color.colorText));

        service.eldButtons[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
        service.eldButtons[2].setTextColor(c.h.c.a_2.b(service, R.color.colorWhite));

        service.eldButtons[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
        service.eldButtons[3].setTextColor(c.h.c.a_2.b(service, R.color.colorWhite));

        // Pending hide and status-update callbacks are removed first so that repeated taps never
        // stack them.
        service.handler.removeCallbacks(service.hideEldRunnable);
        service.handler.removeCallbacks(service.statusUpdateRunnable);
        // Tapping the status that is already saved only shows buttons 0 to 3, hides button 4, and
        // auto-hides them after 3 seconds.
        if (SettingsPrefs.getEldStatus(service) == 1) {
            service.eldButtons[0].setVisibility(View.VISIBLE);
            service.eldButtons[1].setVisibility(View.VISIBLE);
            service.eldButtons[2].setVisibility(View.VISIBLE);
            service.eldButtons[3].setVisibility(View.VISIBLE);
            service.eldButtons[4].setVisibility(View.GONE);
            service.handler.postDelayed(service.hideEldRunnable, 3000);
        } else {
            // A new status is applied after 2.5 seconds, so a quick tap on another button replaces
            // it.
            service.statusUpdateRunnable.state = 1;
            service.handler.postDelayed(service.statusUpdateRunnable, 2500L);

            // Both elapsed timers restart from one shared start time so they stay in step.
            service.handler.removeCallbacks(service.elapsedTimerTask);
            service.handler.removeCallbacks(service.elapsedTimerRunnable);
            service.elapsedTimerTask.startTime = System.currentTimeMillis();
            service.elapsedTimerRunnable.startTime = service.elapsedTimerTask.startTime;
            service.handler.post(service.elapsedTimerTask);
            service.handler.post(service.elapsedTimerRunnable);
        }
    }
}
