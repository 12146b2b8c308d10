package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import c.b.c.k;
import c.m.b.y;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.billing.MessageDialog;
import app.billing.RouteMapFragment;
import app.billing.RoutePoint;
import app.billing.ScrollingActivity;
import app.lookup.CheckBoxDialogHelper;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ScrollingActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        RouteMapFragment.MapFragmentListener,
        UnreadMessagesFragment.UnreadListener,
        WeatherLayerMapFragment.OverlayListener,
        c.h.b.a_2.b_2,
        NavPanelFragment.NavPanelListener,
        InfocardFragment.InfocardListener {

    public MapFragmentConstants mapController;
    public GoogleMap googleMap;
    public boolean isMapLoaded;
    public boolean satelliteEnabled;
    public boolean terrainEnabled;
    public int brightnessMode;
    public Marker locationMarker;
    public Circle accuracyCircle;
    public Marker startMarker;
    public Marker endMarker;
    public MapItemRegistry markerManager;
    public Point screenSize;
    public long lastUpdateTime;
    public int mapRotation;
    public boolean exitPending;
    public boolean hasPendingRequests;
    public boolean fullscreenNav;
    public Handler handler2;
    public View compassView;
    public View alertsPanel;
    public View routePanel;
    public View searchBar;
    public DrawerLayout drawerLayout;
    public c.b.c.c_2 drawerToggle;
    public NavigationView navigationView;
    public ImageView mapTypeButton;
    public TextView statusText;
    public TextView etaText2;
    public TextView addressText;
    public TextView addressDestinationText;
    public TextView distanceText;
    public View dataDisabledContainer;
    public View streetViewContainer;
    public MapScaleView scaleView;
    public View middlePanel;
    public k dialogBuilder;
    public MessageDialog progressDialog;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public TeltaVex pendingPlace;
    public LocationUpdateService.LocalBinder locationBinder;
    public boolean dataChanged = false;
    public final SparseArray<Bundle> savedFragmentStates = new SparseArray<>();
    public final List<Polyline> polylines = new ArrayList<>();

    public CheckBoxDialogHelper pendingAlert = null;
    public boolean isMapPickingMode = false;
    public boolean busy;

    @Override
    public void onDestroy() {
        // Drops every pending callback, including the screen-size retry chain posted from
        // onMapReady. handler2 is nulled so that any run already in flight does not repost itself.
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
            handler2 = null;
        }

        // Unregister the broadcast receiver
        c.r.a.a_2.a(this).d(mainReceiver);

        // Disconnect from location service
        if (locationServiceConnection.bound) {
            // A connection can be marked bound before the binder is delivered, so locationBinder
            // may still be null here. The connection is unbound either way.
            if (locationBinder != null) {
                locationBinder.service.stopUpdates();
            }
            unbindService(locationServiceConnection);
        }

        if (routeServiceConnection.bound) {
            unbindService(routeServiceConnection);
        }

        TextToSpeechService.stopRecording(this, true);

        c.q.a.a_2.c(this).a(8);
        c.q.a.a_2.c(this).a(9);

        // Stop the services when the activity is finishing
        if (isFinishing()) {
            // Clear the saved navigation state
            MapUtils.getAppPreferences(this).edit().remove("PREFS_LAST_NAVIGATE_STATE").apply();

            Context appContext = getApplicationContext();
            stopService(new Intent(appContext, TextToSpeechService.class));
            stopService(new Intent(appContext, LocationUpdateService.class));
            stopService(new Intent(appContext, RouteUpdateService.class));

            // Clear current route
            drawRoute(null, null, true);

            Application.setCurrentTeltaVex(null, 0L);

            Application.setLastSyncTime(0L);
            Application.setTrackingEnabled(false);
            Application.setLastLocation(null);

            // These flags are shared with other threads, so each write holds the same lock that
            // their readers use. Both are set back to their startup values so the next launch
            // begins fresh.
            synchronized (Application.autoUpdateLock) {
                Application.autoUpdateEnabled = true;
            }

            synchronized (Application.genericLock) {
                Application.startupPending = true;
            }
        } else {
            // Clear the drawn route
            drawRoute(null, null, false);
        }

        if (dialogBuilder != null) {
            dialogBuilder.dismiss();
            dialogBuilder = null;
        }

        if (pendingAlert != null) {
            pendingAlert.dialog.dismiss();
            pendingAlert = null;
        }

        savedFragmentStates.clear();

        if (googleMap != null) {
            googleMap = null;
        }

        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }

        if (endMarker != null) {

            endMarker.remove();
            endMarker = null;
        }

        if (accuracyCircle != null) {
            accuracyCircle.remove();
            accuracyCircle = null;
        }

        // The toggle is only unregistered when it was created. The code assumes drawerLayout was
        // set whenever drawerToggle is non-null.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The speak action is hidden on devices with no recognition service, so it can never
        // launch a recognizer that is absent.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            menu.findItem(R.id.action_speak).setVisible(false);
        }

        return true;
    }

    @Override
    public void onMapClick(LatLng location) {
        // While tracking in full-screen navigation, a tap on the map acts as Back, leaving the
        // full-screen view.
        if (Application.isTrackingEnabled() && SettingsPrefs.isFullScreenNavActive(this)) {
            onBackPressed();
        }
    }

    @Override
    public void onMapLongClick(LatLng location) {
        // Long-press selection is suppressed while picking on the map, so the pick flow cannot be
        // interrupted by a second selection.
        if (!isMapPickingMode) {
            selectLocation(location);
        }
    }

    /**
     * Restores the map options from preferences, creates the reusable markers and circle, redraws
     * any stored route, and then restores whichever view was active: the infocard or navigation.
     * The location service is bound last, after the markers it updates exist.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        googleMap.setIndoorEnabled(false);

        int padding = 0;
        setMapPadding(padding, padding, padding, padding);

        final Menu menu = navigationView.getMenu();

        SharedPreferences prefs = MapUtils.getAppPreferences(this);
        boolean isBuildingsEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
        googleMap.setBuildingsEnabled(isBuildingsEnabled);
        menu.findItem(R.id.action_nav_buildings).setChecked(isBuildingsEnabled);

        boolean isPoiEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true);
        menu.findItem(R.id.action_nav_poi).setChecked(isPoiEnabled);

        satelliteEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);

        // Satellite takes precedence: when it is on, terrain is forced off and its stored
        // preference is not read. The type button always offers the other mode, so it shows the
        // default icon in satellite view and the satellite icon otherwise.
        if (satelliteEnabled) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            menu.findItem(R.id.action_nav_satellite).setChecked(satelliteEnabled);
            navPanelFragment.setSatelliteView(satelliteEnabled);
            terrainEnabled = false;
            menu.findItem(R.id.action_nav_terrain).setChecked(terrainEnabled);

            mapTypeButton.setImageResource(R.mipmap.ic_map_default);
        } else {
            terrainEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
            if (terrainEnabled) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                menu.findItem(R.id.action_nav_terrain).setChecked(terrainEnabled);
                navPanelFragment.setSatelliteView(false);
                menu.findItem(R.id.action_nav_satellite).setChecked(false);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                menu.findItem(R.id.action_nav_satellite).setChecked(false);
                menu.findItem(R.id.action_nav_terrain).setChecked(false);
                navPanelFragment.setSatelliteView(false);
            }

            mapTypeButton.setImageResource(R.mipmap.ic_map_sat);
        }

        boolean isTrafficEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        googleMap.setTrafficEnabled(isTrafficEnabled);
        menu.findItem(R.id.action_nav_traffic).setChecked(isTrafficEnabled);

        // mapController may not exist yet when the map becomes ready, so every use of it is
        // guarded.
        if (mapController != null) {
            if (isTrafficEnabled)
            {
                mapController.clearRestrictions();
            }
        }

        boolean isWeatherEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
        menu.findItem(R.id.action_nav_weather).setChecked(isWeatherEnabled);

        if (mapController != null) {
            mapController.setWeatherEnabled(isWeatherEnabled);
        }

        applyNightMode(brightnessMode);

        // Show the current brightness mode (0 auto, 1 day, 2 night) in the menu
        if (brightnessMode == 0) {
            MenuItem brightnessItem = menu.findItem(R.id.action_nav_brightness);
            brightnessItem.setTitle(R.string.action_nav_brightness_auto);
            brightnessItem.setIcon(R.drawable.vec_ic_brightness_auto);
        } else if (brightnessMode == 1) {
            MenuItem brightnessItem = menu.findItem(R.id.action_nav_brightness);
            brightnessItem.setTitle(R.string.action_nav_brightness_day);
            brightnessItem.setIcon(R.drawable.vec_ic_brightness_day);
        } else if (brightnessMode == 2) {
            MenuItem brightnessItem = menu.findItem(R.id.action_nav_brightness);
            brightnessItem.setTitle(R.string.action_nav_brightness_night);
            brightnessItem.setIcon(R.drawable.vec_ic_brightness_night);
        }

        // Add an empty marker to replace as needed

        LatLng noPoint = new LatLng(0.0, 0.0);
        int markerSize = 48;
        MarkerOptions defaultMarkerOptions = new MarkerOptions()
                .position(noPoint)
                .anchor(0.5f, 0.5f)
                .alpha(0.8f)
                .draggable(false)
                .zIndex(100.0f)
                .visible(false);

        // zIndex 100 keeps the location marker above the route overlays. The accuracy circle sits
        // at zIndex 11.
        this.locationMarker = googleMap.addMarker(defaultMarkerOptions);

        boolean isReseenceMode = Application.isTrackingEnabled();
        MapUtils.updateMarkerIcon(this, this.locationMarker, isReseenceMode);

        startMarker = googleMap.addMarker(new MarkerOptions()
                .position(noPoint)
                .icon(MapUtils.getMarkerDescriptor(this, R.drawable.vec_map_arrow_place, 36, 36, null))
                .anchor(0.5f, 1.0f)
                .flat(false)
                .draggable(false)
                .visible(false));

        endMarker = googleMap.addMarker(new MarkerOptions()
                .position(noPoint)
                .icon(MapUtils.getMarkerDescriptor(this, R.drawable.vec_poi, markerSize, markerSize, null))
                .anchor(0.5f, 0.5f)
                .alpha(0.9f)
                .draggable(false)
                .flat(false)
                .visible(false));

        accuracyCircle = googleMap.addCircle(new CircleOptions()
                .center(noPoint)
                .zIndex(11.0f)
                .fillColor(c.h.c.a_2.b(this, R.color.colorAccuracyCircleFill))
                .strokeColor(c.h.c.a_2.b(this, R.color.colorAccuracyCircleStroke))
                .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)
                .radius(0.0)
                .visible(false));

        RouteRepository repo = RouteRepository.getInstance();
        Route route = repo.getRoute();

        if (route != null) {
            drawRoute(repo.getRouteShapes(), repo.findPrimaryShapeId(), false);
            drawSecondaryRoute(repo.getAlternateRouteShapes(), repo.findSecondaryShapeId());
            showRoutePoints(repo.getAllPlacemarks(), route.endPlace);
            showAvoidPlaces(route.getAvoidPlaces());
            // The argument 60 is passed to the sampler to place the hour markers along the route
            // shape.
            showHourMarkers(repo.sampleShapePoints(60));
            showSpeedLimitMarkers(repo.loadPlacemarkPoints());
        }

        updateNavMenu();

        // Restores an open infocard after recreation. This path needs screenSize, because the
        // padding below covers the whole screen width or height.
        if (infocardFragment.isVisible() && screenSize != null) {
            LatLon latLon = infocardFragment.getLocation();
            if (latLon != null) {
                setNavigationMode(false);
                final c.b.c.a_2 actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.g();
                }

                // In landscape, the left padding is the full width; in portrait, the top padding
                // is the full height. This moves the map's visible center to where the infocard
                // leaves room.
                if (screenSize.x > screenSize.y) {
                    setMapPadding(screenSize.x, 0, 0, 0);
                } else {
                    setMapPadding(0, screenSize.y, 0, 0);
                }

                LatLng pt = MapUtils.toLatLng(latLon);
                startMarker.setPosition(pt);
                endMarker.setPosition(pt);

                MapUtils.fadeOut(searchBar);

                // Hide our panels if visible
                routePanel.setVisibility(View.GONE);
                alertsPanel.setVisibility(View.GONE);

                int iconResId = infocardFragment.getIconRes();
                // Road closures never use an info window. Other places either show the info window
                // on startMarker, or show endMarker with their own icon. An icon id of 0 shows
                // neither marker.
                if (iconResId != R.drawable.poi_road_closure && infocardFragment.isInfoWindowEnabled()) {
                    endMarker.setVisible(false);
                    startMarker.setVisible(true);
                    startMarker.showInfoWindow();
                } else if (iconResId != 0) {
                    if (iconResId == R.drawable.poi_road_closure) {
                        endMarker.setVisible(false);
                    } else {
                        endMarker.setIcon(MapUtils.getMarkerDescriptor(this, iconResId, markerSize, markerSize, null));
                        // This icon is drawn as a pin, so it is anchored at its bottom center.
                        // Other icons are anchored at their center.
                        if (iconResId == R.drawable.poi_10000001) {
                            endMarker.setAnchor(0.5f, 1.0f);
                        } else {
                            endMarker.setAnchor(0.5f, 0.5f);
                        }

                        endMarker.setVisible(true);
                    }
                }

                // -2.0f is passed as the zoom argument and is interpreted by MapUtils.moveCamera.
                MapUtils.moveCamera(this.googleMap, latLon.latitude, latLon.longitude, 0.0f, 0.0f, -2.0f, true, true);
            }
        } else if (Application.isTrackingEnabled()) {
            if (screenSize == null) {
                if (handler2 != null) {
                    // Retry with a growing delay until the screen size is known
                    handler2.postDelayed(new Runnable() {
                        // Per-instance backoff state. The first run happens after the 1000 ms
                        // posted below; each retry reposts this same Runnable with the grown
                        // delay.
                        public long delay = 1000;

                        @Override
                        public void run() {
                            // onDestroy clears handler2's queue, but a run that is already in
                            // progress can still reach here, so the activity state is checked
                            // before the views are touched.
                            if (MapUtils.isActivityFinished(MainActivity.this)) {
                                return;
                            }

                            if (screenSize == null) {
                                delay = Math.round(delay * 1.5);
                                if (handler2 != null) {
                                    handler2.postDelayed(this, delay);
                                }
                            } else if (Application.isTrackingEnabled()) {
                                c.b.c.a_2 actionBar = getSupportActionBar();
                                if (actionBar != null) {
                                    actionBar.g();
                                }
                                showNavPanel();
                            }
                        }
                    }, 1000);
                }
            } else {
                final c.b.c.a_2 actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.g();
                }

                showNavPanel();
            }
        }

        // The status and ETA texts are hidden during tracking; the navigation panel takes their
        // place.
        statusText.setVisibility((Application.isTrackingEnabled()) ? View.GONE : View.VISIBLE);
        etaText2.setVisibility((Application.isTrackingEnabled()) ? View.GONE : View.VISIBLE);

        if (isMapPickingMode) {
            beginRouteDisplay(pendingPlace);
        }

        bindLocationService();
    }

    /**
     * Always consumes the click on an infocard path or on the activity's own markers, which
     * suppresses the map's default info-window behaviour. It returns false only for markers it
     * does not know.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Ignore marker clicks until the screen size is known or while picking on the map
        if (screenSize == null || isMapPickingMode) {
            return true;
        }

        String id = marker.getId();
        LatLng latLon = null;

        TeltaVex place;
        Placemark alert;

        MapItem pin = markerManager.get(id);
        if (pin != null) {
            if ((alert = pin.getPoint()) != null) {
                latLon = marker.getPosition();
                infocardFragment.clear();
                infocardFragment.showPlacemark(alert, null);
            } else if ((place = (pin.kind == 3) ? (TeltaVex) pin.data : null) != null) {
                latLon = MapUtils.toLatLng(place.position);
                infocardFragment.clear();
                infocardFragment.showTeltaVex(place);
            }
        } else {
            pin = mapController.poiMarkers.itemsByKey.get(id);
            if (pin != null) {
                if ((place = pin.getPlace()) != null) {
                    LatLon position = place.position;

                    // Without a poiId, the place is looked up by TeltaVex and the card is shown at
                    // once. With a numeric poiId, only the POI job is queued and latLon stays
                    // null, so no card is opened here.
                    if (place.poiId == null) {
                        GeoPlacesJobIntentService.enqueue(MainActivity.this, place, null);
                        latLon = MapUtils.toLatLng(position);
                        infocardFragment.clear();
                        infocardFragment.showPlace(place, null);
                    } else {
                        try {
                            PoiJobIntentService.enqueue(MainActivity.this, Integer.parseInt(place.poiId), false);
                        } catch (NumberFormatException ex) {
                            GeoPlacesJobIntentService.enqueue(MainActivity.this, place, null);
                            latLon = MapUtils.toLatLng(position);
                            infocardFragment.clear();
                            infocardFragment.showPlace(place, null);
                        }
                    }
                }
            } else {
                pin = mapController.weatherMarkers.itemsByKey.get(id);
                if (pin != null) {
                    RoutePoint alertPoint = pin.getRoute();
                    if (alertPoint != null) {
                        latLon = alertPoint.position;
                        TeltaVex.Builder builder = new TeltaVex.Builder();
                        builder.name = "High Wind Alert";
                        builder.description = "See below for latest weather update";
                        builder.setLocation(latLon.latitude, latLon.longitude);
                        place = builder.build();
                        infocardFragment.clear();
                        infocardFragment.showWeatherAlert(place);
                    }
                }
            }
        }

        if (latLon != null) {
            setNavigationMode(false);
            final c.b.c.a_2 actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.g();
            }

            if (screenSize.x > screenSize.y) {
                setMapPadding(screenSize.x, 0, 0, 0);
            } else {
                setMapPadding(0, screenSize.y, 0, 0);
            }

            MapUtils.fadeOut(searchBar);

            // Hide our panels if visible
            routePanel.setVisibility(View.GONE);
            alertsPanel.setVisibility(View.GONE);

            startMarker.setPosition(latLon);
            endMarker.setPosition(latLon);

            startMarker.setVisible(false);
            endMarker.setVisible(false);

            MapUtils.moveCamera(googleMap, latLon.latitude, latLon.longitude, 0.0f, 0.0f, -2.0f, true, true);

            // The commit can throw IllegalStateException after the state has been saved. That is
            // caught, so the click is dropped instead of crashing the app.
            if (!infocardFragment.isVisible()) {
                try {
                    c.m.b.q mgr = getSupportFragmentManager();
                    y transaction = new c.m.b.a_2(mgr);
                    transaction.k(android.R.anim.fade_in, android.R.anim.fade_in);
                    transaction.m(infocardFragment);
                    transaction.e();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }

        // Own markers: only center the camera on them
        if ((startMarker != null && id.equals(startMarker.getId()))
                || (endMarker != null && id.equals(endMarker.getId()))
                || (locationMarker != null && id.equals(locationMarker.getId()))) {
            latLon = marker.getPosition();
            MapUtils.moveCamera(googleMap, latLon.latitude, latLon.longitude, 0.0f, 0.0f, -2.0f, true, true);
            return true;
        }

        return false;
    }

    /**
     * After a camera animation finishes, this zooms out again in 100 ms steps while the target is
     * above the top edge of the screen and the zoom is still above the minimum. Reposting itself
     * as the callback keeps the loop going.
     */
    public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {
        public final LatLng target;

        public CameraZoomOutCallback(LatLng target) {
            this.target = target;
        }

        @Override
        public void onCancel() {}

        @Override
        public void onFinish() {
            try {
                if (googleMap != null
                        && googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel()
                        && googleMap.getProjection().toScreenLocation(target).y < 0) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                }
            } catch (IllegalStateException ex) {
            }
        }
    }

    /**
     * bound tracks whether bindService succeeded, so onDestroy calls unbindService only on live
     * connections. Unbinding a connection that is not bound would throw.
     */
    public abstract static class BoundServiceConnection implements ServiceConnection {
        public boolean bound = false;
    }
}
