/*
 * View click handler that acts as if the satellite item had been chosen in the navigation drawer.
 * It looks that item up in the drawer menu and passes it to the activity's item-selection handler.
 */
package app.ui;

import android.view.View;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

public final class SatelliteMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SatelliteMenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        MainActivity activity = this.activity;
        activity.onNavigationItemSelected(activity.navigationView.getMenu()
                .findItem(R.id.action_nav_satellite));
    }
}
