package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.common.os.parcel.ParcelUtils;
import app.core.data.RoutePoint;
import app.teltavex.RouteRepository;
import app.ui.ClearRouteDialogCancelListener;
import app.ui.MainDialogCancelListener;
import app.ui.RouteJobCancelListener;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.core.main.overlay.MapOverlayController;
import app.map.overlay.TrafficPointsFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;
import app.billing.MessageDialog;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.geo.util.GeoMath;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends ScrollingActivity implements NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener, WeatherLayerMapFragment.OverlayListener, TrafficPointsFragment.TrafficPointsListener, ActivityCompat.OnRequestPermissionsResultCallback, NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {
    public View routeStatusView;

    public Point screenSize;
    public MessageDialog progressDialog;
    public Bundle viaBundle;
    public Marker startMarker, endMarker;
    public Polyline routePolyline, alternatePolyline;
    public GoogleMap googleMap;
    public MapItemRegistry markerManager;
    public MapOverlayController mapController;
    public boolean isMapPickingMode = false;
    public NavPanelFragment navPanelFragment;
    public View bottomPanel;
    public TextView distanceText;
    public TextView addressDestinationText;
    public ImageView arrowImage;
    public Bundle activityResultBundle;
    public LocationUpdateService.LocationBinder locationBinder;
    public boolean circlesVisible;
    public View alertsPanel;

    public boolean hasPendingRequests;
    public boolean fullscreenNav;
    public boolean dataChanged;
    public boolean satelliteEnabled;

    // Keeps zooming out until the target is no longer above the top edge of the map.
    public class ZoomOutCallback implements GoogleMap.CancelableCallback {
        public final LatLng target;

        public ZoomOutCallback(LatLng target) {
            this.target = target;
        }

        @Override
        public void onFinish() {
            try {
                GoogleMap googleMap = MainActivity.this.googleMap;
                // Zooms out one step at a time, each step taking 100 ms, while the target is still
                // above the top edge. It stops at the minimum zoom level, so the loop always ends.
                if (googleMap != null && googleMap.getCameraPosition().zoom > MainActivity.this.googleMap.getMinZoomLevel()
                        && MainActivity.this.googleMap.getProjection().toScreenLocation(target).y < 0) {
                    MainActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                }
            } catch (IllegalStateException ignored) {
            }
        }

        @Override
        public void onCancel() {
        }
    }

    //region Event Handlers/Callbacks/Listeners

    @Override
    public void onUnreadCountChanged(int unreadCount) {
        if (unreadCount > 0) {
            // A first-time message uses the plural text. When there is exactly one unread message,
            // the count is not passed as a format argument.
            if (MapUtils.getAppPreferences(this).getBoolean("PREFS_FIRST_MESSAGE", true)) {
                if (unreadCount == 1) {
                    distanceText.setText(getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount));
                } else {
                    distanceText.setText(getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount, unreadCount));
                }
            } else {
                distanceText.setText(getString(R.string.map_action_mail_count, unreadCount));
            }
            // The bottom panel is hidden during tracking and while a point is being picked on the
            // map, even if there are unread messages.
            bottomPanel.setVisibility(!Application.isTrackingEnabled() && !isMapPickingMode ? View.VISIBLE : View.GONE);
            // A refresh that was deferred runs once, on the first positive count, and the flag is
            // then cleared.
            if (hasPendingRequests) {
                hasPendingRequests = false;
                mapController.refresh();
            }
        } else {
            distanceText.setText(null);
            bottomPanel.setVisibility(View.GONE);
        }

        // The nav panel mirrors the same unread-count text. It uses the fragment's own context,
        // and that context may be null if the fragment is not attached.
        if (unreadCount > 0) {
            Context context = navPanelFragment.getContext();
            if (context != null && MapUtils.getAppPreferences(context).getBoolean("PREFS_FIRST_MESSAGE", true)) {
                if (unreadCount == 1) {
                    navPanelFragment.mailCountText.setText(navPanelFragment.getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount));
                } else {
                    navPanelFragment.mailCountText.setText(navPanelFragment.getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount, unreadCount));
                }
            } else {
                navPanelFragment.mailCountText.setText(navPanelFragment.getString(R.string.map_action_mail_count, unreadCount));
            }
            navPanelFragment.mailButton.setVisibility(View.VISIBLE);
        } else {
            navPanelFragment.mailCountText.setText(null);
            navPanelFragment.mailButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replays an activity result that was saved in activityResultBundle. It does nothing once the
     * activity is finishing or when no result is pending.
     */
    public final void handleActivityResult() {
        if (!MapUtils.isActivityFinished(this) && activityResultBundle != null) {

            int requestCode = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE");
            int resultCode = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE");
            Intent data = activityResultBundle.getParcelable("BUNDLE_ACTIVITYRESULT_DATA");

            // Starts true, and each branch that cannot finish yet, for example because the map or
            // markers are not ready, sets it to false. The saved result then stays in
            // activityResultBundle and is replayed on the next call.
            boolean cleanBundle = true;

            switch (requestCode) {
                case 248:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        Cursor cursor = null;
                        try {
                            Uri contactUri = data.getData();
                            if (contactUri != null) {
                                String[] projection = new String[]{
                                        "data1",
                                };

                                // Only the "data1" column is read. The cursor is always closed in
                                // the finally block, even when parsing or geocoding throws.
                                cursor = getContentResolver().query(contactUri, projection, null, null, null);

                                if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                                    if (!TextUtils.isEmpty(number)) {
                                        if (googleMap == null) {
                                            // Keeping the bundle means the result is handled again
                                            // on a later call, once the map is ready, instead of
                                            // being dropped.
                                            cleanBundle = false;
                                        } else {

                                            // The text is treated as coordinates only when it is a
                                            // whole "lat, lng" pair within range, latitude -90..90
                                            // and longitude -180..180. For example, " 45.5, -122.6
                                            // " matches, while "91,0" or "45.5,-181" do not and go
                                            // to the geocoder.
                                            Matcher mMatcher = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))\\s*$", Pattern.DOTALL).matcher(number);
                                            if (mMatcher.matches()) {
                                                try {
                                                    double lat = Double.parseDouble(Objects.requireNonNull(mMatcher.group(1)));
                                                    double lng = Double.parseDouble(Objects.requireNonNull(mMatcher.group(2)));
                                                    selectLocation(new LatLng(lat, lng));
                                                } catch (final NumberFormatException | NullPointerException ignored) {
                                                }
                                            } else {
                                                // Any text that is not a coordinate pair is sent to
                                                // the geocoder with up to 10 results, tagged with
                                                // 248 so the answer can be matched to this request.
                                                GeocoderJobIntentService.enqueueGetFromLocationName(this, number, 10, 248L, false, false);
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    break;
                case 243:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (result != null && result.size() > 0) {
                            String query = result.get(0);
                            if (!TextUtils.isEmpty(query)) {
                                Intent intent = new Intent(this, SearchActivity.class).putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_HINT", query);
                                // The current map centre is sent as the search bias. Without a
                                // map, the recognised query is kept and the search is started on a
                                // later call.
                                if (googleMap != null) {
                                    LatLng center = googleMap.getCameraPosition().target;
                                    intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT", center.latitude);
                                    intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON", center.longitude);
                                    startActivityForResult(intent, 244);

                                } else {
                                    cleanBundle = false;
                                }
                            }
                        }
                    }
                    break;
                case 265:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT") || data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT")) {
                            // Tags the data with 265 before it is handed to handleSearchResult.
                            // Without this, a result from this path looks the same as a plain 244
                            // search result.
                            data.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 265);
                            cleanBundle = handleSearchResult(data);
                            // This break applies only when a single result was handled. Otherwise
                            // control continues into the 244 case.
                            break;
                        }
                    }
                    // falls through to the plain search result handling
                case 244:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT") || data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT")) {
                            cleanBundle = handleSearchResult(data);
                        } else if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_FROM_RESULT") && data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_TO_RESULT")) {
                            TeltaVex startTeltaVex = (TeltaVex) ParcelUtils.getParcelableExtra(TeltaVex.class, data, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_FROM_RESULT");
                            TeltaVex endPlace = data.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_TO_RESULT");
                            // Routing needs the screen size, the map and both endpoint markers. If
                            // any of them is missing, the result is kept for a later retry.
                            if (screenSize == null || googleMap == null || startMarker == null || endMarker == null) {
                                cleanBundle = false;
                            } else {
                                if (startTeltaVex != null && endPlace != null) {
                                    final Route.Builder builder = new Route.Builder();
                                    builder.startPlace = startTeltaVex;
                                    builder.endPlace = endPlace;
                                    builder.preserveStart = true;
                                    builder.setType(RouteSettingsFragment.getRouteType(this));
                                    builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
                                    builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                    builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                    builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
                                    builder.dropAvoidPoints = GeoMath.isDropAvoidPoints(this);
                                    builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                    builder.maxSpeed = MapUtils.getSignedOffset(this);
                                    final Route route = builder.build();
                                    final int routeType = route.routeType;
                                    // Route types 1, 2 and 21 use the default vehicle from
                                    // createDefault(0). Every other type uses the vehicle chosen
                                    // in settings.
                                    final Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21 ? SettingsPrefs.getSelectedVehicle(this) : Vehicle.createDefault(0);

                                    // Order matters here. The running route is stopped, navigation
                                    // mode is left and the stored route data is cleared before the
                                    // map and menus are redrawn empty. This keeps old route data
                                    // from being drawn next to the new request.
                                    stopRoute();
                                    updateNavigationMode(false, false);
                                    RouteRepository.getInstance().clearAllData();
                                    drawRoute(null, null, true);
                                    updateNavMenu();
                                    resetRouteViews();

                                    scheduleEntranceSurvey(null);
                                    // Touching outside the dialog does not dismiss it. Cancelling
                                    // goes through the listener, which decides what to undo.
                                    progressDialog = MessageDialog.showDialog(this, null, getString(R.string.route_status_initializing), true, new ClearRouteDialogCancelListener(this));
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0);
                                }
                            }
                        }
                    }
                    break;
                case 254:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        if (data.hasExtra("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label")) {

                            // The class loader must be set before reading the list, so that the
                            // TeltaVex parcelables can be unmarshalled.
                            data.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                            ArrayList<TeltaVex> viaList = data.getParcelableArrayListExtra("com.albetia.smartbusroute4.viaactivity.extra_via_list");

                            if (viaList != null) {
                                // The last entry of the list becomes the destination and the
                                // entries before it become the via list. A list of one gives a
                                // destination with no vias. An empty list would make lastIndex -1,
                                // and get(-1) throws.
                                int lastIndex = viaList.size() - 1;
                                viaBundle = new Bundle();
                                viaBundle.putParcelable("com.albetia.smartbusroute4.viaactivity.extra_via_destination", viaList.get(lastIndex));

                                if (viaList.size() > 1) {
                                    viaList.remove(lastIndex);
                                    viaBundle.putParcelableArrayList("com.albetia.smartbusroute4.viaactivity.extra_via_list", viaList);
                                }

                                viaBundle.putString("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label", data.getStringExtra("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label"));

                                startActivityForResult(new Intent(this, ViaActivity.class).putExtra("com.albetia.smartbusroute4.viaactivity.extra_via_bundle", viaBundle), 251);
                                // The bundle has already been copied into the Intent, so the field
                                // is cleared to keep stale via data from reaching a later route
                                // build.
                                viaBundle = null;
                            }
                        }

                    }
                    break;
                case 251:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        if (data.hasExtra("com.albetia.smartbusroute4.viaactivity.extra_via_destination")) {
                            TeltaVex destination = (TeltaVex) ParcelUtils.getParcelableExtra(TeltaVex.class, data, "com.albetia.smartbusroute4.viaactivity.extra_via_destination");
                            if (destination != null) {
                                TeltaVex[] via = null;
                                if (data.hasExtra("com.albetia.smartbusroute4.viaactivity.extra_via_list")) {
                                    ArrayList<TeltaVex> viaList = data.getParcelableArrayListExtra("com.albetia.smartbusroute4.viaactivity.extra_via_list");
                                    if (viaList != null) {
                                        via = new TeltaVex[viaList.size()];
                                        viaList.toArray(via);
                                    }
                                }

                                TeltaVex[] avoidWaypoints = null;
                                Route currentRoute = RouteRepository.getInstance().getRoute();
                                if (currentRoute != null) {
                                    if (currentRoute.hasAvoidPlaces()) {
                                        List<TeltaVex> waypoints = currentRoute.getAvoidPlaces();
                                        avoidWaypoints = new TeltaVex[waypoints.size()];
                                        waypoints.toArray(avoidWaypoints);
                                    }

                                    // When the current route keeps its original start, the route
                                    // is rebuilt right away from that start, with the new
                                    // destination, the vias and the existing avoid places.
                                    // Otherwise only a preview is shown.
                                    boolean preserveStart = currentRoute.preserveStart;
                                    if (preserveStart) {
                                        TeltaVex startTeltaVex = currentRoute.startPlace;
                                        viaBundle = null;

                                        // Orientation stays locked while the route job runs. This
                                        // prevents a rotation from recreating the activity in the
                                        // middle of the request.
                                        MapUtils.setOrientationLocked(this, true);

                                        final Route.Builder builder = new Route.Builder();
                                        builder.startPlace = startTeltaVex;
                                        builder.endPlace = destination;
                                        builder.setType(RouteSettingsFragment.getRouteType(this));
                                        builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
                                        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                        builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
                                        builder.dropAvoidPoints = GeoMath.isDropAvoidPoints(this);
                                        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                        builder.maxSpeed = MapUtils.getSignedOffset(this);
                                        builder.preserveStart = true;

                                        if (via != null) {
                                            for (TeltaVex x : via) {
                                                builder.vias.add(x);
                                            }
                                        }

                                        if (avoidWaypoints != null) {
                                            for (TeltaVex x : avoidWaypoints) {
                                                builder.avoidPlaces.add(x);
                                            }
                                        }

                                        final Route route = builder.build();
                                        final int routeType = route.routeType;
                                        // The same rule applies here: types 1, 2 and 21 get the
                                        // default vehicle, and all others get the selected one.
                                        final Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21 ? SettingsPrefs.getSelectedVehicle(this) : Vehicle.createDefault(0);

                                        progressDialog = MessageDialog.showDialog(this, null, getString(R.string.route_status_initializing), true, new RouteJobCancelListener(this));
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        resetRouteViews();

                                        alertsPanel.setVisibility(View.GONE);

                                        scheduleEntranceSurvey(null);
                                        RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0);

                                    } else {
                                        previewRoute(destination, via, avoidWaypoints);
                                    }

                                } else {
                                    // With no current route there are no avoid places to carry
                                    // over, so none are passed.
                                    previewRoute(destination, via, null);
                                }
                            }
                        } else if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT") || data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT")) {
                            cleanBundle = handleSearchResult(data);
                        }
                    }

                    break;
                case 250:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT") || data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT")) {
                            TeltaVex place = (TeltaVex) ParcelUtils.getParcelableExtra(TeltaVex.class, data, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
                            TrulosLoad load = (TrulosLoad) ParcelUtils.getParcelableExtra(TrulosLoad.class, data, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT");
                            LocationUpdateService.LocationBinder binder = locationBinder;
                            Location location = binder == null ? null : binder.getLastLocation();
                            // A current location is needed as the start point. Without one, or
                            // without the map and markers, the result is kept and retried later.
                            if (screenSize == null || googleMap == null || startMarker == null || endMarker == null || location == null) {
                                cleanBundle = false;
                            } else if (place != null) {
                                // Route from the current location to the selected place or load
                                final Route.Builder builder = new Route.Builder();
                                builder.startPlace = new TeltaVex.Builder(location).build();
                                builder.setType(RouteSettingsFragment.getRouteType(this));
                                builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
                                builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
                                builder.dropAvoidPoints = GeoMath.isDropAvoidPoints(this);
                                builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                builder.maxSpeed = MapUtils.getSignedOffset(this);
                                // A load routes through its pickup as a via and ends at its
                                // dropoff. A plain place is used directly as the end.
                                if (load == null) {
                                    builder.endPlace = place;
                                } else {
                                    builder.endPlace = load.dropoff;
                                    builder.vias.add(load.pickup);
                                }
                                final Route route = builder.build();
                                final int routeType = route.routeType;
                                // The same vehicle rule applies: types 1, 2 and 21 get the default
                                // vehicle, and others get the selected one.
                                final Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21 ? SettingsPrefs.getSelectedVehicle(this) : Vehicle.createDefault(0);

                                // This uses the same teardown order as the from/to search path, so
                                // the old route is gone before the new job is queued.
                                stopRoute();
                                updateNavigationMode(false, false);
                                RouteRepository.getInstance().clearAllData();
                                drawRoute(null, null, true);
                                updateNavMenu();
                                resetRouteViews();

                                scheduleEntranceSurvey(null);
                                progressDialog = MessageDialog.showDialog(this, null, getString(R.string.route_status_initializing), true, new MainDialogCancelListener(this));
                                progressDialog.setCanceledOnTouchOutside(false);
                                // Speed and bearing are passed only when the fix reports them, and
                                // null otherwise.
                                RouteJobIntentService.enqueueRoute(this, route, vehicle,
                                        location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                                        location.hasBearing() ? Float.valueOf(location.getBearing()) : null, 0);
                            }
                        }
                    }
                    break;
                case 246:
                    if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                        if (data.hasExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_route_details_result")) {
                            // -1 is the default when the extra is absent. The repository is
                            // expected to return null for an index with no point, in which case
                            // nothing is selected.
                            int index = data.getIntExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_route_details_result", -1);
                            RoutePoint routePoint = RouteRepository.getInstance().getPoint(index);
                            if (routePoint != null) {
                                MapItem mapItem = markerManager.findByPoint(routePoint);
                                if (mapItem != null) {
                                    // Selecting the route point goes through the normal
                                    // marker-click handling, so it behaves as if the user had
                                    // tapped the marker.
                                    onMarkerClick(mapItem.marker);
                                }
                            }
                        } else if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT") || data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT")) {
                            cleanBundle = handleSearchResult(data);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Only results that were fully consumed are discarded. A kept bundle is run through
            // this switch again later.
            if (cleanBundle) {
                activityResultBundle.clear();
                activityResultBundle = null;
            }
        }
    }

    //endregion

}
