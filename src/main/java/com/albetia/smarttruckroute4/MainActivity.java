package com.albetia.smarttruckroute4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import app.core.base.ActivityHelper;
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.RouteRepository;
import app.ui.OverlayPermissionListener2;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.core.ui.overlay.MapOverlay;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ScrollingActivity implements NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener, ActivityCompat.OnRequestPermissionsResultCallback, NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {
    public static final int ROUTE_REQUEST_CODE;
    public static final long LOCATION_UPDATE_INTERVAL;
    /**
     * -1 means no zoom level has been recorded yet.
     */
    public float mZoomLevel = -1.0f;
    /**
     * This default warning distance is 11265 m, which is about 7 miles.
     */
    public double poiWarnDistance = 11265.0;
    public int mapPadding;
    public boolean isInFollowMode = false;
    public boolean isUserLocated = false;

    public LocationUpdateService.LocationUpdateBinder locationBinder;
    public RouteUpdateService.RouteUpdateBinder routeUpdateBinder;
    public Handler handler2;
    public boolean aboutToExit;
    public boolean useMetricSystem;
    public Polyline dashedPolyline;
    public Polyline alternatePolyline;
    public Polyline routePolyline;
    public Polyline routePolyline2;
    public int currentTripId;
    public List<PhotoMetadata> photoMetadata;
    public boolean isAutoHeadingEnabled;
    public AppUpdateManager appUpdateManager;
    /**
     * Saved fragment state is keyed by integer id.
     */
    public final SparseArray<Bundle> fragmentStates = new SparseArray<>();

    public ImageView placePhotoView;
    public long lastUpdateTime;
    public StreetViewJobIntentService.Result streetViewResult;
    public TeltaVex photoPlace;
    public View searchBar;
    public View searchClearView;
    public int mapType;
    public EditText searchEditText;
    public Toolbar toolbar;
    public boolean isRouteDirty;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    public View headerView;
    public View headerAccountView;
    public TextView headerTitleText;
    public TextView headerSubtitleText;
    public View speedLimitView;
    public ImageView speedLimitImage;
    public View myLocationButton;
    public View compassButton;
    public View zoomInButton;
    public View zoomOutButton;
    public AlertDialog activeDialog;
    public View layersButton;
    public View trafficButton;
    public ActivityHelper activityHelper;
    public TextView bannerTitleText;
    public String bannerMessage;
    public TextView bannerMessageText;
    public View bannerView;
    public Route pendingRoute;
    public TextView speedText;
    public Vehicle pendingVehicle;
    public View speedView;
    public Bundle pendingRouteExtras;
    public MapOverlay mapOverlay;
    public long routeRequestTime;
    public GoogleMap googleMap;
    public Marker locationMarker;
    public boolean isMapLoaded;
    public Marker destinationMarker;
    public long lastRerouteTime;
    public boolean showTraffic;
    public Marker selectedMarker;
    public boolean isApproaching;
    public boolean showSatellite;
    public Circle accuracyCircle;
    public boolean useAutoZoom;
    public boolean useAutoZoomMore;
    public boolean useAutoZoomLess;
    public boolean cameraLocked;
    public boolean showSpeedLimit;
    public MapItemRegistry mapItemRegistry;
    public TeltaVex longPressPlace;
    public boolean showPois;
    public MapScaleView mapScaleView;
    public boolean showWeather;
    public NavPanelFragment navPanelFragment;
    public boolean showTrafficPoints;
    public InfocardFragment infocardFragment;
    public boolean isActivityStarted;
    public View infocardContainer;
    public Bundle savedState;
    public TextView etaText;
    public Point screenSize;
    public TextView distanceText;
    public int statusBarHeight;
    public TextView durationText;
    public View tripInfoView;
    public long lastLocationTime2;
    public TextView arrivalText;
    public TeltaVex selectedPlace;
    public boolean isMapTouched;
    public View placeInfoView;
    public final List<Polyline> trafficPolylines = new ArrayList<>();
    public boolean isMapInitialized = false;
    public boolean isAccountChecked = false;
    public boolean isPermissionRequested = false;
    public boolean isOverlayDialogShown = false;
    public boolean isRouteRestored = false;
    public boolean isTrackingStarted = false;
    public Cursor searchCursor = null;

    /**
     * Re-reads the camera position once the map is available
     */
    public final Runnable zoomCameraTask = new Runnable() {
        @Override
        public void run() {
            // This stops once the activity is finishing, so retries posted earlier cannot touch
            // views that are being torn down.
            if (MapUtils.isFinishing(MainActivity.this)) {
                return;
            }
            // With no map yet, the task polls again every 5 s. Once the map exists but has no
            // camera position, it retries every 500 ms. Each retry only happens while handler2
            // exists.
            if (googleMap == null) {
                if (handler2 != null)
                    handler2.postDelayed(MainActivity.this.zoomCameraTask, 5_000L);
            } else {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                if (cameraPosition == null) {
                    if (handler2 != null)
                        handler2.postDelayed(MainActivity.this.zoomCameraTask, 500L);
                } else
                    onCameraChange(cameraPosition);
            }
        }
    };

    public boolean isSpeakScheduled = false;

    /**
     * Speak action task
     */
    public final Runnable speakTask = new Runnable() {
        @Override
        public void run() {
            if (MapUtils.isFinishing(MainActivity.this)) {
                return;
            }
            // Speech is retried every 500 ms until the TTS engine is ready. isSpeakScheduled stays
            // true until a request has actually been sent.
            if (Application.isSpeechReady()) {
                try {
                    startService(new Intent(getApplicationContext(), TextToSpeechService.class)
                            .putExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC)
                            .putExtra("EXTRA_SPEAK_MAX_VOL", isMapLoaded)
                    );
                    isSpeakScheduled = false;
                } catch (IllegalStateException e) {
                    if (handler2 != null)
                        handler2.postDelayed(this, 500L);
                }
            } else if (handler2 != null)
                handler2.postDelayed(this, 500L);
        }
    };

    /**
     * Clears the banner message and hides the banner
     */
    public final Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() {
            // The message is cleared even when the activity is finishing, so a stale banner is
            // never restored later. Only touching the view needs a live activity.
            bannerMessage = null;
            if (!MapUtils.isFinishing(MainActivity.this)) {
                if (bannerView != null)
                    bannerView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Connection to the location update service
     */
    public final BoundServiceConnection locationServiceConnection = new BoundServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Any other binder type is ignored. The receiver is not registered and bound stays
            // false, so later code that checks bound never uses a null locationBinder.
            if (!(service instanceof LocationUpdateService.LocationUpdateBinder)) { // Binder does not exist
                return;
            }
            locationBinder = (LocationUpdateService.LocationUpdateBinder) service;
            bound = true;

            // Register broadcast service receiver
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.location_update_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.route_update_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.route_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.account_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.broadcast.error");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
            intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.text_to_speech_service");
            // Broadcasts are received only while the location service is bound.
            // onServiceDisconnected unregisters this same receiver.
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(broadcastReceiver, intentFilter);

            if (SettingsPrefs.isEldEnabled(MainActivity.this)) {
                if (MapUtils.canDrawOverlays(MainActivity.this)) {
                    checkEldStatus();
                } else { // Ask for the overlay permission
                    // The permission dialog is shown at most once per activity instance, even if
                    // the service connects again. It cannot be cancelled, so the user must use the
                    // permission button.
                    if (!isOverlayDialogShown) {
                        isOverlayDialogShown = true;
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setMessage(com.albetia.smartbusroute4.R.string.permissions_overlay_hos).setPositiveButton(com.albetia.smartbusroute4.R.string.action_permission, new OverlayPermissionListener2(this)).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            } else
                locationBinder.setEldEnabled(false);

            // Add current location marker on map
            Location currentLocation = locationBinder.getLastLocation();
            if (currentLocation == null) {
                // Without a fix, and only before the user has been located, the map shows the
                // saved route's destination and shape so it is not left empty.
                if (!isUserLocated) { // Not already centered on the map...
                    RouteRepository repository = RouteRepository.getInstance2();
                    Route route = repository.getRoute();
                    if (route != null) { // display route's endLocation...
                        updateRoutePanel(route.endPlace);
                        zoomToPoints(repository.getRouteShapes());
                    }
                }
            } else {
                Application.setLastLocation(currentLocation);
                MainActivity.updateLocationMarkers(MainActivity.this, currentLocation);

                // Get initial user location
                if (!isUserLocated) {
                    // This is set before the intent is handled, so the first-fix setup below runs
                    // only once per activity even when the service reconnects.
                    isUserLocated = true;
                    applyNightMode(mapPadding);

                    boolean showRouteError;
                    Intent intent = getIntent();
                    Uri intentUri = handleActionIntent(intent);
                    if (intentUri != null) {
                        int result = handleIntentUri(intentUri);
                        // A result of -1 leaves the intent data in place and shows no route. Any
                        // other result consumes the data so it is not handled a second time, and
                        // it falls back to the stored route unless the result is 0.
                        if (result != -1) {
                            showRouteError = (result != 0);
                            intent.setData(null);
                        } else {
                            showRouteError = false;
                        }
                    } else {
                        // With no action URI in the launch intent, the stored route is shown if
                        // there is one. Otherwise the camera centers on the current location.
                        showRouteError = true;
                    }

                    if (showRouteError) { // Display route path and endLocation...
                        RouteRepository repository = RouteRepository.getInstance2();
                        Route route = repository.getRoute();
                        if (route != null) {
                            if (!Application.isTrackingEnabled())
                                MainActivity.startAnalyzeService(MainActivity.this, MainActivity.this);

                            updateRoutePanel(route.endPlace);
                            zoomToPoints(repository.getRouteShapes());
                        } else if (googleMap != null) {
                            MapUtils.moveCamera(googleMap, currentLocation.getLatitude(), currentLocation.getLongitude(),
                                    null, null, -2.0f, false, true);
                        }
                    }
                }
            }

            // Request location updates
            locationBinder.requestUpdates(0L, 0L);

            // While the route is dirty, the registration and account checks are skipped on this
            // connection.
            if (!isRouteDirty) {
                if (SettingsPrefs.getUserRegistered(MainActivity.this) == null)
                    AccountJobIntentService.enqueueCheckRegistration(MainActivity.this, 0xFD);
                Context applicationContext = MainActivity.this.getApplicationContext();
                Intent accountIntent = new Intent(applicationContext, AccountJobIntentService.class);
                accountIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_request_code",
                        0x108);
                accountIntent.setAction("com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_account");
                // The job id must stay the same on every enqueue for AccountJobIntentService,
                // because JobIntentService needs one fixed id per service class.
                JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, accountIntent);
            }

            if (Application.isTrackingEnabled()) {
                Location location = locationBinder.getLastLocation();
                if (location != null) {
                    // Fixes without a bearing reuse the marker's current rotation, so the map
                    // keeps its heading instead of snapping to north.
                    if (!location.hasBearing() && locationMarker != null)
                        location.setBearing(locationMarker.getRotation());

                    // Resetting the last location time makes the next location update get
                    // processed right away instead of being throttled.
                    lastLocationTime2 = 0;
                    // Approaching means the active leg (routeId 0) has under 1000 left on
                    // timeToDest. This changes how followLocation frames the camera.
                    isApproaching = navPanelFragment.navState != null
                            && navPanelFragment.navState.routeId == 0
                            && navPanelFragment.navState.timeToDest < 1000.0;
                    if (googleMap != null) {
                        MapUtils.followLocation(googleMap, location, true,
                                screenSize != null && screenSize.x > screenSize.y, 0L,
                                useAutoZoom, useAutoZoomMore, useAutoZoomLess, cameraLocked, isApproaching, isNavPanelReady());
                    }
                }
                // If the route service is already bound, it gets the latest fix and the location
                // receiver at once. Otherwise binding it leads to
                // routeServiceConnection.onServiceConnected, which does the same work once this
                // connection is bound.
                if (routeServiceConnection.bound) {
                    if (location != null)
                        routeUpdateBinder.updateLocation(location);
                    routeUpdateBinder.registerLocationReceiver();
                } else
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class), routeServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The receiver is dropped together with the binder, so broadcast handling never
            // reaches a null locationBinder.
            LocalBroadcastManager.getInstance(MainActivity.this)
                    .unregisterReceiver(broadcastReceiver);
            bound = false;
            locationBinder = null;
        }
    };

    /**
     * Connection to the route update service
     */
    public final BoundServiceConnection routeServiceConnection = new BoundServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            routeUpdateBinder = (RouteUpdateService.RouteUpdateBinder) service;
            bound = true;
            // The route service can connect before the location service does. In that case
            // locationBinder is still null, so the handoff waits until the location connection
            // runs it.
            if (locationServiceConnection.bound && Application.isTrackingEnabled()) {
                Location location = locationBinder.getLastLocation();
                routeUpdateBinder.updateLocation(location);
                routeUpdateBinder.registerLocationReceiver();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
            routeUpdateBinder = null;
        }
    };

    /**
     * Service connection that remembers whether it is bound
     */
    public abstract static class BoundServiceConnection implements ServiceConnection {

        public boolean bound = false;
    }

}
