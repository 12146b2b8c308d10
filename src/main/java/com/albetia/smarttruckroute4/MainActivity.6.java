package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.MessageDialog;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.RouteRepository;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;
import app.ui.CancelRouteDialogListener;
import app.ui.ClearRouteStateOnCancelListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import lib.geo.GeoMath;
import lib.prefs.IntentFactory;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main map screen: holds the map, markers, panels and bound service handles, and turns geo URIs
 * and route requests into calls to the route, geocoder, places and street view services.
 */
public class MainActivity extends ScrollingActivity implements
        NavigationView.a_2,
        RouteMapFragment.MapFragmentListener,
        UnreadMessagesFragment.UnreadListener,
        WeatherLayerMapFragment.OverlayListener,
        c.h.b.a_2.b_2,
        NavPanelFragment.NavPanelListener,
        InfocardFragment.InfocardListener
{

    public ImageView arrowImage;
    public StreetViewJobIntentService.StreetViewPosition streetViewBinder;
    public NavigationView navigationView;
    public LocationUpdateService.LocationBinder locationBinder;
    public ImageView mapTypeButton;
    public View navOverlay;
    public View routePanel;
    public MessageDialog progressDialog;
    public TextView titleText;
    public Route currentRoute;
    public Vehicle pendingVehicle;
    public Bundle viaBundle;
    public MapFragmentConstants mapController;
    public GoogleMap googleMap;
    public Marker locationMarker;
    public Marker startMarker;
    public boolean initialized;
    public Marker endMarker;
    public MapItemRegistry markerManager;
    public boolean darkMode;
    public MapScaleView scaleView;
    public boolean satelliteEnabled;
    public NavPanelFragment navPanelFragment;
    public boolean terrainEnabled;
    public InfocardFragment infocardFragment;
    public View alertsPanel;
    public Point screenSize;
    public TeltaVex selectedPlace;
    public boolean resumed;
    public View streetViewContainer;
    public boolean isUserLocated = false;
    /**
     * Speed limit marker icons keyed by the place name string, so each distinct "previous|new"
     * pair is rendered to a bitmap only once.
     */
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();

    public abstract static class BoundServiceConnection implements ServiceConnection {
        public boolean bound = false;
    }

    /**
     * Zooms out one step at a time, 100 ms per step, until the target is no longer above the top
     * of the screen or the minimum zoom is reached. It passes itself as the callback of each step.
     */
    public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {
        public final LatLng target;

        public CameraZoomOutCallback(LatLng target) {
            this.target = target;
        }

        @Override
        public void onFinish() {
            try {
                // IllegalStateException from the camera or projection is swallowed, so a map that
                // is no longer usable simply ends the zoom out loop.
                if (googleMap != null && googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel()) {
                    // keep zooming out while the target is above the visible area
                    if (googleMap.getProjection().toScreenLocation(target).y < 0) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                    }
                }
            } catch (IllegalStateException ignored) {
            }
        }

        @Override
        public void onCancel() {
            // nothing to do
        }

    }

    /**
     * Adds one hidden marker for each speed limit change place and registers it in markerManager
     * under the marker id. Does nothing for a null or empty list, without a map, or without an
     * inflater.
     */
    public final void showSpeedLimitMarkers(List<TeltaVex> place_array) {
        if (googleMap != null && place_array != null && place_array.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }
            // One content view is shared by every place. Its texts and visibility are overwritten
            // on each pass, and the builder renders whatever state the view is in at that moment.
            View contentView = inflater.inflate(com.albetia.smartbusroute4.R.layout.content_speed_limit_change, new LinearLayout(this), false);

            ImageView arrowImage = contentView.findViewById(com.albetia.smartbusroute4.R.id.speed_limit_change_arrow);
            TextView oldSpeedLimitText = contentView.findViewById(com.albetia.smartbusroute4.R.id.speed_limit_change_prev_text);
            TextView newSpeedLimitText = contentView.findViewById(com.albetia.smartbusroute4.R.id.speed_limit_change_new_text);

            d.b.e.a.a.b_2 builder = new d.b.e.a.a.b_2(this);
            builder.b(new ColorDrawable(Color.TRANSPARENT));
            builder.c(contentView);

            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(2.0f);

            for (TeltaVex place : place_array) {
                String id = place.name;
                if (id != null) {
                    if (!TextUtils.isEmpty(id)) {
                        // "previous|new" speed limits, negative values are in km/h
                        String[] values = id.split("\\|");
                        try {
                            // A name without a "|" adds no marker. A non-numeric part is logged
                            // and the place is skipped.
                            if (values.length > 1) {
                                // 0 means no previous limit
                                int previousSpeedLimit = Integer.parseInt(values[0]);
                                if (previousSpeedLimit == 0) {
                                    arrowImage.setVisibility(View.GONE);
                                    oldSpeedLimitText.setVisibility(View.GONE);
                                } else {
                                    String speedString;
                                    if (previousSpeedLimit > 0) {
                                        speedString = getString(com.albetia.smartbusroute4.R.string.warning_speed_limit_change_mph, values[0]);
                                    } else {
                                        // The minus sign is dropped here so that highlightText
                                        // finds the same digits in the formatted string.
                                        values[0] = Integer.toString(Math.abs(previousSpeedLimit));
                                        speedString = getString(com.albetia.smartbusroute4.R.string.warning_speed_limit_change_kph, values[0]);
                                    }
                                    // Enlarges the number inside the sentence to twice the text
                                    // size.
                                    CharSequence s  = MapUtils.highlightText(speedString, values[0], sizeSpan);
                                    oldSpeedLimitText.setText(s);
                                    arrowImage.setVisibility(View.VISIBLE);
                                    oldSpeedLimitText.setVisibility(View.VISIBLE);
                                }
                                int newSpeedLimit = Integer.parseInt(values[1]);
                                // Skipped before the new text is set, so the shared view keeps the
                                // previous place's new limit until the next place overwrites it.
                                if (newSpeedLimit == 0) {
                                    // no new limit, no marker
                                    continue;
                                }
                                String speedString;
                                if (newSpeedLimit > 0) {
                                    speedString = getString(com.albetia.smartbusroute4.R.string.warning_speed_limit_change_mph, values[1]);
                                } else {
                                    values[1] = Integer.toString(Math.abs(newSpeedLimit));
                                    speedString = getString(com.albetia.smartbusroute4.R.string.warning_speed_limit_change_kph, values[1]);
                                }
                                CharSequence s  = MapUtils.highlightText(speedString, values[1], sizeSpan);
                                newSpeedLimitText.setText(s);
                                // A cache hit reuses the bitmap rendered for an earlier place with
                                // the same name, so the current view state is not rendered again.
                                BitmapDescriptor icon = markerIconCache.get(place.name);
                                if (icon == null) {
                                    Bitmap bitmap = builder.a();
                                    icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                                    markerIconCache.put(place.name, icon);
                                }
                                Marker marker = googleMap.addMarker(new MarkerOptions()
                                        .position(MapUtils.toLatLng(place.position))
                                        .icon(icon)
                                        .anchor(0.5f, 1.0f)
                                        .alpha(0.9f)
                                        .flat(false)
                                        .zIndex(24)
                                        .draggable(false)
                                        .visible(false));
                                markerManager.put(marker.getId(), new MapItem(marker, place));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * creates a new route from the current location and requests it;
     * without a location the route is kept until one is available
     * @param dest destination point
     * @param midpoints array of intermediate points
     * @param blocks array of points to avoid
     * @return true
     */
    @Override
    public boolean createRoute(TeltaVex dest, TeltaVex[] midpoints, TeltaVex[] blocks) {
        // Starting location is taken from the bound service if there is one, otherwise from the
        // last location the Application holds. If neither has one, the user location marker is
        // used, but only once the user has been located.
        Location start = null;
        viaBundle = null;

        if (locationBinder == null) {
            start = Application.getLastLocation();
        } else {
            start = locationBinder.getLastLocation();
        }

        if (start == null) {
            if (isUserLocated && locationMarker != null) {
                // A Location built from the marker has speed 0 and the current time, so the speed
                // passed to the route service below is 0.
                start = new Location("gps");
                start.setLatitude(locationMarker.getPosition().latitude);
                start.setLongitude(locationMarker.getPosition().longitude);
                start.setBearing(locationMarker.getRotation());
                start.setSpeed(0.0f);
                start.setTime(System.currentTimeMillis());
            }
        }

        // lock orientation
        MapUtils.setOrientationLocked(this, true);

        Route.Builder builder = new Route.Builder();
        builder.destination = dest;
        CharacterStyle largeSizeSpan = SettingsPrefs.largeSizeSpan;
        builder.setRouteType(RouteSettingsFragment.getRouteType(this));
        builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
        builder.routeOption = GeoMath.getRouteOption(this);
        builder.showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.signedOffset = MapUtils.getSignedOffset(this);
        // Without a start the origin is 0,0. It is a placeholder that is only used when the stored
        // route is sent later.
        if (start == null) {
            TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
            placeBuilder.setLatLon(0.0, 0.0);
            builder.origin = placeBuilder.build();
        } else {
            builder.origin = new TeltaVex.Builder(start).build();
        }
        if (midpoints != null) {
            for (TeltaVex place : midpoints) {
                builder.waypoints.add(place);
            }
        }
        if (blocks != null) {
            for (TeltaVex place : blocks) {
                builder.avoidPlaces.add(place);
            }
        }
        Route route = builder.build();

        Vehicle selectedVehicle;
        // Route types 1, 2 and 21 use the default vehicle 0 rather than the vehicle picked in
        // settings.
        switch (route.routeType) {
            case 1:
            case 2:
            case 21:
                selectedVehicle = Vehicle.createDefault(0);
                break;
            default:
                selectedVehicle = SettingsPrefs.getSelectedVehicle(this);
        }

        progressDialog = MessageDialog.showDialog(this, null,
                getString((start == null) ? com.albetia.smartbusroute4.R.string.route_status_waiting_for_gps : com.albetia.smartbusroute4.R.string.route_status_initializing), true, new ClearRouteStateOnCancelListener(this));
        progressDialog.setCanceledOnTouchOutside(false);

        // currentRoute and pendingVehicle are non-null only while a route is waiting for a
        // location. Sending the route right away resets both, so a stale pending route cannot be
        // sent twice.
        if (start == null) {
            // kept for later, no location yet
            currentRoute = route;
            pendingVehicle = selectedVehicle;
        } else {
            currentRoute = null;
            pendingVehicle = null;

            hideOverlays();
            alertsPanel.setVisibility(View.GONE);

            scheduleEntranceSurvey(null);

            // Speed and bearing are passed as null when the location lacks them, so the service
            // can tell a missing value from a zero.
            RouteJobIntentService.enqueue(this, route, selectedVehicle,
                    start.hasSpeed() ? start.getSpeed() : null,
                    start.hasBearing() ? start.getBearing() : null, 0);
        }
        // Always returns true, whether the route was sent or kept for later.
        return true;
    }


    /**
     * @return -1 when the map or a location is not available, 1 for an invalid query, 0 when handled
     */
    public final int handleGeoUri(Uri uri) {
        // Both checks come before parsing, so nothing in the URI is applied without a map and a
        // location.
        if (googleMap == null) {
            return -1;
        }
        Location start = null;
        if (locationBinder != null) {
            start = locationBinder.getLastLocation();
        }
        if (start == null) {
            return -1;
        }
        String query = uri.getQuery();
        if (query != null) {
            // Values are not URL-decoded. Only "+" is turned into a space for q, saddr and daddr,
            // so "%20" and similar stay as they are.
            String[] params = query.split("&");
            String param;
            String value;
            Double latitude = null;
            Double longitude = null;
            Float zoom = null;
            TeltaVex dest_address = null;
            String dest = null;
            String from = null;
            String search_text = null;
            Boolean satellite = null;
            Boolean traffic = null;
            String mapmode = null;
            String directions_mode = null;
            for(String i : params) {
                // "a=b=c" splits into three parts and makes the whole URI invalid. A bare "views"
                // means standard map with no traffic.
                String[] kv = i.split("=");
                if (kv.length == 1 && "views".equals(kv[0])) {
                    // standard no traffic
                    satellite = false;
                    traffic = false;
                    continue;
                }
                if (kv.length != 2) {
                    // invalid param
                    return 1;
                }
                param = kv[0];
                value = kv[1];
                switch (param) {
                    case "zoom":
                        if (zoom == null) {
                            try {
                                zoom = Float.parseFloat(value);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "center":
                        if (latitude == null) {
                            // Accepts "lat,lon" with latitude up to 90 and longitude up to 180,
                            // for example "45.5,-122.6". A space after the comma fails the match
                            // and makes the URI invalid.
                            Pattern LATITUDE_LONGITUDE_PATTERN = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$", Pattern.DOTALL);
                            Matcher m = LATITUDE_LONGITUDE_PATTERN.matcher(value);
                            if (m.matches()) {
                                latitude = Double.parseDouble(m.group(1));
                                longitude = Double.parseDouble(m.group(2));
                            } else {
                                // invalid center
                                return 1;
                            }
                        }
                        break;
                    case "views":
                        // A bare "views" earlier sets satellite, so a later "views=..." is
                        // ignored.
                        if (satellite == null) {
                            satellite = false;
                            traffic = false;
                            // other views are ignored
                            if (value != null) {
                                for (String view : value.split(",")) {
                                    switch (view) {
                                        case "satellite":
                                            satellite = true;
                                            break;
                                        case "traffic":
                                            traffic = true;
                                            break;
                                        default:
                                            // ignored
                                    }
                                }
                            }
                        }
                        break;
                    case "mapmode":
                        if (mapmode == null) {
                            mapmode = value;
                            boolean supported;
                            // Only the "standard" mode is supported. Any other mode makes the
                            // whole URI invalid, even after other keys were read.
                            switch (mapmode) {
                                case "standard":
                                    supported = true;
                                    break;
                                default:
                                    supported = false;
                            }
                            if (!supported) {
                                return 1;
                            }
                        }
                        break;
                    case "q":
                        // search text
                        if (search_text == null) {
                            search_text = value;
                            if (!TextUtils.isEmpty(search_text)) {
                                search_text = search_text.replaceAll("\\+", " ");
                            }
                        }
                        break;
                    case "saddr":
                        if (from == null) {
                            from = value;
                            if (!TextUtils.isEmpty(from)) {
                                from = from.replaceAll("\\+", " ");
                            }
                        }
                        break;
                    case "daddr":
                        if (dest == null) {
                            dest = value;
                            if (!TextUtils.isEmpty(dest)) {
                                dest = dest.replaceAll("\\+", " ");
                            }
                            // Null when dest is not a position; the text is then geocoded further
                            // down.
                            dest_address = MapUtils.parseTeltaVex(dest);
                        }
                        break;
                    case "directionsmode":
                        if (directions_mode == null) {
                            directions_mode = value;
                            boolean supported;
                            // Only driving can be routed. Walking, bicycling, transit and unknown
                            // modes all return 1.
                            switch (directions_mode) {
                                case "driving":
                                    supported = true;
                                    break;
                                case "walking":
                                    supported = false;
                                    break;
                                case "bicycling":
                                    supported = false;
                                    break;
                                case "transit":
                                    supported = false;
                                    break;
                                default:
                                    supported = false;
                            }
                            if (!supported) {
                                return 1;
                            }
                        }
                }
            }
            boolean update = false;
            // Without a center the camera stays at the current location and moves only when a zoom
            // is given. A zoom of -1 is passed when none is given.
            if (latitude == null) {
                latitude = start.getLatitude();
                longitude = start.getLongitude();
            } else {
                update = true;
            }
            if (update || zoom != null) {
                MapUtils.moveCamera(googleMap, latitude, longitude, 0.0f, 0.0f, zoom == null ? -1.0f : zoom, false, false);
            }
            // Satellite and traffic are always applied and saved to the preferences, so a URI
            // without views resets both to off.
            if (satellite == null) {
                satellite = false; // default is standard view
            }
            satelliteEnabled = satellite;
            if (satellite) {
                // satellite view turns terrain off
                terrainEnabled = false;
                IntentFactory.putBoolean(this, "PREFS_MAP_OPTIONS_TERRAIN", false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteEnabled).apply();
                navPanelFragment.setSatelliteView(satelliteEnabled);
                mapTypeButton.setImageResource(com.albetia.smartbusroute4.R.mipmap.ic_map_default);
            } else {
                // indicate this is the satellite button
                mapTypeButton.setImageResource(com.albetia.smartbusroute4.R.mipmap.ic_map_sat);
            }
            // fix the scalebar color
            scaleView.setColor(darkMode || satelliteEnabled ? Color.WHITE : Color.BLACK);
            scaleView.invalidate();
            if (traffic == null) {
                // turn off traffic
                traffic = false;
            } else if (traffic) {
                mapController.refreshTraffic();
            }
            googleMap.setTrafficEnabled(traffic);
            navigationView.setItemTextColor(navigationView.getItemTextColor());
            MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", traffic).apply();

            // When q is given, daddr is ignored.
            if (search_text != null) {
                TeltaVex place = MapUtils.parseTeltaVex(search_text);
                if (place == null) {
                    // not a position, search the text instead
                    if (update || zoom != null) {
                        // search within the visible map area
                        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                        double westLng = bounds.southwest.longitude;
                        double southLat = bounds.southwest.latitude;
                        double eastLng = bounds.northeast.longitude;
                        double northLat = bounds.northeast.latitude;
                        GeocoderJobIntentService.enqueueInBounds(this, search_text, 1,
                                southLat, westLng,
                                northLat, eastLng, 247L, false, false);
                    } else {
                        GeocoderJobIntentService.enqueue(this, search_text, 1, 247L, false, false);
                    }
                } else {
                    // show the place on the map
                    GeoPlacesJobIntentService.enqueuePlace(this, place, null);
                    infocardFragment.clear();
                    boolean placeShown = infocardFragment.showPlace(place, null);
                    if (placeShown) {
                        // update the markers
                        endMarker.setVisible(false);
                        startMarker.setVisible(true);
                        startMarker.showInfoWindow();
                    }
                    setNavigationMode(false);
                    c.b.c.a_2 ab = getSupportActionBar();
                    if (ab != null) {
                        ab.g();
                    }
                    // pad along the longer side of the screen
                    if (screenSize.x > screenSize.y) {
                        setMapPadding(screenSize.x, 0, 0, 0);
                    } else {
                        setMapPadding(0, screenSize.y, 0, 0);
                    }
                    // hide the navigational panels
                    MapUtils.fadeOut(navOverlay);
                    routePanel.setVisibility(View.GONE);
                    LatLng latLng = MapUtils.toLatLng(place.position);
                    // temp set marker positions
                    startMarker.setPosition(latLng);
                    endMarker.setPosition(latLng);
                    MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0f, 0.0f, -1.0f, false, false);
                    if (!infocardFragment.isVisible()) {
                        // A fragment transaction after the state is saved throws
                        // IllegalStateException. It is logged, and the infocard is then not shown.
                        try {
                            c.m.b.q supportFragmentManager = getSupportFragmentManager();
                            c.m.b.a_2 transaction = new c.m.b.a_2(supportFragmentManager);
                            transaction.k(android.R.anim.fade_in, android.R.anim.fade_in);
                            transaction.m(infocardFragment);
                            transaction.e();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (dest != null) {
                if (dest_address == null) {
                    // could not read a position from the destination so search the text
                    dest = dest.replaceAll("\\+", " ");
                    GeocoderJobIntentService.enqueue(this, dest, 1, 249L, false, false);
                } else {
                    // Same route settings as createRoute, but the origin is always the bound
                    // location, which was checked above.
                    Route.Builder builder = new Route.Builder();
                    builder.origin = new TeltaVex.Builder(start).build();
                    builder.destination = dest_address;
                    CharacterStyle largeSizeSpan = SettingsPrefs.largeSizeSpan;
                    builder.setRouteType(RouteSettingsFragment.getRouteType(this));
                    builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
                    builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                    builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                    builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
                    builder.routeOption = GeoMath.getRouteOption(this);
                    builder.showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
                    builder.signedOffset = MapUtils.getSignedOffset(this);
                    Route route = builder.build();
                    Vehicle selectedVehicle;
                    switch (route.routeType) {
                        case 1:
                        case 2:
                        case 21:
                            selectedVehicle = Vehicle.createDefault(0);
                            break;
                        default:
                            selectedVehicle = SettingsPrefs.getSelectedVehicle(this);
                    }
                    GeoPlacesJobIntentService.enqueuePlace(this, dest_address, null);
                    // Any old route is cleared and the map redrawn before the new request, so the
                    // old route is not left showing while the new one is computed.
                    clearRoute();

                    updateNavigationMode(false, false);
                    RouteRepository.getInstance2().clearAllData();
                    drawRoute(null, null, true);
                    updateNavMenu();

                    hideOverlays();

                    scheduleEntranceSurvey(null);

                    progressDialog = MessageDialog.showDialog(this, null,
                            getString(com.albetia.smartbusroute4.R.string.route_status_initializing), true, new CancelRouteDialogListener(this));
                    progressDialog.setCanceledOnTouchOutside(false);
                    RouteJobIntentService.enqueue(this, route, selectedVehicle,
                            start.hasSpeed() ? start.getSpeed() : null,
                            start.hasBearing() ? start.getBearing() : null, 0);
                }
            }
            return 0;
        }
        // Also reached when the URI has no query at all.
        return 1;
    }


    @Override
    public boolean loadStreetView(TeltaVex place) {
        selectedPlace = null;
        streetViewBinder = null;
        if (!MapUtils.isActivityFinished(this)) {
            if (SettingsPrefs.isStreetViewEnabled(this)) {
                arrowImage.setVisibility(View.INVISIBLE);
                streetViewContainer.setVisibility(View.VISIBLE);
                arrowImage.setImageDrawable(null);
                // The image view stays invisible with no drawable until the service delivers a
                // result. Sizes 160 by 90 and code 259 are passed as they are.
                StreetViewJobIntentService.enqueue(this, place, 160, 90, false, GeoMath.getStreetViewOption(this), 259L);
                return true;
            }
        }
        return false;
    }

}
