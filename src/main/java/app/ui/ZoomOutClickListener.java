/*
 * Zooms the main map out by one level from its current zoom and hides the alerts panel.
 */
package app.ui;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

/**
 * Implements the zoom out (map) click listener; zooms out the Google Maps instance camera.
 */
public final class ZoomOutClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ZoomOutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GoogleMap googleMap = activity.googleMap;
        if (googleMap != null) {
            // The target is one level below the current zoom, so zoom 15 becomes 14.
            float zoom = googleMap.getCameraPosition().zoom - 1f;
            MapUtils.moveCamera(googleMap, null, null, null, null, zoom, true, true);
            // The alerts panel is hidden only when a zoom was actually requested.
            activity.alertsPanel.setVisibility(View.GONE);
        }
    }
}
