package com.albetia.smarttruckroute4;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import app.common.base.util.IntentFactory;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.ui.NightModeRunnable;
import app.ui.OpenHelpRunnable;
import app.lib.ui.OpenSupportRunnable;
import app.lib.ui.RouteToRunnable;
import app.route.map.Favorite;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.lib.ui.settings.NightModePreferencesFragment;
import app.settings.SettingsPrefs;
import app.math.geo.GeoMath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends ScrollingActivity
        implements NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener,
        c.h.b.a_2.b_2, NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {

    public ImageView arrowImage;
    public StreetViewJobIntentService.StreetViewPosition streetViewBinder;
    public int lastScreenHeight;

    public LocationUpdateService.LocationBinder locationBinder;

    public Handler handler2;

    public View searchPanel;
    public View routePanel;
    public View topPanel;

    public Route currentRoute;
    public Vehicle pendingVehicle;
    public Bundle viaBundle;

    public GoogleMap googleMap;

    public Marker startMarker;
    public boolean dataChanged;
    public Marker endMarker;

    public boolean useAutoZoom;
    public boolean fullscreenNav;

    public Polyline alternatePolyline;
    public Polyline dashedPolyline;
    public boolean cameraLocked;
    public Polyline routePolyline2;
    public boolean showGoogleMapPois;

    public int mapPadding;

    public MapItemRegistry markerManager;

    public boolean darkMode;

    public MapScaleView scaleView;

    public boolean satelliteEnabled;

    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public View alertsPanel;

    public Point screenSize;

    public int statusBarColor;

    public TeltaVex selectedPlace;
    public View streetViewContainer;

    public float lastZoom = -1.0F;
    public boolean eldWarningShown = false;

    public final List<Polyline> polylines = new ArrayList<>();
    public boolean isInFollowMode = false;
    public boolean isUserLocated = false;
    public boolean permissionRequested = false;
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();
    public boolean started = false;
    public boolean isMapPickingMode = false;

    // Keeps zooming out until the target is no longer above the top edge of the screen
    public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {

        public final LatLng target;

        public CameraZoomOutCallback(LatLng target) {
            this.target = target;
        }

        @Override
        public void onFinish() {
            try {
                if (MainActivity.this.googleMap != null) {
                    // Zooming out stops at the map's minimum zoom level, so the callback cannot
                    // chain forever when the target can never come on screen.
                    if (MainActivity.this.googleMap.getCameraPosition().zoom > MainActivity.this.googleMap.getMinZoomLevel() &&
                            MainActivity.this.googleMap.getProjection().toScreenLocation(this.target).y < 0) {
                        // Passing this same callback chains the next step, so zooming continues
                        // one level per 100 ms animation until the target's screen y is no longer
                        // negative.
                        MainActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                    }
                }
            } catch (IllegalStateException e) {
            }

        }

        @Override
        public void onCancel() {
        }
    }

    public final Uri handleActionIntent(Intent intent) {
        String action = intent.getAction();
        // Each known action is consumed by clearing its action and data, so the same intent is not
        // acted on again; any other action falls through and its data is returned to the caller.
        if (action != null && !TextUtils.isEmpty(action)) {
            switch (action) {
                case "com.albetia.smartbusroute4.route_to":
                    if (this.handler2 != null) {
                        // The follow-up work is posted with a delay, 1.5 s here and 3.5 s for help
                        // and support. Without a handler it is dropped, but the intent is still
                        // cleared.
                        this.handler2.postDelayed(new RouteToRunnable(this), 1500L);
                    }

                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                case "com.albetia.smartbusroute4.help":
                    if (this.handler2 != null) {
                        this.handler2.postDelayed(new OpenHelpRunnable(this), 3500L);
                    }

                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                case "com.albetia.smartbusroute4.support":
                    if (this.handler2 != null) {
                        this.handler2.postDelayed(new OpenSupportRunnable(this), 3500L);
                    }

                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                default:
                    break;
            }
        }

        return intent.getData();
    }

    public final boolean handleSearchResult(Intent intent) {
        ActionBar supportActionBar;
        // A search counts as successful only when the forwarded result code equals 265; a missing
        // extra yields -1.
        boolean isSearchSuccessful = intent.getIntExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", -1) == 265;

        TeltaVex teltaVex = (TeltaVex) IntentFactory.readExtra(TeltaVex.class, intent, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        Favorite favorite = (Favorite) IntentFactory.readExtra(Favorite.class, intent, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT");
        TrulosLoad trulosLoad = (TrulosLoad) IntentFactory.readExtra(TrulosLoad.class, intent, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT");
        Bundle bundle = intent.getBundleExtra("com.albetia.smartbusroute4.viaactivity.extra_via_bundle");

        // A via bundle is kept even when the method later returns false because the map is not
        // ready.
        if (bundle != null) {
            this.viaBundle = bundle;
        }

        // Returns false while the map, the markers or the screen size are not ready, so the caller
        // can retry the same intent later.
        if (this.screenSize == null || this.googleMap == null || this.startMarker == null || this.endMarker == null) {
            return false;
        }

        setNavigationMode(false);

        supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.g();
        }

        // In landscape the whole width is used as left padding; in portrait the whole height is
        // used as top padding.
        if (this.screenSize.x > this.screenSize.y) {
            this.setMapPadding(this.screenSize.x, 0, 0, 0);
        } else {
            this.setMapPadding(0, this.screenSize.y, 0, 0);
        }

        // Animate out search panel
        MapUtils.fadeOut(searchPanel);
        routePanel.setVisibility(View.GONE);
        alertsPanel.setVisibility(View.GONE);

        if (trulosLoad != null) {

            // hide markers
            LatLng latLng = MapUtils.toLatLng(trulosLoad.origin.position);
            // For a load, both markers are moved to its origin but hidden; the infocard shows the
            // load instead.
            this.startMarker.setVisible(false);
            this.startMarker.setPosition(latLng);
            this.endMarker.setVisible(false);
            this.endMarker.setPosition(latLng);

            this.infocardFragment.reset();

            if (isSearchSuccessful) {
                this.infocardFragment.fromSearch = true;
            }

            this.infocardFragment.showTrulosLoad(trulosLoad);

            MapUtils.moveCamera(
                    googleMap,
                    latLng.latitude,
                    latLng.longitude,
                    0.0f,
                    0.0f,
                    -2.0f,
                    true,
                    true
            );

        }
        else if (teltaVex != null) {

            LatLng latLng = MapUtils.toLatLng(teltaVex.position);

            this.startMarker.setPosition(latLng);
            this.endMarker.setPosition(latLng);

            // Reset Infocard
            this.infocardFragment.reset();

            if (isSearchSuccessful) {
                this.infocardFragment.fromSearch = true;
            }

            // if has custom name
            if (!TextUtils.isEmpty(teltaVex.name)) {

                // This poi result has amenities
                PoiAmenities poiAmenities = intent.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_AMENITIES_RESULT");

                // This poi result includes a Resource Id for the specific Poi type
                final int resId = intent.getIntExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);

                // Update endMarker icon for poi result
                if (resId != 0) {
                    endMarker.setIcon(MapUtils.getMarkerDescriptor(this, resId, 48, 48, null));
                    // This poi icon is anchored at its bottom centre; every other poi icon is
                    // anchored at its centre.
                    if (resId == R.drawable.poi_10000001) {
                        endMarker.setAnchor(0.5f, 1.0f);
                    } else {
                        endMarker.setAnchor(0.5f, 0.5f);
                    }
                    endMarker.setVisible(true);
                }

                // For this poi type, amenities are never passed to the infocard, even when the
                // intent carries them.
                if (resId == R.drawable.poi_10000005) {
                    this.infocardFragment.showPlace(teltaVex, null, resId);
                }
                else {

                    // display poi info with its amenities
                    this.infocardFragment.showPlace(teltaVex, poiAmenities, resId);
                }
            }
            else {

                final int resId = intent.getIntExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);

                // Road closures and that same poi type show through showPlace with both markers
                // hidden; other unnamed places show a marker only when showPlaceInfo succeeds.
                if (resId != R.drawable.poi_road_closure && resId != R.drawable.poi_10000005) {
                    if (this.infocardFragment.showPlaceInfo(teltaVex, favorite)) {
                        endMarker.setVisible(false);
                        // The start marker stays hidden when the result is a favourite.
                        startMarker.setVisible(favorite == null);
                        startMarker.showInfoWindow();
                    }
                } else {
                    this.infocardFragment.showPlace(teltaVex, null, resId);
                    endMarker.setVisible(false);
                    startMarker.setVisible(false);
                    startMarker.showInfoWindow();
                }
            }

            // Animated move camera to new location
            MapUtils.moveCamera(
                    googleMap,
                    teltaVex.position.latitude,
                    teltaVex.position.longitude,
                    0.0f,
                    0.0f,
                    -2.0f,
                    true,
                    true
            );
        } else {
            // Returns true without moving the camera or showing the infocard when the intent
            // carries neither a place nor a load.
            return true;
        }

        // The infocard is shown with a fade only when it is not visible yet. A state exception
        // from committing the transaction is logged, and the method still returns true.
        if (!this.infocardFragment.isVisible()) {
            try {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                c.m.b.a_2 transaction = new c.m.b.a_2(fragmentManager);
                transaction.k(android.R.anim.fade_in, android.R.anim.fade_in);
                transaction.m(this.infocardFragment);
                transaction.e();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean showStreetViewForPlacemark(Placemark placemark) {

        // The selection and street view binder are cleared before the checks, so they are reset
        // even when street view is not shown.
        this.selectedPlace = null;
        this.streetViewBinder = null;

        if (MapUtils.isActivityFinished(this) || !SettingsPrefs.isStreetViewEnabled(this)) {
            return false;
        }

        // The arrow image is hidden and cleared until the new street view image is delivered.
        this.arrowImage.setVisibility(View.INVISIBLE);
        this.streetViewContainer.setVisibility(View.VISIBLE);
        this.arrowImage.setImageDrawable(null);

        StreetViewJobIntentService.enqueuePlacemarkImage(MainActivity.this, placemark, 160, 90, false, GeoMath.getStreetViewOption(this), 260L);
        return true;
    }

    public final void requestLocationPermission2() {

        // prevent multiple prompts
        if (permissionRequested) return;

        // ask for gps permissions if needed
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            permissionRequested = true;

            c.h.b.a_2.e(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    245);
        }
    }

    @Override
    public boolean rerouteFromPlacemark(Placemark placemark) {

        // Only placemarks of type 12 that carry a place can trigger a reroute.
        if (placemark.type == 12 && placemark.teltaVex != null) {

            // get last known location
            Location loc = locationBinder == null
                    ? Application.getLastLocation()
                    : locationBinder.getLocation();

            // Get current route and vehicle profile
            final RouteRepository routeHelper = RouteRepository.getInstance2();
            Route currentRoute = routeHelper.getRoute();
            Vehicle currentVehicle = routeHelper.loadVehicle();

            if (currentRoute == null || currentVehicle == null) {
                return false;
            }

            MapUtils.setOrientationLocked(
                    MainActivity.this,
                    true
            );

            TeltaVex newStart;
            // A route marked preserveStart keeps its original start, and so does any route when no
            // location is known; otherwise the route restarts from the current location.
            if (loc == null || currentRoute.preserveStart) {
                newStart = currentRoute.startPlace;
            } else {
                newStart = new TeltaVex.Builder(loc).build();
            }

            Route.Builder routeBuilder = new Route.Builder(currentRoute);
            routeBuilder.startPlace = newStart;
            // The tapped via place is removed from the rebuilt route.
            routeBuilder.removeViaPlace(placemark.teltaVex);

            Route updatedRoute = routeBuilder.build();

            // Reset current route
            this.currentRoute = null;
            this.pendingVehicle = null;

            this.alertsPanel.setVisibility(View.GONE);

            this.scheduleEntranceSurvey(null);

            // enqueue Routing Service
            RouteJobIntentService.enqueueRoute(
                    MainActivity.this,
                    updatedRoute,
                    currentVehicle,
                    loc != null && (!currentRoute.preserveStart && loc.hasSpeed())
                            ? Float.valueOf(loc.getSpeed())
                            : null,
                    loc != null && (!currentRoute.preserveStart && loc.hasBearing())
                            ? Float.valueOf(loc.getBearing())
                            : null,
                    5
            );

            return true;
        }

        return false;
    }

    public final void applyNightMode(int darkModeEnabled) {
        boolean nightMapOnly = false;
        boolean isNight;

        // A value of 1 forces day and 2 forces night. Any other value follows day or night at the
        // last known location, keeping the previous mode when no location is known.
        if (darkModeEnabled != 1) {
            if (darkModeEnabled != 2) {
                Location lastLocation = Application.getLastLocation();
                isNight = lastLocation == null
                        ? darkMode
                        : this.isNightAt(lastLocation.getLatitude(), lastLocation.getLongitude(), null);
            } else {
                isNight = true;
            }
        } else {
            isNight = false;
        }
        darkMode = isNight;

        // Above API 23 the mode is applied through the global night mode setting, forced to day
        // when only the map should be dark. Older versions post a runnable after 250 ms instead.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // static reads whose values are unused
            CharacterStyle spanStyle = SettingsPrefs.spanStyle;
            int nightModeOption = NightModePreferencesFragment.nightModeOption;
            try {
                nightMapOnly = MapUtils.getAppPreferences(this).getBoolean("PREFS_NIGHT_MAP_ONLY", false);
            } catch (ClassCastException ignored) {
            }
            if (nightMapOnly) {
                c.b.c.n.A(1);
            } else {
                c.b.c.n.A(!darkMode ? 1 : 2);
            }

        } else if (this.handler2 != null) {
            this.handler2.postDelayed(new NightModeRunnable(this), 250L);
        }

        navPanelFragment.useDarkText = darkMode;

        if (googleMap != null) {
            // The standard style, or the night style when dark, is used only when map pois are
            // enabled and the pois preference is on; otherwise a no-poi style is loaded.
            if (showGoogleMapPois && MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_POIS", true)) {
                googleMap.setMapStyle(darkMode ? MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_night) : null);
            } else {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, darkMode ? R.raw.map_style_night_no_pois : R.raw.map_style_no_pois));
            }
        }

        // While tracking is enabled the status bar colour is left as it is.
        if (!Application.isTrackingEnabled()) {
            getWindow().setStatusBarColor(darkMode ? ContextCompat.getColor(this, R.color.colorBlack) : this.statusBarColor);
        }

        // The scale bar is drawn white on dark or satellite maps and black otherwise.
        scaleView.setColor(darkMode||satelliteEnabled ? 0xFFFFFFFF : 0xFF000000);
        scaleView.invalidate();
    }

    @Override
    public void onPanelHeightChanged(int height) {
        // Padding is adjusted only while tracking runs and the camera is not locked; otherwise the
        // current map padding is left unchanged.
        if (cameraLocked || !Application.isTrackingEnabled()) {
            return;
        }

        if (screenSize == null) {
            if ((handler2 != null)) {
                handler2.postDelayed(new Runnable() {

                    public long delayMillis = 1000L;

                    @Override
                    public void run() {
                        // The runnable can run after the activity is gone or tracking has been
                        // switched off, so both are checked again before any padding is touched.
                        if (MapUtils.isActivityFinished(MainActivity.this) || !Application.isTrackingEnabled()) {
                            return;
                        }

                        if (screenSize == null) {
                            // reschedule while screenSize is null
                            delayMillis = Math.round((double) delayMillis * 1.5);
                            if (handler2 != null) {
                                handler2.postDelayed(this, delayMillis);
                            }
                            return;
                        }

                        // Check route for padding
                        int routePadding = 0;
                        final Route route = RouteRepository.getInstance2().getRoute();
                        if (route != null) {
                            int viaPadding;
                            if (route.hasViaPlaces()) {
                                View viaPanel = navPanelFragment.viaPanel;
                                // Via panel width counts only while that panel is visible, and
                                // only when the route has via places. It is added to the
                                // destination panel width, so with a 200 px destination panel and
                                // a 120 px via panel the side padding becomes 320.
                                viaPadding = (viaPanel != null && viaPanel.getVisibility() == View.VISIBLE ? navPanelFragment.viaPanelWidth : 0) + 0;
                            } else {
                                viaPadding = 0;
                            }
                            View destinationPanel = navPanelFragment.destinationPanel;
                            if (destinationPanel != null && destinationPanel.getVisibility() == View.VISIBLE) {
                                routePadding = navPanelFragment.destinationPanelWidth;
                            }
                            routePadding += viaPadding;
                        }

                        setMapPadding(
                                routePadding,
                                screenSize.y / 3 + screenSize.y,
                                routePadding,
                                navPanelFragment.getInstructionHeight()
                        );

                    }
                }, 1000L);
            }
            return;
        }

        int instructionPanelHeight = navPanelFragment.getInstructionHeight();

        // if instruction panel is full hide
        if (instructionPanelHeight == 0) {
            // Check height for padding
            int screenHeight = getWindow().getDecorView().getHeight();
            int instructionHeight = navPanelFragment.instructionView != null ? navPanelFragment.instructionView.getHeight() : 0;

            setMapPadding(
                    0,
                    instructionHeight + (int) ((float) (screenHeight - instructionHeight) * 0.3333F),
                    0,
                    0
            );

            return;
        }

        // Check route for padding
        int routePadding = 0;
        final Route route = RouteRepository.getInstance2().getRoute();
        if (route != null) {
            int viaPadding;
            if (route.hasViaPlaces()) {
                View viaPanel = navPanelFragment.viaPanel;
                viaPadding = (viaPanel != null && viaPanel.getVisibility() == View.VISIBLE ? navPanelFragment.viaPanelWidth : 0) + 0;
            } else {
                viaPadding = 0;
            }
            View destinationPanel = navPanelFragment.destinationPanel;
            if (destinationPanel != null && destinationPanel.getVisibility() == View.VISIBLE) {
                routePadding = navPanelFragment.destinationPanelWidth;
            }
            routePadding += viaPadding;
        }

        setMapPadding(
                routePadding,
                screenSize.y / 3 + screenSize.y,
                routePadding,
                instructionPanelHeight
        );
    }

    public final void setNavigationMode(boolean enableNavigationMode) {

        // The navigation state is left untouched while the user is picking a point on the map.
        if (isMapPickingMode) return;

        this.isInFollowMode = enableNavigationMode;

        // Update UI for Navigation or NonNavigation
        topPanel.setVisibility((enableNavigationMode || MapUtils.isLocationDisabled(this)) ? View.GONE : View.VISIBLE);

        if (isInFollowMode) {

            isGpsActive();

            if (isUserLocated) {
                if (locationBinder == null) {
                    return;
                }

                // retrieve last known location
                Location loc = locationBinder.getLocation();
                if (loc == null) {
                    return;
                }

                // Apply current zoom
                MapUtils.moveCamera(
                        googleMap,
                        loc.getLatitude(),
                        loc.getLongitude(),
                        0.0f,
                        0.0f,
                        this.useAutoZoom ? Float.valueOf(-2.0F) : null,
                        true,
                        true
                );
            }
        } else if (RouteRepository.getInstance2().hasRoute()) {
           updateNavigationMode(false, false);
        }
    }
}
