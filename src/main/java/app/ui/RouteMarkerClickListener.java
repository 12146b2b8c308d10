/*
 * On a click, it focuses the map on the current route's last placemark. If the marker manager has
 * a map item for that placemark, its marker is handled through onMarkerClick as if it had been
 * tapped. Nothing happens while the activity is finishing or has no map, or when there is no route
 * or last placemark.
 */
package app.ui;

import android.view.View;

import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.route.map.MapItem;
import app.route.map.MapUtils;

import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class RouteMarkerClickListener implements View.OnClickListener {
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    MainActivity activity = this.activity;
    Objects.requireNonNull(activity);
    if (!MapUtils.isActivityFinished(activity) && activity.googleMap != null) {
      RouteRepository repository = RouteRepository.getInstance2();
      Route route = repository.getRoute();
      if (route != null) {
        Placemark placemark = repository.getLastPlacemark();
        if (placemark != null) {
          MapItem item = activity.markerManager.findByPoint(placemark);
          if (item != null) {
            Marker marker = item.marker;
            activity.onMarkerClick(marker);
          } else {
            float not_set = 0f;
            float cameraBearing = not_set;
            float zoomLevel = -2f;
            boolean locked = true;
            boolean noRedraw = true;
            MapUtils.moveCamera(activity.googleMap, route.endPlace.position.latitude,
                route.endPlace.position.longitude, cameraBearing, not_set, zoomLevel, locked,
                noRedraw);
          }
        }
      }
    }
  }

  public RouteMarkerClickListener(MainActivity activity) {
    this.activity = activity;
  }
}
