package com.albetia.smarttruckroute4;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.geo.math.GeoMath;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.lookup.CheckBoxDialogHelper;
import app.teltavex.RouteRepository;
import app.nav.ui.NotificationSettingsListener;
import app.ui.OverlayPermissionClickListener3;
import app.ui.OverlayPermissionListener;
import app.nav.ui.QuitClickListener;
import app.ui.UpdateSuccessListener;
import app.route.map.MapUtils;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.PoiSettingsFragment;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;

import c.b.c.k;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ScrollingActivity implements NavigationView.a_2, RouteMapFragment.MapFragmentListener,
  UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener, c.h.b.a_2.b_2,
  NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {
  public boolean satelliteEnabled;
  public ImageView arrowImage;
  public boolean hasPendingRequests;
  public boolean highWindsEnabled;
  public int lastScreenWidth;
  public int lastScreenHeight;
  public NavigationView navigationView;
  public View bottomPanel;
  public LocationUpdateService.LocationUpdateBinder locationBinder;
  public RouteUpdateService.RouteUpdateBinder routeUpdateBinder;
  public View bottomPanel2;
  public d.b.a.d.a.a.b_2 appUpdateManager;
  public Handler handler2;
  public View topPanel;
  public View routePanel;
  public View bottomPanel3;
  public View extraPanel;
  public k dialogBuilder;
  public View middlePanel;
  public TextView statusText;
  public View bannerView;
  public Bundle viaBundle;
  public MapFragmentConstants mapController;
  public GoogleMap googleMap;
  public Marker locationMarker;
  public boolean isMapLoaded;
  public boolean fullscreenNav;
  public boolean showZoomControls;
  public boolean useAutoZoom;
  public Polyline routePolyline;
  public boolean useAutoZoomMore;
  public Polyline routePolyline2;
  public boolean useAutoZoomLess;
  public Polyline alternatePolyline;
  public boolean cameraLocked;
  public boolean showGoogleMapPois;
  public int mapPadding;
  public TeltaVex pendingPlace;
  public MapScaleView scaleView;
  public boolean mapReady;
  public boolean exitPending;
  public InfocardFragment infocardFragment;
  public boolean isActivityVisible;
  public View alertsPanel;
  public Bundle activityResultBundle;
  public TextView etaText;
  public Point screenSize;
  public TextView routeLegendText;
  public View compassView;
  public long lastLocationTime2;
  public TeltaVex selectedPlace;
  public boolean circlesVisible;
  public final SparseArray<Bundle> savedFragmentStates = new SparseArray<>();
  public float lastZoom = -1.0F;
  public boolean dataChanged = false;
  // POI warning distance in meters (7 miles by default)
  public double poiWarnDistance = 11265.0;
  public final List<Polyline> polylines = new ArrayList<>();
  public boolean isInFollowMode = false;
  public boolean isUserLocated = false;
  public boolean isOverlayDialogShown = false;
  public boolean hasPendingReports = false;
  public boolean isTtsCheckStarted = false;
  public CheckBoxDialogHelper pendingAlert = null;
  public boolean isMapPickingMode = false;

  /**
   * bound records whether this connection is currently bound, so binding and unbinding can be
   * matched.
   */
  public abstract static class BoundServiceConnection implements ServiceConnection {

    public boolean bound = false;
  }

  /**
   * Zooms out in 100 ms steps, passing itself as the callback, until the target's screen y is no
   * longer above the top edge or the minimum zoom is reached.
   */
  public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {
    public final LatLng target;

    public CameraZoomOutCallback(LatLng target) {
      this.target = target;
    }

    @Override
    public void onFinish() {
      try {
        // keep zooming out until the target is below the top edge of the screen
        if (googleMap != null && googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel()
          && googleMap.getProjection().toScreenLocation(target).y < 0) {
          googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
        }
      } catch (IllegalStateException ignore) {
        // ignore
      }
    }

    @Override
    public void onCancel() {

    }
  }

  @Override
  public void onResume() {
    super.onResume();

    isActivityVisible = false;

    d.b.a.d.a.h.o<d.b.a.d.a.a.a_2> appUpdateInfoTask = appUpdateManager.a();
    appUpdateInfoTask.b(d.b.a.d.a.h.d_2.a, new UpdateSuccessListener(this));

    if (hasPendingRequests) {
      // The pending refresh is consumed only when there is something unread. Otherwise the flag
      // stays set for a later resume.
      if (mapController != null && mapController.getUnreadCount() > 0) {
        hasPendingRequests = false;
        mapController.refreshUnreadCount();
      }
    }

    boolean notificationsEnabled;
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= 26) {
      NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
      if (notificationManager != null) {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("com.albetia.smartbusroute4.2");
        // A missing channel counts as enabled. Only importance 0, which blocks the channel, counts
        // as disabled.
        notificationsEnabled = notificationChannel == null || notificationChannel.getImportance() != 0;
      } else {
        notificationsEnabled = true;
      }
    } else {
      c.h.b.q notificationManagerCompat = new c.h.b.q(this);
      if (sdkInt >= 24) {
        notificationsEnabled = notificationManagerCompat.b_4.areNotificationsEnabled();
      } else {
        // older releases only expose the notification app-op through reflection
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService("appops");
        ApplicationInfo applicationInfo = notificationManagerCompat.a.getApplicationInfo();
        String packageName = notificationManagerCompat.a.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        try {
          Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
          Class[] parameterTypes = new Class[3];
          parameterTypes[1] = parameterTypes[0] = int.class;
          parameterTypes[2] = String.class;
          // Reflection calls checkOpNoThrow(int op, int uid, String pkg) with the
          // OP_POST_NOTIFICATION constant. A result of 0 means allowed. Any other value counts as
          // notifications being off.
          notificationsEnabled = ((Integer) appOpsClass.getMethod("checkOpNoThrow", parameterTypes)
            .invoke(appOpsManager,
              Integer.valueOf(((Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class))
                .intValue()), Integer.valueOf(uid), packageName)).intValue() == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
          // Any reflection failure counts as enabled, so the blocking dialog is not shown when the
          // state cannot be read.
          notificationsEnabled = true;
        }
      }
    }

    // While notifications are off, the rest of onResume is skipped. A non-null dialogBuilder marks
    // the blocking dialog as already showing, so repeated resumes do not stack copies of it.
    if (!notificationsEnabled) {
      if (dialogBuilder == null) {
        k.a_2 builder = new k.a_2(this);
        builder.a.m = false;
        builder.d(com.albetia.smartbusroute4.R.string.warning_background_service_channel);
        builder.i(com.albetia.smartbusroute4.R.string.action_notification_settings, new NotificationSettingsListener(this));
        builder.g(com.albetia.smartbusroute4.R.string.action_quit, new QuitClickListener(this));

        dialogBuilder = builder.a();
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.show();
      }

      return;
    }

    // Once notifications are back on, the blocking dialog left from an earlier resume is closed
    // and its handle cleared.
    c.b.c.t dialog = dialogBuilder;
    if (dialog != null) {
      dialog.dismiss();
      dialogBuilder = null;
    }

    if (SettingsPrefs.isEldEnabled(this)) {
      boolean overlayPermissionGranted = MapUtils.canDrawOverlays(this);
      if (overlayPermissionGranted) {
        checkEldStatus();
      } else if (!isOverlayDialogShown) {
        isOverlayDialogShown = true;

        k.a_2 dlgBuilder = new k.a_2(this);
        dlgBuilder.a.m = false;
        dlgBuilder.d(com.albetia.smartbusroute4.R.string.permissions_overlay_hos);
        dlgBuilder.i(com.albetia.smartbusroute4.R.string.action_permission, new OverlayPermissionClickListener3(this));

        Dialog dialog2 = dlgBuilder.a();
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
      }
    } else {
      if (locationBinder != null) {
        locationBinder.setEldEnabled(false);
      }
    }

    // a preference stored with another type reads as its default
    boolean actionPanelEnabled = false;
    try {
      actionPanelEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_ACTION_PANEL", false);
    } catch (ClassCastException ignore) {
    }
    if (actionPanelEnabled) {
      if (!MapUtils.canDrawOverlays(this) && !isOverlayDialogShown) {
        isOverlayDialogShown = true;

        k.a_2 dlgBuilder = new k.a_2(this);
        dlgBuilder.a.m = false;
        dlgBuilder.d(com.albetia.smartbusroute4.R.string.permissions_overlay_volume);
        dlgBuilder.i(com.albetia.smartbusroute4.R.string.action_permission, new OverlayPermissionListener(this));

        Dialog dialog2 = dlgBuilder.a();
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
      }
    }

    boolean warnPoiEarlier = false;
    try {
      warnPoiEarlier = MapUtils.getAppPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false);
    } catch (ClassCastException ignore) {
    }
    // 10 miles or 7 miles, in meters
    poiWarnDistance = warnPoiEarlier ? 16093.0 : 11265.0;
    lastLocationTime2 = 0;

    boolean fullscreenNavPref = false;
    try {
      fullscreenNavPref = MapUtils.getAppPreferences(this).getBoolean("PREFS_FULLSCREEN_NAV", false);
    } catch (ClassCastException ignore) {
    }
    fullscreenNav = fullscreenNavPref;
    showZoomControls = SettingsPrefs.isZoomControlsEnabled(this);

    // The unread panel shows only when not tracking and at least one message is unread. The zoom
    // controls hide while tracking too.
    bottomPanel.setVisibility(!Application.isTrackingEnabled() && mapController != null && mapController.getUnreadCount() >= 1 ? View.VISIBLE : View.GONE);
    updatePendingReports();
    bottomPanel2.setVisibility(!Application.isTrackingEnabled() && showZoomControls ? View.VISIBLE : View.GONE);

    boolean autoZoom = true;
    try {
      autoZoom = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
    } catch (ClassCastException ignore) {
    }
    useAutoZoom = autoZoom;
    boolean autoZoomMore = false;
    try {
      autoZoomMore = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
    } catch (ClassCastException ignore) {
    }
    useAutoZoomMore = autoZoomMore;
    boolean autoZoomLess = false;
    try {
      autoZoomLess = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
    } catch (ClassCastException ignore) {
    }
    useAutoZoomLess = autoZoomLess;
    cameraLocked = SettingsPrefs.isNorthUp(this);


    boolean highWindsAlongRouteEnabled = SettingsPrefs.isHighWindsAlongRoute(this);
    int highWindsMinSpeedInt = SettingsPrefs.getHighWindsMinSpeedMph(this);
    int windGustsMinSpeedInt = SettingsPrefs.getWindGustsMinSpeedMph(this);
    // A change in either wind threshold since the last resume drops the cached markers3 and forces
    // a full refresh. Only a change in the along-route switch shows or hides markers instead.
    if (highWindsMinSpeedInt != lastScreenWidth || windGustsMinSpeedInt != lastScreenHeight) {
      if (mapController == null) {
        if (handler2 != null) {
          // mapController may not exist yet, so this task posts itself again every second until it
          // does. It stops only if handler2 becomes null.
          handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (mapController == null) {
                if (handler2 != null) {
                  handler2.postDelayed(this, 1000);
                }
              } else {
                mapController.markers3.clear();
                mapController.requestRefresh(true);
              }
            }
          }, 1000);
        }
      } else {
        mapController.markers3.clear();
        mapController.requestRefresh(true);
      }

    } else {
      if (highWindsEnabled != highWindsAlongRouteEnabled) {
        if (mapController == null) {
          if (handler2 != null) {
            // Retries every second until mapController exists, as in the threshold branch. It
            // captures the switch value read during this resume.
            handler2.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (mapController == null) {
                  if (handler2 != null) {
                    handler2.postDelayed(this, 1000);
                  }
                } else {
                  mapController.setMarkersVisible(highWindsAlongRouteEnabled);
                  if (highWindsAlongRouteEnabled) {
                    mapController.requestRefresh(false);
                  }
                }
              }
            }, 1000);
          }
        } else {
          mapController.setMarkersVisible(highWindsAlongRouteEnabled);
          if (highWindsAlongRouteEnabled) {
            mapController.requestRefresh(false);
          }
        }
      }
    }

    // The thresholds and the switch are stored only after the comparison above, so the next resume
    // reacts only to what changed in between. lastScreenWidth and lastScreenHeight hold the two
    // wind speeds here.
    lastScreenWidth = highWindsMinSpeedInt;
    lastScreenHeight = windGustsMinSpeedInt;
    highWindsEnabled = highWindsAlongRouteEnabled;

    // The TTS data check runs again when the engine is missing or the voice-language setting has
    // changed. isMapLoaded keeps the last seen voice-language flag for this comparison.
    if (SettingsPrefs.isTtsEnabled(this) && (TextToSpeechService.tts == null || isMapLoaded != SettingsPrefs.isVoiceLanguageSet(this))) {
      isMapLoaded = SettingsPrefs.isVoiceLanguageSet(this);
      // isTtsCheckStarted stops a second check from starting before the result for request 242
      // arrives. It is cleared when no activity can handle the check.
      if (!isTtsCheckStarted) {
        try {
          isTtsCheckStarted = true;
          startActivityForResult(new Intent().setAction("android.speech.tts.engine.CHECK_TTS_DATA"), 242);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
          isTtsCheckStarted = false;
        }
      }
    }

    boolean updateMap = false;

    boolean showSpeedLimitChanges = false;
    try {
      showSpeedLimitChanges = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
    } catch (ClassCastException ignore) {
    }
    // dataChanged tracks the last applied speed-limit-changes setting. Setting lastZoom to -1
    // makes the next zoom pass redraw even when the zoom itself has not moved.
    if (dataChanged != showSpeedLimitChanges) {
      boolean speedLimitChanges = false;
      try {
        speedLimitChanges = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
      } catch (ClassCastException ignore) {
      }
      dataChanged = speedLimitChanges;
      updateMap = true;
      lastZoom = -1;
    }

    if (circlesVisible != SettingsPrefs.isHourMarkersEnabled(this)) {
      circlesVisible = SettingsPrefs.isHourMarkersEnabled(this);
      updateMap = true;
      lastZoom = -1;
    }

    if (satelliteEnabled != SettingsPrefs.isTurnMarkersEnabled(this)) {
      satelliteEnabled = SettingsPrefs.isTurnMarkersEnabled(this);
      updateMap = true;
      lastZoom = -1;
    }

    // One delayed zoomCameraTask covers any number of changed display settings. It runs 500 ms
    // after resume.
    if (updateMap) {
      if (handler2 != null) handler2.postDelayed(zoomCameraTask, 500);
    }

    if (routePolyline != null) routePolyline.setColor(SettingsPrefs.getRouteColor1(this));

    ((GradientDrawable) routeLegendText.getCompoundDrawablesRelative()[0].mutate()).setColor(SettingsPrefs.getRouteColor1(this));

    updateNavMenu2();

    routePanel.setVisibility(!infocardFragment.isVisible() && PoiSettingsFragment.isPoiEnabled(this, 10000004, null) && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);

    if (locationBinder != null) {
      // Zero interval and zero distance ask the location service for updates as often as it can
      // give them.
      locationBinder.requestLocationUpdates(0L, 0L);

      if (Application.isTrackingEnabled()) {
        // While tracking, the bound route service gets the latest location right away. If it is
        // not bound yet, binding with BIND_AUTO_CREATE creates it.
        if (routeUpdateBinder != null) {
          Location location = locationBinder.getLocation();
          routeUpdateBinder.updateLocation(location);
          routeUpdateBinder.registerLocationReceiver();
        } else {
          bindService(new Intent(getApplicationContext(), RouteUpdateService.class), routeServiceConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }

    MapUtils.updateMarkerIcon(this, locationMarker, Application.isTrackingEnabled());

    boolean googleMapPois = true;
    try {
      googleMapPois = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
    } catch (ClassCastException ignore) {
    }
    showGoogleMapPois = googleMapPois;
    // mapPadding keeps the day/night mode value that is passed to applyNightMode.
    applyNightMode(mapPadding = SettingsPrefs.getDayNightMode(this));

    Intent i = getIntent();
    // A result of -1 leaves the intent data alone and skips the route check. Any other result
    // clears the data so a later resume does not handle the same URI again, and 0 also skips the
    // route check. Without a URI, the route check always runs.
    Uri uri = handleActionIntent(i);
    boolean uriHandled;
    if (uri != null) {
      int intentResult = handleIntentUri(uri);
      if (intentResult != -1) {
        uriHandled = intentResult != 0;
        i.setData(null);
      } else {
        uriHandled = false;
      }
    } else {
      uriHandled = true;
    }

    if (uriHandled) {
      Route route = RouteRepository.getInstance().getRoute();
      Vehicle vehicle = RouteRepository.getInstance().loadVehicle();
      if (route != null && vehicle != null) {
        int routeType = RouteSettingsFragment.getRouteType(this);
        boolean minimizeTolls = SettingsPrefs.isMinimizeTolls(this);
        boolean avoidTolls = SettingsPrefs.isAvoidTolls(this);
        boolean avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        boolean simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
        boolean windsAlertOn = GeoMath.isWindsAlertOn(this);
        boolean showAlternate = SettingsPrefs.isShowAlternateRoute(this);

        // route types 1, 2 and 21 use the default vehicle
        Vehicle selectedVehicle;
        // Every route type except 1, 2 and 21 uses the vehicle selected in settings.
        if (routeType != 1 && routeType != 2 && routeType != 21) {
          selectedVehicle = SettingsPrefs.getSelectedVehicle(this);
        } else {
          selectedVehicle = Vehicle.createDefault(0);
        }

        int maxSpeed = MapUtils.getSignedOffset(this);
        // The stored route is recalculated when any current setting differs from the values it was
        // built with, including the vehicle and the signed offset kept as maxSpeed.
        boolean pendingUpdate = routeType != route.routeType
          || minimizeTolls != route.minimizeTolls
          || avoidTolls != route.avoidTolls
          || avoidTunnels != route.avoidTunnels
          || simplifiedInstructions != route.simplifiedInstructions
          || windsAlertOn != route.dropAvoidPoints
          || showAlternate != route.showAlternate
          || !selectedVehicle.equals(vehicle)
          || maxSpeed != route.maxSpeed;

        if (pendingUpdate) {
          // Any queued calculation is cancelled first, so an older request cannot finish after
          // this one.
          RouteJobIntentService.cancel();

          Location loc = null;
          if (locationBinder != null) {
            loc = locationBinder.getLocation();
          }
          // use the route's start point when there is no location or the start is fixed
          TeltaVex startPlace = loc == null || route.preserveStart ? route.startPlace : new TeltaVex.Builder(loc).build();
          Route.Builder builder = new Route.Builder(route);
          builder.startPlace = startPlace;
          builder.setType(routeType);
          builder.setMinimizeTolls(minimizeTolls);
          // Avoiding tolls applies only when minimizing tolls is also on. With minimizeTolls
          // false, avoidTolls is always sent as false.
          builder.setAvoidTolls(minimizeTolls && avoidTolls);
          builder.avoidTunnels = avoidTunnels;
          builder.simplifiedInstructions = simplifiedInstructions;
          builder.dropAvoidPoints = windsAlertOn;
          builder.showAlternate = showAlternate;
          builder.maxSpeed = maxSpeed;
          Route route2 = builder.build();

          alertsPanel.setVisibility(View.GONE);

          scheduleEntranceSurvey(null);

          // speed and bearing are passed only with a location that starts the route
          Float speed = loc == null || route.preserveStart || !loc.hasSpeed() ? null : loc.getSpeed();
          Float bearing = loc == null || route.preserveStart || !loc.hasBearing() ? null : loc.getBearing();

          RouteJobIntentService.enqueueRoute(this, route2, selectedVehicle, speed, bearing, 3);
        }
      }
    }

    handleActivityResult();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE", activityResultBundle);
    outState.putBoolean("SAVED_STATE_ISUSERLOCATED", isUserLocated);
    outState.putBoolean("SAVED_STATE_ISINFOLLOWMODE", isInFollowMode);
    outState.putBoolean("SAVED_STATE_ISINFOCARDOPENED", infocardFragment.isVisible());
    // Pending reports are saved as false while pendingAlert is set.
    outState.putBoolean("SAVED_STATE_HASPENDINGREPORTS", pendingAlert == null && hasPendingReports);
    outState.putBoolean("SAVED_STATE_MAPPICKINGMODE", isMapPickingMode);
    outState.putParcelable("SAVED_STATE_MAPPICKINGGEOPLACE", pendingPlace);
    if (viaBundle != null) outState.putBundle("com.albetia.smartbusroute4.viaactivity.extra_via_bundle", viaBundle);
  }

  @Override
  public void onUserLeaveHint() {
    // Picture-in-picture needs API 26. Nothing happens once the activity is finishing.
    if (Build.VERSION.SDK_INT < 26 || MapUtils.isActivityFinished(this)) return;

    if (Application.isTrackingEnabled()) {
      boolean pictureInPictureEnabled = false;
      try {
        pictureInPictureEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
      } catch (ClassCastException ignore) {
      }

      if (pictureInPictureEnabled && !isNavPanelReady()) {
        try {
          // A 10:16 ratio gives a portrait window. The exception is thrown when the device or
          // activity cannot enter picture-in-picture.
          enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(10, 16)).build());
        } catch (IllegalStateException e) {
          // no support for picture in picture
        }
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Fullscreen flags are applied again each time the window regains focus while tracking.
    if (hasFocus && Application.isTrackingEnabled()) applyFullscreenFlags();
  }

  /**
   * Top padding is increased by the action bar height when the bar is showing. When all four
   * values are 0, the camera is saved first and restored afterwards, because changing padding
   * shifts the visible map centre.
   */
  public final void setMapPadding(int leftPadding, int topPadding, int rightPadding, int bottomPadding) {
    if (googleMap == null) {
      return;
    }

    CameraPosition position = null;
    if (leftPadding == 0 && topPadding == 0 && rightPadding == 0 && bottomPadding == 0) {
      position = googleMap.getCameraPosition();
    }

    // adjust for appbar size
    c.b.c.a_2 actionBar = getSupportActionBar();
    if (actionBar != null && actionBar.i()) {
      topPadding += actionBar.e();
    }

    googleMap.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

    // keep camera still
    if (position != null) {
      MapUtils.moveCamera(googleMap, position.target.latitude, position.target.longitude, position.bearing, position.tilt, position.zoom, true, true);
    }
  }
}
