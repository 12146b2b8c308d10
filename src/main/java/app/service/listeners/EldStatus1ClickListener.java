/*
 * Handles a tap on status button 1. It highlights button 1, resets buttons 0, 2 and 3 to the idle
 * look, and cancels any pending status callbacks. If the stored status is already 1, it only
 * redisplays the button row and schedules a refresh. Otherwise it queues a delayed update to
 * status 1 and restarts both elapsed-time callbacks from the current moment.
 */
package app.service.listeners;

import android.view.View;
import androidx.core.content.ContextCompat;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import app.settings.SettingsPrefs;

public final class EldStatus1ClickListener implements View.OnClickListener {
    public final LocationUpdateService service;

    public EldStatus1ClickListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        LocationUpdateService service = this.service;
        service.eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
        service.eldTextViews[0].setTextColor(ContextCompat.getColor(service, R.color.colorWhite));

        service.eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
        service.eldTextViews[1].setTextColor(ContextCompat.getColor(service, R.color.colorText));

        service.eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
        service.eldTextViews[2].setTextColor(ContextCompat.getColor(service, R.color.colorWhite));

        service.eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
        service.eldTextViews[3].setTextColor(ContextCompat.getColor(service, R.color.colorWhite));

        // Cancelling first keeps repeated taps from stacking several pending refresh or update
        // posts on the handler.
        service.handler.removeCallbacks(service.statusRefreshRunnable);
        service.handler.removeCallbacks(service.statusUpdateRunnable);
        // A tap on the button matching the saved status stores nothing: the four buttons are
        // shown, view 4 is hidden, and a refresh runs after 3000 ms.
        if (SettingsPrefs.getEldStatus(service) == 1) {
            service.eldTextViews[0].setVisibility(View.VISIBLE);
            service.eldTextViews[1].setVisibility(View.VISIBLE);
            service.eldTextViews[2].setVisibility(View.VISIBLE);
            service.eldTextViews[3].setVisibility(View.VISIBLE);
            service.eldTextViews[4].setVisibility(View.GONE);
            service.handler.postDelayed(service.statusRefreshRunnable, 3000);
        } else {
            // The status to apply is handed to the shared runnable before it is posted, so it runs
            // 2500 ms later with value 1.
            service.statusUpdateRunnable.status = 1;
            service.handler.postDelayed(service.statusUpdateRunnable, 2500L);

            service.handler.removeCallbacks(service.elapsedTimerTask);
            service.handler.removeCallbacks(service.elapsedTimerRunnable);
            // Both timers get the same start instant, so they count from one moment. Each is
            // removed before posting, so only one copy of each runs.
            service.elapsedTimerTask.startMillis = System.currentTimeMillis();
            service.elapsedTimerRunnable.startMillis = service.elapsedTimerTask.startMillis;
            service.handler.post(service.elapsedTimerTask);
            service.handler.post(service.elapsedTimerRunnable);
        }
    }
}
