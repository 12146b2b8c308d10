package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.ui.CameraBoundsRunnable;
import app.ui.HideActionBarRunnable;
import app.ui.RouteUpdateRunnable;
import app.route.map.MapItem;
import app.route.map.MapUtils;
import app.core.main.map.MarkerManager;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.core.main.util.Features;
import app.core.main.util.TextFormat;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.geo.util.GeoMath;

import java.util.List;

public class MainActivity extends ScrollingActivity implements
    NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener,
    UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener,
    c.h.b.a_2.b_2,
    NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {

  public boolean showExits;

  public long lastUpdateTime;

  public StreetViewJobIntentService.StreetViewPosition streetViewBinder;

  public TeltaVex destinationPlace;

  public List<PhotoMetadata> photoMetadata;

  public View emptyStateView;

  public NavigationView navigationView;

  public View alertsButton;

  public LocationUpdateService.LocationBinder locationBinder;

  public RouteUpdateService.RouteUpdateBinder routeUpdateBinder;

  public View bannerView;

  public Handler handler2;

  public View routeContainer;

  public View routePanel;

  public View routeButton;

  public TextView titleText;

  public TextView subtitleText;

  public View loadingView;

  public Bundle viaBundle;

  public MapFragmentConstants mapController;

  public GoogleMap googleMap;

  public Marker locationMarker;

  public Marker startMarker;

  public boolean busy;

  public Marker endMarker;

  public boolean isApproaching;

  public boolean bannerVisible;

  public boolean cameraLocked;

  public boolean useAutoZoom;

  public boolean useAutoZoomMore;

  public boolean useAutoZoomLess;

  public int currentZoom;

  public MarkerManager markerManager;

  public MapScaleView scaleView;

  public boolean mapReady;

  public NavPanelFragment navPanelFragment;

  public InfocardFragment infocardFragment;

  public View routeInfoPanel;

  public Bundle savedState;

  public TextView startLabelText;

  public Point screenSize;

  public TextView addressText;

  public int statusBarColor;

  public TextView startStatsText;

  public View destinationStatsView;

  public long lastLocationTime;

  public TextView destinationStatsText;

  public TeltaVex selectedPlace;

  public boolean paused;

  public View streetViewContainer;

  public float lastZoom = -1.0F;

  public boolean dataChanged = false;

  public boolean mapPickingMode = false;

  /**
   * Callback used to zoom out the map until the target LatLng is no longer above the visible area.
   */
  public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {

    public final LatLng target;

    /**
     * Constructor.
     *
     * @param target Target LatLng
     */
    public CameraZoomOutCallback(LatLng target) {
      this.target = target;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
      try {
        if (googleMap != null) {
          CameraPosition position = googleMap.getCameraPosition();
          if (position.zoom > googleMap.getMinZoomLevel()) {
            Projection projection = googleMap.getProjection();
            // Only zooms out while the target projects above the top edge (negative y) and the
            // camera is still above the minimum zoom, so the chain always ends either at the
            // minimum zoom or once the target is on screen.
            if (projection.toScreenLocation(target).y < 0) {
              // Passes itself as the callback, so each finished 100 ms zoom-out step runs this
              // check again; a cancelled step stops the chain because onCancel does nothing.
              googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
            }
          }
        }
      } catch (IllegalStateException e) {
        // ignore
      }
    }
  }

  @Override
  public boolean dismissInfocard() {
    // Returns true only when an infocard was actually dismissed; otherwise the pending via bundle
    // is discarded and false is returned, so a caller can fall back to its own handling.
    if (infocardFragment.isVisible()) {
      infocardFragment.hide();
      if (startMarker != null && startMarker.isVisible()) {
        startMarker.setVisible(false);
      }
      if (endMarker != null && endMarker.isVisible()) {
        endMarker.setVisible(false);
      }
      streetViewContainer.setVisibility(View.GONE);
      selectedPlace = null;
      streetViewBinder = null;
      emptyStateView.setVisibility(View.GONE);
      destinationPlace = null;
      photoMetadata = null;
      MapUtils.fadeIn(routeContainer);
      routePanel.setVisibility(Features.isPoiEnabled(MainActivity.this, 10000004, null)
          && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);
      try {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
        transaction.i(infocardFragment);
        transaction.e();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      if (handler2 != null) {
        // Hiding the action bar is delayed 500 ms so it runs after the infocard fade-out has
        // started.
        handler2.postDelayed(new HideActionBarRunnable(MainActivity.this), 500L);
      }
      // A via bundle saved while the infocard was shown opens ViaActivity once the card is gone;
      // it is cleared right after so it is launched only once.
      if (viaBundle != null) {
        startActivityForResult(new Intent(this, ViaActivity.class)
            .putExtra("com.albetia.smartbusroute4.viaactivity.extra_via_bundle", viaBundle), 251);
        viaBundle = null;
      }
      return true;
    }
    viaBundle = null;
    return false;
  }

  /**
   * Switches between tracking (navigation) mode and the normal map mode.
   *
   * @param enabled Whether tracking mode should be on
   * @param force   Apply the UI changes even if the mode does not change
   */
  public final void setTrackingMode(boolean enabled, boolean force) {
    // Map picking mode blocks every tracking change, including forced ones, and the button and
    // camera updates below are skipped as well.
    if (mapPickingMode) {
      return;
    }
    // Without force, the UI is rebuilt only when the mode actually flips; the visibility updates
    // after this block run on every call that gets past map picking mode.
    if (force || Application.isTrackingEnabled() != enabled) {
      Application.setTrackingEnabled(enabled);
      // Clearing the cached state and the last update time makes the next update treat the mode
      // switch as a fresh start instead of reusing data from the old mode.
      MapUtils.cachedState = null;
      lastUpdateTime = 0L;
      if (Application.isTrackingEnabled()) {
        routeInfoPanel.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);
        scaleView.setVisibility(View.GONE);
        routePanel.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.g();
        }
        enterImmersiveMode();
      } else {
        titleText.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.VISIBLE);
        // The route panel stays hidden while the infocard is shown, even when leaving tracking
        // mode.
        routePanel.setVisibility(!infocardFragment.isVisible()
            && Features.isPoiEnabled(this, 10000004, null)
            && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.w();
        }
        // Leaving tracking mode resets all map padding to zero.
        setMapPadding(0, 0, 0, 0);
        boolean dimDisplay = MapUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
        getWindow().setStatusBarColor(dimDisplay
            ? ContextCompat.getColor(this, com.albetia.smartbusroute4.R.color.colorBlack) : statusBarColor);
        navigationView.c(0).setBackgroundResource(com.albetia.smartbusroute4.R.drawable.side_nav_bar);
        try {
          exitImmersiveMode();
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction transaction = fm.beginTransaction();
          transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
          transaction.i(navPanelFragment);
          transaction.f();
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        // Speaking with a null text when tracking ends is expected to stop guidance speech.
        TextToSpeechService.speak(this, null, 0);
      }
    }
    // The alerts button needs at least one overlay item and is hidden in tracking mode.
    alertsButton.setVisibility(!Application.isTrackingEnabled() && mapController != null
        && mapController.getItemCount() >= 1 ? View.VISIBLE : View.GONE);
    updateMapButtons();
    bannerView.setVisibility(!Application.isTrackingEnabled() && bannerVisible ? View.VISIBLE : View.GONE);
    routeButton.setVisibility(!Application.isTrackingEnabled() && !MapUtils.isCompactMode(this)
        && RouteRepository.getInstance().hasRoute() ? View.VISIBLE : View.GONE);
    MapUtils.updateLocationMarker(this, locationMarker, Application.isTrackingEnabled());
    if (Application.isTrackingEnabled()) {
      if (locationServiceConnection.bound) {
        Location location = locationBinder.getLastLocation();
        if (location == null) {
          location = Application.getLastLocation();
        }
        if (location != null) {
          // A fix without a bearing takes the marker's current rotation, so the camera keeps its
          // heading instead of snapping to north.
          if (!location.hasBearing() && locationMarker != null) {
            location.setBearing(locationMarker.getRotation());
          }
          // Resetting lastLocationTime makes the next location update count as the first one after
          // the mode switch.
          lastLocationTime = 0L;
          RouteStep step = navPanelFragment.currentStep;
          // Approaching means the current step is of type 0 and less than 1000 meters away; this
          // flag is handed to the camera move below.
          isApproaching = step != null && step.type == 0 && step.distance < 1000.0;
          MapUtils.moveCameraToLocation(googleMap, location, true,
              screenSize != null && screenSize.x > screenSize.y, 0L, cameraLocked, useAutoZoom,
              useAutoZoomMore, useAutoZoomLess, isApproaching, isNorthUp());
        }
        // If the route service is not bound yet it is bound here and gets no location now; an
        // already bound service gets the location and is asked for an update right away.
        if (routeServiceConnection.bound) {
          if (location != null) {
            routeUpdateBinder.onLocationChanged(location);
          }
          routeUpdateBinder.requestUpdate();
        } else {
          bindService(new Intent(getApplicationContext(), RouteUpdateService.class),
              routeServiceConnection, BIND_AUTO_CREATE);
        }
      }
    } else if (routeServiceConnection.bound) {
      // Leaving tracking mode stops guidance only when the route service is already bound; nothing
      // is bound just to stop it.
      RouteUpdateService service = routeUpdateBinder.getService();
      service.stopGuidance();
    }
  }

  /**
   * Fills the route start and destination stats for the given place.
   *
   * @param place Selected place
   */
  public final void updateRouteInfo(TeltaVex place) {
    // The views are left alone once the activity is finishing.
    if (!MapUtils.isActivityFinished(this)) {
      addressText.setText(place.getName());
      boolean use24Hour = TextFormat.use24HourTime(this);
      RouteRepository repository = RouteRepository.getInstance();
      Placemark start = repository.getWaypoint(0);
      if (start == null) {
        startStatsText.setText(null);
        startStatsText.setVisibility(View.GONE);
        startLabelText.setText("Route Start Location");
      } else {
        // The start distance includes the waypoint's distance offset; the destination deltas below
        // use the raw distances only.
        String distance = MapUtils.formatDistance(this, start.distance + start.distanceOffset, false).toString();
        String duration = MapUtils.formatDuration(this, start.duration, use24Hour, true).toString();
        startStatsText.setText(String.format("%s\n%s", distance, duration));
        startStatsText.setVisibility(View.VISIBLE);
        Route route = repository.getRoute();
        if (route != null) {
          Location location = Application.getLastLocation();
          // The route starts at the current location when it is close to the first stop
          if (!route.hasStartPlace && location != null
              && GeoMath.distance(start.location.latitude, start.location.longitude,
                  location.getLatitude(), location.getLongitude()) < 304.8) {
            startLabelText.setText("Your location");
          } else if (route.hasStartPlace && start.place != null) {
            startLabelText.setText(start.place.getName());
          } else {
            startLabelText.setText("Route Start Location");
          }
        } else {
          startLabelText.setText("Route Start Location");
        }
      }
      Placemark destination = repository.findWaypoint(0, true);
      if (destination == null) {
        destinationStatsText.setText(null);
        destinationStatsView.setVisibility(View.GONE);
      } else {
        String distance;
        String duration;
        if (start == null) {
          distance = MapUtils.formatDistance(this, destination.distance + destination.distanceOffset, false)
              .toString();
          duration = MapUtils.formatDuration(this, destination.duration, use24Hour, true).toString();
        } else {
          // Show the difference to the start when there is one
          double destinationDistance = destination.distance;
          double distanceDelta = destinationDistance - start.distance;
          double durationDelta = destination.duration - start.duration;
          distance = distanceDelta == 0.0
              ? MapUtils.formatDistance(this, destinationDistance, false).toString()
              : new StringBuilder("( ").append(distanceDelta < 0.0 ? "-" : "+")
                  .append(MapUtils.formatDistance(this, Math.abs(distanceDelta), false)).append(" )")
                  .toString();
          duration = durationDelta == 0.0
              ? MapUtils.formatDuration(this, destination.duration, use24Hour, true).toString()
              : new StringBuilder("( ").append(durationDelta < 0.0 ? "-" : "+")
                  .append(MapUtils.formatDuration(this, Math.abs(durationDelta), use24Hour, true))
                  .append(" )").toString();
        }
        destinationStatsText.setText(String.format("%s\n%s", distance, duration));
        destinationStatsView.setVisibility(View.VISIBLE);
      }
      // The route info panel is shown only outside tracking mode and while the infocard is hidden.
      routeInfoPanel.setVisibility(!Application.isTrackingEnabled() && !infocardFragment.isVisible()
          ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onLoadingStarted() {
    if (!MapUtils.isActivityFinished(this)) {
      if (loadingView != null) {
        loadingView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Moves the camera so that the whole route and its markers are visible.
   *
   * @param list Route points
   */
  public final void zoomToRoute(List<LatLon> list) {
    // At least two points are needed; a single point would give zero-size bounds.
    if (list != null && list.size() > 1 && googleMap != null) {
      // Follow mode is turned off first so that location updates do not pull the camera away from
      // the route overview.
      setFollowMode(false);
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      for (LatLng latLng : MapUtils.toLatLngList(list)) {
        builder.include(latLng);
      }
      // Placemark and place locations are also included, so markers that lie off the route line
      // are not cut off.
      for (MapItem item : markerManager.getItems()) {
        Placemark placemark = item.getPlacemark();
        if (placemark != null) {
          builder.include(MapUtils.toLatLng(placemark.location));
          TeltaVex place = placemark.place;
          if (place != null) {
            builder.include(MapUtils.toLatLng(place.location));
          }
          boolean exitIcon = item.iconRes == com.albetia.smartbusroute4.R.drawable.exit;
          // Decide which markers stay as they are, which may show an exit and which get hidden
          boolean mayShowExit;
          // Types 9, 12 and 90000 to 90001 keep their marker untouched; types 500 to 501 do the
          // same for exit icons, and 90002 to 90010 for exit icons and non-flat markers. All other
          // markers are hidden unless they are exit markers of a listed type and exits are
          // enabled.
          switch (placemark.type) {
            case 9:
            case 12:
            case 90000:
            case 90001:
              continue;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 100:
            case 101:
            case 104:
            case 105:
            case 106:
            case 107:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 240000:
            case 260000:
              mayShowExit = true;
              break;
            case 500:
            case 501:
              if (exitIcon) {
                continue;
              }
              mayShowExit = true;
              break;
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
              if (item.marker != null && !item.marker.isFlat()) {
                continue;
              }
              if (exitIcon) {
                continue;
              }
              mayShowExit = true;
              break;
            default:
              mayShowExit = false;
              break;
          }
          Marker marker = item.marker;
          if (mayShowExit && showExits && exitIcon && marker != null) {
            marker.setVisible(true);
            continue;
          }
          if (marker != null) {
            marker.setVisible(false);
          }
        }
      }
      // lastZoom is reset to -1 so the next zoom comparison treats the camera as having no
      // previous zoom.
      lastZoom = -1.0F;
      LatLngBounds bounds = builder.build();
      // The inset is 48 dp in pixels, for example 144 px at density 3.0.
      int inset = Math.round(getResources().getDisplayMetrics().density * 48.0F);
      CameraUpdate update;
      try {
        update = CameraUpdateFactory.newLatLngBounds(bounds, inset);
      } catch (IllegalStateException e) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        update = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels,
            displayMetrics.heightPixels, inset);
      }
      try {
        googleMap.animateCamera(update);
      } catch (IllegalStateException e) {
        if (handler2 != null) {
          // If the animation throws, a route update is retried after one second.
          handler2.postDelayed(new RouteUpdateRunnable(this), 1000L);
        }
      }
    }
  }

  @Override
  public boolean onRestrictionsFound(int count, LatLonBounds bounds) {
    // Old restriction overlays are always cleared first, even when the count is zero.
    mapController.clearRestrictions();
    if (count > 0) {
      Toast.makeText(this, getResources().getQuantityString(
          com.albetia.smartbusroute4.R.plurals.warning_restrictions_found, count, count),
          Toast.LENGTH_SHORT).show();
      // Traffic is switched off, and its menu item and preference cleared, so the traffic layer
      // does not cover the restriction overlays.
      if (MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false)) {
        googleMap.setTrafficEnabled(false);
        navigationView.getMenu().findItem(com.albetia.smartbusroute4.R.id.action_nav_traffic).setChecked(false);
        MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false).apply();
      }
      if (bounds != null) {
        if (infocardFragment.isVisible()) {
          infocardFragment.hide();
          if (startMarker != null && startMarker.isVisible()) {
            startMarker.setVisible(false);
          }
          if (endMarker != null && endMarker.isVisible()) {
            endMarker.setVisible(false);
          }
          streetViewContainer.setVisibility(View.GONE);
          selectedPlace = null;
          streetViewBinder = null;
          emptyStateView.setVisibility(View.GONE);
          destinationPlace = null;
          photoMetadata = null;
          MapUtils.fadeIn(routeContainer);
          routePanel.setVisibility(Features.isPoiEnabled(MainActivity.this, 10000004, null)
              && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);
          try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
            transaction.i(infocardFragment);
            transaction.e();
          } catch (IllegalStateException e) {
            e.printStackTrace();
          }
          // With an open infocard, the camera move is delayed 500 ms until after the card has
          // faded out, and a pending via bundle is then opened only once.
          LatLngBounds latLngBounds = MapUtils.toLatLngBounds(bounds);
          if (handler2 != null) {
            handler2.postDelayed(new CameraBoundsRunnable(this, latLngBounds), 500L);
          }
          if (viaBundle != null) {
            startActivityForResult(new Intent(this, ViaActivity.class)
                .putExtra("com.albetia.smartbusroute4.viaactivity.extra_via_bundle", viaBundle), 251);
            viaBundle = null;
          }
        } else {
          LatLngBounds latLngBounds = MapUtils.toLatLngBounds(bounds);
          int inset = Math.round(getResources().getDisplayMetrics().density * 48.0F);
          CameraUpdate update;
          try {
            update = CameraUpdateFactory.newLatLngBounds(latLngBounds, inset);
          } catch (IllegalStateException e) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            update = CameraUpdateFactory.newLatLngBounds(latLngBounds, displayMetrics.widthPixels,
                displayMetrics.heightPixels, inset);
          }
          googleMap.animateCamera(update);
        }
      }
    } else {
      Toast.makeText(this, com.albetia.smartbusroute4.R.string.warning_restrictions_none,
          Toast.LENGTH_SHORT).show();
    }
    // Always reports the callback as handled, whatever the count.
    return true;
  }
}
