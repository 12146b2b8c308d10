/*
 * Click handler that switches the activity into navigation mode and, 1100 ms later, runs a
 * LocationRefreshRunnable on the activity's handler2.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.albetia.smarttruckroute4.MainActivity;

public final class DelayedTogglePanelListener implements View.OnClickListener {
    public final MainActivity activity;

    public DelayedTogglePanelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Does nothing until the map exists; with no handler2, navigation mode is still set but no
        // refresh is posted.
        if (mainActivity.googleMap != null) {
            mainActivity.setNavigationMode(true);
            Handler handler = mainActivity.handler2;
            if (handler != null) {
                handler.postDelayed(new LocationRefreshRunnable(mainActivity), 1100L);
            }
        }
    }
}
