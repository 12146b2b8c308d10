package app.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import app.teltavex.RouteRepository;
import app.route.map.MapUtils;

public final class RouteRefreshClickListener
    implements View.OnClickListener
{
    @NonNull
    public final MainActivity activity;

    public RouteRefreshClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (!MapUtils.isActivityFinished(activity) && activity.googleMap != null && activity.mapController != null) {
            final RouteRepository repository = RouteRepository.getInstance2();
            final Route currentRoute = repository.getRoute();

            if (currentRoute != null) {
                activity.updateRoutePanel(currentRoute.endPlace);
                activity.zoomToPoints(repository.getRouteShapes());
            }
        }
    }
}
