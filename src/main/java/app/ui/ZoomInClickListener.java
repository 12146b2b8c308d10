/*
 * A zoom-in button handler that moves the map camera one zoom level past the current one, with the
 * other camera values passed as null, and then hides the alerts panel.
 */
package app.ui;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

public final class ZoomInClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public ZoomInClickListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(final View v) {
        final GoogleMap map = activity.googleMap;
        // Before the map is ready, the click does nothing and the alerts panel stays as it is.
        if (null != map) {
            MapUtils.moveCamera(map, null, null, null,
                    null, map.getCameraPosition().zoom + 1.0F, true, true);
            activity.alertsPanel.setVisibility(View.GONE);
        }
    }
}
