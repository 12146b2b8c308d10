/*
 * Click handler that leaves map-picking mode. It drops the pending place, hides the footer, clears
 * the picking details text, refreshes the navigation menu and turns navigation mode off.
 */
package app.ui;

import android.view.View;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class ClearSelectionClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        // A finished activity is left untouched. All of the state resets below run only while it
        // is still live.
        if (!MapUtils.isActivityFinished(mainActivity)) {
            mainActivity.pendingPlace = null;
            mainActivity.isMapPickingMode = false;
            mainActivity.footerView.setVisibility(8);
            mainActivity.mappickingDetails.setText((CharSequence) null);
            mainActivity.updateNavMenu2();
            mainActivity.setNavigationMode(false);
            mainActivity.updateNavigationMode(false, true);
        }
    }

    public ClearSelectionClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
