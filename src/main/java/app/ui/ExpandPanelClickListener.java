/*
 * Click handler that, once the map exists, turns navigation mode on and hides the alerts panel.
 * Before the map is ready the click is ignored.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute4.MainActivity;

public final class ExpandPanelClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.googleMap != null) {
            mainActivity.setNavigationMode(true);
            mainActivity.alertsPanel.setVisibility(8);
        }
    }

    public ExpandPanelClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
