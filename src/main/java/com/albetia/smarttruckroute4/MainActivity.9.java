package com.albetia.smarttruckroute4;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;

import app.geo.util.GeoMath;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.ui.ExitOnClickListener;
import app.ui.ReloadClickListener;
import app.map.overlay.MapFragmentConstants;
import app.nav.ui.overlay.MapLayerFragment;
import app.nav.ui.overlay.MapOverlaysFragment;
import app.nav.ui.overlay.MapPlacesFragment;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Main map screen; acts as the navigation drawer listener and as the listener for the map,
 * overlay, nav panel and infocard fragments.
 */
public class MainActivity extends ScrollingActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        RouteMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener,
        WeatherLayerMapFragment.OverlayListener, c.h.b.a_2.b_2,
        NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {

    public boolean highWindsEnabled;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ImageView mapTypeButton;
    public Handler handler;
    public MapFragmentConstants mapController;
    public GoogleMap googleMap;
    public boolean started;
    public Circle locationCircle;
    public Polyline routePolyline;
    public Polyline routePolyline2;
    public Polyline dashedPolyline;
    public boolean showGoogleMapPois;
    public int mapPadding;
    public boolean darkMode;
    public MapScaleView scaleView;
    public boolean satelliteEnabled;
    public NavPanelFragment navPanelFragment;
    public boolean terrainEnabled;
    public InfocardFragment infocardFragment;
    public View containerView;
    public boolean restoring;
    /**
     * -1 means no zoom has been recorded yet; it is reset to -1 before zoomCameraTask is posted.
     */
    public float lastZoom = -1.0F;
    public boolean dataChanged = false;
    public final List<Polyline> segmentPolylines = new ArrayList<>();

    /**
     * Tracks whether bindService succeeded, so the caller knows whether an unbind is owed.
     */
    public abstract static class BoundServiceConnection implements ServiceConnection {
        public boolean bound = false;
    }

    // Keeps zooming out step by step while the target lies above the visible map
    public class ZoomOutCallback implements GoogleMap.CancelableCallback {
        public final LatLng target;

        public ZoomOutCallback(LatLng target) {
            this.target = target;
        }

        /**
         * Zooms out one level in 100 ms and passes itself as the callback, so it repeats until the
         * target's screen y is no longer negative or the minimum zoom is reached.
         */
        @Override
        public void onFinish() {
            // The projection calls can throw IllegalStateException if the map is not ready; that
            // error just ends the zoom-out chain.
            try {
                GoogleMap map = MainActivity.this.googleMap;
                // The map is null-checked once, but later reads go back to the field.
                if (map != null && map.getCameraPosition().zoom > MainActivity.this.googleMap.getMinZoomLevel()
                        && MainActivity.this.googleMap.getProjection().toScreenLocation(target).y < 0) {
                    MainActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                }
            } catch (IllegalStateException e) {}
        }

        @Override
        public void onCancel() {}
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SharedPreferences preferences = MapUtils.getAppPreferences(this);
        CameraPosition cameraPosition;
        CameraPosition newPosition;
        boolean enabled;
        switch (item.getItemId()) {
            case R.id.action_nav_open_menu:
                toolbar.v();
                break;
            case R.id.action_nav_brightness:
                // Cycles auto, day and night; the drawer stays open
                mapPadding = (mapPadding + 1) % 3;
                if (mapPadding != 0 && mapPadding != 1 && mapPadding != 2) {
                    throw new IllegalArgumentException("Invalid mode");
                }
                // Saved before applyNightMode so the stored mode matches what is applied.
                MapUtils.getAppPreferences(this).edit().putInt("DAY_NIGHT_MODE", mapPadding).apply();
                applyNightMode(mapPadding);
                switch (mapPadding) {
                    case 1:
                        item.setIcon(R.drawable.vec_ic_brightness_day);
                        item.setTitle(R.string.action_nav_brightness_day);
                        break;
                    case 2:
                        item.setIcon(R.drawable.vec_ic_brightness_night);
                        item.setTitle(R.string.action_nav_brightness_night);
                        break;
                    case 0:
                        item.setIcon(R.drawable.vec_ic_brightness_auto);
                        item.setTitle(R.string.action_nav_brightness_auto);
                        break;
                }
                return false;
            case R.id.action_nav_restrictions:
                Context applicationContext = getApplicationContext();
                // The job id must be the same for every enqueue of this service class;
                // JobIntentService needs a stable id for each service.
                JobIntentService.enqueueWork(applicationContext, MapShapesJobIntentService.class, 2147473647,
                        new Intent(applicationContext, MapShapesJobIntentService.class)
                                .setAction("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.delete_restrictions"));
                break;
            case R.id.action_nav_eld_report:
                startActivity(new Intent(this, EldActivity.class));
                break;
            case R.id.action_nav_odo_report:
                startActivity(new Intent(this, OdometerReportActivity.class));
                break;
            case R.id.action_nav_itineraries:
                // The request codes 254, 246 and 251 are how onActivityResult tells these results
                // apart.
                startActivityForResult(new Intent(this, ItinerariesActivity.class), 254);
                break;

            case R.id.action_nav_zoom_route:
                Route route = RouteRepository.getInstance2().getRoute();
                if (route != null) {
                    updateRoutePanel(route.destination);
                    zoomToPoints(RouteRepository.getInstance2().getRouteShapes());
                }
                break;
            case R.id.action_nav_route_details:
                RouteStep navInfo = navPanelFragment.navState;
                startActivityForResult(new Intent(this, RouteDetailsActivity.class)
                        .putExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_nav_info", navInfo), 246);
                break;
            case R.id.action_nav_route_via:
                startActivityForResult(new Intent(this, ViaActivity.class), 251);
                break;
            case R.id.action_nav_clear_route:
                // resetRoute runs before the dialog, whether or not the user confirms.
                this.resetRoute();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.warning_remove_route);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok,
                        new ReloadClickListener(this));
                builder.show();
                break;
            case R.id.action_nav_refresh_loadboards:
                findViewById(R.id.refresh_loads).performClick();
                break;
            case R.id.action_nav_satellite:
                if (googleMap != null) {
                    // Assignment inside the if: the field takes the stored terrain value. Terrain
                    // and satellite are mutually exclusive, so terrain is turned off here before
                    // satellite is toggled.
                    if (terrainEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false)) {
                        terrainEnabled = false;
                        NavigationView nv = navigationView;
                        nv.getMenu().findItem(R.id.action_nav_terrain).setChecked(false);
                        // Re-setting the text color refreshes the drawer's check marks
                        nv.setItemTextColor(nv.getItemTextColor());
                        preferences.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", terrainEnabled).apply();
                    }
                    // Toggles the stored value, not the field, so the preference stays the source
                    // of truth.
                    enabled = !preferences.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);

                    boolean isSatelliteEnabled = enabled;
                    satelliteEnabled = enabled;
                    googleMap.setMapType(isSatelliteEnabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
                    item.setChecked(satelliteEnabled);
                    NavigationView nv1 = navigationView;
                    nv1.setItemTextColor(nv1.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteEnabled).apply();
                    navPanelFragment.setSatelliteView(satelliteEnabled);
                    // White scale text when the map background is dark (night mode or satellite
                    // imagery).
                    scaleView.setColor(darkMode || satelliteEnabled ? Color.WHITE : Color.BLACK);
                    scaleView.invalidate();
                    if (satelliteEnabled) {
                        Toast.makeText(this, R.string.warning_satellite_data_usage,
                                Toast.LENGTH_LONG).show();
                        // The button shows the type it would switch to, not the current type.
                        mapTypeButton.setImageResource(R.mipmap.ic_map_default);
                    } else {
                        mapTypeButton.setImageResource(R.mipmap.ic_map_sat);
                    }
                }
                break;
            case R.id.action_nav_buildings:
                if (googleMap != null) {
                    enabled = !preferences.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
                    boolean isBuildingsEnabled = enabled;
                    googleMap.setBuildingsEnabled(enabled);
                    item.setChecked(isBuildingsEnabled);
                    NavigationView nv2 = navigationView;
                    nv2.setItemTextColor(nv2.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_MAP_OPTIONS_BUILDINGS", isBuildingsEnabled).apply();
                }
                break;
            case R.id.action_nav_weather:
                if (googleMap != null) {
                    // Weather defaults to on when the preference is absent.
                    boolean isWeatherLayerEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
                    enabled = !isWeatherLayerEnabled;
                    isWeatherLayerEnabled = enabled;
                    item.setChecked(enabled);
                    NavigationView nv3 = navigationView;
                    nv3.setItemTextColor(nv3.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", isWeatherLayerEnabled).apply();
                    if (isWeatherLayerEnabled) {
                        mapController.setWeatherEnabled(true);
                        cameraPosition = googleMap.getCameraPosition();
                        // When weather is turned on above zoom 10, the camera animates out to zoom
                        // 9. For example, zoom 14 becomes 9, while zoom 8 stays where it is.
                        if (cameraPosition.zoom > 10.0f) {
                            newPosition = new CameraPosition.Builder(cameraPosition).zoom(9.0f).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
                        }
                    } else {
                        mapController.setWeatherEnabled(false);
                    }
                }
                break;
            case R.id.action_nav_terrain:
                if (googleMap != null) {
                    // Mirror of the satellite branch: stored satellite turns off before terrain is
                    // toggled.
                    if (satelliteEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false)) {
                        satelliteEnabled = false;
                        NavigationView nv4 = navigationView;
                        nv4.getMenu().findItem(R.id.action_nav_satellite).setChecked(false);
                        nv4.setItemTextColor(nv4.getItemTextColor());
                        preferences.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteEnabled).apply();
                        navPanelFragment.setSatelliteView(satelliteEnabled);
                    }
                    enabled = !preferences.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                    boolean isTerrainEnabled = enabled;
                    terrainEnabled = enabled;
                    googleMap.setMapType(isTerrainEnabled ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
                    item.setChecked(terrainEnabled);
                    NavigationView nv5 = navigationView;
                    nv5.setItemTextColor(nv5.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", terrainEnabled).apply();
                    scaleView.setColor(darkMode || terrainEnabled ? Color.WHITE : Color.BLACK);
                    scaleView.invalidate();
                    if (terrainEnabled && preferences.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false)) {
                        Toast.makeText(this, "Buldings are not shown while in terrain mode.",
                                Toast.LENGTH_LONG).show();
                    }
                    // Always resets to the satellite icon, because both terrain and normal switch
                    // to satellite next.
                    mapTypeButton.setImageResource(R.mipmap.ic_map_sat);
                }
                break;
            case R.id.action_nav_high_wind_alerts:
                if (googleMap != null) {
                    // Toggles the in-memory flag instead of re-reading the preference, unlike the
                    // other map options.
                    enabled = !highWindsEnabled;
                    boolean isHighWindsAlertsEnabled = enabled;
                    highWindsEnabled = enabled;
                    item.setChecked(isHighWindsAlertsEnabled);
                    NavigationView nv6 = navigationView;
                    nv6.setItemTextColor(nv6.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", isHighWindsAlertsEnabled).apply();
                    mapController.setHighWindsEnabled(highWindsEnabled);
                    if (highWindsEnabled) {
                        mapController.refreshHighWinds(true);
                    }
                }
                break;
            case R.id.action_nav_traffic:
                if (googleMap != null) {
                    enabled = !preferences.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                    boolean isTrafficEnabled = enabled;
                    googleMap.setTrafficEnabled(isTrafficEnabled);
                    item.setChecked(isTrafficEnabled);
                    NavigationView nv7 = navigationView;
                    nv7.setItemTextColor(nv7.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", isTrafficEnabled).apply();
                    if (isTrafficEnabled) {
                        mapController.enableTraffic();
                        Toast.makeText(this, R.string.warning_traffic_data_usage,
                                Toast.LENGTH_LONG).show();
                    } else {
                        mapController.disableTraffic();
                    }
                    // Once traffic is toggled, the route line is redrawn at the new width. With no
                    // route there is nothing to redraw.
                    RouteRepository routeRepo2 = RouteRepository.getInstance2();
                    if (!routeRepo2.hasRoute()) {
                        break;
                    }
                    RouteStep navInfo2 = navPanelFragment.navState;
                    if (navInfo2 != null &&
                            navInfo2.prevPlacemark != null) {
                        // At the end of the last leg but still away from the placemark: join them with a dashed line
                        if (navInfo2.prevPlacemark.equals(navInfo2.destinationPlacemark)
                                && navInfo2.shapeIndex >= navInfo2.prevPlacemark.routeShapeId - 1
                                && navInfo2.remainingDistance > GeoMath.getArrivalRadius(this)) {
                            // Added only once. A later toggle that reaches this branch keeps the
                            // existing dashed line, even if the current location has moved.
                            if (dashedPolyline == null && navInfo2.currentLocation != null) {
                                // Dash and gap are each 24 px, at the same on-screen spacing on
                                // every device.
                                ArrayList<PatternItem> pattern = new ArrayList<>();
                                pattern.add(new Dash(24.0f));
                                pattern.add(new Gap(24.0f));
                                dashedPolyline = googleMap.addPolyline(new PolylineOptions()
                                        .color(SettingsPrefs.getRouteColor1(this))
                                        .width(getResources().getDisplayMetrics().density * 8.0f)
                                        .geodesic(true).visible(true)
                                        .add(MapUtils.toLatLng(navInfo2.currentLocation),
                                                MapUtils.toLatLng(navInfo2.prevPlacemark.location))
                                        .pattern(pattern));
                            }
                            break;
                        }
                        // Outside the final-approach case, any leftover dashed connector is
                        // removed.
                        if (dashedPolyline != null) {
                            dashedPolyline.remove();
                            dashedPolyline = null;
                        }
                        if (navInfo2.viaPlacemark == null) {
                            break;
                        }
                        // Read back from preferences, so it already holds the value just written
                        // above.
                        boolean hasTraffic2 = MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                        // The old lines are removed only when their replacement was added. If
                        // subList throws, the old line stays and the field still points at it.
                        Polyline oldRoutePolyline = null;
                        Polyline oldRoutePolyline1 = routePolyline;
                        Polyline oldRoutePolyline2 = null;
                        Polyline oldRoutePolyline3 = routePolyline2;
                        List<LatLng> routeShapesList = MapUtils.toLatLngList(RouteRepository.getInstance2().getRouteShapes());
                        try {
                            // Covers shape points 0..via.routeShapeId inclusive, drawn above the
                            // rest of the route (zIndex 2). For example, via id 40 gives points
                            // 0-40.
                            routePolyline2 = googleMap.addPolyline(new PolylineOptions()
                                    .color(SettingsPrefs.getRouteColor1(this))
                                    .width(getResources().getDisplayMetrics().density * (hasTraffic2 ? 18 : 14))
                                    .geodesic(true).zIndex(2).addAll(routeShapesList.subList(0, navInfo2.viaPlacemark.routeShapeId + 1)));
                            oldRoutePolyline2 = oldRoutePolyline3;
                        } catch (IndexOutOfBoundsException e3) {
                            e3.printStackTrace();
                        }
                        try {
                            // Covers the points after the via, up to and including the previous
                            // placemark, for example 41..prev.routeShapeId. subList throws if
                            // either id is beyond the shape list.
                            routePolyline = googleMap.addPolyline(new PolylineOptions()
                                    .color(hasTraffic2 ? ContextCompat.getColor(
                                            this, R.color.colorRoute2Traffic)
                                            : ContextCompat.getColor(this, R.color.colorRoute2))
                                    .width(getResources().getDisplayMetrics().density * (hasTraffic2 ? 18 : 14))
                                    .geodesic(true).zIndex(1)
                                    .addAll(routeShapesList.subList(navInfo2.viaPlacemark.routeShapeId + 1, navInfo2.prevPlacemark.routeShapeId + 1)));
                            oldRoutePolyline = oldRoutePolyline1;
                        } catch (IndexOutOfBoundsException e4) {
                            e4.printStackTrace();
                        }
                        if (oldRoutePolyline != null) {
                            oldRoutePolyline.remove();
                        }
                        if (oldRoutePolyline2 != null) {
                            oldRoutePolyline2.remove();
                        }
                    } else {
                        if (routePolyline != null) {
                            routePolyline.remove();
                            routePolyline = null;
                        }
                        List<LatLng> routeShapesList2 = MapUtils.toLatLngList(routeRepo2.getRouteShapes());
                        PolylineOptions options = new PolylineOptions();
                        options.color(SettingsPrefs.getRouteColor1(this));
                        // Width grows from 14 to 18 dp when traffic is on, so the route stays
                        // visible over traffic colouring.
                        options.width(getResources().getDisplayMetrics().density * (enabled ? 18 : 14));
                        options.geodesic(true);
                        options.addAll(routeShapesList2);
                        routePolyline = googleMap.addPolyline(options);
                    }
                }
                break;
            case R.id.action_nav_poi:
                if (googleMap != null) {
                    enabled = !preferences.getBoolean("PREFS_MAP_OPTIONS_POIS", true);
                    boolean isPoisEnabled = enabled;
                    item.setChecked(isPoisEnabled);
                    NavigationView nv8 = navigationView;
                    nv8.setItemTextColor(nv8.getItemTextColor());
                    preferences.edit().putBoolean("PREFS_MAP_OPTIONS_POIS", isPoisEnabled).apply();

                    // Update the map
                    MapLayerFragment layerFragment = mapController;
                    layerFragment.layerHandler.removeCallbacks(layerFragment.layerRefresh);
                    layerFragment.layerHandler.postDelayed(layerFragment.layerRefresh, 200L);
                    MapOverlaysFragment overlaysFragment = mapController;
                    overlaysFragment.overlaysHandler.removeCallbacks(overlaysFragment.overlaysRefresh);
                    overlaysFragment.overlaysHandler.postDelayed(overlaysFragment.overlaysRefresh, 200L);
                    mapController.refreshPois();
                    MapPlacesFragment placesFragment = mapController;
                    placesFragment.placesHandler.removeCallbacks(placesFragment.placesRefresh);
                    placesFragment.placesHandler.postDelayed(placesFragment.placesRefresh, 200L);

                    // A null style means the default Google style, which shows its own POIs.
                    // Otherwise a no-POI style is loaded to match the day or night setting.
                    if (showGoogleMapPois && isPoisEnabled) {
                        googleMap.setMapStyle(
                                darkMode ? MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_night) : null);
                    } else {
                        googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(this,
                                        darkMode ? R.raw.map_style_night_no_pois : R.raw.map_style_no_pois));
                    }
                    if (isPoisEnabled) {
                        Toast.makeText(this, R.string.warning_pois_shown,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The hidden message uses a custom toast layout. The LinearLayout is only
                        // a parent for layout params and is not attached.
                        Toast toast = new Toast(this);
                        View transientNotification =
                            getLayoutInflater()
                                    .inflate(R.layout.alert_transient_notification,
                                            new LinearLayout(this), false);
                        toast.setView(transientNotification);
                        ((TextView)  transientNotification.findViewById(android.R.id.message)).
                                setText(R.string.warning_pois_hidden);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (dataChanged) {
                        // Clearing lastZoom makes the delayed zoom task treat the next camera zoom
                        // as new.
                        lastZoom = -1;
                        Handler handler2 = handler;
                        if (handler2 != null) {
                            handler2.postDelayed(zoomCameraTask, 500);
                        }
                    }
                }
                break;
            case R.id.action_nav_shortcut1:
            case R.id.action_nav_shortcut2:
            case R.id.action_nav_shortcut3:
                int shortcutItemId = item.getItemId();
                int assignedShortcut;
                switch (shortcutItemId) {
                    case R.id.action_nav_shortcut1:
                        try {
                            // A preference value that is missing, not a number, or not a string
                            // falls back to 0, which opens nothing.
                            String value = MapUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_1", "0");
                            Objects.requireNonNull(value);
                            assignedShortcut = Integer.parseInt(value);
                        } catch (ClassCastException | NumberFormatException | NullPointerException e) {
                            assignedShortcut = 0;
                        }
                        break;
                    case R.id.action_nav_shortcut2:
                        try {
                            String value = MapUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_2", "0");
                            Objects.requireNonNull(value);
                            assignedShortcut = Integer.parseInt(value);
                        } catch (ClassCastException | NumberFormatException | NullPointerException e) {
                            assignedShortcut = 0;
                        }
                        break;
                    case R.id.action_nav_shortcut3:
                        try {
                            String value = MapUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_3", "0");
                            Objects.requireNonNull(value);
                            assignedShortcut = Integer.parseInt(value);
                        } catch (ClassCastException | NumberFormatException | NullPointerException e) {
                            assignedShortcut = 0;
                        }
                        break;
                    default:
                        assignedShortcut = 0;
                        break;
                }
                // Shortcut 3 is treated as unassigned
                switch (assignedShortcut == 3 ? 0 : assignedShortcut) {
                    case 1:
                        startActivity(new Intent(this, SettingsActivity.class)
                                .putExtra(getPackageName() + ".prefs", "pref_header_hazmat"));
                        break;
                    case 2:
                        startActivity(new Intent(this, SettingsActivity.class)
                                .putExtra(getPackageName() + ".prefs", "pref_header_driving_assists"));
                        break;
                    case 3:
                        startActivity(new Intent(this, SettingsActivity.class)
                                .putExtra(getPackageName() + ".prefs", "pref_header_trulos"));
                        break;
                    case 4:
                        startActivity(new Intent(this, SettingsActivity.class)
                                .putExtra(getPackageName() + ".prefs", "pref_header_truck_stops"));
                        break;
                    case 5:
                        startActivity(new Intent(this, SettingsActivity.class)
                                .putExtra(getPackageName() + ".prefs", "pref_header_route"));
                        break;
                    case 6:
                        // Value 6 re-reads the shortcut assignments. The item is hidden when it
                        // has no title.
                        if (navPanelFragment != null) {
                            navPanelFragment.refreshShortcuts(this);
                            String title = SettingsPrefs.getShortcutTitle(this, shortcutItemId);
                            if (TextUtils.isEmpty(title)) {
                                item.setVisible(false);
                            } else {
                                item.setVisible(true).setTitle(title);
                            }
                        }
                        break;
                }
                break;
            case R.id.action_nav_exit:
                // resetRoute runs first, and the route check then decides whether to confirm
                // before exiting. The dialog can only be closed with a button.
                this.resetRoute();
                if (RouteRepository.getInstance2().hasRoute()) {
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                    builder3.setTitle(R.string.warning_exit_route_title);
                    builder3.setMessage(R.string.warning_exit_route_message);
                    builder3.setCancelable(false);
                    builder3.setPositiveButton(R.string.action_exit,
                            new ExitOnClickListener(this));
                    builder3.setNegativeButton(android.R.string.cancel, null);
                    Dialog dialog = builder3.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    this.finish();
                }
                break;
        }
        // Closes the start-side drawer after any item except brightness.
        drawerLayout.b(Gravity.START);
        return false;
    }

}
