/*
 * Click handler that shows the start of the current route. If a map marker exists for the route's
 * first placemark, it reuses the activity's marker-click handling. Otherwise it moves the camera
 * to the route's start position.
 */
package app.ui;

import android.view.View;

import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import app.teltavex.RouteRepository;
import app.route.map.MapItem;
import app.route.map.MapUtils;

// Shows the start of the current route on the map.
public final class LocateRouteClickListener implements View.OnClickListener {
    public final MainActivity /* not null */ activity;

    public LocateRouteClickListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // Nothing happens once the activity is finished or before the map is ready. Nothing
        // happens either when the repository holds no route (checked below).
        if (   !MapUtils.isActivityFinished(activity)
            && (activity.googleMap != null)) {
            final RouteRepository     routeRepository     = RouteRepository.getInstance2();
            final Route /* nullable */ route              = routeRepository.getRoute();
            if (route != null) {
                // findByPoint may return null when no marker is shown for placemark 0.
                final MapItem        /* nullable */ item  = activity.markerManager.findByPoint(routeRepository.getPlacemark(0));
                if (item != null) {
                    // Going through onMarkerClick gives the same result as the user tapping that
                    // marker.
                    activity.onMarkerClick(item.marker);
                } else {

                    // Fallback when no marker is shown: the camera moves to the route's start
                    // position, with the remaining camera arguments as given.
                    MapUtils.moveCamera(
                            activity.googleMap,
                            route.startPlace.position.latitude, route.startPlace.position.longitude,
                            0.f, 0.f, -2.f, true, true);
                }
            }
        }
    }
}
