/*
 * Handles a click while the map is in place-picking mode, and does nothing if MapUtils reports the
 * host activity finished or the map is absent. When a place is pending, it finds the map point
 * under the footer view's center and builds a pipe-separated report from the place description,
 * the trimmed details text and that point. It then queues the report as "CorrectEntrance" for the
 * place's position. In every other case it still clears the pending place and picking state, hides
 * and empties the footer, and resets navigation mode.
 */
package app.ui;

import android.graphics.Point;
import android.view.View;

import app.util.IntentFactory;
import app.route.map.MapUtils;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

public final class CorrectEntranceClickListener implements View.OnClickListener {
    public final MainActivity host;

    public CorrectEntranceClickListener(final MainActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(final View view) {
        final MainActivity host = this.host;

        if (!MapUtils.isActivityFinished(host) && host.googleMap != null) {
            if (host.pendingPlace != null) {
                // This is the footer's center in screen pixels. For example, left 0, width 400,
                // top 1000 and height 200 give the point (200, 1100).
                final int x = host.footerView.getLeft() + host.footerView.getWidth() / 2,
                        y = host.footerView.getTop() + host.footerView.getHeight() / 2;
                final LatLon newPlaceCenter = MapUtils.toLatLon(host.googleMap.getProjection().fromScreenLocation(new Point(x, y)));

                final String data = IntentFactory.newBuilder("No|")
                        .append(host.pendingPlace.getDescription(true))
                        .append("|").append(host.mappickingDetails.getText().toString().trim())
                        .append("|").append(newPlaceCenter.toString())
                        .toString();
                ReportJobIntentService.enqueueReport(host, host.pendingPlace.position,
                        "CorrectEntrance", data, System.currentTimeMillis());
            }

            // The reset runs even when no place was pending, so a click always leaves picking
            // mode.
            host.pendingPlace = null;
            host.isMapPickingMode = false;
            host.footerView.setVisibility(View.GONE);
            host.mappickingDetails.setText(null);
            host.updateNavMenu2();

            host.setNavigationMode(false);
            host.updateNavigationMode(false, true);
        }
    }
}
