/*
 * A task that, if the main activity is still running, reads the current route from the repository.
 * When a route exists, it updates the route panel with the route's end place and zooms the map to
 * fit the route shapes.
 */
package app.ui;

import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import app.teltavex.RouteRepository;
import app.route.map.MapUtils;

import java.util.Objects;

public final class RouteUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public RouteUpdateRunnable(MainActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        if (!MapUtils.isActivityFinished(Objects.requireNonNull(activity))) {
            final RouteRepository repository = RouteRepository.getInstance2();
            final Route routeUpdated = repository.getRoute();
            // With no route, nothing on screen changes.
            if (null != routeUpdated) {
                activity.updateRoutePanel(routeUpdated.endPlace);
                activity.zoomToPoints(repository.getRouteShapes());
            }
        }
    }
}
