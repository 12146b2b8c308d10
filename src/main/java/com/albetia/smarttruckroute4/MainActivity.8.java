package com.albetia.smarttruckroute4;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.RouteRepository;
import app.ui.AppSettingsClickListener;
import app.ui.FinishActivityClickListener;
import app.ui.FinishActivityOnClickListener;
import app.ui.ResetPendingClickListener;
import app.route.map.MapUtils;
import app.ui.overlay.MapOverlayController;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;
import app.util.MenuItemHelper;
import c.b.c.k;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ScrollingActivity implements NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener, c.h.b.a_2.b_2, NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {
    public ImageView headerImage;
    public long lastUpdateTime;
    public View footerView;
    public NavigationView navigationView;
    public View bottomPanel;
    public LocationUpdateService.LocationBinder locationBinder;
    public RouteUpdateService.RouteUpdateBinder routeUpdateBinder;
    public View bottomPanel2;
    public View routePanel;
    public View topPanel;
    public View middlePanel;
    public TextView statusText;
    public TextView etaText;
    public Route currentRoute;
    public Vehicle pendingVehicle;
    public View bottomPanel3;
    public Bundle viaBundle;
    public MapOverlayController mapController;
    public long nextDaylightCheckTime;
    public Marker locationMarker;
    public Marker startMarker;
    public boolean fullscreenNav;
    public Marker endMarker;
    public boolean exitPending;
    public TeltaVex pendingPlace;
    public MapScaleView mapScaleView;
    public boolean mapLoaded;
    public NavPanelFragment navPanelFragment;
    public View alertsPanel;
    public TextView infoText;
    public int statusBarColor;
    public TextView titleText;
    public boolean circlesVisible;
    public boolean isInFollowMode = false;
    public boolean permissionPromptPending = false;
    public boolean isMapPickingMode = false;

    // Zooms out step by step while the target point lies above the top of the screen.
    public class ZoomOutCallback implements GoogleMap.CancelableCallback {
        public final LatLng target;

        public ZoomOutCallback(LatLng target) {
            this.target = target;
        }

        @Override
        public void onFinish() {
            // The projection and camera calls can throw IllegalStateException while the map is not
            // ready. The exception is ignored, which ends the zoom-out chain.
            try {
                GoogleMap googleMap = MainActivity.this.googleMap;
                // The chain stops at minimum zoom or once the target is no longer above the top
                // edge (screen y is 0 or more). Each 100 ms zoomOut passes this same callback
                // again.
                if (googleMap != null && googleMap.getCameraPosition().zoom > MainActivity.this.googleMap.getMinZoomLevel()
                        && MainActivity.this.googleMap.getProjection().toScreenLocation(target).y < 0) {
                    MainActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                }
            } catch (IllegalStateException e) {}
        }

        @Override
        public void onCancel() {}
    }

    @Override
    public boolean removeViaPoint(TeltaVex place) {
        // The bound location service is used when available. Otherwise the last cached location is
        // used, which may be null.
        Location location;
        if (this.locationBinder == null) {
            location = Application.getLastLocation();
        } else {
            location = this.locationBinder.getLocation();
        }
        RouteRepository repository = RouteRepository.getInstance();
        Route route = repository.getRoute();
        Vehicle vehicle = repository.loadVehicle();
        if (route == null || vehicle == null) {
            return false;
        }
        MapUtils.setOrientationLocked(this, true);
        // The route restarts from the current position unless preserveStart is set or no location
        // is known. In those cases the old start is kept, and the speed and bearing below are null
        // as well.
        TeltaVex place1 = location != null && !route.preserveStart ? new TeltaVex.Builder(location).build() : route.startPlace;
        Route.Builder builder = new Route.Builder(route);
        builder.startPlace = place1;
        Iterator<TeltaVex> iterator = builder.viaPlaces.iterator();
        // Every via place with a matching placeId is removed, so duplicates are removed too. If
        // nothing matches, the route is still recalculated.
        while (iterator.hasNext()) {
            if (place.placeId.equals(iterator.next().placeId)) {
                iterator.remove();
            }
        }
        Route route1 = builder.build();
        // The current route and pending vehicle are cleared before the new calculation is queued.
        this.currentRoute = null;
        this.pendingVehicle = null;
        this.alertsPanel.setVisibility(8);
        scheduleEntranceSurvey(null);
        RouteJobIntentService.enqueueRoute(this, route1, vehicle, location != null && !route.preserveStart && location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null, location != null && !route.preserveStart && location.hasBearing() ? Float.valueOf(location.getBearing()) : null, 7);
        return true;
    }

    public final void applyFullscreenFlags() {
        if (!this.fullscreenNav) {
            return;
        }
        // Flag 512 lets the window extend past the screen. The value 5894 sets the system UI flags
        // for a fullscreen immersive layout with hidden navigation.
        getWindow().addFlags(512);
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public void onRadarStatus(int i) {
        if (!MapUtils.isActivityFinished(this)) {
            // Status 1 is handled as an overlay error: a warning is shown, and the weather
            // preference and layer are switched off so they are not retried.
            if (i == 1) {
                Toast.makeText(this, com.albetia.smartbusroute4.R.string.warning_error_showing_weather_overlay, 0).show();
                MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", false).apply();
                this.mapController.setWeatherEnabled(false);
            }
        }
    }

    public final void updateNavMenu() {
        Menu menu = this.navigationView.getMenu();
        // With a route, the route menu group is shown and each item's visibility follows the
        // settings. The high-wind item is checked from the saved preference.
        if (RouteRepository.getInstance().hasRoute()) {
            menu.setGroupVisible(com.albetia.smartbusroute4.R.id.action_nav_group_route, true);
            MenuItemHelper.setMenuItemEnabledAndVisible(this, com.albetia.smartbusroute4.R.id.action_nav_high_wind_alerts,
                    MenuItemHelper.setMenuItemEnabledAndVisible(this, com.albetia.smartbusroute4.R.id.action_nav_zoom_route,
                    MenuItemHelper.setMenuItemEnabledAndVisible(this, com.albetia.smartbusroute4.R.id.action_nav_route_via,
                    MenuItemHelper.setMenuItemEnabledAndVisible(this, com.albetia.smartbusroute4.R.id.action_nav_route_details,
                    menu.findItem(com.albetia.smartbusroute4.R.id.action_nav_route_details), menu,
                    com.albetia.smartbusroute4.R.id.action_nav_route_via), menu,
                    com.albetia.smartbusroute4.R.id.action_nav_zoom_route), menu,
                    com.albetia.smartbusroute4.R.id.action_nav_high_wind_alerts), menu,
                    com.albetia.smartbusroute4.R.id.action_nav_high_wind_alerts).setChecked(SettingsPrefs.isHighWindsAlongRoute(this));
            menu.findItem(com.albetia.smartbusroute4.R.id.action_nav_clear_route).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, com.albetia.smartbusroute4.R.id.action_nav_clear_route));
            this.navPanelFragment.clearNavPanel();
            return;
        }
        // Without a route, the route panels are hidden and the weather data for the route and map
        // is cleared.
        menu.setGroupVisible(com.albetia.smartbusroute4.R.id.action_nav_group_route, false);
        this.middlePanel.setVisibility(8);
        this.alertsPanel.setVisibility(8);
        WeatherGovJobIntentService.enqueueClearRouteAndMap(this);
    }

    @Override
    public boolean addViaPoints(TeltaVex[] teltaVexArr) {
        ArrayList list;
        int i = 0;
        // The first call seeds the bundle from the stored route's vias and destination. Later
        // calls append to the list already held in the bundle.
        if (this.viaBundle == null) {
            this.viaBundle = new Bundle();
            list = new ArrayList();
            Route route = RouteRepository.getInstance().getRoute();
            if (route != null) {
                if (route.hasViaPlaces()) {
                    list.addAll(route.getViaPlaces());
                }
                this.viaBundle.putParcelable("com.albetia.smartbusroute4.viaactivity.extra_via_destination", route.endPlace);
            }
            i = 1;
        } else {
            list = this.viaBundle.getParcelableArrayList("com.albetia.smartbusroute4.viaactivity.extra_via_list");
            if (list == null) {
                list = new ArrayList(teltaVexArr.length);
            }
        }
        Collections.addAll(list, teltaVexArr);
        // A list of at most 20 vias opens ViaActivity with request code 251, and the bundle is
        // cleared once it has been handed on.
        if (list.size() <= 20) {
            this.viaBundle.putParcelableArrayList("com.albetia.smartbusroute4.viaactivity.extra_via_list", list);
            startActivityForResult(new Intent(this, ViaActivity.class).putExtra("com.albetia.smartbusroute4.viaactivity.extra_via_bundle", this.viaBundle), 251);
            this.viaBundle = null;
            return true;
        }
        // Only a bundle created in this call is dropped when the limit is exceeded. A bundle that
        // existed before is kept.
        if (i != 0) {
            this.viaBundle = null;
        }
        k.a_2 builder = new k.a_2(this);
        builder.a.f = "The maximum number of Via points has been reached.";
        builder.i(17039370, null);
        builder.l();
        return false;
    }

    public final void beginRouteDisplay(TeltaVex teltaVex) {
        if (MapUtils.isActivityFinished(this)) {
            return;
        }
        this.pendingPlace = teltaVex;
        this.isMapPickingMode = true;
        this.isInFollowMode = false;
        this.topPanel.setVisibility(8);
        q();
        boolean isTrackingEnabled = Application.isTrackingEnabled();
        MapUtils.savedZoom = null;
        this.lastUpdateTime = 0;
        // Leaving tracking mode restores the status bar color (black when dim display is on),
        // shows the drawer header again and fades out the nav panel.
        if (isTrackingEnabled) {
            Application.setTrackingEnabled(false);
            setMapPadding(0, 0, 0, 0);
            boolean z = MapUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
            int color = z ? c.h.c.a_2.b(this, com.albetia.smartbusroute4.R.color.colorBlack) : this.statusBarColor;
            getWindow().setStatusBarColor(color);
            this.navigationView.c(0).setBackgroundResource(com.albetia.smartbusroute4.R.drawable.side_nav_bar);
            // A fragment transaction can throw IllegalStateException after the state has been
            // saved. The exception is logged and the rest of the display setup continues.
            try {
                exitImmersiveMode();
                c.m.b.q supportFragmentManager = getSupportFragmentManager();
                c.m.b.a_2 transaction = new c.m.b.a_2(supportFragmentManager);
                transaction.k(android.R.anim.fade_out, android.R.anim.fade_out);
                transaction.i(this.navPanelFragment);
                transaction.f();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Speech is stopped by speaking null.
            TextToSpeechService.speak(this, null, 0);
            if (routeServiceConnection.isBound) {
                routeUpdateBinder.getService().releaseResources();
            }
        } else {
            c.b.c.a_2 supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.g();
            }
        }
        this.statusText.setVisibility(0);
        this.etaText.setVisibility(0);
        this.alertsPanel.setVisibility(8);
        this.routePanel.setVisibility(8);
        this.bottomPanel.setVisibility(8);
        this.bottomPanel2.setVisibility(this.exitPending ? 0 : 8);
        this.middlePanel.setVisibility(8);
        MapUtils.updateMarkerIcon(this, this.locationMarker, Application.isTrackingEnabled());
        this.footerView.setVisibility(0);
        updateNavMenu2();
    }

    public final boolean isNavPanelReady() {
        // True only on API 26 or later, with a nav panel present, while in picture-in-picture.
        if (Build.VERSION.SDK_INT >= 26 && this.navPanelFragment != null) {
            return Application.isInPictureInPicture;
        }
        return false;
    }

    // Decides whether it is day at the given position and stores when to check again
    // (in 30 minutes, or just after the next sunrise or sunset if that comes sooner).
    public final boolean isDaylight(double lat, double lng, Long fallbackTime) {
        // Returns true for day, false for night, and always sets nextDaylightCheckTime to at most
        // 30 minutes ahead. With sunrise at 06:10 and the time 05:50, the 06:20 check is later
        // than sunrise, so the next check is set to 06:10 plus 500 ms.
        long currentTimeMillis = System.currentTimeMillis();
        long nextCheckTime = TimeUnit.MINUTES.toMillis(30L) + currentTimeMillis;
        Calendar currentCalendar = Calendar.getInstance();
        d.c.a.c.a_2 geoLocation = new d.c.a.c.a_2(lat, lng);
        TimeZone timeZone = currentCalendar.getTimeZone();
        d.c.a.b.a_2 astronomicalCalculator = new d.c.a.b.a_2(geoLocation, timeZone);
        d.c.a.a_2 zenith = d.c.a.a_2.b;
        // Both event times come from the same calculator and calendar for today. A null result
        // means that event does not happen that day, for example polar day or polar night.
        Calendar g = astronomicalCalculator.e(astronomicalCalculator.a(zenith, currentCalendar, true), currentCalendar);
        Calendar g2 = astronomicalCalculator.e(astronomicalCalculator.a(zenith, currentCalendar, false), currentCalendar);
        Long[] lArr = {g == null ? null : Long.valueOf(g.getTimeInMillis()), g2 == null ? null : Long.valueOf(g2.getTimeInMillis())};
        Long l = lArr[0];
        // When there is no first event, the code treats it as day and rechecks in 30 minutes.
        if (l == null) {
            this.nextDaylightCheckTime = nextCheckTime;
            return true;
        } else if (lArr[1] == null) {
            nextDaylightCheckTime = nextCheckTime;
            return false;
        } else if (l < lArr[1]) {
            if (currentTimeMillis < lArr[0]) {
                if (nextCheckTime < lArr[0]) {
                    nextDaylightCheckTime = nextCheckTime;
                } else {
                    nextDaylightCheckTime = lArr[0] + 500L;
                }
                return true;
            } else if (currentTimeMillis < lArr[1]) {
                if (nextCheckTime < lArr[1]) {
                    nextDaylightCheckTime = nextCheckTime;
                } else {
                    nextDaylightCheckTime = lArr[1] + 500L;
                }
                return false;
            } else if (fallbackTime == null) {
                return isDaylight(lat, lng, Long.valueOf(TimeUnit.DAYS.toMillis(1L) + currentTimeMillis));
            } else {
                this.nextDaylightCheckTime = nextCheckTime;
                return true;
            }
        } else if (lArr[1] < lArr[0]) {
            if (currentTimeMillis < lArr[1]) {
                if (nextCheckTime < lArr[1]) {
                    nextDaylightCheckTime = nextCheckTime;
                } else {
                    nextDaylightCheckTime = lArr[1] + 500L;
                }
                return false;
            } else if (currentTimeMillis < lArr[0]) {
                if (nextCheckTime < lArr[0]) {
                    nextDaylightCheckTime = nextCheckTime;
                } else {
                    nextDaylightCheckTime = lArr[0] + 500L;
                }
                return true;
            } else if (fallbackTime == null) {
                return isDaylight(lat, lng, Long.valueOf(TimeUnit.DAYS.toMillis(1L) + currentTimeMillis));
            } else {
                this.nextDaylightCheckTime = nextCheckTime;
            }
        }
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return getLayoutInflater().inflate(com.albetia.smartbusroute4.R.layout.content_empty_info_window, new LinearLayout(this), false);
    }

    public final void requestLocationPermission() {
        // The flag is set while a prompt may be open and is cleared at once if the permission is
        // already granted.
        this.permissionPromptPending = true;
        k.a_2 builder = new k.a_2(this);
        builder.a.m = false;
        if (c.h.c.a_2.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            this.permissionPromptPending = false;
            return;
        } else {
            // If a rationale should be shown, Retry resets the pending state. Otherwise the user
            // is sent to the app settings to grant the permission by hand.
            if (c.h.b.a_2.f(this, "android.permission.ACCESS_FINE_LOCATION")) {
                builder.d(com.albetia.smartbusroute4.R.string.permissions_location);
                builder.e(com.albetia.smartbusroute4.R.string.action_quit, new FinishActivityOnClickListener(this));
                builder.i(com.albetia.smartbusroute4.R.string.action_retry, new ResetPendingClickListener(this));
            } else {
                builder.d(com.albetia.smartbusroute4.R.string.permissions_location_manual);
                builder.e(com.albetia.smartbusroute4.R.string.action_quit, new FinishActivityClickListener(this));
                builder.i(com.albetia.smartbusroute4.R.string.action_retry, new AppSettingsClickListener(this));
            }
        }
        Dialog dialog = builder.a();
        // The dialog cannot be cancelled, so the user has to choose Quit or Retry.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onOverlayHidden() {
        if (!MapUtils.isActivityFinished(this)) {
            View bottomPanel3 = this.bottomPanel3;
            if (bottomPanel3 != null) {
                bottomPanel3.setVisibility(8);
            }
        }
    }
}
