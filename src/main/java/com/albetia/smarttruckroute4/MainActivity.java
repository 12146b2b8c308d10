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
import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.RouteRepository;
import app.ui.OverlayPermissionListener2;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.map.overlay.PoisFragment;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;
import app.lookup.DoubleEditTextDialogHelper;
import app.billing.MessageDialog;
import app.teltavex.AccountInfo;
import app.teltavex.AlertNotifications;
import app.teltavex.Placemark;
import app.ui.ReceiverRouteJobCancelListener2;
import app.ui.PendingDialogCancelListener;
import app.ui.DismissDialogOnClickListener;
import app.ui.DismissListener;
import app.ui.WhatsNewDialogListener;
import app.core.ui.HideOverlayRunnable;
import app.core.ui.LocationPermissionOkListener;
import app.ui.OpenSettingsReceiverListener;
import app.ui.ExitClickListener;
import app.ui.NavRefreshRunnable;
import app.core.ui.RegisterLaterClickListener;
import app.core.ui.RegisterOptOutClickListener;
import app.ui.DialogShowListener2;
import app.ui.MarketRedirectListener;
import app.ui.RouteSaveClickListener;
import app.ui.RouteConfirmClickListener;
import app.ui.RouteDialogCancelListener;
import app.ui.ReceiverRefreshRunnable;
import app.ui.AccountOpenClickListener;
import app.ui.MainMenuDismissListener;
import app.ui.ReceiverRouteJobCancelListener;
import app.ui.SurveyClickListener;
import app.ui.SurveyDeclineListener;
import app.core.ui.UpdateAlertDismissListener;
import app.ui.WhatsNewClickListener;
import app.core.ui.UserAlertDismissListener;
import app.ui.OpenAccountListener;
import app.ui.OpenAccountClickListener2;
import app.settings.PoiSettingsFragment;
import app.settings.RouteSettingsFragment;
import app.settings.VehiclePreferenceFragment;
import app.geo.math.GeoMath;
import app.util.IntentFactory;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.util.Property;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.TaskExecutors;
import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import app.lookup.CheckBoxDialogHelper;
import app.ui.HideDeleteHintListener;
import app.ui.ActivityDialogCancelListener;
import app.ui.ResetTripDistanceClickListener;
import app.route.map.LatLngEvaluator;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import android.graphics.Canvas;
import android.graphics.Color;
import androidx.annotation.DrawableRes;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dot;
import app.route.map.MapItem;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import app.map.overlay.MapFragmentConstants;
import app.ui.CancelRouteDialogListener;
import app.ui.ClearRouteStateOnCancelListener;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import app.road.ref.ColumnChecker;
import app.ui.FactoryResetListener;
import app.ui.CancelRouteJobListener;
import app.ui.RouteCancelListener;
import android.view.Menu;
import app.ui.AppSettingsClickListener;
import app.ui.FinishActivityClickListener;
import app.ui.FinishActivityOnClickListener;
import app.ui.ResetPendingClickListener;
import app.util.MenuItemHelper;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MenuItem;
import com.google.android.gms.maps.model.MapStyleOptions;
import app.teltavex.RouteStep;
import app.ui.ExitOnClickListener;
import app.ui.ReloadClickListener;
import app.map.overlay.FavoritesMapFragment;
import app.map.overlay.TrafficPointsFragment;
import app.map.overlay.LoadPickupFragment;
import android.speech.RecognizerIntent;
import androidx.appcompat.app.AppCompatActivity;
import app.billing.RoutePoint;
import app.ui.ClearRouteDialogCancelListener;
import app.ui.MainDialogCancelListener;
import app.ui.RouteJobCancelListener;
import android.Manifest;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import app.ui.NightModeRunnable;
import app.ui.OpenHelpRunnable;
import app.ui.ShowSupportDialogTask;
import app.ui.OpenSearchWithCameraTask;
import app.route.map.Favorite;
import android.app.AlarmManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.style.StyleSpan;
import androidx.core.view.GravityCompat;
import app.ui.ActionPanelHideListener;
import app.ui.DisableTtsClickListener;
import app.ui.EldDisableClickListener;
import app.ui.ExitAppClickListener;
import app.ui.MarketClickListener;
import app.ui.MarketLaunchListener;
import app.ui.OverlayPermissionClickListener;
import app.ui.OverlayPermissionClickListener2;
import app.ui.StopLocationClickListener;
import app.ui.TtsInstallDialogListener;
import android.os.AsyncTask;
import android.view.ViewTreeObserver;
import androidx.fragment.app.Fragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.FirebaseMessaging;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import app.teltavex.MapShapesContract;
import app.teltavex.TripStatsContract;
import app.route.map.CrashLogUploader;
import app.route.map.DismissFinishListener;
import app.service.listeners.FirebaseTokenSuccessListener;
import app.ui.ClearSelectionClickListener;
import app.ui.CorrectEntranceClickListener;
import app.ui.CursorItemClickListener;
import app.ui.DataSettingClickListener;
import app.ui.DelayedTogglePanelListener;
import app.ui.FirstMessageDismissListener;
import app.ui.ExpandPanelClickListener;
import app.ui.LocateRouteClickListener;
import app.ui.LocationSettingsClickListener;
import app.ui.TruloadSearchClickListener;
import app.ui.RouteMarkerClickListener;
import app.ui.RouteRefreshClickListener;
import app.ui.SatelliteMenuClickListener;
import app.ui.SearchLaunchClickListener;
import app.ui.SearchLongClickListener;
import app.ui.ShowPhotosClickListener;
import app.ui.StartRouteClickListener;
import app.ui.StartRouteClickListener;
import app.ui.StreetViewClickListener;
import app.ui.UpdateAvailableListener;
import app.ui.ZoomInClickListener;
import app.ui.ZoomOutClickListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.CameraUpdate;
import app.ui.BearingCameraCallback;
import app.ui.NavigateToPlaceListener;
import app.ui.ReloadClickListener2;
import app.settings.DrivingAssistsFragment;
import java.util.ListIterator;
import android.provider.ContactsContract;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.model.PointOfInterest;
import com.albetia.route_lib.model.Restriction;
import app.ui.HelpMenuClickListener;
import app.common.main.PositiveClickListener;
import app.ui.SaveVoicePromptDismissListener;
import app.common.main.StartupRunnable;
import app.ui.CheckRouteSettingsTask;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.util.Rational;
import app.ui.OpenNotificationSettingsListener;
import app.ui.OverlayPermissionClickListener;
import app.ui.OverlayPermissionListener;
import app.ui.UpdateSuccessListener;
import java.lang.reflect.InvocationTargetException;
import app.ui.CameraBoundsRunnable;
import app.ui.HideActionBarRunnable;
import app.ui.RouteUpdateRunnable;
import android.content.res.Resources;
import android.text.Spannable;
import app.ui.BearingAnimateCallback;
import app.ui.DelegateClickListener;
import app.ui.PendingReportDismissListener;
import app.ui.PlaceSelectClickListener;
import app.ui.ReportEntranceClickListener;
import app.ui.ReportEntranceClickListener2;
import app.ui.WeighStationPromptListener;
import app.ui.WeighStationYesListener;
import app.ui.WeighStationNoListener;

/**
 * @brief   Main Activity
 */
public class MainActivity extends ScrollingActivity implements NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener, ActivityCompat.OnRequestPermissionsResultCallback, NavPanelFragment.NavPanelFragmentListener, InfocardFragment.InfocardFragmentListener {

    public static final int ROUTE_REQUEST_CODE = 0;
    public static final long LOCATION_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(5L);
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
    public LocationUpdateService.LocationBinder locationBinder;
    public RouteUpdateService.RouteUpdateBinder routeUpdateBinder;
    public Handler handler2;
    public boolean aboutToExit;
    public boolean useMetricSystem;
    public Polyline dashedPolyline;
    public Polyline alternatePolyline;

    // ROUTE ELEMENTS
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
    public StreetViewJobIntentService.StreetViewPosition streetViewResult;
    public TeltaVex photoPlace;
    public View searchBar;
    public View searchClearView;
    public int mapType;
    public EditText searchEditText;
    public Toolbar toolbar;

	// Data
	public boolean isRouteDirty = false;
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
    public TextView bannerTitleText;
    public String bannerMessage;
    public TextView bannerMessageText;
    public View bannerView;
    public Route pendingRoute;
    public TextView speedText;
    public Vehicle pendingVehicle;
    public View speedView;
    public Bundle pendingRouteExtras;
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
            if (MapUtils.isActivityFinished(MainActivity.this)) {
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
            if (MapUtils.isActivityFinished(MainActivity.this)) {
                return;
            }
            // Speech is retried every 500 ms until the TTS engine is ready. isSpeakScheduled stays
            // true until a request has actually been sent.
            if (Application.isInForeground()) {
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
            bannerVisible = false;
            if (!MapUtils.isActivityFinished(MainActivity.this)) {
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
            if (!(service instanceof LocationUpdateService.LocationBinder)) { // Binder does not exist
                return;
            }
            locationBinder = (LocationUpdateService.LocationBinder) service;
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
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(receiver, intentFilter);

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
                locationBinder.showOverlay(false);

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
            locationBinder.startTracking(0L, 0L);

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
                    // Approaching means the active leg (routeId 0) has under 1000 m left to the
                    // destination. This changes how followLocation frames the camera.
                    isApproaching = navPanelFragment.navState != null
                            && navPanelFragment.navState.routeId == 0
                            && navPanelFragment.navState.distToDest < 1000.0;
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
                    .unregisterReceiver(receiver);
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
     * bound tracks whether bindService succeeded, so onDestroy calls unbindService only on live
     * connections. Unbinding a connection that is not bound would throw.
     */
    public abstract class BoundServiceConnection implements ServiceConnection {
        public final MainActivity activity = MainActivity.this;
        public boolean bound = false;
    }
    public static final int ACCOUNT_STATE = 0;
    // minimum time between two trip statistics records
    public static final long TRIP_STATS_INTERVAL = TimeUnit.MINUTES.toMillis(1L);

    public boolean fullscreenNav;
    public ImageView streetViewImage;
    public StreetViewJobIntentService.StreetViewPosition streetViewPosition;
    public boolean markersUpdateTransient;
    public int currentZoom;
    public View streetViewContainer;
    public View routeContainer;
    public TextView addressDestinationText;
    public TextView status2Text;
    public View arrowEndContainer;
    public ImageView mapTypeButton;
    public View dataDisabledContainer;
    public View routePanel;
    public View mapOverlayView;
    public View locationDisabledView;
    public View noConnectivityView;
    public MessageDialog progressDialog;
    public TextView statusText;
    public TextView gpsStatusText;
    public TextView additionalText;
    public long nightModeSwitchTime;
    public boolean breadcrumbsEnabled;
    public long lastTripStatsTime;
    public boolean blockedRoadsEnabled;
    public boolean gradesToggled;
    public int nightModeSetting;

    // Track click interactions with the map
    public MapItemRegistry markerManager;
    public boolean nightMode;
    public boolean isSatelliteEnabled;
    public boolean isSearchActive;
    public boolean isStopped;
    public View alertsPanel;
	// Bundle to keep an activity result for later processing
	public Bundle activityResultBundle;
    public int endMarkerPosition;
    public View bottomPanel;
    public TeltaVex streetViewPlace;
    public boolean isMapReady;
    public View middlePanel;
    // POIs already announced, keyed by POI id
    public final SparseArray<Bundle> nearbyPoiBundles = new SparseArray<>();
    public boolean isMapPickingMode = false;
    // Use Polyline.remove() to remove
    public final List<Polyline> polylines = new ArrayList<>();
    public boolean locationPermissionDialogShown = false;
    public boolean locationResolutionStarted = false;
    /**
     * Speed limit marker icons keyed by the place name string, so each distinct "previous|new"
     * pair is rendered to a bitmap only once.
     */
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();
    public boolean exitPending = false;
    public boolean surveysPromptDisplayed = false;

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

    public final BroadcastReceiver receiver = new MainActivityReceiver();

    /**
     * Receives the services' broadcasts; the dialog listeners it creates hold it to reach the activity.
     */
    public class MainActivityReceiver extends BroadcastReceiver {

        public final MainActivity activity = MainActivity.this, mainActivity = activity, owner = activity;
        public static final int defaultResultCode = 0, state = 0, requestCode = 0;

        public static final int NO_VALUE = 0;

        public int satsHasFix;
        public int satsHasSignal;
        public boolean registrationDialogShown = false;

        public final void speakPois(String prefix, List<Bundle> bundles) {

            TextToSpeechService.speak(MainActivity.this, prefix, 1);
            MainActivity.this.navPanelFragment.showMessage(prefix, 8000);
            boolean useMetric = SettingsPrefs.isUseMetric(MainActivity.this);
            for (Bundle bundle : bundles) {
                TeltaVex teltaVex = bundle.getParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                double distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance",
                        -1.0);
                float heading = bundle.getFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading",
                        -1.0F);
                // POIs that lack a place, distance or heading are skipped, but the prefix is still
                // spoken.
                if (teltaVex != null && distance != -1.0 && heading != -1.0F) {
                    String distanceStr = AnalyzeJobIntentService.formatDistance(MainActivity.this, distance, useMetric);
                    String directionStr = MapUtils.getCardinalLabel(MainActivity.this, heading);
                    TextToSpeechService.speak(MainActivity.this,
                            String.format("%s, %s, %s", teltaVex.getName(), distanceStr, directionStr), 1);
                }
            }
        }

        public final void handleAccountResult(Intent intent) {

            boolean isRegistrationCheck = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_is_registration_required_result");
            // Both the 401 result and a successful registration store state 1.
            Integer registrationState = 1;
            if (isRegistrationCheck) {
                // Only replies to request code 253 are handled. A reply to another request is
                // consumed here and ignored.
                if (intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_request_code",
                        0) == 253) {
                    int result = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_is_registration_required_result",
                            -1);
                    // A 200 result means registration is still required and the phone prompt is
                    // shown. A 401 marks it as settled. Any other result is ignored.
                    if (result != 200) {
                        if (result == 401) {
                            SettingsPrefs.setUserRegistered(MainActivity.this, registrationState);
                        }
                    } else if (!registrationDialogShown) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.warning_registration_title);
                        builder.setMessage(R.string.flavors_warning_registration_body);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.action_register, null);
                        builder.setNegativeButton(R.string.action_register_later, new RegisterLaterClickListener(this));
                        builder.setNeutralButton(R.string.action_register_opt_out, new RegisterOptOutClickListener(this));
                        AlertDialog registerDialog = builder.create();
                        DoubleEditTextDialogHelper dialogHelper = new DoubleEditTextDialogHelper(registerDialog);
                        registerDialog.setOnShowListener(new DialogShowListener2(this, dialogHelper));
                        dialogHelper.keyEditText.setHint(R.string.warning_registration_phone_hint);
                        dialogHelper.keyEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                        dialogHelper.valueEditText.setVisibility(View.GONE);
                        dialogHelper.dialog.setCanceledOnTouchOutside(false);
                        // The soft keyboard stays hidden until the user taps the phone field.
                        dialogHelper.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        registrationDialogShown = true;
                        dialogHelper.dialog.show();
                    }
                }
                return;
            }
            if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result")) {
                if (intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_request_code",
                        0) == 253) {
                    if (intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result",
                            false)) {
                        Toast.makeText(MainActivity.this, R.string.warning_registration_success, Toast.LENGTH_SHORT).show();
                        SettingsPrefs.setUserRegistered(MainActivity.this, registrationState);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            AlertNotifications alertsObj;
            Boolean pollResult;
            if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_alert_notification_result")) {
                alertsObj = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_alert_notification_result");
                pollResult = Boolean.FALSE;
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_alert_notification_refresh_result")) {
                alertsObj = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_alert_notification_refresh_result");
                pollResult = Boolean.TRUE;
                // a refresh was requested, so forget which alerts were already shown
                SettingsPrefs.setAlertsUpdate(MainActivity.this, null, null);
                SettingsPrefs.setAlertsExpiring(MainActivity.this, null);
                SettingsPrefs.setAlertsUser(MainActivity.this, null);
                SettingsPrefs.setAlertsEveryone(MainActivity.this, null);
            } else {
                if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_account_result")
                        && intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_request_code",
                        0) == 264) {
                    AccountInfo accountResult = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_account_result");
                    if (accountResult != null) {
                        MainActivity activity = MainActivity.this;
                        if (accountResult.status == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("A subscription is required to create a route.\nTap 'View Account' to restore/transfer a previously paid subscription or to view available plans for purchase.\nTap 'Trial' to start your 2-day trial when you create a route.");
                            builder.setPositiveButton("Trial", null);
                            builder.setNegativeButton("View Account", new OpenAccountListener(activity));
                            builder.show();
                        }
                    }
                    return;
                }
                alertsObj = null;
                pollResult = null;
            }
            boolean displayed;
            if (alertsObj != null && alertsObj.status == 200) {
                if (!TextUtils.isEmpty(alertsObj.updateVersion) && !TextUtils.isEmpty(alertsObj.updateMessage)) {
                    MainActivity activity = MainActivity.this;
                    String version = alertsObj.updateVersion;
                    String message = alertsObj.updateMessage;
                    long modified = MapUtils.getAppPreferences(activity).getLong("ALERTS_UPDATE_MODIFIED", 0L);
                    String saved = MapUtils.getAppPreferences(activity).getString("ALERTS_UPDATE", null);
                    // the same alert is shown again only after 12 hours
                    boolean recentlyShown = modified != 0L && saved != null && ColumnChecker.md5Hex(version + message).equals(saved)
                            && System.currentTimeMillis() - modified <= TimeUnit.HOURS.toMillis(12L);
                    if (!recentlyShown) {
                        String updateVersion = alertsObj.updateVersion;
                        String updateMessage = alertsObj.updateMessage;
                        // The version must look like major.minor.yyyymmdd_code, for example
                        // "4.2.20240101_512". Only the trailing number is compared with the
                        // installed version code.
                        Matcher matcher = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d{4}\\d{2}\\d{2})_(\\d+)$")
                                .matcher(alertsObj.updateVersion);
                        if (matcher.matches()) {
                            // If the version code cannot be parsed, the required code stays 0, so
                            // no installed version counts as older and no dialog is shown.
                            int requiredVersionCode = 0;
                            try {
                                String group = matcher.group(4);
                                Objects.requireNonNull(group);
                                requiredVersionCode = Integer.parseInt(group);
                            } catch (NumberFormatException | NullPointerException ex) {
                                // keep 0
                            }
                            Context context = MainActivity.this;
                            int versionCode;
                            try {
                                PackageInfo packageInfo = context.getPackageManager()
                                        .getPackageInfo(context.getPackageName(), 0);
                                // getLongVersionCode exists from API 28 on. The older int field is
                                // used below that, and the long value is narrowed to int.
                                versionCode = Build.VERSION.SDK_INT < 28 ? packageInfo.versionCode
                                        : (int) packageInfo.getLongVersionCode();
                            } catch (PackageManager.NameNotFoundException ex) {
                                throw new RuntimeException("Could not get package name: " + ex);
                            }
                            if (versionCode < requiredVersionCode) {
                                // Every alert message may start with a title ahead of the first
                                // comma. With no comma, the whole text is the message. For
                                // example, "Update,New maps" gives title "Update" and message "New
                                // maps".
                                String[] parts = alertsObj.updateMessage.split(",", 2);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.action_update, new MarketRedirectListener(this));
                                builder.setNegativeButton(R.string.action_dismiss, DismissDialogOnClickListener.instance);
                                builder.setNeutralButton(R.string.action_whats_new, new WhatsNewClickListener(this));
                                builder.setOnDismissListener(new UpdateAlertDismissListener(this, updateVersion, updateMessage));
                                if (parts.length > 1) {
                                    // An empty text before the comma, as in ",body", leaves the
                                    // dialog without a title.
                                    if (!TextUtils.isEmpty(parts[0])) {
                                        builder.setTitle(parts[0]);
                                    }
                                    builder.setMessage(parts[1]);
                                } else {
                                    builder.setMessage(parts[0]);
                                }
                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                // The message view exists only after show(), so links are added
                                // after the dialog is displayed.
                                View view = dialog.findViewById(android.R.id.message);
                                if (view instanceof TextView) {
                                    Linkify.addLinks((TextView) view, Linkify.ALL);
                                }
                                displayed = true;
                            } else {
                                displayed = false;
                            }
                        } else {
                            displayed = false;
                        }
                    } else {
                        displayed = false;
                    }
                } else {
                    // An empty update alert clears the stored hash, so the same alert shows again
                    // if it returns later.
                    SettingsPrefs.setAlertsUpdate(MainActivity.this, null, null);
                    displayed = false;
                }
                if (TextUtils.isEmpty(alertsObj.expiringMessage)) {
                    SettingsPrefs.setAlertsExpiring(MainActivity.this, null);
                } else {
                    MainActivity activity = MainActivity.this;
                    String message = alertsObj.expiringMessage;
                    long modified = MapUtils.getAppPreferences(activity).getLong("ALERTS_EXPIRING_MODIFIED", 0L);
                    String saved = MapUtils.getAppPreferences(activity).getString("ALERTS_EXPIRING", null);
                    // Expiring alerts follow the same 12-hour rule as update alerts.
                    boolean recentlyShown = modified != 0L && saved != null && ColumnChecker.md5Hex(message).equals(saved)
                            && System.currentTimeMillis() - modified <= TimeUnit.HOURS.toMillis(12L);
                    if (!recentlyShown) {
                        String expiringMessage = alertsObj.expiringMessage;
                        String[] parts = expiringMessage.split(",", 2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.action_renew, new MarketRedirectListener(this));
                        builder.setNegativeButton(R.string.action_dismiss, DismissDialogOnClickListener.instance);
                        builder.setNeutralButton(R.string.action_whats_new, new WhatsNewDialogListener(this));
                        builder.setOnCancelListener(new DismissListener(this, expiringMessage));
                        if (parts.length > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                builder.setTitle(parts[0]);
                            }
                            builder.setMessage(parts[1]);
                        } else {
                            builder.setMessage(parts[0]);
                        }
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        View view = dialog.findViewById(android.R.id.message);
                        if (view instanceof TextView) {
                            Linkify.addLinks((TextView) view, Linkify.ALL);
                        }
                        displayed = true;
                    }
                }
                if (TextUtils.isEmpty(alertsObj.userMessage)) {
                    SettingsPrefs.setAlertsUser(MainActivity.this, null);
                } else {
                    MainActivity activity = MainActivity.this;
                    String message = alertsObj.userMessage;
                    String saved = MapUtils.getAppPreferences(activity).getString("ALERTS_USER", null);
                    // User and everyone alerts have no time window. The same hash is never shown
                    // twice until the stored value is cleared.
                    boolean alreadyShown = saved != null && ColumnChecker.md5Hex(message).equals(saved);
                    if (!alreadyShown) {
                        String userMessage = alertsObj.userMessage;
                        String[] parts = userMessage.split(",", 2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setNegativeButton(android.R.string.ok, DismissDialogOnClickListener.instance);
                        builder.setOnDismissListener(new UserAlertDismissListener(this, userMessage));
                        if (parts.length > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                builder.setTitle(parts[0]);
                            }
                            builder.setMessage(parts[1]);
                        } else {
                            builder.setMessage(parts[0]);
                        }
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        View view = dialog.findViewById(android.R.id.message);
                        if (view instanceof TextView) {
                            Linkify.addLinks((TextView) view, Linkify.ALL);
                        }
                        displayed = true;
                    }
                }
                if (TextUtils.isEmpty(alertsObj.everyoneMessage)) {
                    SettingsPrefs.setAlertsEveryone(MainActivity.this, null);
                } else {
                    MainActivity activity = MainActivity.this;
                    String message = alertsObj.everyoneMessage;
                    String saved = MapUtils.getAppPreferences(activity).getString("ALERTS_EVERYONE", null);
                    boolean alreadyShown = saved != null && ColumnChecker.md5Hex(message).equals(saved);
                    if (!alreadyShown) {
                        String everyoneMessage = alertsObj.everyoneMessage;
                        String[] parts = everyoneMessage.split(",", 2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setNegativeButton(android.R.string.ok, DismissDialogOnClickListener.instance);
                        builder.setOnCancelListener(new PendingDialogCancelListener(this, everyoneMessage));
                        if (parts.length > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                builder.setTitle(parts[0]);
                            }
                            builder.setMessage(parts[1]);
                        } else {
                            builder.setMessage(parts[0]);
                        }
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        View view = dialog.findViewById(android.R.id.message);
                        if (view instanceof TextView) {
                            Linkify.addLinks((TextView) view, Linkify.ALL);
                        }
                        displayed = true;
                    }
                }
            } else {
                displayed = false;
            }
            // The "no notifications" dialog appears only for an explicit refresh that ended up
            // displaying nothing.
            if (Boolean.TRUE.equals(pollResult) && !displayed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(true);
                builder.setMessage(R.string.warning_no_notifications);
                builder.setNegativeButton(android.R.string.ok, null);
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        public final void handleGeocoderResult(Intent intent) {

            long requestCode = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_request_code",
                    0L);
            // Request codes 247, 248 and 249 carry geocoder result lists. Code 252 carries a full
            // route and vehicle to restore. Any other code falls back to a single destination
            // address.
            if (requestCode != 247L && requestCode != 249L && requestCode != 248L) {
                if (requestCode == 252L) {
                    Route route = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_route");
                    Vehicle vehicle = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_vehicle");
                    if (route != null && vehicle != null) {
                        SettingsPrefs.setRouteType(MainActivity.this, route.routeType);
                        RouteSettingsFragment.setMinimizeTolls(MainActivity.this, route.minimizeTolls);
                        RouteSettingsFragment.setAvoidTolls(MainActivity.this, route.avoidTolls);
                        IntentFactory.putBoolean(MainActivity.this, "PREFS_AVOID_TUNNELS", route.avoidTunnels);
                        IntentFactory.putBoolean(MainActivity.this, "PREFS_SIMPLIFIED_INSTRUCTIONS", route.simplifiedInstructions);
                        VehiclePreferenceFragment.saveVehicleToPrefs(MainActivity.this, vehicle);
                        MainActivity.this.onClose();
                        MainActivity.this.updateNavigationMode(false, false);
                        RouteRepository.getInstance2().clearAllData();
                        MainActivity.this.drawRoute(null, null, true);
                        MainActivity.this.updateNavMenu();
                        MainActivity.this.clearRouteInfo();
                        MainActivity.this.scheduleEntranceSurvey(null);
                        MainActivity activity = MainActivity.this;
                        activity.progressDialog = MessageDialog.showDialog(activity, null,
                                activity.getString(R.string.route_status_initializing),
                                true, new ReceiverRouteJobCancelListener(this));
                        MainActivity.this.progressDialog.setCanceledOnTouchOutside(false);
                        Location location = Application.getLastLocation();
                        // Without a last known location the progress dialog is shown but no route
                        // request is enqueued.
                        if (location != null) {
                            RouteJobIntentService.enqueueRoute(MainActivity.this, route, vehicle,
                                    location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                                    location.hasBearing() ? Float.valueOf(location.getBearing()) : null, 0);
                        }
                    } else {
                        TeltaVex address = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_daddr");
                        if (address != null) {
                            Intent resultIntent = new Intent()
                                    .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT",
                                    address);
                            Bundle resultBundle = MainActivity.this.activityResultBundle;
                            if (resultBundle != null) {
                                // The previous result bundle is emptied before being replaced,
                                // then handled as if SearchActivity had returned RESULT_OK for
                                // request 244.
                                resultBundle.clear();
                            }
                            MainActivity.this.activityResultBundle = new Bundle();
                            MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", 244);
                            MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", Activity.RESULT_OK);
                            MainActivity.this.activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", resultIntent);
                            MainActivity.this.handleActivityResult();
                        }
                    }
                }
            } else {
                // The default of -2 separates a missing count from -1, which the service uses to
                // report an exception. Any other negative value ends in the unknown-error toast.
                int numResults = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_count",
                        -2);
                if (numResults == -1) {
                    Toast.makeText(MainActivity.this, R.string.error_geocoder_exception, Toast.LENGTH_SHORT).show();
                } else if (numResults == 0) {
                    Toast.makeText(MainActivity.this, R.string.error_geocoder_no_results, Toast.LENGTH_SHORT).show();
                } else if (numResults > 0) {
                    Parcelable[] parcelables = intent.getParcelableArrayExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");
                    // When there are several results, the user picks one, unless the request is
                    // 247 or 249. Those always take the first result.
                    if (requestCode != 247L && requestCode != 249L && numResults != 1) {
                        // let the user pick one of the results
                        String hint = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                        MainActivity.this.startActivityForResult(new Intent(MainActivity.this, SearchActivity.class)
                                .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_HINT", hint)
                                .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULTS",
                                parcelables), 244);
                    } else if (parcelables != null && parcelables.length > 0) {
                        TeltaVex address = (TeltaVex) parcelables[0];
                        GeoPlacesJobIntentService.updateHistory(MainActivity.this, address, null);
                        // Request 249 routes straight from the current location to the first
                        // result. Without a known location nothing is started.
                        if (requestCode == 249L) {
                            LocationUpdateService.LocationBinder binder = MainActivity.this.locationBinder;
                            Location location;
                            if (binder == null) {
                                location = null;
                            } else {
                                location = binder.getLastLocation();
                            }
                            if (location != null) {
                                Route.Builder runway = new Route.Builder();
                                runway.startPlace = new TeltaVex.Builder(location).build();
                                runway.endPlace = address;
                                runway.setType(RouteSettingsFragment.getRouteType(MainActivity.this));
                                runway.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(MainActivity.this));
                                runway.setAvoidTolls(SettingsPrefs.isAvoidTolls(MainActivity.this));
                                runway.avoidTunnels = SettingsPrefs.isAvoidTunnels(MainActivity.this);
                                runway.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(MainActivity.this);
                                runway.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(MainActivity.this);
                                runway.showAlternate = SettingsPrefs.isShowAlternateRoute(MainActivity.this);
                                runway.maxSpeed = MapUtils.getSignedOffset(MainActivity.this);
                                Route route = runway.build();
                                int routeType = route.routeType;
                                // Route types 1, 2 and 21 use the default vehicle. All other types
                                // use the vehicle selected in the settings.
                                Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21
                                        ? SettingsPrefs.getSelectedVehicle(MainActivity.this)
                                        : Vehicle.createDefault(0);
                                // The previous route state and its drawing are cleared before the
                                // progress dialog opens and the new route is enqueued.
                                MainActivity.this.onClose();
                                MainActivity.this.updateNavigationMode(false, false);
                                RouteRepository.getInstance2().clearAllData();
                                MainActivity.this.drawRoute(null, null, true);
                                MainActivity.this.updateNavMenu();
                                MainActivity.this.clearRouteInfo();
                                MainActivity.this.scheduleEntranceSurvey(null);
                                MainActivity activity = MainActivity.this;
                                activity.progressDialog = MessageDialog.showDialog(activity, null,
                                        activity.getString(R.string.route_status_initializing),
                                        true, new ReceiverRouteJobCancelListener2(this));
                                MainActivity.this.progressDialog.setCanceledOnTouchOutside(false);
                                RouteJobIntentService.enqueueRoute(MainActivity.this, route, vehicle,
                                        location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                                        location.hasBearing() ? Float.valueOf(location.getBearing()) : null, 0);
                            }
                        } else {
                            Intent resultIntent = new Intent()
                                    .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT",
                                    address);
                            Bundle resultBundle = MainActivity.this.activityResultBundle;
                            if (resultBundle != null) {
                                resultBundle.clear();
                            }
                            MainActivity.this.activityResultBundle = new Bundle();
                            MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", 244);
                            MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", Activity.RESULT_OK);
                            MainActivity.this.activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", resultIntent);
                            MainActivity.this.handleActivityResult();
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.error_geocoder_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        }

        public final void handlePoisResult(Intent intent) {

            if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update")) {
                int category = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update",
                        0);
                int progress = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress",
                        -2);
                MainActivity activity = MainActivity.this;
                // Progress strictly between 0 and 99 shows a status line. 100 shows a completion
                // toast, -1 a failure toast, and any other value clears the status.
                activity.txtSystemInfo.setText(category != 0 && progress >= 0 && progress < 100
                        ? MapUtils.buildPoiUpdateText(activity, category, progress, activity.darkMode || activity.satelliteEnabled)
                        : null);
                if (progress == 100) {
                    Toast.makeText(activity,
                            MapUtils.buildPoiUpdateText(activity, category, -2, activity.darkMode || activity.satelliteEnabled).toString(),
                            Toast.LENGTH_SHORT).show();
                } else if (progress == -1) {
                    Toast.makeText(activity,
                            MapUtils.buildPoiUpdateText(activity, category, -3, activity.darkMode || activity.satelliteEnabled).toString(),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
                MainActivity activity = MainActivity.this;
                activity.txtSystemInfo.setText(MapUtils.buildUpdatingCorridorText(activity, activity.darkMode || activity.satelliteEnabled));
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor")) {
                MainActivity.this.txtSystemInfo.setText(null);
                Toast.makeText(MainActivity.this, R.string.map_action_updating_corridor_complete, Toast.LENGTH_SHORT).show();
            } else if (!MainActivity.this.isStopped
                    && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_bundles")) {
                // nearby POIs are only announced while navigating
                if (Application.isTrackingEnabled()) {
                    if (intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_count",
                            0) > 0) {
                        ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_bundles");
                        ArrayList<Bundle> nearbyStops = new ArrayList<>();
                        ArrayList<Bundle> stopResults = new ArrayList<>();
                        ArrayList<Bundle> nearbyWeighStations = new ArrayList<>();
                        ArrayList<Bundle> nearbyFuelStops = new ArrayList<>();
                        ArrayList<Bundle> nearbyCatscales = new ArrayList<>();
                        ArrayList<Bundle> nearbyParking = new ArrayList<>();
                        ArrayList<Bundle> nearbyRestAreas = new ArrayList<>();
                        ArrayList<Bundle> nearbyTruckWashes = new ArrayList<>();
                        ArrayList<Bundle> nearbySpeedCameras = new ArrayList<>();
                        ArrayList<Bundle> nearbyVerifiedLots = new ArrayList<>();
                        ArrayList<Bundle> nearbyRedLightCameras = new ArrayList<>();
                        int weighStationCount;
                        int truckStopCount;
                        int fuelCount;
                        int catScaleCount;
                        int parkingCount;
                        int restAreaCount;
                        int speedCameraCount;
                        int truckWashCount;
                        int verifiedLotCount;
                        int redLightCameraCount;
                        if (bundles != null) {
                            boolean displaySurvey = SettingsPrefs.isSurveyParticipation(MainActivity.this);
                            truckStopCount = 0;
                            fuelCount = 0;
                            catScaleCount = 0;
                            parkingCount = 0;
                            restAreaCount = 0;
                            truckWashCount = 0;
                            speedCameraCount = 0;
                            verifiedLotCount = 0;
                            redLightCameraCount = 0;
                            weighStationCount = 0;
                            for (Bundle bundle : bundles) {
                                int category = bundle.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type",
                                        -1);
                                if (category != -1) {
                                    TeltaVex teltaVex = bundle.getParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                                    if (teltaVex != null) {
                                        try {
                                            if (category == 9522) {
                                                double distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance",
                                                        -1.0);
                                                // Truck stops within the alert radius are passed to
                                                // the nav panel on every update, even ones already
                                                // announced. Those still run through the rest of the
                                                // loop.
                                                if (distance <= MainActivity.this.poiWarnDistance) {
                                                    stopResults.add(bundle);
                                                }
                                            }
                                            // The place id must parse as an int. Places with other
                                            // ids are only logged.
                                            int placeId = Integer.parseInt(teltaVex.id);
                                            // Each POI is announced once. Its id stays in
                                            // nearbyPoiBundles until an update arrives with zero
                                            // results.
                                            if (MainActivity.this.nearbyPoiBundles.get(placeId) != null) {
                                                continue;
                                            }
                                            double distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance",
                                                    -1.0);
                                            // A missing distance (-1) or one beyond
                                            // poiWarnDistance skips the POI without recording it,
                                            // so it can still be announced once it comes within
                                            // range.
                                            if (distance == -1.0 || !(distance <= MainActivity.this.poiWarnDistance)) {
                                                continue;
                                            }
                                            Bundle copyBundle = new Bundle();
                                            copyBundle.putParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex",
                                                    teltaVex);
                                            copyBundle.putInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type",
                                                    category);
                                            copyBundle.putDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance",
                                                    distance);
                                            copyBundle.putFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading",
                                                    bundle.getFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading",
                                                    -1.0F));
                                            copyBundle.putInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_chain_id",
                                                    bundle.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_chain_id",
                                                    -1));
                                            MainActivity.this.nearbyPoiBundles.put(placeId, copyBundle);
                                            switch (category) {
                                                case 5540:
                                                    fuelCount++;
                                                    nearbyFuelStops.add(copyBundle);
                                                    break;
                                                case 7897:
                                                    restAreaCount++;
                                                    nearbyRestAreas.add(copyBundle);
                                                    break;
                                                case 9522:
                                                    truckStopCount++;
                                                    nearbyStops.add(copyBundle);
                                                    break;
                                                case 9710:
                                                    // Weigh stations are collected only when survey
                                                    // participation is on. Otherwise they are recorded
                                                    // as seen but never announced.
                                                    if (displaySurvey) {
                                                        weighStationCount++;
                                                        nearbyWeighStations.add(copyBundle);
                                                    }
                                                    break;
                                                case 9720:
                                                    parkingCount++;
                                                    nearbyParking.add(copyBundle);
                                                    break;
                                                case 10000002:
                                                    catScaleCount++;
                                                    nearbyCatscales.add(copyBundle);
                                                    break;
                                                case 10000003:
                                                    truckWashCount++;
                                                    nearbyTruckWashes.add(copyBundle);
                                                    break;
                                                case 10000005:
                                                    speedCameraCount++;
                                                    nearbySpeedCameras.add(copyBundle);
                                                    break;
                                                case 10000007:
                                                    verifiedLotCount++;
                                                    nearbyVerifiedLots.add(copyBundle);
                                                    break;
                                                case 10000009:
                                                    redLightCameraCount++;
                                                    nearbyRedLightCameras.add(copyBundle);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } catch (NumberFormatException ex) {
                                            // the POI is not from our POI database
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            weighStationCount = 0;
                            truckStopCount = 0;
                            restAreaCount = 0;
                            fuelCount = 0;
                            catScaleCount = 0;
                            speedCameraCount = 0;
                            truckWashCount = 0;
                            parkingCount = 0;
                            verifiedLotCount = 0;
                            redLightCameraCount = 0;
                        }
                        if (weighStationCount > 0) {
                            // ask whether the weigh stations are on the route
                            Context context = MainActivity.this;
                            Context applicationContext = context.getApplicationContext();
                            Intent onRouteIntent = IntentFactory.createIntent(applicationContext, PoiJobIntentService.class,
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.is_poi_on_route");
                            onRouteIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle",
                                    MapUtils.bundleOf(new String[]{"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_bundles",
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_radius"},
                                    nearbyWeighStations, Double.valueOf(61.0)));
                            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, onRouteIntent);
                        }
                        boolean announced;
                        if (truckStopCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_truckstop_nearby,
                                    truckStopCount, Integer.valueOf(truckStopCount)), nearbyStops);
                            announced = true;
                        } else {
                            announced = false;
                        }
                        if (stopResults.size() > 0) {
                            MainActivity.this.navPanelFragment.setNearbyPois(stopResults, announced);
                        } else {
                            MainActivity.this.navPanelFragment.setNearbyPois(null, announced);
                        }
                        if (fuelCount > 0) {
                            String fuelMessage = MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_gas_station_nearby,
                                    fuelCount, Integer.valueOf(fuelCount));
                            // With more than 10 fuel stops only the count is spoken, to avoid a
                            // long list.
                            if (fuelCount > 10) {
                                TextToSpeechService.speak(MainActivity.this, fuelMessage, 1);
                                MainActivity.this.navPanelFragment.showMessage(fuelMessage, 8000);
                            } else {
                                speakPois(fuelMessage, nearbyFuelStops);
                            }
                        }
                        if (catScaleCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_cat_scale_nearby,
                                    catScaleCount, Integer.valueOf(catScaleCount)), nearbyCatscales);
                        }
                        if (parkingCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_truck_parking_nearby,
                                    parkingCount, Integer.valueOf(parkingCount)), nearbyParking);
                        }
                        if (restAreaCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_rest_area_nearby,
                                    restAreaCount, Integer.valueOf(restAreaCount)), nearbyRestAreas);
                        }
                        if (truckWashCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_truck_wash_nearby,
                                    truckWashCount, Integer.valueOf(truckWashCount)), nearbyTruckWashes);
                        }
                        if (speedCameraCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_speed_camera_nearby,
                                    speedCameraCount, Integer.valueOf(speedCameraCount)), nearbySpeedCameras);
                        }
                        if (verifiedLotCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_verified_truck_lot_nearby,
                                    verifiedLotCount, Integer.valueOf(verifiedLotCount)), nearbyVerifiedLots);
                        }
                        if (redLightCameraCount > 0) {
                            speakPois(MainActivity.this.getResources()
                                    .getQuantityString(R.plurals.warning_red_light_camera_nearby,
                                    redLightCameraCount, Integer.valueOf(redLightCameraCount)), nearbyRedLightCameras);
                        }
                    } else {
                        // An update with zero results forgets every announced POI, so they can be
                        // announced again later.
                        MainActivity.this.nearbyPoiBundles.clear();
                    }
                }
            } else if (!MainActivity.this.isStopped
                    && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid")) {
                int serverStatus = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid_server",
                        -1);
                TeltaVex teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                if (teltaVex == null) {
                    // Server status 2 means the POI info is still loading, so a status line with a
                    // download icon is shown. Any other status without a place is a failure.
                    if (serverStatus == 2) {
                        // POI info is still being retrieved from the server
                        MainActivity activity = MainActivity.this;
                        TextView status = activity.txtSystemInfo;
                        boolean isDark = activity.darkMode || activity.satelliteEnabled;
                        ImageSpan imageSpan;
                        if (isDark) {
                            // Both icon spans are built once and cached in MapUtils, one for dark
                            // backgrounds and one black.
                            if (MapUtils.poiDownloadSpan == null) {
                                Drawable drawable = MapUtils.getTintedDrawable(activity,
                                        R.drawable.vec_ic_poi_download, null);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                MapUtils.poiDownloadSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                            }
                            imageSpan = MapUtils.poiDownloadSpan;
                        } else {
                            if (MapUtils.poiDownloadBlackSpan == null) {
                                Drawable drawable = MapUtils.getTintedDrawable(activity,
                                        R.drawable.vec_ic_poi_download,
                                        ContextCompat.getColor(activity, R.color.colorBlack));
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                MapUtils.poiDownloadBlackSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                            }
                            imageSpan = MapUtils.poiDownloadBlackSpan;
                        }
                        // The placeholder marks where the icon goes. The ImageSpan replaces
                        // exactly its characters in the formatted text.
                        String placeholder = "!@PLACEHOLDER@!";
                        String text = activity.getString(R.string.map_action_retrieving_poi_info, placeholder);
                        SpannableString spannableText = new SpannableString(text);
                        int startIdx = TextUtils.indexOf(text, placeholder);
                        if (startIdx != -1) {
                            spannableText.setSpan(imageSpan, startIdx, startIdx + placeholder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (isDark) {
                            spannableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,
                                    R.color.colorWhite)), 0, spannableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        status.setText(spannableText);
                    } else {
                        MainActivity.this.txtSystemInfo.setText(null);
                        Toast.makeText(MainActivity.this, R.string.warning_poi_info_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.this.txtSystemInfo.setText(null);
                    GeoPlacesJobIntentService.updateHistory(MainActivity.this, teltaVex, null);
                    Intent resultIntent = new Intent()
                            .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT",
                            teltaVex);
                    PoiAmenities poiAmenities = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_amenities");
                    if (poiAmenities != null) {
                        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_AMENITIES_RESULT",
                                poiAmenities);
                    }
                    resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT",
                            intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_resid",
                            0));
                    if (intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_search_from",
                            false)) {
                        // This key is put into the result intent, not into the outer result
                        // bundle.
                        resultIntent.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 265);
                    }
                    Bundle resultBundle = MainActivity.this.activityResultBundle;
                    if (resultBundle != null) {
                        resultBundle.clear();
                    }
                    MainActivity.this.activityResultBundle = new Bundle();
                    MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", 244);
                    MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", Activity.RESULT_OK);
                    MainActivity.this.activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", resultIntent);
                    MainActivity.this.handleActivityResult();
                }
            } else if (!MainActivity.this.isStopped
                    && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route")) {
                ArrayList<Bundle> routePoisBundles = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route");
                if (routePoisBundles != null) {
                    boolean useMetric = SettingsPrefs.isUseMetric(MainActivity.this);
                    for (Bundle bundle : routePoisBundles) {
                        if (9710 == bundle.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type",
                                -1)) {
                            double distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance",
                                    -1.0);
                            if (distance != -1.0) {
                                int surveyIsOpen = bundle.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_survey_is_open",
                                        -1);
                                long surveyTimestamp = bundle.getLong("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_survey_timestamp",
                                        -1L);
                                String speech;
                                String message;
                                if (useMetric) {
                                    // For example, 1609 m gives 1.6 km, or 1609 × 0.000621371 ≈
                                    // 1.0 mi.
                                    double countKm = distance / 1000.0;
                                    message = String.format(Locale.getDefault(), "Weigh Station ahead in %.1f km",
                                            Double.valueOf(countKm));
                                    // The singular wording is used only when the value is exactly
                                    // 1.0, not when it merely rounds to 1.0.
                                    if (countKm == 1.0) {
                                        speech = "Weigh Station ahead in one kilometer";
                                    } else {
                                        speech = String.format(Locale.getDefault(),
                                                "Weigh Station ahead in %.1f kilometers. ", Double.valueOf(countKm));
                                    }
                                } else {
                                    double countMi = distance * 0.000621371;
                                    message = String.format(Locale.getDefault(), "Weigh Station ahead in %.1f mi",
                                            Double.valueOf(countMi));
                                    if (countMi == 1.0) {
                                        speech = "Weigh Station ahead in one mile";
                                    } else {
                                        speech = String.format(Locale.getDefault(), "Weigh Station ahead in %.1f miles. ",
                                                Double.valueOf(countMi));
                                    }
                                }
                                // include the last survey report if it is recent
                                if ((surveyIsOpen == 1 || surveyIsOpen == 0) && surveyTimestamp != -1L) {
                                    long nowTime = System.currentTimeMillis();
                                    // A report counts if it is less than 3 hours old. A timestamp
                                    // in the future also counts, and is then read as "just now".
                                    if (surveyTimestamp > nowTime || nowTime - surveyTimestamp < TimeUnit.HOURS.toMillis(3L)) {
                                        String statusSpeech;
                                        if (surveyIsOpen == 1) {
                                            statusSpeech = IntentFactory.concat(speech, "Status, OPEN, last reported ");
                                        } else {
                                            statusSpeech = IntentFactory.concat(speech, "Status, CLOSED, last reported ");
                                        }
                                        // Reports under one minute old are spoken as "just now".
                                        // Older ones use a relative time such as "5 minutes ago".
                                        if (surveyTimestamp <= nowTime
                                                && nowTime - surveyTimestamp >= TimeUnit.MINUTES.toMillis(1L)) {
                                            speech = IntentFactory.concat(IntentFactory.newBuilder(statusSpeech)
                                                    .append((Object) DateUtils.getRelativeTimeSpanString(surveyTimestamp,
                                                    nowTime, DateUtils.MINUTE_IN_MILLIS, 0)).toString(), ". ");
                                        } else {
                                            speech = IntentFactory.concat(statusSpeech, "just now. ");
                                        }
                                    }
                                }
                                TextToSpeechService.speak(MainActivity.this, speech, 1);
                                MainActivity.this.navPanelFragment.showMessage(message, 8000);
                            }
                        }
                    }
                }
            }
        }

        public final void handleRouteResult(Intent intent) {

            int hint = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hint",
                    0);
            int event = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_event",
                    -1);
            Float zeroOffset = 0.0F;
            switch (event) {
                case 1:
                    if (MainActivity.this.progressDialog != null) {
                        StringBuilder builder = new StringBuilder();
                        // The hint gives how many working symbols to append, as a progress
                        // animation.
                        for (int i = 0; i < hint; i++) {
                            builder.append(MainActivity.this.getString(R.string.label_symbol_working));
                        }
                        MainActivity activity = MainActivity.this;
                        activity.progressDialog.setMessage(activity.getString(R.string.route_status_connecting,
                                builder.toString()));
                    }
                    break;
                case 2:
                    if (MainActivity.this.progressDialog != null) {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < hint; i++) {
                            builder.append(MainActivity.this.getString(R.string.label_symbol_working));
                        }
                        String statusToShow;
                        String statusToSpeak;
                        switch (intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_type",
                                0)) {
                            case 1:
                            case 2:
                            case 21:
                                statusToShow = MainActivity.this.getString(R.string.route_status_routing_car,
                                        builder.toString());
                                statusToSpeak = statusToShow;
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                if (intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hazmat",
                                        false)) {
                                    statusToShow = MainActivity.this.getString(R.string.route_status_routing_hazmat_truck,
                                            builder.toString());
                                    statusToSpeak = statusToShow;
                                    break;
                                }
                                statusToShow = MainActivity.this.getString(R.string.route_status_routing_truck,
                                        builder.toString());
                                statusToSpeak = statusToShow;
                                break;
                            case 13:
                            case 14:
                            case 22:
                                statusToShow = MainActivity.this.getString(R.string.route_status_routing_rv,
                                        builder.toString());
                                statusToSpeak = statusToShow;
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 23:
                                statusToShow = MainActivity.this.getString(R.string.route_status_routing_bus,
                                        builder.toString());
                                statusToSpeak = MainActivity.this.getString(R.string.route_status_routing_bus_for_speech,
                                        builder.toString());
                                break;
                            default:
                                statusToShow = MainActivity.this.getString(R.string.route_status_routing_unknown,
                                        builder.toString());
                                statusToSpeak = statusToShow;
                                break;
                        }
                        if (intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_announce",
                                false)) {
                            TextToSpeechService.speak(MainActivity.this, statusToSpeak, 0);
                        }
                        MainActivity.this.progressDialog.setMessage(statusToShow);
                    }
                    break;
                case 3:
                    {
                        MainActivity activity = MainActivity.this;
                        MessageDialog dialog = activity.progressDialog;
                        if (dialog != null) {
                            dialog.setMessage(activity.getString(R.string.route_status_parsing));
                            // The class loader must be set before LatLonBounds can be unparceled
                            // from the extras.
                            intent.setExtrasClassLoader(LatLonBounds.class.getClassLoader());
                            LatLonBounds bounds = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_bounds");
                            if (bounds != null) {
                                GoogleMap map = MainActivity.this.googleMap;
                                if (map != null) {
                                    // The padding is 48 dp in pixels, for example 144 px at
                                    // density 3.0.
                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.toLatLngBounds(bounds),
                                            Math.round(MapUtils.getDisplayDensity(MainActivity.this) * 48.0F)));
                                }
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        MainActivity activity = MainActivity.this;
                        MessageDialog dialog = activity.progressDialog;
                        if (dialog != null) {
                            dialog.setMessage(activity.getString(R.string.route_status_saving));
                            RouteRepository routeRepository = RouteRepository.getInstance2();
                            MainActivity.this.drawRoute(routeRepository.getShapePoints(), routeRepository.shapeIndex, true);
                            MainActivity.this.drawSecondaryRoute(routeRepository.getAlternateShapePoints(), routeRepository.alternateIndex);
                            // The cached route is dropped once it has been drawn.
                            routeRepository.clearCachedRoute();
                        }
                        break;
                    }
                case 5:
                    MapUtils.setOrientationLocked(MainActivity.this, false);
                    if (MainActivity.this.progressDialog != null) {
                        int errorCode = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_code",
                                -1);
                        // Error code -4 means the subscription expired, -3 means there is no
                        // subscription, 0 means success, and -1 closes the dialog silently.
                        if (errorCode != -4) {
                            if (errorCode != -3) {
                                if (errorCode != -1) {
                                    if (errorCode != 0) {
                                        switch (errorCode) {
                                            case 3:
                                                {
                                                    RouteRepository routeRepository = RouteRepository.getInstance2();
                                                    String serverCode;
                                                    synchronized (routeRepository) {
                                                        serverCode = routeRepository.sessionToken;
                                                    }
                                                    Route route = (Route) IntentFactory.getParcelable(Route.class, intent,
                                                            "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_route");
                                                    Vehicle vehicle = (Vehicle) IntentFactory.getParcelable(Vehicle.class, intent,
                                                            "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_vehicle");
                                                    Float speed = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_speed")
                                                            ? Float.valueOf(intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_speed",
                                                            0.0F)) : null;
                                                    Float heading = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_heading")
                                                            ? Float.valueOf(intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_heading",
                                                            0.0F)) : null;
                                                    // server codes are two digits, optionally followed by a three digit detail
                                                    Matcher matcher = Pattern.compile("^(\\d{2})(\\d{3})?$").matcher(serverCode);
                                                    int messageId;
                                                    if (matcher.matches()) {
                                                        String group = matcher.group(1);
                                                        String detail = matcher.group(2);
                                                        Boolean atStart;
                                                        if (!TextUtils.isEmpty(detail)) {
                                                            try {
                                                                // A detail below 50 points to the start of the
                                                                // route, 50 or more to the end. Only codes 11 and 15
                                                                // use it.
                                                                if (Integer.parseInt(detail) < 50) {
                                                                    atStart = Boolean.TRUE;
                                                                } else {
                                                                    atStart = Boolean.FALSE;
                                                                }
                                                            } catch (NumberFormatException ex) {
                                                                ex.printStackTrace();
                                                                atStart = null;
                                                            }
                                                        } else {
                                                            atStart = null;
                                                        }
                                                        if (group != null) {
                                                            switch (group) {
                                                                case "11":
                                                                    messageId = atStart == null
                                                                            ? R.string.error_route_11
                                                                            : atStart.booleanValue()
                                                                            ? R.string.error_route_11_start
                                                                            : R.string.error_route_11_end;
                                                                    break;
                                                                case "12":
                                                                    messageId = R.string.error_route_12;
                                                                    break;
                                                                case "15":
                                                                    messageId = atStart == null
                                                                            ? R.string.error_route_15
                                                                            : atStart.booleanValue()
                                                                            ? R.string.error_route_15_start
                                                                            : R.string.error_route_15_end;
                                                                    break;
                                                                case "24":
                                                                    messageId = R.string.error_route_24;
                                                                    break;
                                                                case "25":
                                                                    messageId = R.string.error_route_25;
                                                                    break;
                                                                case "26":
                                                                    messageId = R.string.error_route_26;
                                                                    break;
                                                                case "27":
                                                                    messageId = R.string.error_route_27;
                                                                    break;
                                                                case "28":
                                                                    messageId = R.string.error_route_28;
                                                                    break;
                                                                case "29":
                                                                    messageId = R.string.error_route_29;
                                                                    break;
                                                                default:
                                                                    messageId = R.string.error_route_unknown;
                                                                    break;
                                                            }
                                                        } else {
                                                            messageId = R.string.error_route_unknown;
                                                        }
                                                    } else {
                                                        messageId = R.string.error_route_unknown;
                                                    }
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                    builder.setTitle(R.string.error_route_title);
                                                    builder.setMessage(messageId);
                                                    builder.setPositiveButton(android.R.string.ok, new MainMenuDismissListener(this));
                                                    builder.setNeutralButton(R.string.action_report_route_error,
                                                            new RouteConfirmClickListener(this, route, serverCode, vehicle, speed, heading));
                                                    builder.show();
                                                    // A server-side route error discards the route. A
                                                    // reroute error below keeps the current route.
                                                    MainActivity.this.resetRoute();
                                                    break;
                                                }
                                            case 4:
                                                Toast.makeText(MainActivity.this, R.string.warning_servers_unreachable,
                                                        Toast.LENGTH_LONG).show();
                                                break;
                                            case 5:
                                                Toast.makeText(MainActivity.this, "Unable to load route file", Toast.LENGTH_LONG).show();
                                                break;
                                            case 6:
                                                Toast.makeText(MainActivity.this, "Unable to parse KML", Toast.LENGTH_LONG).show();
                                                MainActivity.this.resetRoute();
                                                break;
                                            case 7:
                                                Toast.makeText(MainActivity.this, "KML has bad data", Toast.LENGTH_LONG).show();
                                                MainActivity.this.resetRoute();
                                                break;
                                            case 8:
                                                {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                    builder.setMessage(R.string.warning_no_internet);
                                                    builder.setNegativeButton(android.R.string.cancel, null);
                                                    builder.setPositiveButton(android.R.string.ok, new OpenSettingsReceiverListener(this));
                                                    builder.show();
                                                    break;
                                                }
                                            default:
                                                Toast.makeText(MainActivity.this, R.string.warning_unknown_error, Toast.LENGTH_LONG)
                                                        .show();
                                                break;
                                        }
                                    } else {
                                        RouteRepository routeRepository = RouteRepository.getInstance2();
                                        Route currentRoute = routeRepository.getRoute();
                                        if (currentRoute != null) {
                                            MainActivity.this.showRoutePoints(routeRepository.getAllPlacemarks(), currentRoute.endPlace);
                                            MainActivity.this.showAvoidPlaces(currentRoute.getAvoidPlaces());
                                            MainActivity.this.showHourMarkers(routeRepository.sampleShapePoints(60));
                                            MainActivity.this.showSpeedLimitMarkers(routeRepository.getAllPlacemarksGeo());
                                            // Toll POIs are updated only when tolls are neither
                                            // minimized nor avoided. Otherwise a toast explains
                                            // the toll setting.
                                            if (!currentRoute.minimizeTolls && !currentRoute.avoidTolls) {
                                                PoiJobIntentService.updateCorridor(MainActivity.this, true);
                                            } else {
                                                MainActivity.showTollsToast(MainActivity.this, currentRoute.avoidTolls);
                                                PoiJobIntentService.updateCorridor(MainActivity.this, false);
                                            }
                                        }
                                        // When not navigating, the map shows the whole route and
                                        // analysis starts right away.
                                        if (!Application.isTrackingEnabled()) {
                                            MainActivity.this.zoomToPoints(routeRepository.getRouteShapes());
                                            MainActivity activity = MainActivity.this;
                                            MainActivity.startAnalyzeService(activity, activity);
                                        }
                                        MainActivity activity = MainActivity.this;
                                        String hashedSerial = RouteRepository.getInstance2().getHashedSerial("ttt");
                                        MapUtils.getAppPreferences(activity).edit().putString("PREFS_SAVED_SERIAL", hashedSerial).apply();
                                        MainActivity.this.updateNavMenu();
                                        WeatherGovJobIntentService.enqueueClearRouteAndMap(MainActivity.this);
                                        MainActivity activity1 = MainActivity.this;
                                        if (activity1.highWindsEnabled) {
                                            activity1.mapController.requestRefresh(true);
                                        }
                                    }
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.warning_no_subscription_message);
                                builder.setPositiveButton(R.string.action_view_restore, new AccountOpenClickListener(this));
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.show();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.warning_expired_title);
                            builder.setMessage(R.string.warning_expired_subscription_message);
                            builder.setPositiveButton(R.string.action_view, new OpenAccountClickListener2(this));
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();
                        }
                        // Every completion branch ends by closing the progress dialog. The null
                        // check above guarantees it exists.
                        MainActivity.this.progressDialog.dismiss();
                        MainActivity.this.progressDialog = null;
                    }
                    break;
                case 6:
                    {
                        // Orientation stays locked while a reroute runs. Events 5 and 7 unlock it.
                        MapUtils.setOrientationLocked(MainActivity.this, true);
                        int messageId;
                        switch (hint) {
                            case 3:
                                {
                                    int routeType = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_type",
                                            0);
                                    if (routeType == 1 || routeType == 2 || routeType == 21) {
                                        TextToSpeechService.speak(MainActivity.this, "Rerouting Car Route", 0);
                                    }
                                    messageId = R.string.route_status_edit_route;
                                    break;
                                }
                            case 4:
                                messageId = R.string.route_status_add_via;
                                break;
                            case 5:
                                messageId = R.string.route_status_remove_via;
                                break;
                            case 6:
                                messageId = R.string.route_status_add_avoid;
                                break;
                            case 7:
                                messageId = R.string.route_status_remove_avoid;
                                break;
                            case 8:
                                messageId = R.string.route_status_switching_to_alt;
                                break;
                            default:
                                messageId = R.string.route_status_rerouting;
                                break;
                        }
                        MainActivity activity = MainActivity.this;
                        activity.progressDialog = MessageDialog.showDialog(activity, null, activity.getString(messageId), true,
                                new RouteDialogCancelListener(this));
                        MainActivity.this.progressDialog.setCanceledOnTouchOutside(false);
                        break;
                    }
                case 7:
                    MapUtils.setOrientationLocked(MainActivity.this, false);
                    if (MainActivity.this.progressDialog != null) {
                        int errorCode = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_code",
                                -1);
                        if (errorCode != 0) {
                            if (errorCode == 3) {
                                int rerouteHint = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hint",
                                        1);
                                // Only user edits (hints 3 to 7) report a reroute error. Automatic
                                // reroute failures close the dialog silently.
                                if (rerouteHint == 3 || rerouteHint == 4 || rerouteHint == 5 || rerouteHint == 6
                                        || rerouteHint == 7) {
                                    RouteRepository routeRepository = RouteRepository.getInstance2();
                                    String serverCode;
                                    synchronized (routeRepository) {
                                        serverCode = routeRepository.sessionToken;
                                    }
                                    Route route = (Route) IntentFactory.getParcelable(Route.class, intent,
                                            "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_route");
                                    Vehicle vehicle = (Vehicle) IntentFactory.getParcelable(Vehicle.class, intent,
                                            "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_vehicle");
                                    Float speed = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_speed")
                                            ? Float.valueOf(intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_speed",
                                            0.0F)) : null;
                                    Float heading = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_heading")
                                            ? Float.valueOf(intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.orig_heading",
                                            0.0F)) : null;
                                    Matcher matcher = Pattern.compile("^(\\d{2})(\\d{3})?$").matcher(serverCode);
                                    int messageId;
                                    if (matcher.matches()) {
                                        String group = matcher.group(1);
                                        String detail = matcher.group(2);
                                        Boolean atStart;
                                        if (!TextUtils.isEmpty(detail)) {
                                            try {
                                                if (Integer.parseInt(detail) < 50) {
                                                    atStart = Boolean.TRUE;
                                                } else {
                                                    atStart = Boolean.FALSE;
                                                }
                                            } catch (NumberFormatException ex) {
                                                ex.printStackTrace();
                                                atStart = null;
                                            }
                                        } else {
                                            atStart = null;
                                        }
                                        if (group != null) {
                                            switch (group) {
                                                case "11":
                                                    messageId = atStart == null
                                                            ? R.string.error_route_11
                                                            : atStart.booleanValue()
                                                            ? R.string.error_route_11_start
                                                            : R.string.error_route_11_end;
                                                    break;
                                                case "12":
                                                    messageId = R.string.error_route_12;
                                                    break;
                                                case "15":
                                                    messageId = atStart == null
                                                            ? R.string.error_route_15
                                                            : atStart.booleanValue()
                                                            ? R.string.error_route_15_start
                                                            : R.string.error_route_15_end;
                                                    break;
                                                case "24":
                                                    messageId = R.string.error_route_24;
                                                    break;
                                                case "25":
                                                    messageId = R.string.error_route_25;
                                                    break;
                                                case "26":
                                                    messageId = R.string.error_route_26;
                                                    break;
                                                case "27":
                                                    messageId = R.string.error_route_27;
                                                    break;
                                                case "28":
                                                    messageId = R.string.error_route_28;
                                                    break;
                                                case "29":
                                                    messageId = R.string.error_route_29;
                                                    break;
                                                default:
                                                    messageId = R.string.error_route_unknown;
                                                    break;
                                            }
                                        } else {
                                            messageId = R.string.error_route_unknown;
                                        }
                                    } else {
                                        messageId = R.string.error_route_unknown;
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(R.string.error_route_title);
                                    builder.setMessage(messageId);
                                    builder.setPositiveButton(android.R.string.ok, DismissDialogOnClickListener.instance);
                                    builder.setNeutralButton(R.string.action_report_route_error,
                                            new RouteSaveClickListener(this, route, serverCode, vehicle, speed, heading));
                                    builder.show();
                                }
                            }
                        } else {
                            RouteRepository routeRepository = RouteRepository.getInstance2();
                            Route currentRoute = routeRepository.getRoute();
                            if (currentRoute != null) {
                                List<LatLon> route = routeRepository.getShapePoints();
                                if (route != null) {
                                    MainActivity.this.drawRoute(route, routeRepository.shapeIndex, false);
                                    MainActivity.this.drawSecondaryRoute(routeRepository.getAlternateShapePoints(), routeRepository.alternateIndex);
                                    MainActivity.this.showRoutePoints(routeRepository.getAllPlacemarks(), currentRoute.endPlace);
                                    MainActivity.this.showAvoidPlaces(currentRoute.getAvoidPlaces());
                                    MainActivity.this.showHourMarkers(routeRepository.sampleShapePoints(60));
                                    MainActivity.this.showSpeedLimitMarkers(routeRepository.getAllPlacemarksGeo());
                                    PoiJobIntentService.updateCorridor(MainActivity.this, false);
                                    if (!Application.isTrackingEnabled()) {
                                        // show the part of the route that was changed
                                        if (hint != 3) {
                                            if (hint == 6 || hint == 7) {
                                                MapUtils.moveCamera(MainActivity.this.googleMap, null, null, zeroOffset, zeroOffset, 13.5F, true, true);
                                            } else if (hint == 8) {
                                                MainActivity.this.zoomToPoints(route);
                                            }
                                        } else {
                                            if (currentRoute.minimizeTolls || currentRoute.avoidTolls) {
                                                MainActivity.showTollsToast(MainActivity.this, currentRoute.avoidTolls);
                                            }
                                            MainActivity.this.zoomToPoints(route);
                                        }
                                        MainActivity activity = MainActivity.this;
                                        MainActivity.startAnalyzeService(activity, activity);
                                    }
                                }
                                routeRepository.clearCachedRoute();
                            }
                            MainActivity.this.updateNavMenu();
                            Context applicationContext = MainActivity.this.getApplicationContext();
                            JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                                    IntentFactory.createIntent(applicationContext, WeatherGovJobIntentService.class,
                                    "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route"));
                            MainActivity activity = MainActivity.this;
                            if (activity.highWindsEnabled) {
                                activity.mapController.requestRefresh(true);
                            }
                        }
                        MainActivity.this.progressDialog.dismiss();
                        MainActivity.this.progressDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }

        public final void handleTtsResult(Intent intent) {

            if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_start")) {
                Context context = MainActivity.this;
                Boolean result = null;
                // A new recording starts only when no recorder is active and a position is known.
                // Otherwise result stays null, so there is no beep, no timer and no error speech.
                if (TextToSpeechService.recorder == null && TextToSpeechService.position != null) {
                    // remove any previous recording before starting a new one
                    TextToSpeechService.deleteRecording();
                    TextToSpeechService.recorder = new MediaRecorder();
                    TextToSpeechService.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                    TextToSpeechService.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                    Locale locale = Locale.US;
                    // The recording file name carries the timestamp, the position to six decimals,
                    // and speed and heading to two decimals, or the literal "null" when a value is
                    // missing. Locale.US keeps the decimal separator a dot whatever the device
                    // locale is.
                    Object[] args = new Object[5];
                    args[0] = TextToSpeechService.timestamp;
                    args[1] = TextToSpeechService.position.latitude;
                    args[2] = TextToSpeechService.position.longitude;
                    Float speed = TextToSpeechService.speed;
                    args[3] = speed == null ? "null" : String.format(locale, "%.2f", speed);
                    Float heading = TextToSpeechService.heading;
                    args[4] = heading != null ? String.format(locale, "%.2f", heading) : "null";
                    // the file name records where and when the report was made
                    TextToSpeechService.recordingPath = String.format(locale, "incidentReport_%d_%.6f_%.6f_%s_%s.awb", args);
                    TextToSpeechService.recorder.setOutputFile(context.getCacheDir().getAbsolutePath() + "/"
                            + TextToSpeechService.recordingPath);
                    TextToSpeechService.recorder.setAudioChannels(1);
                    TextToSpeechService.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                    TextToSpeechService.recorder.setAudioSamplingRate(16000);
                    try {
                        TextToSpeechService.recorder.prepare();
                        TextToSpeechService.recorder.start();
                        result = Boolean.TRUE;
                    } catch (IOException | RuntimeException ex) {
                        ex.printStackTrace();
                        TextToSpeechService.recorder.release();
                        TextToSpeechService.recorder = null;
                        TextToSpeechService.deleteRecording();
                        result = Boolean.FALSE;
                    }
                }
                if (Boolean.TRUE == result) {
                    try {
                        ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                        // The tone plays for 150 ms. The generator is released 50 ms after that so
                        // the beep is not cut off.
                        new Handler(Looper.getMainLooper()).postDelayed(generator::release, 200);
                    } catch (RuntimeException ex) {
                        // no beep available
                    }
                    // stop the recording after 10 seconds
                    new MainActivityReceiverTask(this) {

                        @Override
                        public void onFinish() {

                            // The timer can outlive the activity, so every callback checks first
                            // that the activity has not finished.
                            if (!MapUtils.isActivityFinished(MainActivity.this)) {
                                NavPanelFragment navPanel = MainActivity.this.navPanelFragment;
                                if (navPanel != null) {
                                    navPanel.setIncidentProgress(100);
                                    TextToSpeechService.stopRecording(MainActivity.this, false);
                                    Handler handler = MainActivity.this.handler2;
                                    if (handler != null) {
                                        // The 250 ms delay gives stopRecording time to finish
                                        // before the finished callback runs.
                                        handler.postDelayed(new NavRefreshRunnable(this), 250L);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {

                            if (!MapUtils.isActivityFinished(MainActivity.this)) {
                                NavPanelFragment navPanel = MainActivity.this.navPanelFragment;
                                if (navPanel != null) {
                                    // For example, with 2500 ms left, (10000 - 2500) / 10000 * 100
                                    // gives 75 percent.
                                    navPanel.setIncidentProgress(Double.valueOf((10000L - millisUntilFinished) / 10000.0 * 100.0).intValue());
                                }
                            }
                        }
                    }.start();
                } else if (Boolean.FALSE == result) {
                    TextToSpeechService.speak(MainActivity.this,
                            "There is a system error with the voice recorder. Please try again later.", 1);
                }
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_voice_report_error")) {
                int result = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_voice_report_error",
                        -1);
                if (result != -1) {
                    if (result != 0) {
                        if (result != 9) {
                            TextToSpeechService.speak(MainActivity.this,
                                    MainActivity.this.getString(R.string.infocard_voice_report_error), 1);
                        } else {
                            TextToSpeechService.speak(MainActivity.this,
                                    "Your voice was unable to be processed, please try again.", 1);
                        }
                    } else {
                        TextToSpeechService.speak(MainActivity.this,
                                MainActivity.this.getString(R.string.infocard_report_success), 1);
                    }
                }
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_error")
                    && intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_error",
                    0) == 9 && ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 262);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive after the activity has finished are dropped.
            if (MapUtils.isActivityFinished(MainActivity.this)) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service":
                    if (intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id",
                            -1L) != -1L
                            && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                        // backgroundPaused is cleared on the first favorite save, so the route is
                        // recalculated only once.
                        boolean isInitialStart = Application.backgroundPaused;
                        Application.backgroundPaused = false;
                        if (isInitialStart) {
                            // recalculate the route if we were navigating
                            Route route = RouteRepository.getInstance2().getRoute();
                            Vehicle vehicle = RouteRepository.getInstance2().loadVehicle();
                            if (route != null && vehicle != null) {
                                int routeType = RouteSettingsFragment.getRouteType(MainActivity.this);
                                boolean minimizeTolls = SettingsPrefs.isMinimizeTolls(MainActivity.this);
                                boolean avoidTolls = SettingsPrefs.isAvoidTolls(MainActivity.this);
                                boolean avoidTunnels = SettingsPrefs.isAvoidTunnels(MainActivity.this);
                                boolean simplified = SettingsPrefs.isSimplifiedInstructions(MainActivity.this);
                                boolean dropAvoids = SettingsPrefs.isDropAvoidPoints(MainActivity.this);
                                boolean showAlt = SettingsPrefs.isShowAlternateRoute(MainActivity.this);
                                int currentType = route.routeType;
                                Vehicle vehicleToUse;
                                if (currentType != 1 && currentType != 2 && currentType != 21) {
                                    vehicleToUse = SettingsPrefs.getSelectedVehicle(MainActivity.this);
                                } else {
                                    vehicleToUse = Vehicle.createDefault(0);
                                }
                                int maxSpeed = MapUtils.getSignedOffset(MainActivity.this);
                                RouteJobIntentService.cancel();
                                LocationUpdateService.LocationBinder binder = MainActivity.this.locationBinder;
                                Location location;
                                if (binder == null) {
                                    location = null;
                                } else {
                                    location = binder.getLastLocation();
                                }
                                // Unless the route keeps its start, it restarts from the current
                                // location with that location's speed and bearing.
                                TeltaVex origin = location != null && !route.preserveStart ? new TeltaVex.Builder(location).build()
                                        : route.startPlace;
                                Route.Builder runway = new Route.Builder(route);
                                runway.startPlace = origin;
                                runway.setType(routeType);
                                runway.setMinimizeTolls(minimizeTolls);
                                // Tolls are avoided only when minimizing tolls is also enabled.
                                runway.setAvoidTolls(minimizeTolls && avoidTolls);
                                runway.avoidTunnels = avoidTunnels;
                                runway.simplifiedInstructions = simplified;
                                runway.dropAvoidPoints = dropAvoids;
                                runway.showAlternate = showAlt;
                                runway.maxSpeed = maxSpeed;
                                Route route2 = runway.build();
                                MainActivity.this.alertsPanel.setVisibility(View.GONE);
                                MainActivity.this.scheduleEntranceSurvey(null);
                                RouteJobIntentService.enqueueRoute(MainActivity.this, route2, vehicleToUse,
                                        location != null && !route.preserveStart && location.hasSpeed()
                                        ? Float.valueOf(location.getSpeed()) : null,
                                        location != null && !route.preserveStart && location.hasBearing()
                                        ? Float.valueOf(location.getBearing()) : null, 3);
                            }
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.broadcast.error":
                    if (intent.hasExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception")
                            && (Exception) intent.getSerializableExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception") instanceof SQLiteFullException) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.warning_low_disk_space_title);
                        builder.setMessage(R.string.warning_low_disk_space_message);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.text_to_speech_service":
                    handleTtsResult(intent);
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.streetview_intent_service":
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_request_code")) {
                        boolean isGetPreview = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_getpreview",
                                false);
                        long requestCode = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_request_code",
                                -1L);
                        if (requestCode == 259L) {
                            String status = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_status");
                            TeltaVex teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_teltavex");
                            LatLng metaLocation = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_location");
                            // move the place to the reported Street View location if it differs
                            if ("OK".equals(status) && teltaVex != null && metaLocation != null) {
                                LatLon resultLocation = new LatLon(metaLocation.latitude, metaLocation.longitude);
                                if (!resultLocation.equals(teltaVex.position)) {
                                    TeltaVex.Builder builder = new TeltaVex.Builder(teltaVex);
                                    builder.position = resultLocation;
                                    teltaVex = builder.build();
                                    GeoPlacesJobIntentService.updateHistory(MainActivity.this, teltaVex, null);
                                    if (MainActivity.this.infocardFragment.isVisible()) {
                                        InfocardFragment infocard = MainActivity.this.infocardFragment;
                                        if (infocard.teltaVex != null) {
                                            infocard.teltaVex = teltaVex;
                                        }
                                    }
                                }
                            }
                            if (MainActivity.this.infocardFragment.isVisible() && teltaVex != null) {
                                boolean fromCache = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_from_cache",
                                        true);
                                if ("OK".equals(status)) {
                                    String fileId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_file_id");
                                    if (!TextUtils.isEmpty(fileId)) {
                                        // If no preview was asked for, only the Street View icon
                                        // is shown. The image itself is loaded from cache when a
                                        // preview is wanted.
                                        if (!isGetPreview) {
                                            String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                            float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                    -1.0F);
                                            MainActivity activity = MainActivity.this;
                                            activity.selectedPlace = teltaVex;
                                            activity.streetViewBinder = new StreetViewJobIntentService.StreetViewPosition(panoId,
                                                    metaLocation, bearing);
                                            activity.arrowImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                                    R.drawable.vec_ic_streetview, null));
                                            MainActivity.this.arrowImage.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                        Bitmap bitmap = StreetViewJobIntentService.loadCachedBitmap(MainActivity.this, fileId);
                                        if (bitmap != null) {
                                            String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                            float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                    -1.0F);
                                            MainActivity activity = MainActivity.this;
                                            activity.selectedPlace = teltaVex;
                                            activity.streetViewBinder = new StreetViewJobIntentService.StreetViewPosition(panoId,
                                                    metaLocation, bearing);
                                            activity.arrowImage.setImageBitmap(bitmap);
                                            MainActivity.this.arrowImage.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                    }
                                }
                                // a cached result without an image is requested again
                                if (fromCache && !"ZERO_RESULTS".equals(status)) {
                                    int width = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_width",
                                            -1);
                                    int height = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_height",
                                            -1);
                                    MainActivity activity = MainActivity.this;
                                    StreetViewJobIntentService.enqueue(activity, teltaVex, width, height, true,
                                            SettingsPrefs.getStreetViewOption(activity), 259L);
                                    break;
                                }
                                MainActivity activity = MainActivity.this;
                                activity.arrowImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                        R.drawable.vec_ic_camera_off, null));
                                MainActivity.this.arrowImage.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Request 260 is the placemark variant of 259. Its retry goes through the
                        // placemark.
                        if (requestCode == 260L && MainActivity.this.infocardFragment.isVisible()) {
                            boolean fromCache = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_from_cache",
                                    true);
                            String status = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_status");
                            TeltaVex teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_teltavex");
                            if ("OK".equals(status)) {
                                String fileId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_file_id");
                                if (!TextUtils.isEmpty(fileId)) {
                                    if (!isGetPreview) {
                                        LatLng metaLocation = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_location");
                                        String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                        float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                -1.0F);
                                        MainActivity activity = MainActivity.this;
                                        activity.selectedPlace = teltaVex;
                                        activity.streetViewBinder = new StreetViewJobIntentService.StreetViewPosition(panoId, metaLocation,
                                                bearing);
                                        activity.arrowImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                                R.drawable.vec_ic_streetview, null));
                                        MainActivity.this.arrowImage.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                    Bitmap bitmap = StreetViewJobIntentService.loadCachedBitmap(MainActivity.this, fileId);
                                    if (bitmap != null) {
                                        LatLng metaLocation = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_location");
                                        String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                        float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                -1.0F);
                                        MainActivity activity = MainActivity.this;
                                        activity.selectedPlace = teltaVex;
                                        activity.streetViewBinder = new StreetViewJobIntentService.StreetViewPosition(panoId, metaLocation,
                                                bearing);
                                        activity.arrowImage.setImageBitmap(bitmap);
                                        MainActivity.this.arrowImage.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }
                            }
                            if (fromCache && !"ZERO_RESULTS".equals(status)) {
                                Placemark placemark = (Placemark) IntentFactory.getParcelable(Placemark.class, intent,
                                        "com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_placemark");
                                if (placemark != null) {
                                    int width = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_width",
                                            -1);
                                    int height = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_height",
                                            -1);
                                    MainActivity activity = MainActivity.this;
                                    StreetViewJobIntentService.enqueuePlacemarkImage(activity, placemark, width, height, true,
                                            SettingsPrefs.getStreetViewOption(activity), 260L);
                                }
                                break;
                            }
                            MainActivity activity = MainActivity.this;
                            activity.arrowImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                    R.drawable.vec_ic_camera_off, null));
                            MainActivity.this.arrowImage.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service":
                    if (!MainActivity.this.isStopped) {
                        handleGeocoderResult(intent);
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.pois_intent_service":
                    handlePoisResult(intent);
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.route_update_service":
                    {
                        if (intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_repeat_nav_info",
                                false)) {
                            // A repeat request speaks the nav info already on the panel again and
                            // does not redraw anything.
                            MainActivity activity = MainActivity.this;
                            NavPanelFragment navPanel = activity.navPanelFragment;
                            if (navPanel != null) {
                                RouteStep navState = navPanel.navState;
                                if (navState != null) {
                                    AnalyzeJobIntentService.enqueueAnnounce(activity, navState);
                                }
                            }
                            break;
                        }
                        RouteStep navInfo = (RouteStep) IntentFactory.getParcelable(RouteStep.class, intent,
                                "com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_nav_info");
                        // Only updates with status 0 are drawn. Other statuses leave the panel and
                        // map unchanged.
                        if (navInfo != null && navInfo.routeId == 0) {
                            NavPanelFragment navPanel = MainActivity.this.navPanelFragment;
                            RouteStep previous = navPanel.navState;
                            navPanel.updateNavState(navInfo);
                            if (MainActivity.this.googleMap != null) {
                                // past the last placemark and still away from it: connect with a dashed line
                                if (navInfo.prevPlacemark.equals(navInfo.nextPlacemark) && navInfo.routeShapeId >= navInfo.prevPlacemark.routeShapeId - 1
                                        && navInfo.distanceFromRoute > SettingsPrefs.getMinOffRouteDistance(MainActivity.this)) {
                                    // Only one dashed line is created. Location updates later move
                                    // its first point to the current position.
                                    if (MainActivity.this.dashedPolyline == null) {
                                        ArrayList<PatternItem> pattern = new ArrayList<>();
                                        pattern.add(new Dash(24.0F));
                                        pattern.add(new Gap(24.0F));
                                        PolylineOptions options = new PolylineOptions().color(SettingsPrefs.getRouteColor(MainActivity.this))
                                                .width(MapUtils.getDisplayDensity(MainActivity.this) * 8.0F).geodesic(true).visible(true)
                                                .add(MapUtils.toLatLng(navInfo.position), MapUtils.toLatLng(navInfo.prevPlacemark.position)).pattern(pattern);
                                        MainActivity activity = MainActivity.this;
                                        activity.dashedPolyline = activity.googleMap.addPolyline(options);
                                    }
                                    // While the dashed line applies, the route split below is
                                    // skipped for this update.
                                    break;
                                }
                                Polyline dashed = MainActivity.this.dashedPolyline;
                                if (dashed != null) {
                                    dashed.remove();
                                    MainActivity.this.dashedPolyline = null;
                                }
                                Placemark current = navInfo.placemark;
                                // The route is split again only when the current placemark
                                // changes, not on every nav update.
                                if (current != null && (previous == null || !current.equals(previous.placemark))) {
                                    // split the route into the traveled and the remaining part
                                    boolean traffic = MapUtils.getAppPreferences(MainActivity.this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                                    MainActivity activity = MainActivity.this;
                                    Polyline oldRemaining = activity.routePolyline;
                                    Polyline oldTraveled = activity.routePolyline2;
                                    List<LatLng> points = MapUtils.toLatLngList(RouteRepository.getInstance2().getRouteShapes());
                                    // New lines are added before the old ones are removed, so the
                                    // route never disappears between frames.
                                    Polyline toRemove = null;
                                    try {
                                        MainActivity activity1 = MainActivity.this;
                                        GoogleMap map = activity1.googleMap;
                                        PolylineOptions options = new PolylineOptions().color(SettingsPrefs.getRouteColor(MainActivity.this))
                                                .width((traffic ? 18.0F : 14.0F) * MapUtils.getDisplayDensity(MainActivity.this)).geodesic(true)
                                                .zIndex(2.0F);
                                        // The traveled polyline covers shape points 0 through
                                        // currentPlacemark.shapeIndex inclusive. subList excludes
                                        // its end index, hence the + 1.
                                        int end = navInfo.placemark.routeShapeId + 1;
                                        activity1.routePolyline2 = map.addPolyline(options.addAll(points.subList(0, end)));
                                    } catch (IndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                        // If the traveled line could not be rebuilt, the old one
                                        // stays on the map instead of leaving a gap.
                                        oldTraveled = null;
                                    }
                                    try {
                                        MainActivity activity1 = MainActivity.this;
                                        GoogleMap map = activity1.googleMap;
                                        PolylineOptions options = new PolylineOptions()
                                                .color(ContextCompat.getColor(MainActivity.this,
                                                traffic ? R.color.colorRoute2Traffic
                                                : R.color.colorRoute2))
                                                .width((traffic ? 18.0F : 14.0F) * MapUtils.getDisplayDensity(MainActivity.this)).geodesic(true)
                                                .zIndex(1.0F);
                                        // The remaining polyline starts one point past the current
                                        // placemark and runs through the end placemark inclusive.
                                        // For example, indices 10 and 50 give points 11 to 50.
                                        int start = navInfo.placemark.routeShapeId + 1;
                                        int end = navInfo.prevPlacemark.routeShapeId + 1;
                                        activity1.routePolyline = map.addPolyline(options.addAll(points.subList(start, end)));
                                        // The old remaining line is removed only after its
                                        // replacement was added. On failure the previous line
                                        // stays visible.
                                        toRemove = oldRemaining;
                                    } catch (IndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                    }
                                    if (toRemove != null) {
                                        toRemove.remove();
                                    }
                                    if (oldTraveled != null) {
                                        oldTraveled.remove();
                                    }
                                }
                            }
                        }
                        break;
                    }
                case "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service":
                    if (!MainActivity.this.isStopped
                            && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_load")) {
                        TrulosLoad trulosLoad = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_load");
                        if (trulosLoad != null) {
                            GeoPlacesJobIntentService.updateHistory(MainActivity.this, trulosLoad.origin, null);
                            Intent resultIntent = new Intent()
                                    .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT",
                                    trulosLoad);
                            Bundle resultBundle = MainActivity.this.activityResultBundle;
                            if (resultBundle != null) {
                                resultBundle.clear();
                            }
                            MainActivity.this.activityResultBundle = new Bundle();
                            MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", 244);
                            MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", Activity.RESULT_OK);
                            MainActivity.this.activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", resultIntent);
                            MainActivity.this.handleActivityResult();
                        }
                        break;
                    }
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_bounds")) {
                        int count = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_count",
                                0);
                        if (count > 0) {
                            MainActivity activity = MainActivity.this;
                            View panel = activity.routePanel;
                            int visibility;
                            if (!activity.infocardFragment.isVisible()) {
                                // The loads panel shows only when the infocard is hidden, the
                                // loads POI category is enabled and navigation is off.
                                if (PoiSettingsFragment.isPoiEnabled(MainActivity.this, 10000004, null) && !Application.isTrackingEnabled()) {
                                    visibility = View.VISIBLE;
                                } else {
                                    visibility = View.GONE;
                                }
                            } else {
                                visibility = View.GONE;
                            }
                            panel.setVisibility(visibility);
                        }
                        // Count -1 means the search failed. Otherwise the found-count toast is
                        // shown, even when the count is 0.
                        if (count == -1) {
                            Toast.makeText(MainActivity.this, R.string.warning_truloads_searching_error, Toast.LENGTH_LONG).show();
                            break;
                        }
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getResources()
                                .getQuantityString(R.plurals.warning_truloads_found,
                                count, Integer.valueOf(count),
                                Integer.valueOf(intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_orig_radius",
                                0))), Toast.LENGTH_LONG).show();
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.account_intent_service":
                    handleAccountResult(intent);
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.location_update_service":
                    {
                        int event = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event",
                                -1);
                        if (event != 0) {
                            if (event != 24) {
                                if (event != 25) {
                                    switch (event) {
                                        case 16:
                                            // The permission rationale dialog is shown at most
                                            // once. Later events ask for the permission directly.
                                            if (!MainActivity.this.locationPermissionDialogShown) {
                                                String permission = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg");
                                                if (-1 == intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code",
                                                        -1)) {
                                                    if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)
                                                            && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                                            "android.permission.ACCESS_FINE_LOCATION")) {
                                                        MainActivity activity = MainActivity.this;
                                                        activity.locationPermissionDialogShown = true;
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                        builder.setCancelable(false);
                                                        builder.setMessage(R.string.permissions_location);
                                                        builder.setPositiveButton(android.R.string.ok, new LocationPermissionOkListener(this));
                                                        Dialog dialog = builder.create();
                                                        dialog.setCanceledOnTouchOutside(false);
                                                        dialog.show();
                                                    } else {
                                                        MainActivity.this.requestLocationPermission();
                                                    }
                                                }
                                            }
                                            break;
                                        case 17:
                                            {
                                                String message = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg");
                                                Log.e("LocationService",
                                                        "Error: ("
                                                        + intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code",
                                                        0) + ") " + message);
                                                break;
                                            }
                                        case 18:
                                            {
                                                Location location = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_location");
                                                if (location != null) {
                                                    Application.setLastLocation(location);
                                                    // Night mode setting 0 switches automatically once
                                                    // the scheduled switch time has passed.
                                                    if (MainActivity.this.mapPadding == 0) {
                                                        long currentTimeMillis = System.currentTimeMillis();
                                                        MainActivity activity = MainActivity.this;
                                                        if (currentTimeMillis >= activity.nextDaylightCheckTime) {
                                                            activity.applyNightMode(activity.mapPadding);
                                                        }
                                                    }
                                                    if (location.hasAccuracy() || location.hasAltitude()) {
                                                        MainActivity activity = MainActivity.this;
                                                        activity.txtSatInfo.setText(MapUtils.buildSatelliteInfo(activity, satsHasFix, location,
                                                                activity.darkMode || activity.satelliteEnabled));
                                                        MainActivity.this.txtSatInfo.setMovementMethod(LinkMovementMethod.getInstance());
                                                    }
                                                    MainActivity.updateLocationMarkers(MainActivity.this, location);
                                                    MainActivity activity = MainActivity.this;
                                                    if (!activity.isUserLocated) {
                                                        // first location fix
                                                        activity.isUserLocated = true;
                                                        activity.applyNightMode(activity.mapPadding);
                                                        boolean restoreRoute = true;
                                                        Intent startingIntent = MainActivity.this.getIntent();
                                                        // The launch intent is handled only on the first
                                                        // fix. A result of -1 or 0 keeps the saved route
                                                        // from being restored. The intent data is cleared
                                                        // once it has been used.
                                                        Uri data = MainActivity.this.handleActionIntent(startingIntent);
                                                        if (data != null) {
                                                            int result = MainActivity.this.handleIntentUri(data);
                                                            if (result != -1) {
                                                                if (result == 0) {
                                                                    restoreRoute = false;
                                                                }
                                                                startingIntent.setData(null);
                                                            } else {
                                                                restoreRoute = false;
                                                            }
                                                        }
                                                        RouteRepository routeRepository = RouteRepository.getInstance2();
                                                        Route currentRoute = routeRepository.getRoute();
                                                        if (currentRoute != null && restoreRoute) {
                                                            if (!Application.isTrackingEnabled()) {
                                                                MainActivity activity1 = MainActivity.this;
                                                                MainActivity.startAnalyzeService(activity1, activity1);
                                                            }
                                                            MainActivity.this.updateRoutePanel(currentRoute.endPlace);
                                                            MainActivity.this.zoomToPoints(routeRepository.getRouteShapes());
                                                        } else {
                                                            GoogleMap map = MainActivity.this.googleMap;
                                                            if (map != null) {
                                                                // The zoom of -2.0 is passed only on this first fix
                                                                // without a route.
                                                                MapUtils.moveCamera(map, location.getLatitude(),
                                                                        location.getLongitude(), null, null,
                                                                        -2.0F, false, true);
                                                            }
                                                        }
                                                    } else if (activity.isInFollowMode) {
                                                        if (Application.isTrackingEnabled()) {
                                                            // Without a bearing, the marker's current rotation
                                                            // is reused so the camera does not snap north.
                                                            if (!location.hasBearing()) {
                                                                Marker marker = MainActivity.this.locationMarker;
                                                                if (marker != null) {
                                                                    location.setBearing(marker.getRotation());
                                                                }
                                                            }
                                                            MainActivity activity1 = MainActivity.this;
                                                            RouteStep navState = activity1.navPanelFragment.navState;
                                                            boolean isCurrentlyApproaching;
                                                            // Within 1000 m of the destination, the follow
                                                            // camera switches to approaching mode.
                                                            if (navState != null && navState.routeId == 0 && navState.distToDest < 1000.0) {
                                                                isCurrentlyApproaching = true;
                                                            } else {
                                                                isCurrentlyApproaching = false;
                                                            }
                                                            if (isCurrentlyApproaching != activity1.isApproaching) {
                                                                // update the camera right away when approaching starts or ends
                                                                activity1.lastLocationTime2 = 0L;
                                                            }
                                                            activity1.isApproaching = isCurrentlyApproaching;
                                                            GoogleMap map = activity1.googleMap;
                                                            if (map != null) {
                                                                boolean smoothMap = SettingsPrefs.isSmoothMap(activity1);
                                                                MainActivity activity2 = MainActivity.this;
                                                                Point size = activity2.screenSize;
                                                                MapUtils.followLocation(map, location, smoothMap, size != null && size.x > size.y,
                                                                        activity2.lastLocationTime2, activity2.useAutoZoom, activity2.useAutoZoomMore,
                                                                        activity2.useAutoZoomLess, activity2.cameraLocked, activity2.isApproaching,
                                                                        activity2.isNavPanelReady());
                                                            }
                                                        } else {
                                                            MainActivity activity1 = MainActivity.this;
                                                            activity1.isApproaching = false;
                                                            GoogleMap map = activity1.googleMap;
                                                            if (map != null) {
                                                                MapUtils.moveCamera(map, location.getLatitude(),
                                                                        location.getLongitude(), null, null,
                                                                        null, false, SettingsPrefs.isSmoothMap(MainActivity.this));
                                                            }
                                                        }
                                                        long elapsedRealtime = SystemClock.elapsedRealtime();
                                                        MainActivity activity1 = MainActivity.this;
                                                        // Overlays are hidden at most once every 10 s of
                                                        // elapsed real time.
                                                        if (elapsedRealtime - activity1.lastUpdateTime > 10000L) {
                                                            activity1.lastUpdateTime = SystemClock.elapsedRealtime();
                                                            Handler handler = MainActivity.this.handler2;
                                                            if (handler != null) {
                                                                handler.postDelayed(new HideOverlayRunnable(this), 500L);
                                                            }
                                                        }
                                                    } else {
                                                        activity.isApproaching = false;
                                                    }
                                                    MainActivity activity1 = MainActivity.this;
                                                    if (activity1.dashedPolyline != null) {
                                                        RouteStep navState = activity1.navPanelFragment.navState;
                                                        if (navState != null) {
                                                            ArrayList<LatLng> points = new ArrayList<>(2);
                                                            points.add(new LatLng(location.getLatitude(),
                                                                    location.getLongitude()));
                                                            points.add(MapUtils.toLatLng(navState.prevPlacemark.position));
                                                            MainActivity.this.dashedPolyline.setPoints(points);
                                                        }
                                                    }
                                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                                    MainActivity activity2 = MainActivity.this;
                                                    // Trip statistics are recorded at most once every
                                                    // TRIP_STATS_INTERVAL, measured with elapsed real
                                                    // time so clock changes do not matter.
                                                    if (elapsedRealtime - activity2.lastTripStatsTime >= MainActivity.TRIP_STATS_INTERVAL) {
                                                        Context applicationContext = activity2.getApplicationContext();
                                                        Intent statsIntent = new Intent(applicationContext,
                                                                TripStatsJobIntentService.class);
                                                        statsIntent.setAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_tripstat");
                                                        statsIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_location",
                                                                location);
                                                        JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class,
                                                                2147482647, statsIntent);
                                                        MainActivity.this.lastTripStatsTime = SystemClock.elapsedRealtime();
                                                    }
                                                    MainActivity activity3 = MainActivity.this;
                                                    Route pending = activity3.pendingRoute;
                                                    if (pending != null && activity3.pendingVehicle != null) {
                                                        // start the pending route now that a location is known
                                                        Route.Builder routeBuilder = new Route.Builder(pending);
                                                        routeBuilder.startPlace = new TeltaVex.Builder(location).build();
                                                        Route routeToApply = routeBuilder.build();
                                                        MainActivity activity4 = MainActivity.this;
                                                        Vehicle vehicleToApply = activity4.pendingVehicle;
                                                        activity4.pendingRoute = null;
                                                        activity4.pendingVehicle = null;
                                                        activity4.clearRouteInfo();
                                                        MainActivity.this.alertsPanel.setVisibility(View.GONE);
                                                        MainActivity.this.scheduleEntranceSurvey(null);
                                                        RouteJobIntentService.enqueueRoute(MainActivity.this, routeToApply, vehicleToApply,
                                                                location.hasSpeed()
                                                                ? Float.valueOf(location.getSpeed()) : null,
                                                                location.hasBearing()
                                                                ? Float.valueOf(location.getBearing()) : null, 0);
                                                    }
                                                }
                                                break;
                                            }
                                        case 19:
                                            if (MapUtils.isLocationDisabled(MainActivity.this)) {
                                                if (Application.isTrackingEnabled()) {
                                                    // Navigation that stops because location was turned
                                                    // off is remembered and resumed when location comes
                                                    // back.
                                                    IntentFactory.putBoolean(MainActivity.this, "PREFS_LAST_NAVIGATE_STATE", true);
                                                }
                                                MainActivity.this.gpsIsDisabledContainer.setVisibility(View.VISIBLE);
                                                MainActivity.this.setNavigationMode(false);
                                                MainActivity.this.updateNavigationMode(false, false);
                                                break;
                                            }
                                            MainActivity.this.gpsIsDisabledContainer.setVisibility(View.GONE);
                                            if (MapUtils.getAppPreferences(MainActivity.this).getBoolean("PREFS_LAST_NAVIGATE_STATE", false)) {
                                                MapUtils.getAppPreferences(MainActivity.this).edit().remove("PREFS_LAST_NAVIGATE_STATE")
                                                        .apply();
                                                MainActivity activity = MainActivity.this;
                                                if (activity.googleMap != null) {
                                                    activity.setNavigationMode(true);
                                                    Handler handler = MainActivity.this.handler2;
                                                    if (handler != null) {
                                                        // Navigation is restored after a 1.1 s delay, once
                                                        // follow mode has been set.
                                                        handler.postDelayed(new ReceiverRefreshRunnable(this), 1100L);
                                                    }
                                                }
                                                break;
                                            }
                                            if (!Application.isTrackingEnabled()) {
                                                MainActivity.this.setNavigationMode(false);
                                                MainActivity.this.updateNavigationMode(false, false);
                                            }
                                            break;
                                        case 20:
                                            if (intent.getBooleanExtra("noConnectivity", false)) {
                                                MainActivity.this.dataIsDisabledContainer.setVisibility(View.VISIBLE);
                                                break;
                                            }
                                            MainActivity.this.dataIsDisabledContainer.setVisibility(View.GONE);
                                            break;
                                        case 21:
                                            {
                                                satsHasFix = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix",
                                                        0);
                                                satsHasSignal = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal",
                                                        0);
                                                MainActivity activity = MainActivity.this;
                                                TextView view = activity.txtSatInfo;
                                                int fix = satsHasFix;
                                                Location location = Application.getLastLocation();
                                                MainActivity activity1 = MainActivity.this;
                                                view.setText(MapUtils.buildSatelliteInfo(activity, fix, location,
                                                        activity1.darkMode || activity1.satelliteEnabled));
                                                MainActivity.this.txtSatInfo.setMovementMethod(LinkMovementMethod.getInstance());
                                                break;
                                            }
                                        case 22:
                                            {
                                                PendingIntent pendingIntent = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_pending_intent");
                                                if (pendingIntent != null) {
                                                    try {
                                                        MainActivity activity = MainActivity.this;
                                                        // The location resolution screen opens only once per
                                                        // activity.
                                                        if (!activity.locationResolutionStarted) {
                                                            activity.locationResolutionStarted = true;
                                                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                                    256, null, 0, 0, 0);
                                                        }
                                                        break;
                                                    } catch (IntentSender.SendIntentException ex) {
                                                        ex.printStackTrace();
                                                        break;
                                                    }
                                                }
                                                String message = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg");
                                                Log.e("LocationService",
                                                        "Error: ("
                                                        + intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code",
                                                        0) + ") " + message);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Event 25 is a fatal GPS error. The only way out of the dialog is
                                // quitting.
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle("GPS Error");
                                String message = IntentFactory.newBuilder("The GPS Provider returned the following error:\n")
                                        .append(intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg"))
                                        .append("\n\nThis app can not run without a GPS.").toString();
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.action_quit, new ExitClickListener(activity));
                                Dialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                break;
                            }
                            if (Application.isInForeground()) {
                                TeltaVex teltaVex = (TeltaVex) IntentFactory.getParcelable(TeltaVex.class, intent,
                                        "com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_nearby_poi");
                                if (teltaVex != null) {
                                    boolean playSound = true;
                                    // Only truck stops (9522) open the survey dialog. Every other
                                    // category plays the notification sound instead.
                                    if (intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_nearby_poi_category",
                                            0) != 9522) {
                                        playSound = false;
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(R.string.survey_title);
                                        builder.setMessage(R.string.survey_message);
                                        builder.setPositiveButton(android.R.string.yes, new SurveyClickListener(this, teltaVex));
                                        builder.setNegativeButton(android.R.string.no, null);
                                        builder.setNeutralButton("Turn off surveys", new SurveyDeclineListener(this));
                                        builder.show();
                                    }
                                    if (playSound) {
                                        try {
                                            Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                            RingtoneManager.getRingtone(MainActivity.this, notificationSoundUri).play();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_pending_intent");
                        if (pendingIntent != null) {
                            try {
                                // the result arrives in onActivityResult()
                                MainActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(), 241,
                                        null, 0, 0, 0);
                                break;
                            } catch (IntentSender.SendIntentException ex) {
                                ex.printStackTrace();
                                break;
                            }
                        }
                        String message = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg");
                        Log.e("LocationService",
                                "Error: ("
                                + intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code",
                                0) + ") " + message);
                        break;
                    }
                case "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service":
                    if (!MainActivity.this.isStopped
                            && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_trafficpointid")) {
                        boolean fromServer = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_from_server",
                                false);
                        TeltaVex teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_teltavex");
                        // Results from the server are ignored unless the infocard is visible. A
                        // missing place is always ignored.
                        if (fromServer && !MainActivity.this.infocardFragment.isVisible() || teltaVex == null) {
                            break;
                        }
                        GeoPlacesJobIntentService.updateHistory(MainActivity.this, teltaVex, null);
                        Intent resultIntent = new Intent()
                                .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT",
                                teltaVex);
                        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT",
                                R.drawable.poi_road_closure);
                        Bundle resultBundle = MainActivity.this.activityResultBundle;
                        if (resultBundle != null) {
                            resultBundle.clear();
                        }
                        MainActivity.this.activityResultBundle = new Bundle();
                        MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", 244);
                        MainActivity.this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", Activity.RESULT_OK);
                        MainActivity.this.activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", resultIntent);
                        MainActivity.this.handleActivityResult();
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.route_intent_service":
                    handleRouteResult(intent);
                    break;
                default:
                    break;
            }
        }
    }
    public ImageView arrowImage;
    public StreetViewJobIntentService.StreetViewPosition streetViewBinder;
    public boolean hasPendingRequests;
    public TeltaVex destinationPlace;
    public boolean highWindsEnabled;
    public View emptyStateView;
    public DrawerLayout drawer;
    public ActionBarDrawerToggle toggle;
    public View bottomPanel2;
    public View routeHeader;
    public Route currentRoute;
    public Bundle viaBundle;
    public Marker startMarker;
    public Marker endMarker;
    public boolean busy;
    public TextView etaText3;
    public TextView addressText;
    public TextView destinationStatsAltText;
    public boolean eldWarningShown = false;
    public CheckBoxDialogHelper pendingAlert = null;
    public final EntranceSurvey entranceSurveyTask = new EntranceSurvey();
    public final WeighStationSurvey placeDialogTask = new WeighStationSurvey();

    public static void updateLocationMarkers(@NonNull MainActivity activity, @NonNull Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (activity.locationMarker != null) {
            // Rotation is applied only to flat markers. A billboard marker always faces the
            // screen, so a bearing has no effect on it.
            if (location.hasBearing() && activity.locationMarker.isFlat()) {
                activity.locationMarker.setRotation(location.getBearing());
            }
            if (!activity.locationMarker.isVisible()) {
                activity.locationMarker.setVisible(true);
            }
            activity.locationMarker.showInfoWindow();

            // The marker is animated only while following or tracking
            if (activity.isInFollowMode || Application.isTrackingEnabled()) {
                // Without smooth-map the marker jumps straight to the fix, the same as when
                // neither following nor tracking.
                if (!SettingsPrefs.isSmoothMap(activity)) {
                    activity.locationMarker.setPosition(latLng);
                } else {
                    ObjectAnimator markerAnimator =
                            ObjectAnimator.ofObject(activity.locationMarker,
                                    Property.of(Marker.class, LatLng.class, "position"),
                                    LatLngEvaluator.INSTANCE, latLng);
                    // The animation runs a little longer while tracking, presumably so successive
                    // fixes blend instead of jumping. Any other timing change should keep it no
                    // longer than the update interval.
                    markerAnimator.setDuration(Application.isTrackingEnabled() ? 1100 : 1000);
                    markerAnimator.start();
                }
            } else {
                activity.locationMarker.setPosition(latLng);
            }
        }

        if (activity.accuracyCircle != null) {
            activity.accuracyCircle.setCenter(latLng);

            // Update accuracy circle radius and visibility
            if (location.hasAccuracy()) {
                // Negative accuracy values are clamped to zero so the circle never gets a negative
                // radius.
                float radius = Math.max(location.getAccuracy(), 0);
                activity.accuracyCircle.setRadius(radius);
                // The circle is hidden when the fix is tighter than 10 m, while tracking, or when
                // following at more than 8 m/s. Otherwise it is shown. Visibility is checked first
                // so an unchanged state causes no map call.
                if ((radius < 10) ||
                        Application.isTrackingEnabled() ||
                        activity.isInFollowMode && location.hasSpeed() && location.getSpeed() > 8) {
                    if (activity.accuracyCircle.isVisible()) {
                        activity.accuracyCircle.setVisible(false);
                    }
                } else {
                    if (!activity.accuracyCircle.isVisible()) {
                        activity.accuracyCircle.setVisible(true);
                    }
                }
            } else {
                // Without an accuracy value, only tracking forces the circle off. Otherwise the
                // circle keeps its last radius and visibility.
                if (Application.isTrackingEnabled() && activity.accuracyCircle.isVisible()) {
                    activity.accuracyCircle.setVisible(false);
                }
            }
        }
    }

    /**
     * Returns false, queueing nothing, when there is no route or no last location yet. This
     * requires locationBinder to be bound before the call.
     */
    public static boolean startAnalyzeService(@NonNull MainActivity activity, @NonNull Context context) {
        final RouteRepository repo = RouteRepository.getInstance2();
        if (repo.hasRoute()) {
            Location lastLocation = activity.locationBinder.getLastLocation();
            if (lastLocation != null) {
                boolean autoRemoveVia = SettingsPrefs.isAutoRemoveViaEnabled(context);
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, AnalyzeJobIntentService.class);
                intent.setAction("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.action.analyze_only");
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_location",
                        lastLocation);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_auto_remove_via",
                        autoRemoveVia);
                boolean findMileMarker = false;
                // A preference stored under this key with a non-boolean type throws
                // ClassCastException. The catch leaves findMileMarker false instead of failing the
                // analysis request.
                try {
                    findMileMarker = MapUtils.getAppPreferences(context)
                            .getBoolean("PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
                } catch (ClassCastException ex) {
                    // preference stored with another type, keep the default
                }
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_find_mile_marker",
                        findMileMarker);
                JobIntentService.enqueueWork(applicationContext, AnalyzeJobIntentService.class, 2147469647, intent);
                return true;
            }
        }
        return false;
    }

    public static void showTollsToast(@NonNull MainActivity activity, boolean minimize) {
        Toast toast = new Toast(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.alert_transient_notification,
                new LinearLayout(activity), false);
        toast.setView(v);
        final TextView tv = v.findViewById(android.R.id.message);
        tv.setText(minimize ?
                R.string.warning_tolls_disabled : R.string.warning_tolls_minimized);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void sendRouteErrorEmail(@NonNull Context context,
                                           @NonNull final String errorNumber,
                                           @NonNull final Route route,
                                           @NonNull final Vehicle vehicle,
                                           @Nullable Float speed,
                                           @Nullable Float orientation) {
        final String targetEmail = context.getString(R.string.app_email);
        final String subject = IntentFactory.concat("Route Error #", errorNumber);
        final StringBuilder mailContent = new StringBuilder();

        mailContent.append(context.getString(R.string.pref_contact_mail_field_phone)).append("\n\n\n");
        mailContent.append(context.getString(R.string.pref_contact_mail_field_name)).append("\n\n\n");

        // Positions
        if (route.endPlace.routingPosition != null) {
            mailContent.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n",
                    route.startPlace.position.latitude, route.startPlace.position.longitude,
                    route.endPlace.routingPosition.latitude, route.endPlace.routingPosition.longitude));
            // Each position is written twice: first as degrees with six decimals, then in
            // micro-degree integers.
            mailContent.append(String.format(Locale.US, "A: %d, %d\n",
                    GeoMath.toMicroDegrees(route.startPlace.position.latitude),
                    GeoMath.toMicroDegrees(route.startPlace.position.longitude)));
            mailContent.append(String.format(Locale.US, "B: %d, %d\n",
                    GeoMath.toMicroDegrees(route.endPlace.routingPosition.latitude),
                    GeoMath.toMicroDegrees(route.endPlace.routingPosition.longitude)));
        } else {
            mailContent.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n",
                    route.startPlace.position.latitude, route.startPlace.position.longitude,
                    route.endPlace.position.latitude, route.endPlace.position.longitude));
            mailContent.append(String.format(Locale.US, "A: %d, %d\n",
                    GeoMath.toMicroDegrees(route.startPlace.position.latitude),
                    GeoMath.toMicroDegrees(route.startPlace.position.longitude)));
            mailContent.append(String.format(Locale.US, "B: %d, %d\n",
                    GeoMath.toMicroDegrees(route.endPlace.position.latitude),
                    GeoMath.toMicroDegrees(route.endPlace.position.longitude)));
        }

        // Via/avoid points
        mailContent.append("\n");
        if (route.hasViaPlaces()) {
            final StringBuilder viaPlacesBuilderString = new StringBuilder();
            // The via index counts only non-null places, so skipped null entries leave no gap in
            // the numbering.
            int i = 0;
            for (final TeltaVex place : route.getViaPlaces()) {
                // For via places the snapped point is preferred and the raw position is the
                // fallback. Null entries are skipped.
                if ((place != null) && (place.routingPosition != null)) {
                    mailContent.append(String.format(Locale.US, "%.6f %.6f ",
                            place.routingPosition.latitude, place.routingPosition.longitude));
                    viaPlacesBuilderString.append(
                            String.format(Locale.US, "Via%d: %d, %d\n", i, GeoMath.toMicroDegrees(place.routingPosition.latitude),
                                    GeoMath.toMicroDegrees(place.routingPosition.longitude)));
                    ++i;
                } else if (place != null) {
                    mailContent.append(String.format(Locale.US, "%.6f %.6f ",
                            place.position.latitude, place.position.longitude));
                    viaPlacesBuilderString.append(
                            String.format(Locale.US, "Via%d: %d, %d\n", i, GeoMath.toMicroDegrees(place.position.latitude),
                                    GeoMath.toMicroDegrees(place.position.longitude)));
                    ++i;
                }
            }
            mailContent.append("\n");
            mailContent.append(viaPlacesBuilderString);
            mailContent.append("\n");
        }
        if (route.hasAvoidPlaces()) {
            final StringBuilder avoidPlacesBuilderString = new StringBuilder();
            int i = 0;
            for (final TeltaVex place : route.getAvoidPlaces()) {
                // Avoid places always use the raw position, even if a snapped point exists.
                if (place != null) {
                    mailContent.append(String.format(Locale.US, "%.6f %.6f ",
                            place.position.latitude, place.position.longitude));
                    avoidPlacesBuilderString.append(
                            String.format(Locale.US, "Avoid%d: %d, %d\n", i, GeoMath.toMicroDegrees(place.position.latitude),
                                    GeoMath.toMicroDegrees(place.position.longitude)));
                    ++i;
                }
            }
            mailContent.append("\n");
            mailContent.append(avoidPlacesBuilderString);
            mailContent.append("\n");
        }
        mailContent.append(String.format(Locale.US, "Type: %d, Cfg: %d\n",
                route.routeType, route.minimizeTolls ? 1 : 0));

        // Vehicle dimensions are reported only for the listed route types. For all others this
        // block is omitted entirely.
        switch (route.routeType) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23: {
                // Unit system 2 reports imperial lengths with raw gross weight, and 1 reports
                // metric lengths and weight. Any other value writes no dimensions but still writes
                // the HazMat and axle lines.
                if (vehicle.getUnitSystem() == 2) {
                    mailContent.append(String.format(Locale.US, "H: %d, L: %d, W: %d\n",
                            GeoMath.round(GeoMath.toCentimeters(vehicle.height)),
                            GeoMath.round(GeoMath.toCentimeters(vehicle.length)),
                            GeoMath.round(GeoMath.toCentimeters(vehicle.width))));
                    mailContent.append(String.format(Locale.US, "Wt: %d\n",
                            GeoMath.round(vehicle.grossWeight)));
                } else if (vehicle.getUnitSystem() == 1) {
                    mailContent.append(String.format(Locale.US, "H: %d, L: %d, W: %d\n",
                            GeoMath.round(GeoMath.toInches(vehicle.height)),
                            GeoMath.round(GeoMath.toInches(vehicle.length)),
                            GeoMath.round(GeoMath.toInches(vehicle.width))));
                    mailContent.append(String.format(Locale.US, "Wt: %d\n",
                            GeoMath.round(GeoMath.toPounds(vehicle.grossWeight))));
                }
                mailContent.append(String.format(Locale.US, "HazMat: %d\n", vehicle.hazMatClass));
                mailContent.append(String.format(Locale.US, "Axles: %d\n", vehicle.axleCount));
                mailContent.append(String.format(Locale.US, "Trailers: %d\n", vehicle.trailerCount));
                mailContent.append(String.format(Locale.US, "5thWheel: %d\n", vehicle.have5thWheel ? 1 : 0));
                break;
            }
            default:
                break;
        }

        // Speed
        if (speed == null) {
            mailContent.append("Spd: n/a\n");
        } else {
            // Location speed is in metres per second; multiplying by 2.23694 reports it in miles
            // per hour, so 10 m/s is written as "Spd: 22".
            mailContent.append(String.format(Locale.US, "Spd: %d\n",
                    GeoMath.round(speed * 2.23694)));
        }

        // Azimuth
        if (orientation == null) {
            mailContent.append("Dir: n/a\n");
        } else {
            // The bearing is normalized before rounding, so the report shows a single canonical
            // direction value.
            mailContent.append(String.format(Locale.US, "Dir: %d\n",
                    Math.round(GeoMath.normalizeBearing(orientation))));
        }

        // Adding further information for troubleshooting
        mailContent.append("\n");
        // This call uses the default locale, unlike the other format calls. It formats only
        // strings, so the result does not depend on locale.
        mailContent.append(String.format("%s, %s, %s, %s", MapUtils.getAppVersionLabel(context),
                Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL));
        mailContent.append("\n");
        mailContent.append(RouteRepository.getInstance2().getHashedSerial("ttt"));
        mailContent.append("\n\n");

        // Prepare the intent
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, mailContent.toString());
        // The selector restricts the resolved apps to mailto handlers, while the extras still
        // carry the address, subject and body.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
        // The ActivityNotFoundException catch covers devices with no mail app; the user gets a
        // toast instead of a crash.
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.pref_contact_mail_choose)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.error_no_app_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rescheduling happens only when the destination changes. Passing the same place again leaves
     * any pending survey untouched. Passing null cancels the pending survey and clears the stored
     * place.
     */
    public void scheduleEntranceSurvey(final TeltaVex destination) {
        final EntranceSurvey task = entranceSurveyTask;
        if ((task.place == null) || !task.place.equals(destination)) {
            handler2.removeCallbacks(task);
            task.place = destination;
            if (SettingsPrefs.isSurveyParticipation(this) && (destination != null)) {
                long lasttime = MapUtils.getAppPreferences(this)
                        .getLong("PREFS_LAST_ENTRANCE_SURVEY", 0L);
                // At most one entrance survey a week
                if (System.currentTimeMillis() >= TimeUnit.DAYS.toMillis(7) + lasttime) {
                    Handler h = handler2;
                    // handler2 may be null, for example during teardown. In that case the place is
                    // still recorded but nothing is posted.
                    if (h != null) {
                        h.postDelayed(task, task.delayMillis);
                    }
                }
            }
        }
    }

    @Override
    public boolean onShowPhotos(@Nullable TeltaVex place, @Nullable List<PhotoMetadata> metadata) {
        if (!MapUtils.isActivityFinished(this)) {
            photoMetadata = metadata;
            // With empty or null metadata the view is hidden and the method falls through to the
            // reset below.
            if ((metadata == null) || metadata.isEmpty()) {
                photoContainer.setVisibility(View.GONE);
            } else {
                destinationPlace = place;
                photoContainer.setVisibility(View.VISIBLE);
                return true;
            }
        }
        destinationPlace = null;
        photoMetadata = null;
        return false;
    }

    /**
     * An open survey dialog is always dismissed, even if the place is unchanged. A new survey is
     * posted after 500 ms only when the place differs.
     */
    public void postPlaceDialog(@Nullable TeltaVex place) {
        final WeighStationSurvey task = placeDialogTask;
        if (!MapUtils.isActivityFinished(this)) {
            Dialog surveyDialog = task.surveyDialog;
            if (surveyDialog != null) {
                surveyDialog.dismiss();
                task.surveyDialog = null;
            }
            if ((task.place == null) || !task.place.equals(place)) {
                handler2.removeCallbacks(task);
                task.place = place;
                if (SettingsPrefs.isSurveyParticipation(this)) {
                    Handler handler = handler2;
                    if (handler != null) {
                        handler.postDelayed(task, 500L);
                    }
                }
            }
        }
    }

    @Override
    public boolean onNavPanelLongClick(@NonNull final View view) {
        switch (view.getId()) {
            case R.id.odometer_controls_state:
            case R.id.odometer_controls_state_label: {
                Intent intent = new Intent(this, OdometerReportActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.odometer_controls_trip:
            case R.id.odometer_controls_trip_image: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.warning_reset_odometer);
                builder.setPositiveButton(android.R.string.ok, new ResetTripDistanceClickListener(this));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onGestureState(final int reason) {
        // Only these two gesture reasons leave navigation mode. While tracking, this happens only
        // if full-screen navigation is active.
        if ((reason == 4097) || (reason == 8193)) {
            if (!Application.isTrackingEnabled() || SettingsPrefs.isFullScreenNavActive(this)) {
                setNavigationMode(false);
                routePanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSetStart(final TeltaVex place) {
        final RouteRepository repo = RouteRepository.getInstance2();
        final Route old_route = repo.getRoute();
        final Vehicle vehicle = repo.loadVehicle();

        // Routing needs both an existing route to copy settings from and a stored vehicle. Without
        // either, nothing is shown or queued.
        if ((old_route == null) || (vehicle == null)) {
            return false;
        } else {
            viaBundle = null;
            // The new request keeps every setting of the old route and replaces only the start
            // place.
            final Route.Builder builder = new Route.Builder(old_route);
            builder.startPlace = place;
            builder.preserveStart = true;

            // Remove any previously calculated routes from display
            MapUtils.setOrientationLocked(this, true);
            progressDialog = MessageDialog.showDialog(this, null,
                    getString(R.string.route_status_initializing), true,
                    new ActivityDialogCancelListener(this));
            progressDialog.setCanceledOnTouchOutside(false);
            // The old result is dropped before queueing, so late UI updates cannot show the
            // previous route.
            currentRoute = null;
            pendingVehicle = null;
            clearRouteInfo();
            routePanel.setVisibility(View.GONE);
            // Passing null cancels any entrance survey for the old destination.
            scheduleEntranceSurvey(null);

            RouteJobIntentService.enqueueRoute(this, builder.build(), vehicle, null, null, 0);
            return true;
        }
    }

    @Override
    public boolean onShowPlacemark(final Placemark placemark) {
        // Returns true without doing anything when the map or the markers are not ready yet.
        // Returns false once the placemark has been shown.
        if ((googleMap == null) || (startMarker == null) || (endMarker == null)) {
            return true;
        } else {
            // Hide route (if any)
            MapUtils.fadeOut(overlayButtons);
            alertsPanel.setVisibility(View.GONE);
            infocardFragment.reset();
            infocardFragment.showPlacemark(placemark, null);

            final LatLng llat = MapUtils.toLatLng(placemark.position);
            startMarker.setPosition(llat);
            // Both markers are moved to the placemark but hidden, so no route endpoints remain
            // visible for a single place.
            startMarker.setVisible(false);
            endMarker.setPosition(llat);
            endMarker.setVisible(false);
            MapUtils.moveCamera(googleMap, placemark.position.latitude,
                    placemark.position.longitude, 0f, 0f, -2.f,
                    true, true);
            return false;
        }
    }

    @Override
    public boolean onTeltaVexRadius(@Nullable TeltaVex place, double radius) {
        if (!MapUtils.isActivityFinished(this) && (googleMap != null)) {
            // A null place or a non-positive radius queues no circle but still returns true. False
            // means only that the activity is finished or the map is missing.
            if ((place != null) && (radius > 0)) {
                final LatLon position = place.position;
                Context applicationContext = getApplicationContext();
                Intent intent = IntentFactory.createIntent(applicationContext, MapShapesJobIntentService.class,
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.insert_circle");
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle",
                        MapUtils.bundleOf(new String[]{"com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlon",
                                "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_radius"},
                                position, Double.valueOf(radius)));
                JobIntentService.enqueueWork(applicationContext, MapShapesJobIntentService.class, 2147473647, intent);

                // 0: hint never shown, 1: shown once, 2: dismissed for good
                int hint_shown = MapUtils.getAppPreferences(this).getInt("PREFS_HINT_DELETE_CIRCLE", 0);
                // On the first showing the state is set to 1 right away. From the second showing
                // on, the dialog offers a "Do not remind again" option, whose listener presumably
                // stores 2.
                if (hint_shown != 2) {
                    String msg = "To remove the newly created circle, tap on it to display a button for removal.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(msg);
                    builder.setPositiveButton(android.R.string.ok, null);

                    if (hint_shown == 1) {
                        HideDeleteHintListener lst = new HideDeleteHintListener(this);
                        builder.setNeutralButton("Do not remind again", lst);
                    } else {
                        MapUtils.getAppPreferences(this).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 1).apply();
                    }
                    builder.show();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing once the activity is finished, so it is safe to call from late callbacks.
     */
    public final void clearRouteInfo() {
        if (!MapUtils.isActivityFinished(this)) {
            routePanel.setVisibility(View.GONE);
            etaText3.setText(null);
            addressDestinationText.setText(null);
            addressText.setText(null);
            destinationStatsAltText.setText(null);
        }
    }

    public final void resetRoute() {
        // Navigation mode is left before the repository is cleared, then the now-empty state is
        // drawn and the POIs and menu are refreshed.
        updateNavigationMode(false, false);
        RouteRepository.getInstance2().clearAllData();
        drawRoute(null, null, true);
        PoiJobIntentService.updateCorridor(this, false);
        updateNavMenu();
        clearRouteInfo();
    }

    // #APP PANELS REFS
    public View topPanel;

    public boolean isActive;

    /**
     * Adds one route-instruction marker for the placemark and returns it. It returns null when the
     * type is not listed, when no map is set, when no layout inflater is available, or, for exits,
     * when the exit name is empty. Every marker is centred horizontally over the point with its
     * bottom edge on it, and sits at z-index 25 with alpha 0.9.
     */
    public final Marker createTurnMarker(Context context, Placemark mp) {
        // The cache key is built as label plus kind suffix. With no label the key is the suffix
        // alone, such as "_turn_left_marker", so all unlabeled markers of one kind share one icon.
        String markerUniqueId = "";
        Marker m = null;
        switch (mp.type) {
            // traffic circles
            case 100:
            case 101:
                if (null != googleMap && (mp.type == 100 || mp.type == 101)) {

                    String ordinal;
                    // exitOrdinal picks an entry from the ordinals array by position: 2 selects
                    // the third entry. A null value leaves the shield with the arrow only.
                    if (mp.exitOrdinal == null) {
                        ordinal = null;
                    } else {
                        try {
                            // Both a value past the end and a negative value throw an
                            // ArrayIndexOutOfBoundsException, which this catch handles, so either
                            // gets the "far" label.
                            ordinal = context.getResources().getStringArray(R.array.ordinals)[mp.exitOrdinal.intValue()].toUpperCase(Locale.getDefault());
                        } catch (IndexOutOfBoundsException e) {
                            // exit number beyond the known ordinals
                            ordinal = context.getString(R.string.label_ordinal_far).toUpperCase(Locale.getDefault());
                        }
                    }

                    LayoutInflater li = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (li != null) {
                        // The throwaway parent lets inflate resolve the layout params of the root
                        // view. Passing false keeps the view unattached, because IconGenerator
                        // takes it as its content view.
                        ViewGroup vg = new LinearLayout(context);
                        View view = li.inflate(R.layout.hwy_shield_turn_traffic_circle, vg, false);

                        ImageView arrow = (ImageView) view.findViewById(R.id.hwy_shield_image);
                        TextView text = (TextView) view.findViewById(R.id.hwy_shield_text);

                        text.setText(ordinal);

                        // Without text, the compound drawable padding would leave a gap beside the
                        // arrow, so it is cleared. The key then stays the bare suffix.
                        if (null == ordinal) {
                            text.setCompoundDrawablePadding(0);
                        } else {
                            markerUniqueId = ordinal;
                        }

                        // Left circles put the exit arrow before the text and right circles put it
                        // after, which mirrors the turn direction.
                        switch (mp.type) {
                            case 100: {
                                markerUniqueId += "_traffic_circle_left_marker";

                                arrow.setImageDrawable(MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_traffic_circle_left,
                                        null));
                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_left,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                                }
                            }
                            break;

                            case 101: {
                                markerUniqueId += "_traffic_circle_right_marker";

                                arrow.setImageDrawable(MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_traffic_circle_right,
                                        null));
                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_right,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                                }
                            }
                            break;
                        }

                        IconGenerator mib = new IconGenerator(context);

                        // A color of 0 is fully transparent, so the icon shows only the inflated
                        // shield and not IconGenerator's default bubble.
                        mib.setBackground(new ColorDrawable(0));
                        mib.setContentView(view);

                        // The view is built on every call, but it is rendered only on a cache
                        // miss. Anything that changes the drawing must therefore also change
                        // markerUniqueId, or an older bitmap with the same key will be reused.
                        BitmapDescriptor iconBitmapDescriptor = markerIconCache.get(markerUniqueId);
                        if (null == iconBitmapDescriptor) {
                            iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mib.makeIcon());
                            markerIconCache.put(markerUniqueId, iconBitmapDescriptor);
                        }

                        m = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(mp.position))
                                .icon(iconBitmapDescriptor)
                                .anchor(0.5F, 1.0F)
                                .flat(false)
                                .alpha(0.9F)
                                .draggable(false)
                                .zIndex(25.0F)
                                .visible(true));
                    }
                }
                return m;

            // exits
            case 5:
            case 32:
            case 33:
                // An empty or null exit name yields no marker and returns null.
                if ((mp.type == 5 || mp.type == 32 || mp.type == 33)
                        && null != googleMap && !TextUtils.isEmpty(mp.exitName)) {
                    LayoutInflater li = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (li != null) {
                        // Strips the word "EXIT" so that only the exit number is drawn, e.g. "EXIT
                        // 12A" becomes "12A" and the key becomes "12A_exit_marker".
                        String exitLabel = mp.exitName.replace("EXIT", "").trim();
                        ViewGroup vg = new LinearLayout(context);
                        View view = li.inflate(R.layout.hwy_shield_turn_exit, vg, false);

                        TextView text = (TextView) view.findViewById(R.id.hwy_shield_text);

                        text.setText(exitLabel);

                        markerUniqueId = exitLabel;

                        // Type 32 draws a left arrow before the text. Types 5 and 33 share both
                        // the right arrow and the same cache key.
                        switch (mp.type) {
                            case 32: {
                                markerUniqueId += "_exit_marker_l";

                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_left,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                                }
                            }
                            break;

                            case 5:
                            case 33: {
                                markerUniqueId += "_exit_marker";

                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_right,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                                }
                            }
                            break;
                        }

                        IconGenerator mib = new IconGenerator(context);

                        mib.setBackground(new ColorDrawable(0));
                        mib.setContentView(view);

                        BitmapDescriptor iconBitmapDescriptor = markerIconCache.get(markerUniqueId);
                        if (null == iconBitmapDescriptor) {
                            iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mib.makeIcon());
                            markerIconCache.put(markerUniqueId, iconBitmapDescriptor);
                        }

                        m = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(mp.position))
                                .icon(iconBitmapDescriptor)
                                .anchor(0.5F, 1.0F)
                                .flat(false)
                                .alpha(0.9F)
                                .draggable(false)
                                .zIndex(25.0F)
                                .visible(true));
                    }
                }
                return m;

            // turns, merges, ramps and road warnings: handled below
            case 1:
            case 2:
            case 3:
            case 4:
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
            case 36:
            case 37:
            case 104:
            case 105:
            case 106:
            case 107:
            case 500:
            case 501:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 240000:
            case 260000:
                break;

            // Unlisted types get no marker.
            default:
                return null;
        }

        // This check comes only after the type filter, so an unknown type returns null even when a
        // map is present.
        if (null == googleMap) {
            return null;
        }

        // some kinds show only the arrow, without a road label
        String label;
        // Types in this list get an arrow-only icon. All others take their shield text from the
        // placemark name.
        switch (mp.type) {
            case 18:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 500:
            case 501:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                label = null;
                break;

            default:
                label = MapUtils.getFirstPart(mp.targetName);
                break;
        }

        LayoutInflater li = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li == null) {
            return null;
        }

        ViewGroup vg = new LinearLayout(context);
        View view = li.inflate(R.layout.hwy_shield_turn, vg, false);

        TextView text = (TextView) view.findViewById(R.id.hwy_shield_text);

        if (label != null) {
            // The label is passed both as the text and as its single alternative. The limit handed
            // over is twice the text line height.
            text.setText(MapUtils.buildHighlightedShields(this, label, new CharSequence[]{label}, mp, false,
                    Integer.valueOf(text.getLineHeight() * 2)));
        } else {
            text.setText(null);
        }

        if (null == label) {
            text.setCompoundDrawablePadding(0);
        } else {
            markerUniqueId = label;
        }

        // Each group fixes the key suffix, the arrow drawable and its side: left-bearing arrows go
        // before the text and right-bearing ones after. Keep each suffix distinct per drawable so
        // that cached icons are not mixed up.
        switch (mp.type) {
            case 1:
            case 24:
            case 28:
            case 105:
            case 240000: {
                markerUniqueId += "_turn_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_turn_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 2:
            case 25:
            case 29: {
                markerUniqueId += "_slight_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_slight_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 3:
            case 26:
            case 30:
            case 104:
            case 260000: {
                markerUniqueId += "_turn_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_turn_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 4:
            case 27:
            case 31: {
                markerUniqueId += "_slight_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_slight_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 6: {
                markerUniqueId += "_merge_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_merge_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            // 18 and 23 also fall in the arrow-only group above, so they are cached under
            // "_continue_marker" alone, while 7, 15, 106 and 107 with a label are cached under
            // "<label>_continue_marker".
            case 7:
            case 15:
            case 18:
            case 23:
            case 106:
            case 107: {
                markerUniqueId += "_continue_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_continue,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 16: {
                markerUniqueId += "_ramp_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_exit_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 17: {
                markerUniqueId += "_ramp_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_exit_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 36: {
                markerUniqueId += "_merge_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_merge_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 37: {
                markerUniqueId += "_merge_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_merge_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 500: {
                markerUniqueId += "_tunnel_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_tunnel,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 501: {
                markerUniqueId += "_toll_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_toll,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1000: {
                markerUniqueId += "_continue_low_height_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_low_height,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1003: {
                markerUniqueId += "_continue_rr_xing_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_rr_xing,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1004: {
                markerUniqueId += "_continue_narrow_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_narrow,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            // 1005 and 1007 share one drawable and key, as do 1006 and 1008 below.
            case 1005:
            case 1007: {
                markerUniqueId += "_continue_incline_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_incline,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1006:
            case 1008: {
                markerUniqueId += "_continue_decline_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_decline,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;
        }

        IconGenerator mib = new IconGenerator(context);

        mib.setBackground(new ColorDrawable(0));
        mib.setContentView(view);

        // Icons are cached per key for the lifetime of the activity. The map is never cleared
        // here, so it grows with each distinct label.
        BitmapDescriptor iconBitmapDescriptor = markerIconCache.get(markerUniqueId);
        if (null == iconBitmapDescriptor) {
            iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mib.makeIcon());
            markerIconCache.put(markerUniqueId, iconBitmapDescriptor);
        }

        // The marker is added straight to the map. Removing it from the map is the caller's job,
        // through the returned Marker.
        return googleMap.addMarker(new MarkerOptions()
                .position(MapUtils.toLatLng(mp.position))
                .icon(iconBitmapDescriptor)
                .anchor(0.5F, 1.0F)
                .flat(false)
                .alpha(0.9F)
                .draggable(false)
                .zIndex(25.0F)
                .visible(true));
    }
    public View compassView;
    public MessageDialog messageDialog;
    public boolean circlesVisible;
    /**
     * -1 means no zoom has been recorded yet; it is reset to -1 before zoomCameraTask is posted.
     */
    public float lastZoom = -1.0F;


    /**
     * Marks places to avoid with a no-entry icon and a surrounding circle.
     * @param avoidList The list of geo places to mark avoided.
     */
    public final void showAvoidPlaces(List<TeltaVex> avoidList) {

        // Without a map, or with a null or empty list, nothing is drawn and nothing is registered.
        if (googleMap == null || avoidList == null || avoidList.size() <= 0) {
            return;
        }

        final int avoidFillColor = ContextCompat.getColor(this, R.color.colorAvoidFill);
        final int avoidStrokeColor = ContextCompat.getColor(this, R.color.colorAvoidStroke);

        float[] distance = new float[1];
        // The avoid-area radius is the ground distance between (0,0) and (0.0075,0.0075), about
        // 1.2 km. It is computed once and shared by every circle in this call.
        Location.distanceBetween(0, 0, 0.0075, 0.0075, distance);

        for (TeltaVex p : avoidList) {

            Marker avoidMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_do_not_enter,
                                    24, 24,
                                    null))
                            .anchor(0.5f, 0.5f)
                            .alpha(0.9f)
                            .flat(false)
                            .draggable(false)
                            .visible(true));

            Circle radiusCircle = googleMap.addCircle(new CircleOptions()
                    .center(avoidMarker.getPosition())
                    .radius(distance[0])
                    .fillColor(avoidFillColor)
                    .strokeColor(avoidStrokeColor)
                    .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)

                    .zIndex(9)
                    .visible(true));

            // Add to markers
            markerManager.put(avoidMarker.getId(), new MapItem(
                    avoidMarker,
                    R.drawable.vec_map_arrow_do_not_enter,
                    null,
                    radiusCircle,
                    p));
        }
    }


    public final void showHourMarkers(List<LatLon> hourCoordsList) {
        // Add labels indicating hour of trip

        if (googleMap == null || hourCoordsList == null || hourCoordsList.size() <= 0) {
            return;
        }

        final int circleFillColor = ContextCompat.getColor(this, R.color.colorTextFaded);
        final int circleStrokeColor = ContextCompat.getColor(this, R.color.colorDivider);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            return;
        }

        View markerLayout = inflater.inflate(
                R.layout.content_hour_marker,
                new android.widget.FrameLayout(this),
                false);


        TextView hourMarkerTextView = markerLayout.findViewById(R.id.hour_marker_text);



        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setBackground(new ColorDrawable(Color.TRANSPARENT));
        iconFactory.setContentView(markerLayout);


        // When zoomed out, only every second hour marker is shown and the circles are hidden
        boolean showMarker = googleMap.getCameraPosition().zoom >= 5.4f;

        String labelDefault;
        String labelId;
        int hourCount = 0;

        // Hours are numbered from 1 in list order, so the first coordinate is labelled hour 1.
        for(LatLon p : hourCoordsList) {
            labelDefault = String.format(Locale.getDefault(),
                    "%d",
                    ++hourCount);

            labelId = getString(R.string.label_time_hours_no_space, labelDefault);

            // makeIcon renders whatever text the layout holds at that moment, so the text must be
            // set before the cache lookup can miss. One inflated layout is reused for every label.
            hourMarkerTextView.setText(labelId);

            // The suffix keeps hour-label keys apart from the numeric heading keys that share
            // markerIconCache.
            labelId += "_hourmarker";

            BitmapDescriptor labelDescriptor = markerIconCache.get(labelId);

            if (labelDescriptor == null) {
                labelDescriptor = BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon());
                markerIconCache.put(labelId, labelDescriptor);
            }

            // Create the marker using the layout
            Marker hourMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(MapUtils.toLatLng(p))
                            .icon(labelDescriptor)
                            .anchor(0.5f, 0.5f)
                            .alpha(hourCount % 2 == 0 ? 0.90f : 0.91f)
                            .flat(false)
                            .draggable(false)
                            .zIndex(24)
                            .visible(circlesVisible && (showMarker || (hourCount % 2 == 0))));

            Circle radiusCircle;

            // Both branches add a zero-radius circle so every hour marker has one to toggle later.
            // They differ only in the starting visibility.
            if (showMarker) {
                radiusCircle = googleMap.addCircle(new CircleOptions()
                        .center(hourMarker.getPosition())
                        .radius(0)
                        .fillColor(circleFillColor)
                        .strokeColor(circleStrokeColor)
                        .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)
                        .zIndex(9)
                        .visible(circlesVisible));
            } else {
                radiusCircle = googleMap.addCircle(new CircleOptions()
                        .center(hourMarker.getPosition())
                        .radius(0)
                        .fillColor(circleFillColor)
                        .strokeColor(circleStrokeColor)
                        .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)
                        .zIndex(9)
                        .visible(false));
            }

            // Add to markers
            markerManager.put(hourMarker.getId(), new MapItem(
                           hourMarker,
                           R.drawable.vec_ic_stopwatch,
                           null,
                           radiusCircle,
                           p));


        }
    }


    /**
     * Display interesting points on the map, such as the start, via points, the destination and turns.
     * Draw marker(s) on map in the form of drawable resource etc.
     * @param points A list of Placemark.
     * @param destination The destination of the route.
     */
    public final void showRoutePoints(List<Placemark> points, TeltaVex destination) {

        if (googleMap == null) {
            return;
        }

        // The route panel is only updated while the location service is bound.
        if (locationBinder != null) {
            updateRoutePanel(destination);
        }

        @DrawableRes
        int iconRes;

        for(Placemark p : points) {

            Marker marker = null;

            // Determine type of marker
            switch (p.type) {
                // Hidden start marker
                case 8:

                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(false)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_start,
                                    32, 32,
                                    null))
                            .anchor(0.5f, 1.0f)
                            .zIndex(100)
                            .flat(false));

                    iconRes = R.drawable.vec_map_arrow_start;
                    break;

                // These codes get the same hidden start marker as code 8.
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(false)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_start,
                                    32, 32,
                                    null))
                            .anchor(0.5f, 1.0f)
                            .zIndex(100)
                            .flat(false));

                    iconRes = R.drawable.vec_map_arrow_start;
                    break;

                // Via point
                case 12:
                    iconRes = R.drawable.vec_map_arrow_via;
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.teltaVex == null ? p.position : p.teltaVex.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(true)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_via,
                                    32, 32,
                                    null))
                            .anchor(0.5f, 1.0f)
                            .zIndex(50)
                            .flat(false));

                    // Connect the route point to the place with a dotted line
                    if (p.teltaVex != null) {

                        List<PatternItem> pattern = new ArrayList<>();
                        pattern.add(new Dot());
                        pattern.add(new Gap(12.0f));

                        // Draw the polyline of dots
                        PolylineOptions polylineOptions = new PolylineOptions()
                                .color(ContextCompat.getColor(this, R.color.colorAccentAlpha))
                                .width(getResources().getDisplayMetrics().density * 8.0f)
                                .geodesic(true)
                                .add(MapUtils.toLatLng(p.position))
                                .add(MapUtils.toLatLng(p.teltaVex.position))
                                .pattern(pattern);

                        // Connector lines go into polylines so drawRoute removes them.
                        polylines.add(googleMap.addPolyline(polylineOptions));
                    }

                    break;

                case 9:
                case 90000:
                case 90001:
                    // Only when this point equals the destination is the end marker placed here.
                    // Otherwise control falls through to the next group.
                    if (destination.position.equals(p.position)) {
                        iconRes = R.drawable.vec_map_arrow_end;
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(p.position))
                                .draggable(false)

                                .alpha(0.9f)
                                .visible(true)
                                .icon(MapUtils.getMarkerDescriptor(
                                        MainActivity.this,
                                        R.drawable.vec_map_arrow_end,
                                        32, 32,
                                        null))
                                .anchor(0.109375f, 0.96857f)
                                .zIndex(100)
                                .flat(false));

                        break;
                    }
                    // Not at the destination: mark the destination and connect it to this point

                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010:
                    // The end marker goes on the destination, not on this point. A dotted line
                    // then joins this point to its place.
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(destination.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(true)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_end,
                                    32, 32,
                                    null))
                            .anchor(0.109375f, 0.96857f)
                            .zIndex(100)
                            .flat(false));

                    List<PatternItem> pattern = new ArrayList<>();
                    pattern.add(new Dot());
                    pattern.add(new Gap(12.0f));

                    // Draw the polyline of dots
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .color(ContextCompat.getColor(this, R.color.colorAccentAlpha))
                            .width(getResources().getDisplayMetrics().density * 8.0f)
                            .geodesic(true)
                            .add(MapUtils.toLatLng(p.position))
                            .add(MapUtils.toLatLng(p.teltaVex.position))
                            .pattern(pattern);

                    polylines.add(googleMap.addPolyline(polylineOptions));

                    iconRes = R.drawable.vec_map_arrow_end;
                    break;

                // Exit-style codes get a single turn marker registered with the exit icon.
                case 500:
                case 501:
                case 1000:
                    marker = createTurnMarker(MainActivity.this, p);
                    iconRes = R.drawable.exit;
                    break;

                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    marker = createTurnMarker(MainActivity.this, p);
                    iconRes = R.drawable.exit;
                    break;

                // Other codes register the turn marker here with the exit icon. They also add a
                // second, flat, hidden arrow marker that is registered with iconRes 0 after the
                // switch.
                default:
                    // Create and draw turn markers
                    final Marker turnMarker = createTurnMarker(MainActivity.this, p);

                    if (turnMarker != null) {
                        markerManager.put(turnMarker.getId(), new MapItem(
                                turnMarker,
                                R.drawable.exit,
                                null,
                                p));
                    }
                    iconRes = 0;

                    float initialHeading = p.initialHeading;
                    float finalHeading = p.finalHeading;

                    // The icon is cached per pair of unrotated headings
                    final String headingUniqueKey = Integer.toString(Float.floatToIntBits(initialHeading))
                            + Float.floatToIntBits(finalHeading);

                    BitmapDescriptor turnIconDescriptor = markerIconCache.get(headingUniqueKey);
                    if (turnIconDescriptor == null) {
                        // Draw the icon

                        @DrawableRes
                        int imageIdTail;

                        @DrawableRes
                        int imageIdTailOutline;

                        @DrawableRes
                        int imageIdHead;

                        @DrawableRes
                        int imageIdHeadOutline;

                        // Headings within 45-135 or 225-315 degrees use the 90 degree images,
                        // rotated back by 90 degrees
                        if (( (45.0f < initialHeading)
                                && (initialHeading <= 135.0f) )
                                || ( (225.0f < initialHeading)
                                && (initialHeading <= 315.0f)) ) {

                            initialHeading = GeoMath.normalizeBearing(initialHeading - 90.0f);
                            imageIdTailOutline = R.drawable.vec_map_arrow_tail_090_outline;
                            imageIdTail = R.drawable.vec_map_arrow_tail_090;
                        }

                        else {
                            imageIdTailOutline = R.drawable.vec_map_arrow_tail_000_outline;
                            imageIdTail = R.drawable.vec_map_arrow_tail_000;
                        }



                        if (( (45.0f < finalHeading)
                                && (finalHeading <= 135.0f) )
                                || ( (225.0f < finalHeading)
                                && (finalHeading <= 315.0f)) ) {

                            imageIdHeadOutline = R.drawable.vec_map_arrow_head_090_outline;
                            imageIdHead = R.drawable.vec_map_arrow_head_090;
                            finalHeading = GeoMath.normalizeBearing(finalHeading - 90.0f);
                        }

                        else {
                            imageIdHeadOutline = R.drawable.vec_map_arrow_head_000_outline;
                            imageIdHead = R.drawable.vec_map_arrow_head_000;
                        }

                        final Drawable arrowTailOutlineDrawable = MapUtils.getTintedDrawable(this, imageIdTailOutline, null);

                        if (arrowTailOutlineDrawable == null) {
                            // A missing drawable leaves the switch with marker still null, so no
                            // arrow marker is added for this point. The turn marker created above
                            // stays registered, and nothing is cached, so the next point with the
                            // same headings tries again.
                            break;
                        }

                        final Drawable arrowHeadOutlineDrawable = MapUtils.getTintedDrawable(this, imageIdHeadOutline, null);
                        if (arrowHeadOutlineDrawable == null) {
                            break;
                        }

                        final Drawable arrowTailDrawable = MapUtils.getTintedDrawable(this, imageIdTail, null);

                        if (arrowTailDrawable == null) {
                            break;
                        }

                        final Drawable arrowHeadDrawable = MapUtils.getTintedDrawable(this, imageIdHead, null);
                        if (arrowHeadDrawable == null) {
                            break;
                        }

                        final float density = getResources().getDisplayMetrics().density;

                        // 56dp square
                        final int width = Float.valueOf(density * 56.0f).intValue();
                        final int height = width;
                        final float pivot = 0.5f * width;

                        arrowTailOutlineDrawable.setBounds(0, 0, width, height);
                        arrowHeadOutlineDrawable.setBounds(0, 0, width, height);

                        arrowTailDrawable.setBounds(0, 0, width, height);
                        arrowHeadDrawable.setBounds(0, 0, width, height);

                        // Draw to bitmap
                        Bitmap resourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas resourceCanvas = new Canvas(resourceBitmap);

                        // Draw outlines
                        int count = resourceCanvas.save();
                        resourceCanvas.rotate(initialHeading, pivot, pivot);
                        arrowTailOutlineDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        count = resourceCanvas.save();
                        resourceCanvas.rotate(finalHeading, pivot, pivot);
                        arrowHeadOutlineDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        // Draw tail and head
                        count = resourceCanvas.save();
                        resourceCanvas.rotate(initialHeading, pivot, pivot);
                        arrowTailDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        count = resourceCanvas.save();
                        resourceCanvas.rotate(finalHeading, pivot, pivot);
                        arrowHeadDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        turnIconDescriptor = BitmapDescriptorFactory.fromBitmap(resourceBitmap);
                        markerIconCache.put(headingUniqueKey, turnIconDescriptor);
                    }

                    // Create a marker with the given drawable resource
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .draggable(false)

                            .icon(turnIconDescriptor)
                            .anchor(0.5f, 0.5f)
                            .alpha(0.8f)
                            .visible(false)
                            .flat(true));

                    break;
            }

            // Only points that produced a marker are registered, keyed by the marker id used for
            // click lookup.
            if (marker != null) {
                // Add to markers
                markerManager.put(marker.getId(), new MapItem(
                        marker,
                        iconRes,
                        null,
                        p));
            }

        }


        // Resetting lastZoom makes onCameraChange treat the camera as changed, so the
        // zoom-dependent visibility is applied to the markers just added, which start hidden.
        lastZoom = -1.0f;
        onCameraChange(googleMap.getCameraPosition());
    }



    // POLYLINES
    /**
     * Draw a polyline for the map. Specify a route via points.
     * @param points A list containing the points in the route.
     * @param breakPolylineIndex The point from which on the route is drawn dashed.
     * @param updateIcons Whether to clear the cached marker icons.
     */

    public final void drawRoute(List<LatLon> points, Integer breakPolylineIndex, boolean updateIcons) {

        if (googleMap != null) {

            // Remove current polylines
            if (routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }

            if (routePolyline2 != null) {
                routePolyline2.remove();
                routePolyline2 = null;
            }

            if (dashedPolyline != null) {
                dashedPolyline.remove();
                dashedPolyline = null;
            }

            // Clear all non-overview polylines
            for(Polyline line : polylines) {
                line.remove();
            }
            polylines.clear();

            // Clear markers
            markerManager.clear();

            // The cache outlives redraws unless asked. Hour labels and turn arrows are reused
            // across routes when updateIcons is false.
            if (updateIcons) {
                markerIconCache.clear();
            }

            // A null point list clears everything, including the overview line that
            // drawSecondaryRoute owns. Every other path leaves that line alone.
            if (points == null) {
                // Remove overview polyline
                if (alternatePolyline != null) {
                    alternatePolyline.remove();
                    alternatePolyline = null;
                    bannerVisible = false;
                }
                return;
            }

            boolean preferenceDrawMapTrafficOn = MapUtils
                    .getAppPreferences(this)
                    .getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);

            List<LatLng> listPoints = MapUtils.toLatLngList(points);

            // Create the polyline
            PolylineOptions directionPolyline = new PolylineOptions();



            directionPolyline.color(SettingsPrefs.getRouteColor(this));

            // Thicker with traffic on, so the traffic colours underneath stay visible. At density
            // 2, the width is 36 px with traffic and 28 px without.
            directionPolyline.width( (preferenceDrawMapTrafficOn
                    ? 18.0f : 14.0f)
                    * getResources().getDisplayMetrics().density);
            directionPolyline.geodesic(true);
            // zIndex 1 keeps the active route above the overview line at zIndex 0.
            directionPolyline.zIndex(1);

            directionPolyline.clickable(true);


            // Solid up to the break index, dashed and thinner from there on
            if (breakPolylineIndex != null) {
                try {
                    // subList's end is exclusive, so +1 keeps the break point in the solid part.
                    // The dashed part starts at the same index so the two lines share a vertex and
                    // leave no gap.
                    directionPolyline.addAll(listPoints.subList(0, breakPolylineIndex + 1));

                    List<PatternItem> pattern = new ArrayList<>();
                    pattern.add(new Dash(24.0f));
                    pattern.add(new Gap(12.0f));

                    PolylineOptions dashedPolylineOptions = new PolylineOptions()
                            .color(directionPolyline.getColor())
                            .width(directionPolyline.getWidth() / 2)
                            .geodesic(directionPolyline.isGeodesic())
                            .addAll(listPoints.subList(breakPolylineIndex, listPoints.size()))
                            .pattern(pattern);

                    // The dashed tail is kept in polylines, not dashedPolyline, so the loop over
                    // polylines removes it on the next call.
                    polylines.add(googleMap.addPolyline(dashedPolylineOptions));
                } catch (IndexOutOfBoundsException ex) {
                    directionPolyline.addAll(listPoints);
                }
            } else {
                directionPolyline.addAll(listPoints);
            }

            routePolyline = googleMap.addPolyline(directionPolyline);

        }
    }


    /**
     * Overview route polyline.
     * @param multiPoints The list containing the points to draw the route.
     * @param breakIndex Points from this index on are not drawn.
     */
    public final void drawSecondaryRoute(List<LatLon> multiPoints, Integer breakIndex) {

        if (googleMap != null) {
            // Remove current polyline
            if (alternatePolyline != null) {
                alternatePolyline.remove();
                alternatePolyline = null;
                bannerVisible = false;
            }

            // The old overview line is removed first, so a null or single-point list leaves no
            // overview on the map.
            if (multiPoints == null || multiPoints.size() <= 1) {
                return;
            }

            boolean preferenceDrawMapTrafficOn = MapUtils
                    .getAppPreferences(this)
                    .getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);

            List<LatLng> listPoints = MapUtils.toLatLngList(multiPoints);

            // Create the polyline
            PolylineOptions secondaryRoutePolyline = new PolylineOptions();
            secondaryRoutePolyline.color(ContextCompat.getColor(this, R.color.colorDarkerGrey));

            // Kept 4 dp narrower than the main route in both traffic modes.
            secondaryRoutePolyline.width( (preferenceDrawMapTrafficOn
                    ? 14.0f : 10.0f)
                    * getResources().getDisplayMetrics().density);

            secondaryRoutePolyline.geodesic(true);

            secondaryRoutePolyline.zIndex(0);

            secondaryRoutePolyline.clickable(true);

            if (breakIndex != null) {
                try {
                    // Unlike drawRoute, the end index is exclusive here, so the point at
                    // breakIndex itself is not drawn. An index larger than the list, or negative,
                    // falls back to the full list.
                    secondaryRoutePolyline.addAll(listPoints
                            .subList(0, breakIndex));
                } catch (IndexOutOfBoundsException ex) {
                    secondaryRoutePolyline.addAll(listPoints);
                }
            } else {
                secondaryRoutePolyline.addAll(listPoints);
            }

            alternatePolyline = googleMap.addPolyline(secondaryRoutePolyline);
            bannerVisible = true;

        }
    }
    public View navOverlay;
    public TextView titleText;
    public MapFragmentConstants mapController;
    public boolean initialized;
    public boolean darkMode;
    public MapScaleView scaleView;
    public boolean satelliteEnabled;
    public boolean terrainEnabled;
    public boolean resumed;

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

            IconGenerator builder = new IconGenerator(this);
            builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
            builder.setContentView(contentView);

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
                                    Bitmap bitmap = builder.makeIcon();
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
    public boolean onRoute(TeltaVex dest, TeltaVex[] midpoints, TeltaVex[] blocks) {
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
        builder.endPlace = dest;
        CharacterStyle largeSizeSpan = SettingsPrefs.largeSizeSpan;
        builder.setType(RouteSettingsFragment.getRouteType(this));
        builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
        builder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
        builder.maxSpeed = MapUtils.getSignedOffset(this);
        // Without a start the origin is 0,0. It is a placeholder that is only used when the stored
        // route is sent later.
        if (start == null) {
            TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
            placeBuilder.setLatLon(0.0, 0.0);
            builder.startPlace = placeBuilder.build();
        } else {
            builder.startPlace = new TeltaVex.Builder(start).build();
        }
        if (midpoints != null) {
            for (TeltaVex place : midpoints) {
                builder.viaPlaces.add(place);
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

            clearRouteInfo();
            alertsPanel.setVisibility(View.GONE);

            scheduleEntranceSurvey(null);

            // Speed and bearing are passed as null when the location lacks them, so the service
            // can tell a missing value from a zero.
            RouteJobIntentService.enqueueRoute(this, route, selectedVehicle,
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
                mapController.clearRestrictions();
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
                        GeocoderJobIntentService.enqueueGetFromLocationNameWithBounds(this, search_text, 1,
                                southLat, westLng,
                                northLat, eastLng, 247L, false, false);
                    } else {
                        GeocoderJobIntentService.enqueueGetFromLocationName(this, search_text, 1, 247L, false, false);
                    }
                } else {
                    // show the place on the map
                    GeoPlacesJobIntentService.updateHistory(this, place, null);
                    infocardFragment.reset();
                    boolean placeShown = infocardFragment.showTeltaVexFavorite(place, null);
                    if (placeShown) {
                        // update the markers
                        endMarker.setVisible(false);
                        startMarker.setVisible(true);
                        startMarker.showInfoWindow();
                    }
                    setNavigationMode(false);
                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        ab.show();
                    }
                    // pad along the longer side of the screen
                    if (screenSize.x > screenSize.y) {
                        setMapPadding(screenSize.x, 0, 0, 0);
                    } else {
                        setMapPadding(0, screenSize.y, 0, 0);
                    }
                    // hide the navigational panels
                    MapUtils.fadeOut(overlayButtons);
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
                            FragmentManager supportFragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
                            transaction.show(infocardFragment);
                            transaction.commit();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (dest != null) {
                if (dest_address == null) {
                    // could not read a position from the destination so search the text
                    dest = dest.replaceAll("\\+", " ");
                    GeocoderJobIntentService.enqueueGetFromLocationName(this, dest, 1, 249L, false, false);
                } else {
                    // Same route settings as createRoute, but the origin is always the bound
                    // location, which was checked above.
                    Route.Builder builder = new Route.Builder();
                    builder.startPlace = new TeltaVex.Builder(start).build();
                    builder.endPlace = dest_address;
                    CharacterStyle largeSizeSpan = SettingsPrefs.largeSizeSpan;
                    builder.setType(RouteSettingsFragment.getRouteType(this));
                    builder.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
                    builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                    builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                    builder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
                    builder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
                    builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                    builder.maxSpeed = MapUtils.getSignedOffset(this);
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
                    GeoPlacesJobIntentService.updateHistory(this, dest_address, null);
                    // Any old route is cleared and the map redrawn before the new request, so the
                    // old route is not left showing while the new one is computed.
                    onClose();

                    updateNavigationMode(false, false);
                    RouteRepository.getInstance2().clearAllData();
                    drawRoute(null, null, true);
                    updateNavMenu();

                    clearRouteInfo();

                    scheduleEntranceSurvey(null);

                    progressDialog = MessageDialog.showDialog(this, null,
                            getString(com.albetia.smartbusroute4.R.string.route_status_initializing), true, new CancelRouteDialogListener(this));
                    progressDialog.setCanceledOnTouchOutside(false);
                    RouteJobIntentService.enqueueRoute(this, route, selectedVehicle,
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
    public boolean onTeltaVexShown(TeltaVex place) {
        selectedPlace = null;
        streetViewBinder = null;
        if (!MapUtils.isActivityFinished(this)) {
            if (SettingsPrefs.isStreetViewEnabled(this)) {
                arrowImage.setVisibility(View.INVISIBLE);
                streetViewContainer.setVisibility(View.VISIBLE);
                arrowImage.setImageDrawable(null);
                // The image view stays invisible with no drawable until the service delivers a
                // result. Sizes 160 by 90 and code 259 are passed as they are.
                StreetViewJobIntentService.enqueue(this, place, 160, 90, false, SettingsPrefs.getStreetViewOption(this), 259L);
                return true;
            }
        }
        return false;
    }

	public View infoPanel;
	public TextView statusText2;

	/**
	 * Returns 0 when the URI was handled or handed to a background job, 1 when it is malformed or
	 * the dialog path ran, and -1 when the activity is not ready yet (no map or views, or no known
	 * location).
	 */
	public final int handleIntentUri(Uri uri) {
		String schemeStr = uri.getScheme();

		if ("geo".equals(schemeStr)) {
			if (googleMap == null || MapUtils.isActivityFinished(this) || infocardFragment == null || endMarker == null ||
					startMarker == null || screenSize == null || overlayButtons == null || routePanel == null) {
				return -1;
			}

			//geo:latitude,longitude
			//geo:latitude,longitude?z=zoom
			//geo:latitude,longitude?q=query
			//geo:latitude,longitude?q=query&z=zoom
			//geo:latitude,longitude?q=lat,lng(placeName)
			//geo:0,0?q=lat,lng(placeName)
			Pattern pattern = Pattern.compile("^(.+?)(?:(?:\\?)(.+))?$");
			// Group 1 is everything before the first "?", and group 2 is everything after it, or
			// null when there is no query part; for "12.5,-7.25?z=10", group 1 is "12.5,-7.25" and
			// group 2 is "z=10".
			Matcher matcher = pattern.matcher(uri.getSchemeSpecificPart());
			double latitude = 0;
			double longitude = 0;
			boolean myLocation = false;

			if (matcher.matches()) {
				String param1 = matcher.group(1);
				String param2 = matcher.group(2);

				if (param1 != null) {
					Matcher param1Matcher = ColumnChecker.latLngPattern.matcher(param1);

					// matches() is tried first and find() second, so a coordinate pair can also be
					// picked out of a longer first part; only when both fail is the URI rejected.
					if (!param1Matcher.matches() && !param1Matcher.find()) {
						return 1;
					}

					try {
						latitude = Double.parseDouble(Objects.requireNonNull(param1Matcher.group(1)));
						longitude = Double.parseDouble(Objects.requireNonNull(param1Matcher.group(2)));
					} catch (NumberFormatException | NullPointerException e) {
						return 1;
					}
				}

				// Coordinates of exactly 0,0 mean "no position given", as in "geo:0,0?q=...", so
				// the device location takes their place and myLocation records that the point was
				// not explicit.
				if (latitude == 0 && longitude == 0) {
					LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
					Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLastLocation();

					if (currentLocation == null) {
						return -1;
					}

					latitude = currentLocation.getLatitude();
					longitude = currentLocation.getLongitude();
					myLocation = true;
				}

				Double queryLatitude = null;
				Double queryLongitude = null;
				String placeLabel = null;
				String searchQuery = null;
				Float zoom = null;

				if (param2 != null) {
					String query = null;

					for (String param : param2.split("&")) {
						String[] paramValues = param.split("=");

						// A bare key or a value that itself holds "=" splits into a count other
						// than 2, and the whole URI is rejected rather than that one parameter
						// being skipped.
						if (paramValues.length != 2) {
							//Invalid parameter value
							return 1;
						}

						switch (paramValues[0]) {
							case "q":
								// Only the first q and the first z count; later repeats are
								// skipped. An unparsable z leaves zoom null, so the default zoom
								// is used.
								if (query != null) {
									continue;
								}

								query = paramValues[1];
								break;
							case "z":
								if (zoom != null) {
									continue;
								}

								try {
									zoom = Float.parseFloat(paramValues[1]);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

								break;
						}
					}

					//q=lat,lng(label)
					//q=label@lat,lng
					//q=query
					if (query != null) {
						// Flag 32 is Pattern.DOTALL. The latitude must be within ±90 and the
						// longitude within ±180, so "91,10" falls through to the next form or to a
						// plain search. An optional "(label)" is captured as group 3.
						Pattern paramRegEx = Pattern.compile(
								"^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))(?:(?:\\()(.+)(?:\\)))?$",
								32);
						Matcher paramMatcher = paramRegEx.matcher(query);

						if (paramMatcher.matches()) {
							try {
								queryLatitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(1)));
								queryLongitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(2)));
							} catch (NumberFormatException | NullPointerException e) {
								// Clearing only the latitude is enough, because every later branch
								// tests queryLatitude alone to decide whether the query gave a
								// point.
								queryLatitude = null;
							}

							placeLabel = paramMatcher.group(3);

							if (placeLabel != null) {
								placeLabel = placeLabel.replaceAll("\\+", " ");
							}
						} else {
							// This is the "label@lat,lng" form; the label comes first here, so the
							// coordinates are groups 2 and 3 rather than 1 and 2.
							paramRegEx = Pattern.compile(
									"^(.+)@([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$",
									32);
							paramMatcher = paramRegEx.matcher(query);

							if (paramMatcher.matches()) {
								try {
									queryLatitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(2)));
									queryLongitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(3)));
								} catch (NumberFormatException | NullPointerException e) {
									queryLatitude = null;
								}

								placeLabel = paramMatcher.group(1);

								if (placeLabel != null) {
									placeLabel = placeLabel.replaceAll("\\+", " ");
								}
							} else {
								searchQuery = query.replaceAll("\\+", " ");
							}
						}
					}
				}

				if (searchQuery != null) {
					// We found a query string
					if (!myLocation || zoom != null) {
						// We have a location already
						MapUtils.moveCamera(googleMap, latitude, longitude, null, null, zoom == null ? -1 : zoom, false, false);

						// The bounds are read after moveCamera so that the search covers the area
						// just moved to.
						LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

						GeocoderJobIntentService.enqueueGetFromLocationNameWithBounds(this,
								searchQuery,
								1,
								bounds.southwest.latitude,
								bounds.southwest.longitude,
								bounds.northeast.latitude,
								bounds.northeast.longitude,
								247L,
								false,
								false);
					} else {
						// No location given: search around the current location
						GeocoderJobIntentService.enqueueGetFromLocationName(this, searchQuery, 1, 247L, false, false);
					}
				} else if (queryLatitude != null) {
					MapUtils.moveCamera(googleMap, queryLatitude, queryLongitude, null, null, zoom == null ? -1 : zoom, false, false);

					if (placeLabel == null) {
						GeocoderJobIntentService.enqueueGetFromLocation(this,
								queryLatitude,
								queryLongitude,
								1,
								247L,
								false);
					} else {
						TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
						placeBuilder.setLatLon(queryLatitude, queryLongitude);
						placeBuilder.name = placeLabel;
						TeltaVex teltaVex = placeBuilder.build();

						GeoPlacesJobIntentService.updateHistory(this, teltaVex, null);
						infocardFragment.reset();

						if (infocardFragment.showTeltaVexFavorite(teltaVex, null)) {
							endMarker.setVisible(false);
							startMarker.setVisible(true);
							startMarker.showInfoWindow();
						}

						setNavigationMode(false);
						ActionBar actionBar = getSupportActionBar();

						if (actionBar != null) {
							actionBar.show();
						}

						// The padding takes up the full width in landscape or the full height in
						// portrait, so the card can cover that side of the map. This must happen
						// before the camera is moved so the place is framed in the remaining area.
						if (screenSize.x > screenSize.y) {
							// Landscape
							setMapPadding(screenSize.x, 0, 0, 0);
						} else {
							// Portrait
							setMapPadding(0, screenSize.y, 0, 0);
						}

						MapUtils.fadeOut(overlayButtons);
						routePanel.setVisibility(View.GONE);
						LatLng position = MapUtils.toLatLng(teltaVex.position);
						startMarker.setPosition(position);
						endMarker.setPosition(position);
						float dA = 0;
						MapUtils.moveCamera(googleMap, position.latitude, position.longitude, dA, dA, zoom == null ? -1 : zoom, false, false);

						// The fragment transaction can throw IllegalStateException when state has
						// already been saved; it is caught so the URI still counts as handled.
						if (!infocardFragment.isVisible()) {
							try {
								FragmentManager fragmentManager = getSupportFragmentManager();
								FragmentTransaction ft = fragmentManager.beginTransaction();
								ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
								ft.show(infocardFragment);
								ft.commit();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (!myLocation || zoom != null) {
					// We have a location already
					MapUtils.moveCamera(googleMap, latitude, longitude, 0F, 0F, zoom == null ? -1 : zoom, false, false);
				}

				return 0;
			} else {
				return 1;
			}
		} else if ("google.navigation".equals(schemeStr)) {
			if (googleMap == null) {
				return -1;
			}

			LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
			Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLastLocation();

			if (currentLocation == null) {
				return -1;
			}

			String paramsStr = uri.getSchemeSpecificPart();
			String query = null;
			String mode = null;
			String parameterValResult = null;
			boolean avoidAllTol = false;
			boolean avoidOnlyTol = false;

			if (paramsStr != null) {
				for (String param : paramsStr.split("&")) {
					String[] paramValues = param.split("=");

					if (paramValues.length != 2) {
						//Invalid parameter value
						return 1;
					}

					// As with geo URIs, only the first value of each key counts. Any mode other
					// than "d" rejects the URI, because only driving is handled.
					switch (paramValues[0]) {
						case "q":
							if (query != null) {
								continue;
							}

							query = paramValues[1];

							break;
						case "mode":
							if (mode != null) {
								continue;
							}

							mode = paramValues[1];

							// Only driving mode is supported
							if (!"d".equals(mode)) {
								return 1;
							}

							break;
						case "avoid":
							if (parameterValResult != null) {
								continue;
							}

							parameterValResult = paramValues[1];
							Pattern pattern = Pattern.compile("^([thf])?([thf])?([thf])?$");
							Matcher matcher = pattern.matcher(parameterValResult);

							if (!matcher.matches()) {
								return 1;
							}

							// Each of the up to three captured letters may set the toll flags;
							// groups that matched nothing are null and skipped.
							for (int i = 1; i <= 3; ++i) {
								String avoidVal = matcher.group(i);

								if (avoidVal != null) {
									switch (avoidVal) {
										case "a":
											avoidAllTol = true;
										case "t":
											avoidOnlyTol = true;
										default:
											break;
									}
								}
							}

							break;
					}
				}
			}

			if (query != null) {
				Pattern pattern = Pattern.compile(
						"^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$",
						32);
				Matcher matcher = pattern.matcher(query);

				if (matcher.matches()) {
					try {
						double lat = Double.parseDouble(Objects.requireNonNull(matcher.group(1)));
						double lng = Double.parseDouble(Objects.requireNonNull(matcher.group(2)));
						LatLon geopoint = new LatLon(lat, lng);
						TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
						placeBuilder.position = geopoint;
						placeBuilder.name = geopoint.toCompactString(Locale.getDefault());
						TeltaVex teltaVex = placeBuilder.build();
						Route.Builder routeBuilder = new Route.Builder();
						routeBuilder.startPlace = new TeltaVex.Builder(currentLocation).build();
						routeBuilder.endPlace = teltaVex;
						// reads a static of SettingsPrefs so the class is initialized here
						CharacterStyle style = SettingsPrefs.largeSizeSpan;
						routeBuilder.setType(RouteSettingsFragment.getRouteType(this));
						routeBuilder.setMinimizeTolls(avoidOnlyTol);
						// Full toll avoidance is set only when minimizing is also on, so avoiding
						// tolls always implies minimizing them.
						routeBuilder.setAvoidTolls(avoidOnlyTol && avoidAllTol);
						routeBuilder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
						routeBuilder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
						routeBuilder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
						routeBuilder.maxSpeed = MapUtils.getSignedOffset(this);
						Route newRoute = routeBuilder.build();
						int vehicleType = newRoute.routeType;
						// For vehicle types 1, 2 and 21 a default Vehicle.ofType(0) is used
						// instead of the saved vehicle profile.
						Vehicle vehicle = vehicleType != 1 && vehicleType != 2 && vehicleType != 21
								? SettingsPrefs.getSelectedVehicle(this)
								: Vehicle.createDefault(0);

						GeoPlacesJobIntentService.updateHistory(this, teltaVex, null);
						RouteSettingsFragment.setMinimizeTolls(this, avoidOnlyTol);
						// The current route state is torn down before the progress dialog opens
						// and routing starts, so nothing from the old route is drawn while the new
						// one is computed.
						this.onClose();
						this.updateNavigationMode(false, false);
						RouteRepository.getInstance2().clearAllData();
						this.drawRoute(null, null, true);
						this.updateNavMenu();
						this.clearRouteInfo();
						this.scheduleEntranceSurvey(null);
						this.progressDialog = MessageDialog.showDialog(this, null, getString(com.albetia.smartbusroute4.R.string.route_status_initializing), true, new CancelRouteJobListener(this));
						// The dialog can be dismissed only through its cancel listener, which
						// cancels the routing job, not by a tap outside it.
						this.progressDialog.setCanceledOnTouchOutside(false);
						Integer startingBearing = 0;
						Float snappedSpeed = currentLocation.hasSpeed() ? currentLocation.getSpeed() : null;
						Float snappedBearing = currentLocation.hasBearing() ? currentLocation.getBearing() : null;
						RouteJobIntentService.enqueueRoute(this, newRoute, vehicle, snappedSpeed, snappedBearing, startingBearing);

						return 0;
					} catch (NumberFormatException | NullPointerException e) {
						return 1;
					}
				} else {
					// reads a static of SettingsPrefs so the class is initialized here
					CharacterStyle style = SettingsPrefs.largeSizeSpan;
					RouteSettingsFragment.setMinimizeTolls(this, avoidOnlyTol);
					// A q value that is not a plain "lat,lng" is geocoded as text. The toll choice
					// is stored first so the routing started after the search uses it.
					GeocoderJobIntentService.enqueueGetFromLocationName(this, query.replaceAll("\\+", " "), 1, 249L, false, false);

					return 0;
				}
			} else {
				return 1;
			}
		} else {
			String host = uri.getHost();

			if (host != null) {
				// Any host that contains "google" is passed to handleGeoUri. Otherwise "/reset"
				// opens a confirmation dialog and returns 1 even though it was handled.
				if (host.contains("google")) {
					return handleGeoUri(uri);
				}

				if ("/reset".equals(uri.getEncodedPath())) {
					if (googleMap == null) {
						return -1;
					}

					LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
					Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLastLocation();

					if (currentLocation == null) {
						return -1;
					}

					List<String> paramList = uri.getQueryParameters("prefs");
					String title = getString(com.albetia.smartbusroute4.R.string.warning_factory_reset_title,
							getString(com.albetia.smartbusroute4.R.string.app_name));
					String message = getString(com.albetia.smartbusroute4.R.string.warning_factory_reset_message,
													  getString(android.R.string.cancel),
													  getString(android.R.string.ok));

					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(title);
					dialogBuilder.setMessage(message);
					dialogBuilder.setNegativeButton(android.R.string.cancel, null);
					dialogBuilder.setPositiveButton(android.R.string.ok, new FactoryResetListener(this, paramList));
					dialogBuilder.show();
					return 1;
				}
			}

			if (googleMap == null) {
				return -1;
			}

			LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
			Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLastLocation();

			if (currentLocation == null) {
				return -1;
			}

			List<String> parameterList = uri.getQueryParameters("daddr");

			// Only the first daddr counts. A destination that cannot be parsed locally goes
			// through the geocoder with the whole URI, and an empty one is rejected.
			if (parameterList.size() == 0) {
				return 1;
			}

			String address = parameterList.get(0);

			if (address != null) {
				address = address.replaceAll("\\+", " ");
			}

			TeltaVex destinationPlace = MapUtils.parseTeltaVex(address);

			if (destinationPlace == null) {
				if (TextUtils.isEmpty(address)) {
					return 1;
				}

				GeocoderJobIntentService.enqueueGetFromLocationsForUri(this, uri, currentLocation, 252L, false, false);
				return 0;
			}

			Route.Builder routeBuilder = new Route.Builder();
			routeBuilder.startPlace = new TeltaVex.Builder(currentLocation).build();
			List<String> pathSegments = uri.getPathSegments();

			// A second path segment picks the vehicle type and turns the URI into a routing
			// request. Without one, the destination is only shown on an info card.
			if (pathSegments.size() > 1) {
				Vehicle vehicle;
				List<String> vehicleConfigList;

				switch (pathSegments.get(1)) {
					case "rv":
						routeBuilder.setType(13);
						vehicleConfigList = uri.getQueryParameters("vehConfig");

						// For rv, bus and truck, vehConfig overrides the saved vehicle, and a
						// vehConfig that cannot be parsed rejects the URI.
						if (vehicleConfigList.size() == 0) {
							vehicle = SettingsPrefs.getSelectedVehicle(this);
						} else {
							vehicle = MapUtils.parseVehicle(vehicleConfigList.get(0));

							if (vehicle == null) {
								return 1;
							}
						}

						break;
					case "bus":
						routeBuilder.setType(16);
						vehicleConfigList = uri.getQueryParameters("vehConfig");

						if (vehicleConfigList.size() == 0) {
							vehicle = SettingsPrefs.getSelectedVehicle(this);
						} else {
							vehicle = MapUtils.parseVehicle(vehicleConfigList.get(0));

							if (vehicle == null) {
								return 1;
							}
						}

						break;
					case "car":
						routeBuilder.setType(1);
						vehicle = Vehicle.createDefault(0);
						break;
					case "truck":
						routeBuilder.setType(8);
						vehicleConfigList = uri.getQueryParameters("vehConfig");

						if (vehicleConfigList.size() == 0) {
							vehicle = SettingsPrefs.getSelectedVehicle(this);
						} else {
							vehicle = MapUtils.parseVehicle(vehicleConfigList.get(0));

							if (vehicle == null) {
								return 1;
							}
						}

						break;
					default:
						return 1;
				}

				//Waypoints
				for (String waypoint : uri.getQueryParameters("vaddr")) {
					if (waypoint != null) {
						waypoint = waypoint.replaceAll("\\+", " ");
					}

					TeltaVex waypointPlace = MapUtils.parseTeltaVex(waypoint);

					if (waypointPlace == null) {
						if (!TextUtils.isEmpty(waypoint)) {
							GeocoderJobIntentService.enqueueGetFromLocationsForUri(this, uri, currentLocation, 252L, false, false);
							return 0;
						}
					} else {
						routeBuilder.viaPlaces.add(waypointPlace);
						GeoPlacesJobIntentService.updateHistory(this, waypointPlace, null);
					}
				}

				for (String waypoint : uri.getQueryParameters("xaddr")) {
					if (waypoint != null) {
						waypoint = waypoint.replaceAll("\\+", " ");
					}

					TeltaVex waypointPlace = MapUtils.parseTeltaVex(waypoint);

					if (waypointPlace == null) {
						if (!TextUtils.isEmpty(waypoint)) {
							GeocoderJobIntentService.enqueueGetFromLocationsForUri(this, uri, currentLocation, 252L, false, false);
							return 0;
						}
					} else {
						routeBuilder.viaPlaces.add(waypointPlace);
						GeoPlacesJobIntentService.updateHistory(this, waypointPlace, null);
					}
				}

				routeBuilder.endPlace = destinationPlace;
				GeoPlacesJobIntentService.updateHistory(this, destinationPlace, null);
				List<String> minimizeTollsList = uri.getQueryParameters("minimizeTolls");
				// A flag counts only when its first value is exactly "1"; any other value, or a
				// missing key, means off.
				routeBuilder.setMinimizeTolls(minimizeTollsList.size() != 0 && "1".equals(minimizeTollsList.get(0)));
				List<String> avoidTollsList = uri.getQueryParameters("avoidTolls");
				boolean avoidTolls = avoidTollsList.size() != 0 && "1".equals(avoidTollsList.get(0));
				routeBuilder.setAvoidTolls(avoidTolls);

				if (avoidTolls) {
					// Avoiding tolls also minimizes them
					routeBuilder.setMinimizeTolls(true);
				}

				List<String> avoidTunnelsList = uri.getQueryParameters("avoidTunnels");
				routeBuilder.avoidTunnels = avoidTunnelsList.size() != 0 && "1".equals(avoidTunnelsList.get(0));
				List<String> verboseList = uri.getQueryParameters("verbose");
				// Instructions are simplified unless verbose=1 is given.
				routeBuilder.simplifiedInstructions = verboseList.size() == 0 || !"1".equals(verboseList.get(0));
				routeBuilder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
				routeBuilder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
				routeBuilder.maxSpeed = MapUtils.getSignedOffset(this);
				Route newRoute = routeBuilder.build();
				// The route options taken from the URI are saved as preferences, so later routes
				// keep them.
				SettingsPrefs.setRouteType(this, newRoute.routeType);
				RouteSettingsFragment.setMinimizeTolls(this, newRoute.minimizeTolls);
				RouteSettingsFragment.setAvoidTolls(this, newRoute.avoidTolls);
				boolean avoidTunnels = newRoute.avoidTunnels;
				IntentFactory.putBoolean(this, "PREFS_AVOID_TUNNELS", avoidTunnels);
				boolean simplifiedInstructions = newRoute.simplifiedInstructions;
				MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_SIMPLIFIED_INSTRUCTIONS", simplifiedInstructions).apply();
				VehiclePreferenceFragment.saveVehicleToPrefs(this, vehicle);
				onClose();
				updateNavigationMode(false, false);
				RouteRepository.getInstance2().clearAllData();
				drawRoute(null, null, true);
				updateNavMenu();
				clearRouteInfo();
				scheduleEntranceSurvey(null);
				progressDialog = MessageDialog.showDialog(this, null, getString(com.albetia.smartbusroute4.R.string.route_status_initializing), true, new RouteCancelListener(this));
				progressDialog.setCanceledOnTouchOutside(false);
				Integer startingBearing = 0;
				Float snappedSpeed = currentLocation.hasSpeed() ? currentLocation.getSpeed() : null;
				Float snappedBearing = currentLocation.hasBearing() ? currentLocation.getBearing() : null;
				RouteJobIntentService.enqueueRoute(this, newRoute, vehicle, snappedSpeed, snappedBearing, startingBearing);

				return 0;
			}

			GeoPlacesJobIntentService.updateHistory(this, destinationPlace, null);
			infocardFragment.reset();

			if (infocardFragment.showTeltaVexFavorite(destinationPlace, null)) {
				endMarker.setVisible(false);
				startMarker.setVisible(true);
				startMarker.showInfoWindow();
			}

			setNavigationMode(false);
			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.show();
			}

			if (screenSize.x > screenSize.y) {
				// Landscape
				setMapPadding(screenSize.x, 0, 0, 0);
			} else {
				// Portrait
				setMapPadding(0, screenSize.y, 0, 0);
			}

			MapUtils.fadeOut(overlayButtons);
			routePanel.setVisibility(View.GONE);
			LatLng position = MapUtils.toLatLng(destinationPlace.position);
			startMarker.setPosition(position);
			endMarker.setPosition(position);
			float dA = 0F;
			MapUtils.moveCamera(googleMap, position.latitude, position.longitude, dA, dA, -1f, false, false);

			if (!infocardFragment.isVisible()) {
				try {
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
					ft.show(infocardFragment);
					ft.commit();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}
	}
    public ImageView headerImage;
    public View footerView;
    public View bottomPanel3;
    public long nextDaylightCheckTime;
	// Current place loaded to the infocard
	public TeltaVex pendingPlace;
    public boolean mapLoaded;
    public TextView infoText;
    public int statusBarColor;
    public boolean permissionPromptPending = false;

    @Override
    public boolean onRemoveAvoid(TeltaVex place) {
        // The bound location service is used when available. Otherwise the last cached location is
        // used, which may be null.
        Location location;
        if (this.locationBinder == null) {
            location = Application.getLastLocation();
        } else {
            location = this.locationBinder.getLastLocation();
        }
        RouteRepository repository = RouteRepository.getInstance2();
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
        Iterator<TeltaVex> iterator = builder.avoidPlaces.iterator();
        // Every avoid place with a matching key is removed, so duplicates are removed too. If
        // nothing matches, the route is still recalculated.
        while (iterator.hasNext()) {
            if (place.getKey().equals(iterator.next().getKey())) {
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
        if (RouteRepository.getInstance2().hasRoute()) {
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
        this.startNavigationContainer.setVisibility(8);
        this.alertsPanel.setVisibility(8);
        WeatherGovJobIntentService.enqueueClearRouteAndMap(this);
    }

    @Override
    public boolean onRouteVia(TeltaVex[] teltaVexArr) {
        ArrayList list;
        int i = 0;
        // The first call seeds the bundle from the stored route's vias and destination. Later
        // calls append to the list already held in the bundle.
        if (this.viaBundle == null) {
            this.viaBundle = new Bundle();
            list = new ArrayList();
            Route route = RouteRepository.getInstance2().getRoute();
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The maximum number of Via points has been reached.");
        builder.setPositiveButton(17039370, null);
        builder.show();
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
        onClose();
        boolean isTrackingEnabled = Application.isTrackingEnabled();
        MapUtils.savedZoom = null;
        this.lastUpdateTime = 0;
        // Leaving tracking mode restores the status bar color (black when dim display is on),
        // shows the drawer header again and fades out the nav panel.
        if (isTrackingEnabled) {
            Application.setTrackingEnabled(false);
            setMapPadding(0, 0, 0, 0);
            boolean z = MapUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
            int color = z ? ContextCompat.getColor(this, com.albetia.smartbusroute4.R.color.colorBlack) : this.currentZoom;
            getWindow().setStatusBarColor(color);
            this.navigationView.getHeaderView(0).setBackgroundResource(com.albetia.smartbusroute4.R.drawable.side_nav_bar);
            // A fragment transaction can throw IllegalStateException after the state has been
            // saved. The exception is logged and the rest of the display setup continues.
            try {
                exitImmersiveMode();
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
                transaction.hide(this.navPanelFragment);
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Speech is stopped by speaking null.
            TextToSpeechService.speak(this, null, 0);
            if (routeServiceConnection.bound) {
                routeUpdateBinder.getService().releaseResources();
            }
        } else {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.show();
            }
        }
        this.txtSystemInfo.setVisibility(0);
        this.etaText.setVisibility(0);
        this.alertsPanel.setVisibility(8);
        this.routePanel.setVisibility(8);
        this.bottomPanel.setVisibility(8);
        this.bottomPanel2.setVisibility(this.exitPending ? 0 : 8);
        this.startNavigationContainer.setVisibility(8);
        MapUtils.updateMarkerIcon(this, this.locationMarker, Application.isTrackingEnabled());
        this.footerView.setVisibility(0);
        updateNavMenu2();
    }

    public final boolean isNavPanelReady() {
        // True only on API 26 or later, with a nav panel present, while in picture-in-picture.
        if (Build.VERSION.SDK_INT >= 26 && this.navPanelFragment != null) {
            return Application.deviceRegistered;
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
        com.luckycatlabs.sunrisesunset.dto.Location geoLocation = new com.luckycatlabs.sunrisesunset.dto.Location(lat, lng);
        TimeZone timeZone = currentCalendar.getTimeZone();
        SolarEventCalculator astronomicalCalculator = new SolarEventCalculator(geoLocation, timeZone);
        Zenith zenith = Zenith.OFFICIAL;
        // Both event times come from the same calculator and calendar for today. A null result
        // means that event does not happen that day, for example polar day or polar night.
        Calendar g = astronomicalCalculator.computeSunriseCalendar(zenith, currentCalendar);
        Calendar g2 = astronomicalCalculator.computeSunsetCalendar(zenith, currentCalendar);
        Long[] lArr = {g2 == null ? null : Long.valueOf(g2.getTimeInMillis()), g == null ? null : Long.valueOf(g.getTimeInMillis())};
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            this.permissionPromptPending = false;
            return;
        } else {
            // If a rationale should be shown, Retry resets the pending state. Otherwise the user
            // is sent to the app settings to grant the permission by hand.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                builder.setMessage(com.albetia.smartbusroute4.R.string.permissions_location);
                builder.setNegativeButton(com.albetia.smartbusroute4.R.string.action_quit, new FinishActivityOnClickListener(this));
                builder.setPositiveButton(com.albetia.smartbusroute4.R.string.action_retry, new ResetPendingClickListener(this));
            } else {
                builder.setMessage(com.albetia.smartbusroute4.R.string.permissions_location_manual);
                builder.setNegativeButton(com.albetia.smartbusroute4.R.string.action_quit, new FinishActivityClickListener(this));
                builder.setPositiveButton(com.albetia.smartbusroute4.R.string.action_retry, new AppSettingsClickListener(this));
            }
        }
        Dialog dialog = builder.create();
        // The dialog cannot be cancelled, so the user has to choose Quit or Retry.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onOverlayHidden() {
        if (!MapUtils.isActivityFinished(this)) {
            View bottomPanel3 = this.weatherOverlayView;
            if (bottomPanel3 != null) {
                bottomPanel3.setVisibility(8);
            }
        }
    }
    public boolean started;
    public Circle locationCircle;
    public boolean showGoogleMapPois;
    public View containerView;
    public boolean restoring;
    public boolean dataChanged = false;
    public final List<Polyline> segmentPolylines = new ArrayList<>();

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SharedPreferences preferences = MapUtils.getAppPreferences(this);
        CameraPosition cameraPosition;
        CameraPosition newPosition;
        boolean enabled;
        switch (item.getItemId()) {
            case R.id.action_nav_open_menu:
                toolbar.showOverflowMenu();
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
                    updateRoutePanel(route.endPlace);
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
                    mapController.setMarkersVisible(highWindsEnabled);
                    if (highWindsEnabled) {
                        mapController.requestRefresh(true);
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
                        mapController.clearRestrictions();
                        Toast.makeText(this, R.string.warning_traffic_data_usage,
                                Toast.LENGTH_LONG).show();
                    } else {
                        mapController.scheduleUpdate();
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
                        if (navInfo2.prevPlacemark.equals(navInfo2.nextPlacemark)
                                && navInfo2.routeShapeId >= navInfo2.prevPlacemark.routeShapeId - 1
                                && navInfo2.distToDest > SettingsPrefs.getMinOffRouteDistance(this)) {
                            // Added only once. A later toggle that reaches this branch keeps the
                            // existing dashed line, even if the current location has moved.
                            if (dashedPolyline == null && navInfo2.position != null) {
                                // Dash and gap are each 24 px, at the same on-screen spacing on
                                // every device.
                                ArrayList<PatternItem> pattern = new ArrayList<>();
                                pattern.add(new Dash(24.0f));
                                pattern.add(new Gap(24.0f));
                                dashedPolyline = googleMap.addPolyline(new PolylineOptions()
                                        .color(SettingsPrefs.getRouteColor(this))
                                        .width(getResources().getDisplayMetrics().density * 8.0f)
                                        .geodesic(true).visible(true)
                                        .add(MapUtils.toLatLng(navInfo2.position),
                                                MapUtils.toLatLng(navInfo2.prevPlacemark.position))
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
                        if (navInfo2.placemark == null) {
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
                            // Covers shape points 0..placemark.routeShapeId inclusive, drawn above
                            // the rest of the route (zIndex 2). For example, placemark id 40 gives
                            // points 0-40.
                            routePolyline2 = googleMap.addPolyline(new PolylineOptions()
                                    .color(SettingsPrefs.getRouteColor(this))
                                    .width(getResources().getDisplayMetrics().density * (hasTraffic2 ? 18 : 14))
                                    .geodesic(true).zIndex(2).addAll(routeShapesList.subList(0, navInfo2.placemark.routeShapeId + 1)));
                            oldRoutePolyline2 = oldRoutePolyline3;
                        } catch (IndexOutOfBoundsException e3) {
                            e3.printStackTrace();
                        }
                        try {
                            // Covers the points after the placemark, up to and including the last
                            // placemark, for example 41..prev.routeShapeId. subList throws if
                            // either id is beyond the shape list.
                            routePolyline = googleMap.addPolyline(new PolylineOptions()
                                    .color(hasTraffic2 ? ContextCompat.getColor(
                                            this, R.color.colorRoute2Traffic)
                                            : ContextCompat.getColor(this, R.color.colorRoute2))
                                    .width(getResources().getDisplayMetrics().density * (hasTraffic2 ? 18 : 14))
                                    .geodesic(true).zIndex(1)
                                    .addAll(routeShapesList.subList(navInfo2.placemark.routeShapeId + 1, navInfo2.prevPlacemark.routeShapeId + 1)));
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
                        options.color(SettingsPrefs.getRouteColor(this));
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
                    FavoritesMapFragment layerFragment = mapController;
                    layerFragment.handler4.removeCallbacks(layerFragment.refreshRunnable);
                    layerFragment.handler4.postDelayed(layerFragment.refreshRunnable, 200L);
                    TrafficPointsFragment overlaysFragment = mapController;
                    overlaysFragment.handler6.removeCallbacks(overlaysFragment.refreshRunnable2);
                    overlaysFragment.handler6.postDelayed(overlaysFragment.refreshRunnable2, 200L);
                    PoisFragment.refreshPois(mapController);
                    LoadPickupFragment placesFragment = mapController;
                    placesFragment.handler7.removeCallbacks(placesFragment.refreshRunnable3);
                    placesFragment.handler7.postDelayed(placesFragment.refreshRunnable3, 200L);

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
                        Handler handler2 = this.handler2;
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
                            navPanelFragment.toggleVolume(this);
                            String title = SettingsPrefs.getShortcutLabel(this, shortcutItemId);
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
                // The route check decides whether to confirm before exiting. The dialog can
                // only be closed with a button.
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
        drawerLayout.closeDrawer(Gravity.START);
        return false;
    }
    public View routeStatusView;

    //region Event Handlers/Callbacks/Listeners

    @Override
    public void onUnreadCountChanged(int unreadCount) {
        if (unreadCount > 0) {
            // A first-time message uses the plural text. When there is exactly one unread message,
            // the count is not passed as a format argument.
            if (MapUtils.getAppPreferences(this).getBoolean("PREFS_FIRST_MESSAGE", true)) {
                if (unreadCount == 1) {
                    etaText.setText(getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount));
                } else {
                    etaText.setText(getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount, unreadCount));
                }
            } else {
                etaText.setText(getString(R.string.map_action_mail_count, unreadCount));
            }
            // The bottom panel is hidden during tracking and while a point is being picked on the
            // map, even if there are unread messages.
            bottomPanel.setVisibility(!Application.isTrackingEnabled() && !isMapPickingMode ? View.VISIBLE : View.GONE);
            // A refresh that was deferred runs once, on the first positive count, and the flag is
            // then cleared.
            if (hasPendingRequests) {
                hasPendingRequests = false;
                mapController.refreshUnreadCount();
            }
        } else {
            etaText.setText(null);
            bottomPanel.setVisibility(View.GONE);
        }

        // The nav panel mirrors the same unread-count text. It uses the fragment's own context,
        // and that context may be null if the fragment is not attached.
        if (unreadCount > 0) {
            Context context = navPanelFragment.getContext();
            if (context != null && MapUtils.getAppPreferences(context).getBoolean("PREFS_FIRST_MESSAGE", true)) {
                if (unreadCount == 1) {
                    navPanelFragment.mailText.setText(navPanelFragment.getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount));
                } else {
                    navPanelFragment.mailText.setText(navPanelFragment.getResources().getQuantityString(R.plurals.map_action_mail_first_time, unreadCount, unreadCount));
                }
            } else {
                navPanelFragment.mailText.setText(navPanelFragment.getString(R.string.map_action_mail_count, unreadCount));
            }
            navPanelFragment.mailContainer.setVisibility(View.VISIBLE);
        } else {
            navPanelFragment.mailText.setText(null);
            navPanelFragment.mailContainer.setVisibility(View.GONE);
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
                            TeltaVex startTeltaVex = (TeltaVex) IntentFactory.getParcelable(TeltaVex.class, data, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_FROM_RESULT");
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
                                    builder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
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
                                    onClose();
                                    updateNavigationMode(false, false);
                                    RouteRepository.getInstance2().clearAllData();
                                    drawRoute(null, null, true);
                                    updateNavMenu();
                                    clearRouteInfo();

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
                            TeltaVex destination = (TeltaVex) IntentFactory.getParcelable(TeltaVex.class, data, "com.albetia.smartbusroute4.viaactivity.extra_via_destination");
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
                                Route currentRoute = RouteRepository.getInstance2().getRoute();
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
                                        builder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
                                        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                        builder.maxSpeed = MapUtils.getSignedOffset(this);
                                        builder.preserveStart = true;

                                        if (via != null) {
                                            for (TeltaVex x : via) {
                                                builder.viaPlaces.add(x);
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
                                        clearRouteInfo();

                                        alertsPanel.setVisibility(View.GONE);

                                        scheduleEntranceSurvey(null);
                                        RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0);

                                    } else {
                                        onRoute(destination, via, avoidWaypoints);
                                    }

                                } else {
                                    // With no current route there are no avoid places to carry
                                    // over, so none are passed.
                                    onRoute(destination, via, null);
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
                            TeltaVex place = (TeltaVex) IntentFactory.getParcelable(TeltaVex.class, data, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
                            TrulosLoad load = (TrulosLoad) IntentFactory.getParcelable(TrulosLoad.class, data, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT");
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
                                builder.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
                                builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                builder.maxSpeed = MapUtils.getSignedOffset(this);
                                // A load routes through its pickup as a via and ends at its
                                // dropoff. A plain place is used directly as the end.
                                if (load == null) {
                                    builder.endPlace = place;
                                } else {
                                    builder.endPlace = load.destination;
                                    builder.viaPlaces.add(load.origin);
                                }
                                final Route route = builder.build();
                                final int routeType = route.routeType;
                                // The same vehicle rule applies: types 1, 2 and 21 get the default
                                // vehicle, and others get the selected one.
                                final Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21 ? SettingsPrefs.getSelectedVehicle(this) : Vehicle.createDefault(0);

                                // This uses the same teardown order as the from/to search path, so
                                // the old route is gone before the new job is queued.
                                onClose();
                                updateNavigationMode(false, false);
                                RouteRepository.getInstance2().clearAllData();
                                drawRoute(null, null, true);
                                updateNavMenu();
                                clearRouteInfo();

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
                            Placemark routePoint = RouteRepository.getInstance2().getPlacemark(index);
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


    public int lastScreenHeight;

    public View searchPanel;
    public boolean permissionRequested = false;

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
                        this.handler2.postDelayed(new OpenSearchWithCameraTask(this), 1500L);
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
                        this.handler2.postDelayed(new ShowSupportDialogTask(this), 3500L);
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

        TeltaVex teltaVex = (TeltaVex) IntentFactory.getParcelable(TeltaVex.class, intent, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
        Favorite favorite = (Favorite) IntentFactory.getParcelable(Favorite.class, intent, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT");
        TrulosLoad trulosLoad = (TrulosLoad) IntentFactory.getParcelable(TrulosLoad.class, intent, "com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT");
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
            supportActionBar.show();
        }

        // In landscape the whole width is used as left padding; in portrait the whole height is
        // used as top padding.
        if (this.screenSize.x > this.screenSize.y) {
            this.setMapPadding(this.screenSize.x, 0, 0, 0);
        } else {
            this.setMapPadding(0, this.screenSize.y, 0, 0);
        }

        // Animate out search panel
        MapUtils.fadeOut(overlayButtons);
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
                this.infocardFragment.isStartMode = true;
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
                this.infocardFragment.isStartMode = true;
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
                    this.infocardFragment.showTeltaVexWithIcon(teltaVex, null, resId);
                }
                else {

                    // display poi info with its amenities
                    this.infocardFragment.showTeltaVexWithIcon(teltaVex, poiAmenities, resId);
                }
            }
            else {

                final int resId = intent.getIntExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);

                // Road closures and that same poi type show through showPlace with both markers
                // hidden; other unnamed places show a marker only when showPlaceInfo succeeds.
                if (resId != R.drawable.poi_road_closure && resId != R.drawable.poi_10000005) {
                    if (this.infocardFragment.showTeltaVexFavorite(teltaVex, favorite)) {
                        endMarker.setVisible(false);
                        // The start marker stays hidden when the result is a favourite.
                        startMarker.setVisible(favorite == null);
                        startMarker.showInfoWindow();
                    }
                } else {
                    this.infocardFragment.showTeltaVexWithIcon(teltaVex, null, resId);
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
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
                transaction.show(this.infocardFragment);
                transaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean onPlacemarkShown(Placemark placemark) {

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

        StreetViewJobIntentService.enqueuePlacemarkImage(MainActivity.this, placemark, 160, 90, false, SettingsPrefs.getStreetViewOption(this), 260L);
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

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    245);
        }
    }

    @Override
    public boolean onPlacemarkAction(Placemark placemark) {

        // Only placemarks of type 12 that carry a place can trigger a reroute.
        if (placemark.type == 12 && placemark.teltaVex != null) {

            // get last known location
            Location loc = locationBinder == null
                    ? Application.getLastLocation()
                    : locationBinder.getLastLocation();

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
                        : !this.isDaylight(lastLocation.getLatitude(), lastLocation.getLongitude(), null);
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
            try {
                nightMapOnly = MapUtils.getAppPreferences(this).getBoolean("PREFS_NIGHT_MAP_ONLY", false);
            } catch (ClassCastException ignored) {
            }
            if (nightMapOnly) {
                AppCompatDelegate.setDefaultNightMode(1);
            } else {
                AppCompatDelegate.setDefaultNightMode(!darkMode ? 1 : 2);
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
            getWindow().setStatusBarColor(darkMode ? ContextCompat.getColor(this, R.color.colorBlack) : this.currentZoom);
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
                                View viaPanel = navPanelFragment.removeViaContainer;
                                // Via panel width counts only while that panel is visible, and
                                // only when the route has via places. It is added to the
                                // destination panel width, so with a 200 px destination panel and
                                // a 120 px via panel the side padding becomes 320.
                                viaPadding = (viaPanel != null && viaPanel.getVisibility() == View.VISIBLE ? navPanelFragment.removeViaWidth : 0) + 0;
                            } else {
                                viaPadding = 0;
                            }
                            View destinationPanel = navPanelFragment.removeDestContainer;
                            if (destinationPanel != null && destinationPanel.getVisibility() == View.VISIBLE) {
                                routePadding = navPanelFragment.removeDestWidth;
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
                View viaPanel = navPanelFragment.removeViaContainer;
                viaPadding = (viaPanel != null && viaPanel.getVisibility() == View.VISIBLE ? navPanelFragment.removeViaWidth : 0) + 0;
            } else {
                viaPadding = 0;
            }
            View destinationPanel = navPanelFragment.removeDestContainer;
            if (destinationPanel != null && destinationPanel.getVisibility() == View.VISIBLE) {
                routePadding = navPanelFragment.removeDestWidth;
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

            requestLocationPermission2();

            if (isUserLocated) {
                if (locationBinder == null) {
                    return;
                }

                // retrieve last known location
                Location loc = locationBinder.getLastLocation();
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
	public View pickFooter;
	public EditText mappickingDetails;
	public View contentView;
	public String pendingCirclePoi;
	public View circleOptionsContainer;
	public boolean pendingRelocation;
	// Saved states of the fragments
	public final SparseArray<Bundle> savedFragmentStates = new SparseArray<>();
	public boolean highAccuracyRequested = false;

	public final Runnable hideCircleOptionsRunnable = new Runnable() {
		@Override
		public void run() {
			pendingCirclePoi = null;
			// The pending circle is cleared even when the activity has finished. Only the view
			// update is skipped in that case.
			if (MapUtils.isActivityFinished(MainActivity.this)) return;
			if (circleOptionsContainer != null)
				circleOptionsContainer.setVisibility(View.GONE);
		}
	};

	// This is the handler method for the return values of other activities.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (MapUtils.isActivityFinished(MainActivity.this)) return;

		// Clear bundle data for new activity result
		if (activityResultBundle != null) {
			activityResultBundle.clear();
			activityResultBundle = null;
		}

		switch (requestCode) {
		case 240: // Restart the app
		{
			final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (alarmManager != null) {
				// FLAG_CANCEL_CURRENT replaces any earlier pending restart. The alarm relaunches
				// the activity about 1 s after the process is killed below.
				final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456,
						new Intent(getApplicationContext(), MainActivity.class),
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
				);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
			}
			// Kill the application
			System.exit(0);
			break;
		}

		case 241:
			if (resultCode == Activity.RESULT_OK && locationBinder != null)
				locationBinder.startTracking(0L, 0L);
			break;

		case 242: // TTS speaking support check result
		{
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// Proceed with the TTS initialization
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				if (handler2 != null) handler2.post(speakTask);
			} else {
				// Clears the schedule flag so that a later request can try to speak again.
				isSpeakScheduled = false;
				// Missing data, install it
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.warning_tts_install);
				builder.setPositiveButton(R.string.action_install, new TtsInstallDialogListener(this));
				builder.setNegativeButton(android.R.string.cancel, new DisableTtsClickListener(this));
				builder.show();
			}
			break;
		}

		case 243:
		case 244:
		case 246:
		case 248:
		case 250:
		case 251:
		case 254:
		case 265:
			// Save data
			activityResultBundle = new Bundle();
			activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", requestCode);
			activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", resultCode);
			// data may be null when the called activity returned no Intent.
			activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", data);
			break;

		case 256: // Turn on high accuracy location services
		{
			if (resultCode == Activity.RESULT_OK) {
				// Permission granted
				highAccuracyRequested = false;
				if (locationBinder != null) locationBinder.startTracking(0L, 0L);
			} else {
				// Permission denied
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be dismissed with back. Together with
				// setCanceledOnTouchOutside(false), the user must pick one of the two buttons.
				builder.setCancelable(false);
				builder.setMessage(R.string.permissions_high_accuracy);
				builder.setNegativeButton(R.string.action_quit, new ExitClickListener(this));
				builder.setPositiveButton(R.string.action_retry, new StopLocationClickListener(this));
				final Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			break;
		}

		case 257: // Overlay permission for the HOS display
		{
			if (MapUtils.canDrawOverlays(this))
				isOverlayDialogShown = false;
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(R.string.permissions_overlay_hos);
				builder.setNeutralButton(R.string.action_permission, new OverlayPermissionClickListener(this));
				builder.setPositiveButton(R.string.action_disable_eld, new EldDisableClickListener(this));
				final Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			break;
		}

		case 258: // Overlay permission for the volume control
		{
			if (MapUtils.canDrawOverlays(this))
				isOverlayDialogShown = false;
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setMessage(R.string.permissions_overlay_volume);
				builder.setNeutralButton(R.string.action_permission, new OverlayPermissionClickListener2(this));
				builder.setPositiveButton(R.string.action_disable_vol, new ActionPanelHideListener(this));
				final Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			break;
		}

		case 263: // Update the application
		{
			// A result code of 1 is treated as an install failure. RESULT_OK shows nothing, and
			// any other code is treated as a cancellation.
			if (resultCode == 1) {
				// Show warning of possible update failure
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("There was a problem installing the update.\n"
						+ "Please try again later or you can manually install the update from Google Play.");
				builder.setPositiveButton(android.R.string.ok, null);
				final MarketClickListener marketListener = new MarketClickListener(this);
				builder.setNeutralButton("Open Google Play", marketListener);
				builder.show();
			} else if (resultCode != Activity.RESULT_OK) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("The update was cancelled.\n"
						+ "You can manually install the update from Google Play later.");
				builder.setPositiveButton(android.R.string.ok, null);
				final MarketLaunchListener marketListener = new MarketLaunchListener(this);
				builder.setNeutralButton("Open Google Play", marketListener);
				builder.show();
			}
			break;
		}

		default:
			break;
		}
	}

	// Handles the back button
	@Override
	public void onBackPressed() {
		// Check for open drawer
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}

		// Check for custom navigation cancel
		if (isMapPickingMode) {
			// Cancel the place picking in pick mode
			pendingPlace = null;
			isMapPickingMode = false;

			footerView.setVisibility(View.GONE);
			mappickingDetails.setText(null);
			updateNavMenu2();

			setNavigationMode(false);
			updateNavigationMode(false, true);
			return;
		}

		// Check for tracking stop
		if (Application.isTrackingEnabled()) {
			updateNavigationMode(false, false);
			return;
		}

		// Hide location details panel if necessary
		final InfocardFragment infocard = infocardFragment;
		if (infocard.isComposing) {
			infocard.closeCompose(true);
			return;
		}
		if (onClose())
			return;

		// Move the activity to the background if so configured
		if (SettingsPrefs.isIftaEnabled(this))
			moveTaskToBack(true);
		// Ask before leaving an active route
		else if (RouteRepository.getInstance2()
			.hasRoute()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning_exit_route_title);
			builder.setMessage(R.string.warning_exit_route_message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.action_exit, new ExitAppClickListener(this));
			builder.setNegativeButton(android.R.string.cancel, null);
			final Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else
			super.onBackPressed();
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Marker visibility when the zoom crosses 16
		Boolean displayZoom;
		// lastZoom starts at -1, so the first camera change always applies one branch of each zoom
		// check. Later calls only act when the zoom crosses a threshold.
		if ((lastZoom == -1.0F || lastZoom < 16.0) && cameraPosition.zoom >= 16.0)
			displayZoom = Boolean.TRUE;
		else if ((lastZoom == -1.0F || lastZoom >= 16.0) && cameraPosition.zoom < 16.0)
			displayZoom = Boolean.FALSE;
		else
			displayZoom = null;

		if (displayZoom != null) {
			// Update zoom-dependent visibility of markers
			for (final MapItem mapItem : markerManager.values()) {
				final Placemark item = mapItem.getPoint();
				if (item == null)
					continue;

				final int type = item.type;
				// Types 9 and 12 keep whatever visibility they already have.
				if (type == 9 || type == 12)
					continue;

				// Types for which an "exit" marker is forced visible while turn markers are on
				final boolean checkBusyExit;
				switch (type) {
				case 36:
				case 37:
				case 100:
				case 101:
				case 1000:
				case 240000:
				case 260000:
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
				case 104:
				case 105:
				case 106:
				case 107:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
					checkBusyExit = true;
					break;

				case 500:
				case 501:
					if (mapItem.index == R.drawable.exit)
						continue;
					checkBusyExit = true;
					break;

				// These types are never toggled by zoom.
				case 90000:
				case 90001:
					continue;

				case 90002:
				case 90003:
				case 90004:
				case 90005:
				case 90006:
				case 90007:
				case 90008:
				case 90009:
				case 90010:
					// These types keep their visibility when the marker is upright rather than
					// flat.
					if (mapItem.marker != null && !mapItem.marker.isFlat())
						continue;
					if (mapItem.index == R.drawable.exit)
						continue;
					checkBusyExit = true;
					break;

				default:
					checkBusyExit = false;
					break;
				}

				// With turn markers on, exit markers of the listed types stay visible at every zoom. This
				// bypasses the zoom and nav panel rules below.
				if (checkBusyExit && showExits && mapItem.index == R.drawable.exit && mapItem.marker != null) {
					mapItem.marker.setVisible(true);
					continue;
				}

				if (mapItem.marker != null) {
					if (mapItem.index == R.drawable.exit)
						mapItem.marker.setVisible(isNavPanelReady() ? false : displayZoom);
					else
						mapItem.marker.setVisible(displayZoom);
				}
			}

			// Refreshes the info window of the location marker after the marker visibility
			// changes.
			if (locationMarker != null)
				locationMarker.showInfoWindow();
		}

		// POI visibility when the zoom crosses 8
		if ((lastZoom == -1.0F || lastZoom < 8.0) && cameraPosition.zoom >= 8.0)
			displayZoom = dataChanged && MapUtils.getAppPreferences(MainActivity.this).getBoolean(
					"PREFS_MAP_OPTIONS_POIS", true);
		else if ((lastZoom == -1.0F || lastZoom >= 8.0) && cameraPosition.zoom < 8.0)
			displayZoom = Boolean.FALSE;
		else
			displayZoom = null;

		if (displayZoom != null) {
			for (final MapItem item : markerManager.values()) {
				if (item.kind == 5 && item.marker != null)
					item.marker.setVisible(displayZoom);
			}

			if (locationMarker != null)
				locationMarker.showInfoWindow();
		}

		// Circle visibility when the zoom crosses 5.4f
		if ((lastZoom == -1.0F || lastZoom < 5.400_000_095_367_432) && cameraPosition.zoom >= 5.400_000_095_367_432)
			displayZoom = Boolean.FALSE;
		else if ((lastZoom == -1.0F || lastZoom >= 5.400_000_095_367_432) && cameraPosition.zoom < 5.400_000_095_367_432)
			displayZoom = Boolean.TRUE;
		else
			displayZoom = null;

		if (displayZoom != null) {
			for (final MapItem item : markerManager.values()) {
				if (item.kind == 6 && item.marker != null) {
					// Below 5.4 (displayZoom true) a circle marker stays visible only when its
					// alpha is 0.9f. At or above 5.4 every circle marker and circle follows
					// circlesVisible.
					item.marker.setVisible(circlesVisible && (!displayZoom || item.marker.getAlpha() == 0.9f));
					if (item.circle != null) item.circle.setVisible(circlesVisible && !displayZoom);
				}
			}
		}

		// Remember when the zoom last changed
		if (lastZoom != cameraPosition.zoom)
			lastLocationTime2 = SystemClock.elapsedRealtime();

		// Show the map scale only for an untilted map outside tracking
		if (cameraPosition.tilt != 0 || Application.isTrackingEnabled()) {
			if (scaleView.getVisibility() != View.GONE)
				scaleView.setVisibility(View.GONE);
		} else {
			if (scaleView.getVisibility() != View.VISIBLE)
				scaleView.setVisibility(View.VISIBLE);
			scaleView.invalidate();
		}

		// This must run last, because every threshold check above compares against the previous
		// zoom.
		lastZoom = cameraPosition.zoom;
	}

	@Override
	public void onCircleClick(Circle circle) {
		// Circle taps are ignored in pick mode and while tracking.
		if (isMapPickingMode) return;

		if (!Application.isTrackingEnabled() && handler2 != null) {
			// Removing the pending hide before posting a new one means each tap restarts the 3.5 s
			// timeout instead of stacking several hide runs.
			handler2.removeCallbacks(hideCircleOptionsRunnable);
			final String distance = MapUtils.formatDistanceStyled(this, circle.getRadius(),
					SettingsPrefs.isUseMetric(this), true).toString();
			// Stores the id of the tapped circle; hideCircleOptionsRunnable clears it when the
			// options panel hides.
			pendingCirclePoi = circle.getId();
			statusText2.setText(MapUtils.highlightText(getString(R.string.warning_delete_circle, distance), distance,
					new StyleSpan(Typeface.BOLD)));
			circleOptionsContainer.setVisibility(View.VISIBLE);
			handler2.postDelayed(hideCircleOptionsRunnable, 3500L);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final ActionBarDrawerToggle toggle = drawerToggle;
		// Refreshes the drawer toggle after a configuration change, such as a rotation.
		toggle.onConfigurationChanged(newConfig);
	}

	public boolean autoRestoreEnabled;
	public long lastEventTime;
	public View photoContainer;
	public int lastScreenWidth;
	public boolean isSavedState;
	public View overlayButtons;
	public View myLocationContainer;
	public View startNavigationContainer;
	public View gpsIsDisabledContainer;
	public View dataIsDisabledContainer;
	public TextView txtSystemInfo;
	public TextView txtSatInfo;
	public View weatherOverlayView;
	public boolean zoomedToBounds;
	public boolean routeBegun;
	public boolean isZoomedToCurrentLocation = false;
	public boolean cursorLoaded = false;
	public boolean hasPendingReports = false;
	public Cursor cursor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A stack trace left by an earlier crash is sent once; the same trace within ten minutes is skipped
		boolean crashed;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("stack.trace")));
			try {
				// The result of this lookup is discarded; the report body is built from app info,
				// OS release, a timestamp and the trace lines.
				getString(R.string.app_email_crash);
				StringBuilder builder = new StringBuilder();
				builder.append(String.format("%s, %s\n", MapUtils.getAppVersionLabel(this), Build.VERSION.RELEASE));
				builder.append(System.currentTimeMillis());
				builder.append("\n\n");
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					builder.append("\n");
				}
				String trace = builder.toString();
				// The builder always holds the header lines, so this is never empty here even for
				// an empty trace file.
				if (!TextUtils.isEmpty(trace)) {
					boolean upload = true;
					try {
						MessageDigest digest = MessageDigest.getInstance("MD5");
						digest.update(trace.getBytes());
						String checksum = new BigInteger(1, digest.digest()).toString(16);
						SharedPreferences preferences = MapUtils.getAppPreferences(this);
						// A repeat of the same checksum within ten minutes is suppressed, and its
						// timestamp is refreshed, so a crash loop keeps extending the quiet window
						// instead of re-sending every ten minutes.
						if (preferences.getString("LAST_CRASH_REPORT_CHECKSUM", "").equals(checksum)) {
							long currentTimeMillis = System.currentTimeMillis();
							if (currentTimeMillis - preferences.getLong("LAST_CRASH_REPORT_TIMSTAMP", 0L)
									< TimeUnit.MINUTES.toMillis(10L)) {
								preferences.edit().putLong("LAST_CRASH_REPORT_TIMSTAMP", currentTimeMillis).apply();
								upload = false;
							}
						}
						// A new checksum, or the same one after the window has passed, is stored
						// with the current time so the next identical trace is measured from this
						// upload.
						if (upload) {
							preferences.edit().putString("LAST_CRASH_REPORT_CHECKSUM", checksum).apply();
							preferences.edit().putLong("LAST_CRASH_REPORT_TIMSTAMP", System.currentTimeMillis()).apply();
						}
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					if (upload) {
						new CrashLogUploader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{trace});
					}
				}
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The file is deleted in finally so a trace is read at most once, even if reading
				// or uploading throws.
				deleteFile("stack.trace");
			}
			// Reached only when the file opened, even if its contents were not uploaded as a
			// duplicate.
			crashed = true;
		} catch (IOException e) {
			crashed = false;
		}

		setContentView(R.layout.activity_main);

		// onCreate may run again on the same object state; pending callbacks from the old handler
		// are dropped before replacing it.
		if (handler2 != null) {
			handler2.removeCallbacksAndMessages(null);
		}
		handler2 = new Handler(Looper.getMainLooper());

		appUpdateManager = AppUpdateManagerFactory.create(this);

		Intent i = getIntent();

		boolean crashedFromStreetView = i.getBooleanExtra(
				"com.albetia.smartbusroute4.StreetViewActivity.extra.crash", false);

		// A street view crash only shows a warning; route data is cleared only for a crash
		// recorded in stack.trace.
		if (crashedFromStreetView) {
			Toast.makeText(MainActivity.this, MainActivity.this.getString(
					R.string.warning_street_view_crash), Toast.LENGTH_SHORT).show();
		} else if (crashed) {
			RouteRepository.getInstance2().clearAllData();
		}

		if (i.hasExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open")) {
			this.hasPendingRequests = i.getBooleanExtra(
					"com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open",
					false);
			// The extra is removed after reading so a later recreation with the same intent does
			// not count as opened from a notification again.
			i.removeExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open");
		} else {
			this.hasPendingRequests = false;
		}

		// Init repository
		Application application = Application.instance;
		if (RouteRepository.instance == null) {
			RouteRepository.instance = new RouteRepository(application);
		}

		// Default warning distance is 11265 m (about 7 miles); the earlier option raises it to
		// 16093 m (about 10 miles).
		this.poiWarnDistance = 11265.0;
		try {
			if (MapUtils.getAppPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false)) {
				this.poiWarnDistance = 16093.0;
			}
		} catch (ClassCastException cce) {
		}
		this.isMapLoaded = SettingsPrefs.isMaxVolEnabled(this);
		this.fullscreenNav = false;
		try {
			this.fullscreenNav = MapUtils.getAppPreferences(this).getBoolean("PREFS_FULLSCREEN_NAV", false);
		} catch (ClassCastException cce) {
		}
		this.exitPending = SettingsPrefs.isZoomControlsEnabled(this);

		this.useAutoZoom = true;
		try {
			this.useAutoZoom = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
		} catch (ClassCastException cce) {
		}

		this.useAutoZoomMore = false;
		try {
			this.useAutoZoomMore = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
		} catch (ClassCastException cce) {
		}
		this.useAutoZoomLess = false;
		try {
			this.useAutoZoomLess = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
		} catch (ClassCastException cce) {
		}
		this.cameraLocked = SettingsPrefs.isNorthUp(this);

		this.highWindsEnabled = SettingsPrefs.isHighWindsAlongRoute(this);

		this.lastScreenWidth = SettingsPrefs.getHighWindsMinSpeedMph(this);
		this.lastScreenHeight = SettingsPrefs.getWindGustsMinSpeedMph(this);

		this.showGoogleMapPois = true;
		try {
			this.showGoogleMapPois = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
		} catch (ClassCastException cce) {
		}

		this.mapPadding = SettingsPrefs.getDayNightMode(this);
		this.routeBegun = SettingsPrefs.isRouteBegun(this);
		this.autoRestoreEnabled = SettingsPrefs.isAutoRestoreEnabled(this);

		this.isStopped = true;

		// On first launch only, and not on a recreation, map POIs are turned on by default.
		if (Application.startupPending && savedInstanceState == null) {
			IntentFactory.putBoolean(this,
					"PREFS_MAP_OPTIONS_POIS", true);
		}

		// Set up a panel.
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentById(
					R.id.fragment_nav_panel);
			if (fragment instanceof NavPanelFragment) {
				this.navPanelFragment = (NavPanelFragment) fragment;
			}
			fragment = fragmentManager.findFragmentById(
					R.id.fragment_infocard);
			if (fragment instanceof InfocardFragment) {
				this.infocardFragment = (InfocardFragment) fragment;
			}
		}

		// The status bar colour is stored in currentZoom here.
		this.currentZoom = getWindow().getStatusBarColor();

		markerManager = new MapItemRegistry();

		// Saved state is restored only when there was no crash; after a crash the activity starts
		// as if fresh.
		if (!crashed && savedInstanceState != null) {
			this.isSavedState = true;
			this.activityResultBundle = savedInstanceState.getBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE");
			this.isUserLocated = savedInstanceState.getBoolean("SAVED_STATE_ISUSERLOCATED", false);
			this.viaBundle = savedInstanceState.getBundle("com.albetia.smartbusroute4.viaactivity.extra_via_bundle");
			this.hasPendingReports = savedInstanceState.getBoolean("SAVED_STATE_HASPENDINGREPORTS", false);
			// With GPS off, tracking is disabled and follow mode is forced off regardless of what
			// was saved.
			if (MapUtils.isLocationDisabled(this)) {
				Application.setTrackingEnabled(false);
				this.isInFollowMode = false;
			} else {
				this.isInFollowMode = savedInstanceState.getBoolean("SAVED_STATE_ISINFOLLOWMODE", false);
			}

			this.isMapPickingMode = savedInstanceState.getBoolean("SAVED_STATE_MAPPICKINGMODE", false);
			this.pendingPlace = (TeltaVex) savedInstanceState.getParcelable("SAVED_STATE_MAPPICKINGGEOPLACE");
			// An open infocard is shown with the nav panel hidden; they are never both shown by
			// this block.
			if (savedInstanceState.getBoolean("SAVED_STATE_ISINFOCARDOPENED", false)) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.show(this.infocardFragment);
				fragmentTransaction.commit();
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.hide(this.navPanelFragment);
				fragmentTransaction.commit();
			} else {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.hide(this.infocardFragment);
				fragmentTransaction.commit();
				// With the infocard closed, the nav panel is shown only while tracking is enabled.
				if (Application.isTrackingEnabled()) {
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.show(this.navPanelFragment);
					fragmentTransaction.commit();
				} else {
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.hide(this.navPanelFragment);
					fragmentTransaction.commit();
				}
			}
		} else {
			this.isSavedState = false;
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.hide(this.infocardFragment);
			fragmentTransaction.commit();
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.hide(this.navPanelFragment);
			fragmentTransaction.commit();
		}
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayShowTitleEnabled(false);
		}
		// Map padding is reset once after the first layout; the listener removes itself so it does
		// not run on every layout pass.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				setMapPadding(0, 0, 0, 0);
			}
		});

		TextView tv = toolbar.findViewById(R.id.toolbar_title);
		Drawable iconSearch = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_search,
				ContextCompat.getColor(this, R.color.colorOnSurface));
		if (iconSearch != null) {
			tv.setCompoundDrawablesWithIntrinsicBounds(iconSearch, null, null, null);
		}
		tv.setOnClickListener(new SearchLaunchClickListener(this));

		// Set up program menu
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.content_description_navigation_drawer_open, R.string.content_description_navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		mapOverlayView = findViewById(R.id.map_pending_reports_container);

		distanceText = findViewById(R.id.map_pending_reports);
		Drawable iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_report_problem, ContextCompat.getColor(this, R.color.colorBlack));
		if (iconDrawable != null) {
			distanceText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		}

		bottomPanel = findViewById(R.id.map_mail_container);
		etaText = findViewById(R.id.map_mail);
		iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_message_text_outline, ContextCompat.getColor(this, R.color.colorRed));
		if (iconDrawable != null) {
			etaText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		}

		bottomPanel2 = findViewById(R.id.map_zoom_container);
		overlayButtons = findViewById(R.id.map_overlay_buttons);
		routePanel = findViewById(R.id.refresh_loads_container);
		// The refresh loads button is hidden while the infocard is visible or while the POI
		// category it depends on is disabled.
		routePanel.setVisibility(infocardFragment.isVisible() || !PoiSettingsFragment.isPoiEnabled(this, 10000004, null) ? View.GONE : View.VISIBLE);
		alertsPanel = findViewById(R.id.destination_container);
		topPanel = findViewById(R.id.top_panel);
		View addressStartContainer = findViewById(R.id.address_start_container);
		addressStartContainer.setOnClickListener(new LocateRouteClickListener(this));
		addressStartContainer.setOnLongClickListener(new SearchLongClickListener(this));
		etaText3 = findViewById(R.id.address_start_text);
		iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_stars, null);
		etaText3.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

		View addressDestinationContainer = findViewById(R.id.address_destination_container);
		addressDestinationContainer.setOnClickListener(new RouteMarkerClickListener(this));
		addressDestinationText = findViewById(R.id.address_destination_text);
		iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_destination_flag, null);
		addressDestinationText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

		View addressDestinationStatsContainer = findViewById(R.id.address_destination_stats_container);
		addressDestinationStatsContainer.setOnClickListener(new RouteRefreshClickListener(this));
		destinationStatsView = addressDestinationStatsContainer;
		addressText = findViewById(R.id.address_destination_stats_text);

		bannerView = findViewById(R.id.address_destination_stats_alt_container);
		bannerView.setOnClickListener(new StartRouteClickListener(this));
		destinationStatsAltText = findViewById(R.id.address_destination_stats_alt_text);

		streetViewContainer = findViewById(R.id.streetview_preview_container);
		streetViewContainer.setOnClickListener(new StreetViewClickListener(this));
		streetViewContainer.setVisibility(View.GONE);
		arrowImage = findViewById(R.id.streetview_preview_image);

		photoContainer = findViewById(R.id.places_photo_container);
		photoContainer.setOnClickListener(new ShowPhotosClickListener(this));
		photoContainer.setVisibility(View.GONE);

		footerView = findViewById(R.id.mappicking_container);
		footerView.setVisibility(isMapPickingMode ? View.VISIBLE : View.GONE);
		mappickingDetails = footerView.findViewById(R.id.mappicking_details);

		footerView.findViewById(R.id.mappicking_ok).setOnClickListener(new CorrectEntranceClickListener(this));
		footerView.findViewById(R.id.mappicking_cancel).setOnClickListener(new ClearSelectionClickListener(this));
		findViewById(R.id.refresh_loads).setOnClickListener(new TruloadSearchClickListener(this));

		// Runs once after first layout because the overlay centre position is only known then;
		// screenSize holds its left and top, not a screen size.
		findViewById(R.id.map_overlay_center).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View statusBar = findViewById(R.id.map_overlay_center);
				statusBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				screenSize = new Point();
				screenSize.set(statusBar.getLeft(), statusBar.getTop());
				// When an infocard is restored with a target, the camera and markers are moved to
				// it; startMarker and endMarker must already exist here or this throws.
				if (infocardFragment.isVisible() && googleMap != null) {
					LatLon target = infocardFragment.getActiveLatLon();
					if (target != null) {
						setNavigationMode(false);
						ActionBar supportActionBar = getSupportActionBar();
						if (supportActionBar != null) {
							supportActionBar.show();
						}
						// Padding goes to the larger offset: the left side in landscape layouts,
						// the top in portrait.
						if (screenSize.x > screenSize.y) {
							setMapPadding(screenSize.x, 0, 0, 0);
						} else {
							setMapPadding(0, screenSize.y, 0, 0);
						}
						LatLng destinationLatLng = MapUtils.toLatLng(target);
						startMarker.setPosition(destinationLatLng);
						endMarker.setPosition(destinationLatLng);
						MapUtils.fadeOut(overlayButtons);
						routePanel.setVisibility(View.GONE);
						alertsPanel.setVisibility(View.GONE);
						if (infocardFragment.isEmptyState()) {
							endMarker.setVisible(false);
							startMarker.setVisible(true);
							startMarker.showInfoWindow();
						} else {
							int iconResource = infocardFragment.getCurrentIconRes();
							if (iconResource != 0) {
								endMarker.setIcon(MapUtils.getMarkerDescriptor(MainActivity.this, iconResource, 48, 48, null));
								// This icon is anchored at its bottom centre so its tip sits on
								// the point; others are centred.
								if (iconResource == R.drawable.poi_10000001) {
									endMarker.setAnchor(0.5f, 1f);
								} else {
									endMarker.setAnchor(0.5f, 0.5f);
								}
								endMarker.setVisible(true);
							}
						}
						MapUtils.moveCamera(googleMap, target.latitude, target.longitude, 0f, 0f, -2f, true, true);
					}
				}
				// Pending activity results are handled only after layout, so views and padding are
				// in place first.
				handleActivityResult();
			}
		});

		bottomPanel.setOnClickListener(new FirstMessageDismissListener(this));
		mapOverlayView.setOnClickListener(new CursorItemClickListener(this));

		findViewById(R.id.map_zoom_in).setOnClickListener(new ZoomInClickListener(this));
		findViewById(R.id.map_zoom_out).setOnClickListener(new ZoomOutClickListener(this));
		mapTypeButton = findViewById(R.id.map_satellite_toggle);
		mapTypeButton.setOnClickListener(new SatelliteMenuClickListener(this));

		findViewById(R.id.start_navigation).setOnClickListener(new DelayedTogglePanelListener(this));
		findViewById(R.id.my_location).setOnClickListener(new ExpandPanelClickListener(this));
		findViewById(R.id.gps_is_disabled).setOnClickListener(new LocationSettingsClickListener(this));
		findViewById(R.id.data_is_disabled).setOnClickListener(new DataSettingClickListener(this));

		txtSystemInfo = findViewById(R.id.sys_info);
		txtSatInfo = findViewById(R.id.sat_info);

		scaleView = findViewById(R.id.map_scale);
		scaleView.setWidthPercentage(0.8f);
		scaleView.setOnGetMapListener(new MapScaleView.OnMapScaleViewListener() {
			@Override
			public Projection getProjection() {
				return googleMap == null ? null : googleMap.getProjection();
			}

			@Override
			public CharSequence getScaleLabel(int value, int scaleType) {
				String result = getString(R.string.format_number_integer_with_separator, value);
				// Scale types 0 to 3 are meters, kilometers, feet and miles; any other value shows
				// the bare number.
				switch (scaleType) {
					case 0:
						return getString(R.string.label_unit_meters, result);
					case 1:
						return getString(R.string.label_unit_kilometers, result);
					case 2:
						return getString(R.string.label_unit_feet, result);
					case 3:
						return getString(R.string.label_unit_miles, result);
					default:
						return result;
				}
			}
		});

		circleOptionsContainer = findViewById(R.id.circle_options_container);
		statusText2 = findViewById(R.id.circle_options_text);
		findViewById(R.id.circle_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler2 != null) {
					// Cancels the scheduled auto-hide so the panel is not hidden during the tap.
					handler2.removeCallbacks(hideCircleOptionsRunnable);
					if (pendingCirclePoi != null) {
						// Deletion needs the map fragment; until it exists the retry repeats every
						// second while the activity is alive.
						if (mapController == null) {
							// The map fragment is not attached yet; retry every second
							handler2.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!MapUtils.isActivityFinished(MainActivity.this)) {
										if (mapController == null) {
											if (handler2 != null) {
												handler2.postDelayed(this, 1000);
											}
											return;
										}
										// pendingCirclePoi may have been cleared by the auto-hide
										// runnable before the retry runs.
										mapController.deleteShape(MainActivity.this, pendingCirclePoi);
										pendingCirclePoi = null;
										circleOptionsContainer.setVisibility(View.GONE);
									}
								}
							}, 1000);
							return;
						}
						mapController.deleteShape(v.getContext(), pendingCirclePoi);
						pendingCirclePoi = null;
						circleOptionsContainer.setVisibility(View.GONE);
					}
				}
			}
		});

		weatherOverlayView = findViewById(R.id.map_overlay_weather);
		alertsButton = findViewById(R.id.map_wind_alerts);

		startNavigationContainer = findViewById(R.id.start_navigation_container);
		myLocationContainer = findViewById(R.id.my_location_container);
		gpsIsDisabledContainer = findViewById(R.id.gps_is_disabled_container);
		dataIsDisabledContainer = findViewById(R.id.data_is_disabled_container);
		if (MapUtils.isLocationDisabled(this)) {
			startNavigationContainer.setVisibility(View.GONE);
			myLocationContainer.setVisibility(View.GONE);
			gpsIsDisabledContainer.setVisibility(View.VISIBLE);
		}
		if (MapUtils.isOffline(this) &&
				!Application.isTrackingEnabled()) {
			dataIsDisabledContainer.setVisibility(View.VISIBLE);
		} else {
			dataIsDisabledContainer.setVisibility(View.GONE);
		}
		// Follow mode is applied first, then the tracking state, so tracking can override the
		// restored mode.
		this.setNavigationMode(isInFollowMode);
		updateNavigationMode(Application.isTrackingEnabled(), false);

		boolean serviceInit = false;
		if (!MapUtils.isActivityFinished(this)) {
			final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			final int result = googleAPI.isGooglePlayServicesAvailable(this);
			// A user-resolvable Play services error shows a dialog; an unresolvable one finishes
			// the activity when its dialog is dismissed.
			if (result != ConnectionResult.SUCCESS) {
				if (googleAPI.isUserResolvableError(result)) {
					googleAPI.getErrorDialog(this, result, 240).show();
				} else {
					final Dialog dlg = googleAPI.getErrorDialog(this, result, 240);
					dlg.setOnDismissListener(new DismissFinishListener(this));
					dlg.show();
				}
			} else {
				serviceInit = true;
			}
		}

		// Map, messaging, update checks and background services start only with Play services
		// available.
		if (serviceInit) {
			// The token listener holds the application context weakly so it does not keep it
			// alive.
			WeakReference reference = new WeakReference<>(getApplicationContext());
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new FirebaseTokenSuccessListener(reference));
			Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.map);
			// After recreation the fragment manager restores the existing map fragment; a new one
			// is added only when none exists.
			if (mapFragment == null) {
				Bundle arguments = new Bundle();
				arguments.putParcelable("MapOptions",
						new GoogleMapOptions().compassEnabled(false).rotateGesturesEnabled(true)
								.scrollGesturesEnabled(true).tiltGesturesEnabled(false).useViewLifecycleInFragment(false)
								.zOrderOnTop(false).zoomControlsEnabled(false).zoomGesturesEnabled(true));
				SupportMapFragment supportMapFragment = new MapFragmentConstants();
				supportMapFragment.setArguments(arguments);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.map, supportMapFragment);
				ft.commit();
				mapFragment = supportMapFragment;
			}

			// The cast assumes any fragment at R.id.map is a MapFragmentConstants.
			this.mapController = (MapFragmentConstants) mapFragment;
			// The unread messages panel is hidden while tracking or when there is nothing unread.
			bottomPanel.setVisibility(Application.isTrackingEnabled() ||
					mapController.getUnreadCount() < 1 ? View.GONE : View.VISIBLE);

			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			appUpdateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD,
					new UpdateAvailableListener(this));

			Context applicationContext = getApplicationContext();
			// Each service is enqueued with its own fixed job id so the two jobs are kept apart.
			JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647,
					IntentFactory.createIntent(applicationContext, PoiJobIntentService.class,
							"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_categories"));
			Context applicationContext1 = getApplicationContext();
			JobIntentService.enqueueWork(applicationContext1, TrafficPointJobIntentService.class, 2147480647,
					IntentFactory.createIntent(applicationContext1, TrafficPointJobIntentService.class,
							"com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server"));
			ReportJobIntentService.enqueueReports(this, null);
		}

		// The pending reports cursor is reset before the loader delivers a new one.
		this.cursor = null;
		this.cursorLoaded = false;

		// Loader 8 watches pending reports; cursorLoaded is false from creation until the first
		// result arrives.
		LoaderManager.getInstance(this)
				.initLoader(8, null, new LoaderManager.LoaderCallbacks<Cursor>() {
					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						cursorLoaded = false;
						return new CursorLoader(MainActivity.this,
								TripStatsContract.TripStats.PENDING_REPORTS_URI, null, null, null, null);
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
						Cursor cursor = (Cursor) result;
						cursorLoaded = true;
						MainActivity.this.cursor = cursor;
						MainActivity.this.updatePendingReports();
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						MainActivity.this.cursor = null;
					}
				}).forceLoad();

		// Loader 9 counts restrictions; the restrictions menu item is shown only when the count is
		// above zero.
		LoaderManager.getInstance(this)
				.initLoader(9, null, new LoaderManager.LoaderCallbacks<Cursor>() {
					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						return new CursorLoader(MainActivity.this,
								MapShapesContract.MapShapes.restrictionsUri.buildUpon().appendPath("count").build(),
								null, null, null, null);
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
						Cursor cursor = (Cursor) result;
						// A null cursor leaves the menu item unchanged; an empty cursor hides it.
						if (cursor != null && !MapUtils.isActivityFinished(MainActivity.this)) {
							Menu menu = navigationView.getMenu();
							if (MapUtils.moveToFirstSafe(cursor)) {
								menu.findItem(R.id.action_nav_restrictions).setVisible(cursor.getInt(cursor.getColumnIndexOrThrow("count")) > 0);
							} else {
								menu.findItem(R.id.action_nav_restrictions).setVisible(false);
							}
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						if (!MapUtils.isActivityFinished(MainActivity.this)) {
							Menu menu = navigationView.getMenu();
							menu.findItem(R.id.action_nav_restrictions).setVisible(false);
						}
					}
				}).forceLoad();
	}
    public int brightnessMode;
    public int mapRotation;
    public TextView etaText2;
    public AlertDialog dialogBuilder;

    @Override
    public void onDestroy() {
        // Drops every pending callback, including the screen-size retry chain posted from
        // onMapReady. handler2 is nulled so that any run already in flight does not repost itself.
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
            handler2 = null;
        }

        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Disconnect from location service
        if (locationServiceConnection.bound) {
            // A connection can be marked bound before the binder is delivered, so locationBinder
            // may still be null here. The connection is unbound either way.
            if (locationBinder != null) {
                locationBinder.service.stopTracking();
            }
            unbindService(locationServiceConnection);
        }

        if (routeServiceConnection.bound) {
            unbindService(routeServiceConnection);
        }

        TextToSpeechService.stopRecording(this, true);

        LoaderManager.getInstance(this).destroyLoader(8);
        LoaderManager.getInstance(this).destroyLoader(9);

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

        applyNightMode(mapPadding);

        // Show the current brightness mode (0 auto, 1 day, 2 night) in the menu
        if (mapPadding == 0) {
            MenuItem brightnessItem = menu.findItem(R.id.action_nav_brightness);
            brightnessItem.setTitle(R.string.action_nav_brightness_auto);
            brightnessItem.setIcon(R.drawable.vec_ic_brightness_auto);
        } else if (mapPadding == 1) {
            MenuItem brightnessItem = menu.findItem(R.id.action_nav_brightness);
            brightnessItem.setTitle(R.string.action_nav_brightness_day);
            brightnessItem.setIcon(R.drawable.vec_ic_brightness_day);
        } else if (mapPadding == 2) {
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
                .fillColor(ContextCompat.getColor(this, R.color.colorAccuracyCircleFill))
                .strokeColor(ContextCompat.getColor(this, R.color.colorAccuracyCircleStroke))
                .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)
                .radius(0.0)
                .visible(false));

        RouteRepository repo = RouteRepository.getInstance2();
        Route route = repo.getRoute();

        if (route != null) {
            drawRoute(repo.getRouteShapes(), repo.findPrimaryShapeId(), false);
            drawSecondaryRoute(repo.getAlternateRouteShapes(), repo.findSecondaryShapeId());
            showRoutePoints(repo.getAllPlacemarks(), route.endPlace);
            showAvoidPlaces(route.getAvoidPlaces());
            // The argument 60 is passed to the sampler to place the hour markers along the route
            // shape.
            showHourMarkers(repo.sampleShapePoints(60));
            showSpeedLimitMarkers(repo.getAllPlacemarksGeo());
        }

        updateNavMenu();

        // Restores an open infocard after recreation. This path needs screenSize, because the
        // padding below covers the whole screen width or height.
        if (infocardFragment.isVisible() && screenSize != null) {
            LatLon latLon = infocardFragment.getActiveLatLon();
            if (latLon != null) {
                setNavigationMode(false);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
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

                MapUtils.fadeOut(overlayButtons);

                // Hide our panels if visible
                routePanel.setVisibility(View.GONE);
                alertsPanel.setVisibility(View.GONE);

                int iconResId = infocardFragment.getCurrentIconRes();
                // Road closures never use an info window. Other places either show the info window
                // on startMarker, or show endMarker with their own icon. An icon id of 0 shows
                // neither marker.
                if (iconResId != R.drawable.poi_road_closure && infocardFragment.isEmptyState()) {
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
                                ActionBar actionBar = getSupportActionBar();
                                if (actionBar != null) {
                                    actionBar.show();
                                }
                                showNavPanel();
                            }
                        }
                    }, 1000);
                }
            } else {
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }

                showNavPanel();
            }
        }

        // The status and ETA texts are hidden during tracking; the navigation panel takes their
        // place.
        txtSystemInfo.setVisibility((Application.isTrackingEnabled()) ? View.GONE : View.VISIBLE);
        txtSatInfo.setVisibility((Application.isTrackingEnabled()) ? View.GONE : View.VISIBLE);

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
                infocardFragment.reset();
                infocardFragment.showPlacemark(alert, null);
            } else if ((place = (pin.kind == 3) ? (TeltaVex) pin.data : null) != null) {
                latLon = MapUtils.toLatLng(place.position);
                infocardFragment.reset();
                infocardFragment.showDoNotEnter(place);
            }
        } else {
            pin = mapController.favoriteMarkers.itemsByKey.get(id);
            if (pin != null) {
                if ((place = pin.getPlace()) != null) {
                    LatLon position = place.position;

                    // Without a poiId, the place is looked up by TeltaVex and the card is shown at
                    // once. With a numeric poiId, only the POI job is queued and latLon stays
                    // null, so no card is opened here.
                    if (place.poiId == null) {
                        GeoPlacesJobIntentService.updateHistory(MainActivity.this, place, null);
                        latLon = MapUtils.toLatLng(position);
                        infocardFragment.reset();
                        infocardFragment.showTeltaVexFavorite(place, null);
                    } else {
                        try {
                            PoiJobIntentService.queryPoi(MainActivity.this, Integer.parseInt(place.poiId), false);
                        } catch (NumberFormatException ex) {
                            GeoPlacesJobIntentService.updateHistory(MainActivity.this, place, null);
                            latLon = MapUtils.toLatLng(position);
                            infocardFragment.reset();
                            infocardFragment.showTeltaVexFavorite(place, null);
                        }
                    }
                }
            } else {
                pin = mapController.markers3.itemsByKey.get(id);
                if (pin != null) {
                    RoutePoint alertPoint = pin.getRoute();
                    if (alertPoint != null) {
                        latLon = alertPoint.position;
                        TeltaVex.Builder builder = new TeltaVex.Builder();
                        builder.name = "High Wind Alert";
                        builder.address = "See below for latest weather update";
                        builder.setLatLon(latLon.latitude, latLon.longitude);
                        place = builder.build();
                        infocardFragment.reset();
                        infocardFragment.showTeltaVex(place);
                    }
                }
            }
        }

        if (latLon != null) {
            setNavigationMode(false);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }

            if (screenSize.x > screenSize.y) {
                setMapPadding(screenSize.x, 0, 0, 0);
            } else {
                setMapPadding(0, screenSize.y, 0, 0);
            }

            MapUtils.fadeOut(overlayButtons);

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
                    FragmentManager mgr = getSupportFragmentManager();
                    FragmentTransaction transaction = mgr.beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
                    transaction.show(infocardFragment);
                    transaction.commit();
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
	public boolean showExitMarkers;
	public int state;
	public int progressState;

	@Override
	public void onNavPanelClick(View v) {
		// Dispatches taps on the navigation panel by view id; navState may be null when no route
		// step is active, and each branch that needs it checks first.
		RouteStep navState = navPanelFragment.navState;
		switch (v.getId()) {
			case R.id.nav_bottom_dest: {
				if (navState != null) {
					// Starts one point before the current step so the overview still shows the
					// segment being driven; clamped so a step at index 0 does not give -1.
					int startIndex = Math.max(navState.routeShapeId - 1, 0);
					List<LatLon> routePoints = RouteRepository.getInstance2().getShapePoints();
					// Bounds need at least two route points and a map; with fewer the overview is
					// skipped entirely.
					if (routePoints != null && routePoints.size() > 1 && googleMap != null) {
						// Tracking is turned off first so a location update does not pull the
						// camera back off the overview.
						setNavigationMode(false);
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						List<LatLng> latLngs = MapUtils.toLatLngList(routePoints);
						try {
							// listIterator throws when startIndex exceeds the list size, which the
							// catch below absorbs, leaving only placemarks in the bounds.
							ListIterator<LatLng> iterator = latLngs.listIterator(startIndex);
							while (iterator.hasNext()) {
								boundsBuilder.include(iterator.next());
							}
						} catch (IndexOutOfBoundsException e) {
							// current point lies past the end of the route points
						}
						// include the remaining placemarks and hide the markers not wanted in the overview
						for (MapItem item : markerManager.values()) {
							Placemark placemark = item.getPoint();
							// Only placemarks at or after the start index count, so stops already
							// passed neither widen the bounds nor get hidden.
							if (placemark != null && placemark.routeShapeId >= startIndex) {
								boundsBuilder.include(MapUtils.toLatLng(placemark.position));
								TeltaVex teltaVex = placemark.teltaVex;
								if (teltaVex != null) {
									boundsBuilder.include(MapUtils.toLatLng(teltaVex.position));
								}
								Marker marker = item.marker;
								boolean exitIcon = item.index == R.drawable.exit;
								// A continue keeps the marker's current visibility; a break falls
								// through to hiding it below.
								switch (placemark.type) {
									case 9:
									case 12:
									case 90000:
									case 90001:
										continue;
									case 90002:
									case 90003:
									case 90004:
									case 90005:
									case 90006:
									case 90007:
									case 90008:
									case 90009:
									case 90010:
										// For these types only flat markers without the exit icon
										// are hidden; upright markers and exit-icon markers stay
										// as they are.
										if (marker != null && !marker.isFlat()) {
											continue;
										}
										if (exitIcon) {
											continue;
										}
										break;
									case 500:
									case 501:
										if (exitIcon) {
											continue;
										}
										break;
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
										// With showExits (turn markers) on, exit-icon markers of these
										// types are forced visible; otherwise they are hidden like
										// the default case.
										if (showExits && exitIcon && marker != null) {
											marker.setVisible(true);
											continue;
										}
										break;
									default:
										break;
								}
								if (marker != null) {
									marker.setVisible(false);
								}
							}
						}
						// Resetting lastZoom to -1 marks the zoom as unknown after the camera
						// jumps to the overview.
						lastZoom = -1.0F;
						try {
							LatLngBounds bounds = boundsBuilder.build();
							// 48 dp of padding in pixels; e.g. a density of 2.0 gives 96 px.
							int padding = Math.round(getResources().getDisplayMetrics().density * 48.0F);
							CameraUpdate update;
							try {
								// Animating to newLatLngBounds without a size throws IllegalStateException when
								// the map view has no layout yet, so the screen size is passed
								// instead.
								update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
								googleMap.animateCamera(update, 100, new BearingCameraCallback(this, navState));
							} catch (IllegalStateException e) {
								// map not laid out yet, use the screen size
								DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
								update = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels,
										displayMetrics.heightPixels, padding);
								googleMap.animateCamera(update, 100, new BearingCameraCallback(this, navState));
							}
							// The outer catch covers build(), which throws IllegalStateException
							// when no point was included.
						} catch (IllegalStateException e) {
							// no points to build the bounds from
						}
					}
				}
				break;
			}
			case R.id.nav_report_incident_container: {
				long ts = System.currentTimeMillis();
				LatLon pt = null;
				Float speed = null, bearing = null;
				// Step data is used only for route id 0 with a position; otherwise the location
				// marker, then the last known fix, supplies the point and speed and bearing stay
				// null.
				if(navState != null && navState.routeId == 0 && navState.position != null) {
					pt = navState.position;
					speed = navState.initialHeading;
					bearing = navState.finalHeading;
				}
				else {
					if (locationMarker != null) {
						pt = MapUtils.toLatLon(locationMarker.getPosition());
					} else {
						Location loc = Application.getLastLocation();
						if(loc != null) {
							pt = new LatLon(loc.getLatitude(), loc.getLongitude());
						}
					}
				}
				// Without any position no report is started.
				if (pt != null) {
					CharacterStyle style = SettingsPrefs.largeSizeSpan;
					String interval = DrivingAssistsFragment.DEFAULT_INTERVAL_SECONDS;
					// If the audio permission is missing it is requested with code 262 and the
					// report does not start on this tap.
					if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 262);
					} else {
						String reportInstr = getString(R.string.pref_speech_recognition_incident_report_instr);
						Toast.makeText(this, reportInstr, Toast.LENGTH_LONG).show();
						// Position, speed, heading and time are stored on the speech service
						// before speaking so the report can use them once speech or recognition
						// finishes.
						if (TextToSpeechService.tts != null) {
							TextToSpeechService.position = pt;
							TextToSpeechService.speed = speed;
							TextToSpeechService.heading = bearing;
							TextToSpeechService.timestamp = ts;
							// A non-empty instruction is spoken first with QUEUE_FLUSH, dropping
							// queued speech; only an empty instruction starts listening right
							// away.
							if (!TextUtils.isEmpty(reportInstr)) {
								TextToSpeechService.tts.speak(reportInstr, TextToSpeech.QUEUE_FLUSH, TextToSpeechService.speakParams, TextToSpeechService.incidentReportUtteranceId);
							} else if (TextToSpeechService.speechRecognizer != null && TextToSpeechService.position != null) {
								// Any running recognition is cancelled before a new one starts.
								TextToSpeechService.speechRecognizer.cancel();
								Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
								intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
								intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, Application.instance.getPackageName());
								// Both silence lengths are 5000 ms, so a pause under five seconds
								// does not end the input.
								intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
								intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
								TextToSpeechService.speechRecognizer.startListening(intent);
							}
						}
					}
				}
				break;
			}
			case R.id.nav_zoom_in: {
				if (googleMap != null) {
					// Clearing lastUpdateTime and stamping lastLocationTime2 mark the zoom as a
					// user action just now.
					lastUpdateTime = 0;
					lastLocationTime2 = SystemClock.elapsedRealtime();
					// While tracking, the new zoom is kept in savedZoom so later camera moves
					// reuse it; otherwise savedZoom is cleared.
					if (Application.isTrackingEnabled()) {
						float zoom = googleMap.getCameraPosition().zoom + 1;
						MapUtils.savedZoom = zoom;
						MapUtils.moveCamera(googleMap, null, null, null, null, zoom, false, true);
					} else {
						MapUtils.savedZoom = null;
						MapUtils.moveCamera(googleMap, null, null, null, null, googleMap.getCameraPosition().zoom + 1, true, true);
					}
				}
				break;
			}
			case R.id.nav_zoom_out: {
				if (googleMap != null) {
					lastUpdateTime = 0;
					lastLocationTime2 = SystemClock.elapsedRealtime();
					if (Application.isTrackingEnabled()) {
						float zoom = googleMap.getCameraPosition().zoom - 1;
						MapUtils.savedZoom = zoom;
						MapUtils.moveCamera(googleMap, null, null, null, null, zoom, false, true);
					} else {
						MapUtils.savedZoom = null;
						MapUtils.moveCamera(googleMap, null, null, null, null, googleMap.getCameraPosition().zoom - 1, true, true);
					}
				}
				break;
			}
			case R.id.nav_instruction:
			case R.id.nav_lane_assist_container: {
				if(navState != null) {
					AnalyzeJobIntentService.enqueueAnnounce(this, navState);
				}
				break;
			}
			// Both the container and the button show the same confirmation; the route is removed
			// only through the OK listener.
			case R.id.nav_remove_dest_container:
			case R.id.nav_remove_dest: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.warning_remove_route);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, new ReloadClickListener2(this));
				builder.show();
				break;
			}
			case R.id.nav_remove_via: {
				// The via name is needed for the message, so the dialog shows only when the via
				// placemark and its place exist.
				if(navState != null && navState.viaPlacemark != null && navState.viaPlacemark.teltaVex != null) {
					Placemark next = navState.viaPlacemark;
					String name = next.teltaVex.getName();
					String warning = getString(R.string.warning_remove_next_via, name);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The via name appears in bold within the warning text.
					builder.setMessage(MapUtils.highlightText(warning, name, new StyleSpan(Typeface.BOLD)));
					builder.setPositiveButton(android.R.string.ok, new NavigateToPlaceListener(this, next));
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
				break;
			}
			case R.id.nav_remove_via_container: {
				if(navState != null && navState.viaPlacemark != null && navState.viaPlacemark.teltaVex != null) {
					Placemark next = navState.viaPlacemark;
					String name = next.teltaVex.getName();
					String warning = getString(R.string.warning_remove_next_via, name);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(MapUtils.highlightText(warning, name, new StyleSpan(Typeface.BOLD)));
					builder.setPositiveButton(android.R.string.ok, new NavigateToPlaceListener(this, next));
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
				break;
			}
			case R.id.nav_mail_container: {
				// Opening mail clears the first-message flag so it is not treated as first again.
				MapUtils.getAppPreferences(v.getContext()).edit().putBoolean("PREFS_FIRST_MESSAGE", false).apply();
				mapController.refreshUnreadCount();
				break;
			}
			case R.id.nav_mile_marker: {
				TeltaVex currentTeltaVex = Application.getCurrentTeltaVex();
				if (currentTeltaVex != null) {
					// poiId must be numeric: Long.parseLong throws NumberFormatException on
					// anything else.
					if (currentTeltaVex.poiId != null && !TextUtils.isEmpty(currentTeltaVex.poiId)) {
						PoiJobIntentService.queryPoi(this, Long.parseLong(currentTeltaVex.poiId), false);
					}
				}
				break;
			}
			case R.id.nav_volume_container:{
				Menu menu = navigationView.getMenu();
				int[] ids = new int[]{R.id.action_nav_shortcut1, R.id.action_nav_shortcut2, R.id.action_nav_shortcut3};
				// Shortcut items without a label are hidden; labelled ones take the label as
				// title.
				for (int i = 0; i < ids.length; i++) {
					int id = ids[i];
					String label = SettingsPrefs.getShortcutLabel(this, id);
					if (TextUtils.isEmpty(label)) {
						menu.findItem(id).setVisible(false);
					} else {
						menu.findItem(id).setTitle(label).setVisible(true);
					}
				}
				break;
			}
			case R.id.nav_next: {
				Intent details = new Intent(MainActivity.this, RouteDetailsActivity.class)
						.putExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_nav_info", navState);
				// Request code 246 identifies the result from the route details screen; navState
				// may be null here.
				startActivityForResult(details, 246);
				break;
			}
			case R.id.nav_satellite_toggle_container: {
				onNavigationItemSelected(navigationView.getMenu().findItem(R.id.action_nav_satellite));
				break;
			}
			case R.id.nav_reroute_now: {
				Route route = RouteRepository.getInstance2().getRoute();
				Vehicle vehicle = RouteRepository.getInstance2().loadVehicle();
				if (route != null && vehicle != null) {
					MapUtils.setOrientationLocked(this, true);
					Location loc = (locationBinder == null) ? null : locationBinder.getLastLocation();
					// Rerouting starts from the current fix when one is available, otherwise from
					// the route's saved start.
					TeltaVex start = loc == null ? route.startPlace :
							new TeltaVex.Builder(loc).build();
					Route.Builder routeBuilder = new Route.Builder(route);
					routeBuilder.startPlace = start;
					// The saved start is not reused, so the new route begins where the vehicle is.
					routeBuilder.preserveStart = false;
					route = routeBuilder.build();
					alertsPanel.setVisibility(View.GONE);
					scheduleEntranceSurvey(null);
					// Speed and bearing are passed only when the fix reports them, else null.
					RouteJobIntentService.enqueueRoute(this, route, vehicle,
							(loc == null || !loc.hasSpeed()) ? null : loc.getSpeed(),
							(loc == null || !loc.hasBearing()) ? null : loc.getBearing(),
							2);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open")) {
			// The flag is OR-ed so an earlier pending request is not lost, and the extra is
			// removed so the same intent does not trigger again.
			hasPendingRequests |= intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open",
					false);
			intent.removeExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open");
			UnreadMessagesFragment messages = mapController;
			// Messages open now only when some are unread; otherwise hasPendingRequests stays
			// set.
			if (messages != null && messages.getUnreadCount() > 0) {
				hasPendingRequests = false;
				mapController.refreshUnreadCount();
			}
		}
		Uri uri = handleActionIntent(intent);
		// The data is cleared only when processUri returns something other than -1.
		if (uri != null && handleIntentUri(uri) != -1) {
			intent.setData(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Let the drawer toggle handle the app icon (home) button
		boolean handled = false;
		// The home button is handled before closeOpenPanels so tapping it toggles the drawer
		// without first closing panels.
		if(item != null && item.getItemId() == android.R.id.home)
		{
			drawerToggle.onOptionsItemSelected(item);
			handled = true;
		}
		if (handled) return true;

		onClose();

		int id = item.getItemId();
		switch (id)
		{
			case R.id.action_open_side_menu:
				drawerLayout.openDrawer(GravityCompat.START, true);
				break;
			case R.id.action_manual:
				MapUtils.openUrl(this, getString(R.string.flavors_app_website_manual_pdf), R.string.error_no_app_available);
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.action_speak:
				try
				{
					// A stored value of -1 (or no value) means the voice-search notice has never
					// been dismissed with the checkbox, so the notice is shown instead of starting
					// recognition.
					if(MapUtils.getAppPreferences(this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						CharSequence text = MapUtils.highlightText("You can now search for nearby truck stops by simply saying:\n\n\u00A0\u00A0\"NEARBY TRUCK STOPS\"", "\"NEARBY TRUCK STOPS\"", new StyleSpan(Typeface.BOLD_ITALIC));
						AlertDialog alertDialog = builder.setMessage(text)
								.setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
								.create();

						CheckBoxDialogHelper helper = new CheckBoxDialogHelper(alertDialog, null);
						alertDialog.setOnDismissListener(new SaveVoicePromptDismissListener(this, helper));
						helper.checkBox.setText(R.string.warning_do_not_show_again);
						helper.dialog.show();
					}
					else
					{
						Intent microphoneIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
								.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
								.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.warning_find_address_speak_instructions));
						// The result arrives in onActivityResult under request code 243; the codes
						// 243, 244 and 248 must match the ones handled there.
						startActivityForResult(microphoneIntent, 243);
					}
				}
				catch(ActivityNotFoundException a)
				{
					a.printStackTrace();
				}
				break;
			case R.id.action_contacts:
				try
				{
					Intent addressPickerIntent = new Intent(Intent.ACTION_PICK)
							.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
					startActivityForResult(addressPickerIntent, 248);
				}
				catch(ActivityNotFoundException a)
				{
					a.printStackTrace();
				}
				break;
			case R.id.action_favorites:
				Intent intent = new Intent(this, FavoritesActivity.class);
				startActivityForResult(intent, 244);
				break;
			case R.id.action_help:
				MapUtils.openUrl(this, getString(R.string.app_website_help), R.string.error_no_app_available);
				break;
			case R.id.action_support:
				AlertDialog.Builder helpMenu = new AlertDialog.Builder(this);
				helpMenu.setTitle("Support Options").setItems(R.array.support_options, new HelpMenuClickListener(this))
						.show();
				break;
			case R.id.action_notifications:
			{
				Context applicationContext = getApplicationContext();
				Intent notificationsIntent = new Intent(applicationContext, AccountJobIntentService.class);
				notificationsIntent.setAction("com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_alert_notifications");
				notificationsIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_refresh", true);
				// Job id 2147477647 identifies work for AccountJobIntentService; JobIntentService
				// requires the same id for every enqueue to one service class.
				JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, notificationsIntent);
			}
			break;
			case R.id.action_account:
				startActivity(new Intent(this, AccountActivity.class));
				break;


			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isStopped = true;

		TextToSpeechService.stopRecording(this, true);

		// A pause that is not a finish keeps the location and route services running so tracking
		// survives the activity going to the background; only a finishing activity stops them.
		if(!isFinishing())
		{
			if(isRouteDirty)
			{
				isRouteDirty = false;
			}
		}
		else
		{
			stopService(new Intent(getApplicationContext(), LocationUpdateService.class));
			stopService(new Intent(getApplicationContext(), RouteUpdateService.class));
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
	{
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		// Compact mode follows picture-in-picture only while tracking is on, the UI is not locked
		// and the user opted in.
		if (navPanelFragment != null && Application.isTrackingEnabled() && !MapUtils.isActivityFinished(this))
		{
			boolean usePipMode = false;
			try
			{
				// A preference stored under this key with a non-boolean type throws
				// ClassCastException; it is then treated as false.
				usePipMode = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
			}
			catch(ClassCastException ignored){}

			if(usePipMode)
				navPanelFragment.setCompactMode(isInPictureInPictureMode);
		}
	}

	@Override
	public void onPoiClick(PointOfInterest poi)
	{
		// screenSize, googleMap and poi are all dereferenced below, so a click before setup or
		// with no POI is ignored.
		if(screenSize == null || googleMap == null || poi == null) return;

		if(isMapPickingMode)
			return;

		// The card is reset before the new place is shown so fields from a previous place or
		// restriction do not remain.
		infocardFragment.reset();

		Context context = infocardFragment.getContext();
		if(context != null )
		{
			// Create a new place from the POI
			TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder();
			teltaVexBuilder.name = poi.name;
			teltaVexBuilder.setLatLon(poi.latLng.latitude, poi.latLng.longitude);
			teltaVexBuilder.placeId = poi.placeId;
			infocardFragment.showTeltaVexFavorite(teltaVexBuilder.build(), null);

			// Request more details
			if(infocardFragment.teltaVex != null)
			{
				// The request time stamps this lookup so a late reply for an earlier POI can be
				// told apart from the current one.
				infocardFragment.requestCode = SystemClock.elapsedRealtime();
				boolean lookup = false;
				try
				{
					lookup = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", false);
				}
				catch(ClassCastException ignored){}
				if(lookup)
				{
					String placeId = poi.placeId;
					Long requestTime = infocardFragment.requestCode;
					Context applicationContext = context.getApplicationContext();
					Intent intent = new Intent(applicationContext, PoiJobIntentService.class);
					intent.setAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.get_place_by_id");
					// When requestTime is null only the place id goes into the bundle.
					if(requestTime != null)
					{
						intent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle",
								MapUtils.bundleOf(new String[]{"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_place_id",
										"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_request_code"},
										placeId, requestTime));
					}
					else
					{
						intent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle",
								MapUtils.newBundle("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_place_id",
										placeId));
					}
					// Job id 2147472647 is the fixed id for PoiJobIntentService work.
					JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
				}
				else
				{
					GeoPlacesJobIntentService.updateHistory(context, infocardFragment.teltaVex, infocardFragment.requestCode);
				}
			}
		}
		// Update views
		setNavigationMode(false);
		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null)
			supportActionBar.show();

		// In landscape the padding is applied on the left, in portrait on the top, so the info
		// panel does not cover the centered POI.
		if(screenSize.x > screenSize.y)
			setMapPadding(screenSize.x, 0, 0, 0);
		else
			setMapPadding(0, screenSize.y, 0, 0);
		MapUtils.fadeIn(overlayButtons);
		routePanel.setVisibility(View.GONE);
		streetViewContainer.setVisibility(View.GONE);

		// Update markers
		startMarker.setPosition(poi.latLng);
		endMarker.setPosition(poi.latLng);
		startMarker.setVisible(false);
		endMarker.setVisible(false);

		// Pass -2.0f as the zoom value when centering on the POI.
		MapUtils.moveCamera(googleMap, poi.latLng.latitude, poi.latLng.longitude, 0f, 0f, -2.0f, true, true);

		// Show the infocardFragment
		if(!infocardFragment.isVisible())
		{
			try
			{
				FragmentManager supportFragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction;
				// A fragment commit can throw IllegalStateException after the activity state has
				// been saved; the card is then not shown.
				transaction = supportFragmentManager.beginTransaction();

				transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
				transaction.show(infocardFragment);
				transaction.commit();
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPolylineClick(Polyline polyline)
	{
		if(isMapPickingMode) return;

		if(!MapUtils.isActivityFinished(this) && googleMap != null && mapController != null)
		{
			String polylineId = polyline.getId();
			// Did the user click on a restriction or alternate polyline?
			if (alternatePolyline != null && polylineId.equals(alternatePolyline.getId()))
			{
				RouteJobIntentService.enqueueSwitchToAltRoute(this);
			}
			else
			{
				Restriction restriction = null;
				MapItem mi = mapController.overlayStore.itemsByKey.get(polylineId);
				RoutePoint p;
				// Only map items whose route point has rank 20000002 carry a restriction; other
				// polylines are ignored.
				if (mi != null && (p = mi.getRoute()) != null && p.rank == 20000002)
					restriction = p.restriction;
				if (restriction != null)
				{
					Restriction r2 = restriction;
					List<List<LatLon>> paths = r2.getPaths();
					// The bounds cover every point of every restriction path, and the card is
					// centered on their middle.
					LatLonBounds.Builder builder = new LatLonBounds.Builder();
					for (List<LatLon> path : paths)
						for (LatLon ll : path)
							builder.includePoint(ll);

					LatLonBounds bounds = builder.build();
					TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder();
					teltaVexBuilder.position = bounds.center();
					teltaVexBuilder.bounds = bounds;
					teltaVexBuilder.name = this.getString(R.string.infocard_restriction);
					TeltaVex teltaVex = teltaVexBuilder.build();

					infocardFragment.reset();
					infocardFragment.showRestriction(teltaVex, r2);

					// Update views
					setNavigationMode(false);
					ActionBar supportActionBar = getSupportActionBar();
					if (supportActionBar != null)
						supportActionBar.show();

					if (screenSize.x > screenSize.y)
						setMapPadding(screenSize.x, 0, 0, 0);
					else
						setMapPadding(0, screenSize.y, 0, 0);
					MapUtils.fadeIn(overlayButtons);
					routePanel.setVisibility(View.GONE);
					streetViewContainer.setVisibility(View.GONE);

					// Update markers
					startMarker.setVisible(false);
					endMarker.setVisible(false);

					// Center on bounds
					LatLngBounds latLngBounds = MapUtils.toLatLngBounds(bounds);
					// A 96 dp margin, converted to pixels; at density 2.0 this is 192 px.
					int px = Math.round(getResources().getDisplayMetrics().density * 96f);
					CameraUpdate cameraUpdate;
					try
					{
						// Animating to newLatLngBounds without a size throws IllegalStateException if the map
						// has not been laid out; the display size is then given explicitly.
						cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, px);
						googleMap.animateCamera(cameraUpdate);
					}
					catch (IllegalStateException e)
					{
						// Fall back to the display size
						DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
						cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, displayMetrics.widthPixels, displayMetrics.heightPixels, px);
						googleMap.animateCamera(cameraUpdate);
					}

					// Show the infocardFragment
					if (!infocardFragment.isVisible())
					{
						try
						{
							FragmentManager supportFragmentManager = getSupportFragmentManager();
							FragmentTransaction transaction;
							transaction = supportFragmentManager.beginTransaction();

							transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
							transaction.show(infocardFragment);
							transaction.commit();
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();

		if(Application.isAutoUpdateEnabled())
		{
			Handler handler = handler2;
			// handler2 may be null; the startup work is then skipped instead of being posted 5
			// seconds later.
			if(handler != null)
				handler.postDelayed(new StartupRunnable(this), 5000L);
			if(handler != null)
				handler.post(new CheckRouteSettingsTask(this));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 245 is the location permission; any denial asks again, full grant starts
		// updates at once.
		if(requestCode == 245)
		{
			// An empty result means the request was interrupted, so it is asked for again.
			if(grantResults.length > 0)
			{
				for (int i : grantResults)
				{
					if (i != PackageManager.PERMISSION_GRANTED)
					{
						requestLocationPermission();
						return;
					}
				}

				isRouteDirty = false;
				if(locationBinder != null)
					locationBinder.startTracking(0L, 0L);
				else
					bindLocationService();
			}
			else
				requestLocationPermission();
		}
		else if(requestCode == 262)
		{
			if(grantResults.length > 0)
			{
				for (int i : grantResults)
				{
					if (i != PackageManager.PERMISSION_GRANTED)
					{
						return;
					}
				}
				navPanelFragment.lastReportClickTime = 0L;
				navPanelFragment.reportIncidentContainer.performClick();
			}
		}
	}
  public View extraPanel;
  public boolean showZoomControls;
  public boolean mapReady;
  public TextView routeLegendText;
  public boolean isTtsCheckStarted = false;

  @Override
  public void onResume() {
    super.onResume();

    isStopped = false;

    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
    appUpdateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new UpdateSuccessListener(this));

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
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
      if (sdkInt >= 24) {
        notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
      } else {
        // older releases only expose the notification app-op through reflection
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService("appops");
        ApplicationInfo applicationInfo = getApplicationInfo();
        String packageName = getApplicationContext().getPackageName();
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(com.albetia.smartbusroute4.R.string.warning_background_service_channel);
        builder.setPositiveButton(com.albetia.smartbusroute4.R.string.action_notification_settings, new OpenNotificationSettingsListener(this));
        builder.setNeutralButton(com.albetia.smartbusroute4.R.string.action_quit, new ExitClickListener(this));

        dialogBuilder = builder.create();
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.show();
      }

      return;
    }

    // Once notifications are back on, the blocking dialog left from an earlier resume is closed
    // and its handle cleared.
    AppCompatDialog dialog = dialogBuilder;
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

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setMessage(com.albetia.smartbusroute4.R.string.permissions_overlay_hos);
        dlgBuilder.setPositiveButton(com.albetia.smartbusroute4.R.string.action_permission, new OverlayPermissionClickListener(this));

        Dialog dialog2 = dlgBuilder.create();
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
      }
    } else {
      if (locationBinder != null) {
        locationBinder.showOverlay(false);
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

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setMessage(com.albetia.smartbusroute4.R.string.permissions_overlay_volume);
        dlgBuilder.setPositiveButton(com.albetia.smartbusroute4.R.string.action_permission, new OverlayPermissionListener(this));

        Dialog dialog2 = dlgBuilder.create();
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
    if (SettingsPrefs.isTtsEnabled(this) && (TextToSpeechService.tts == null || isMapLoaded != SettingsPrefs.isMaxVolEnabled(this))) {
      isMapLoaded = SettingsPrefs.isMaxVolEnabled(this);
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

    if (showExits != SettingsPrefs.isTurnMarkersEnabled(this)) {
      showExits = SettingsPrefs.isTurnMarkersEnabled(this);
      updateMap = true;
      lastZoom = -1;
    }

    // One delayed zoomCameraTask covers any number of changed display settings. It runs 500 ms
    // after resume.
    if (updateMap) {
      if (handler2 != null) handler2.postDelayed(zoomCameraTask, 500);
    }

    if (routePolyline != null) routePolyline.setColor(SettingsPrefs.getRouteColor(this));

    ((GradientDrawable) addressText.getCompoundDrawablesRelative()[0].mutate()).setColor(SettingsPrefs.getRouteColor(this));

    updateNavMenu2();

    routePanel.setVisibility(!infocardFragment.isVisible() && PoiSettingsFragment.isPoiEnabled(this, 10000004, null) && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);

    if (locationBinder != null) {
      // Zero interval and zero distance ask the location service for updates as often as it can
      // give them.
      locationBinder.startTracking(0L, 0L);

      if (Application.isTrackingEnabled()) {
        // While tracking, the bound route service gets the latest location right away. If it is
        // not bound yet, binding with BIND_AUTO_CREATE creates it.
        if (routeUpdateBinder != null) {
          Location location = locationBinder.getLastLocation();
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
      Route route = RouteRepository.getInstance2().getRoute();
      Vehicle vehicle = RouteRepository.getInstance2().loadVehicle();
      if (route != null && vehicle != null) {
        int routeType = RouteSettingsFragment.getRouteType(this);
        boolean minimizeTolls = SettingsPrefs.isMinimizeTolls(this);
        boolean avoidTolls = SettingsPrefs.isAvoidTolls(this);
        boolean avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        boolean simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
        boolean windsAlertOn = SettingsPrefs.isDropAvoidPoints(this);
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
            loc = locationBinder.getLastLocation();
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
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && actionBar.isShowing()) {
      topPadding += actionBar.getHeight();
    }

    googleMap.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

    // keep camera still
    if (position != null) {
      MapUtils.moveCamera(googleMap, position.target.latitude, position.target.longitude, position.bearing, position.tilt, position.zoom, true, true);
    }
  }

  public boolean showExits;

  public View alertsButton;

  public View routeButton;

  public TextView subtitleText;

  public View loadingView;

  public boolean bannerVisible;

  public View routeInfoPanel;

  public TextView startLabelText;

  public TextView startStatsText;

  public View destinationStatsView;

  public TextView destinationStatsText;

  public boolean paused;

  @Override
  public boolean onClose() {
    // Returns true only when an infocard was actually dismissed; otherwise the pending via bundle
    // is discarded and false is returned, so a caller can fall back to its own handling.
    if (infocardFragment.isVisible()) {
      infocardFragment.reset();
      if (startMarker != null && startMarker.isVisible()) {
        startMarker.setVisible(false);
      }
      if (endMarker != null && endMarker.isVisible()) {
        endMarker.setVisible(false);
      }
      streetViewContainer.setVisibility(View.GONE);
      selectedPlace = null;
      streetViewBinder = null;
      photoContainer.setVisibility(View.GONE);
      destinationPlace = null;
      photoMetadata = null;
      MapUtils.fadeIn(overlayButtons);
      routePanel.setVisibility(PoiSettingsFragment.isPoiEnabled(MainActivity.this, 10000004, null)
          && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);
      try {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
        transaction.hide(infocardFragment);
        transaction.commit();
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
  public final void updateNavigationMode(boolean enabled, boolean force) {
    // Map picking mode blocks every tracking change, including forced ones, and the button and
    // camera updates below are skipped as well.
    if (isMapPickingMode) {
      return;
    }
    // Without force, the UI is rebuilt only when the mode actually flips; the visibility updates
    // after this block run on every call that gets past map picking mode.
    if (force || Application.isTrackingEnabled() != enabled) {
      Application.setTrackingEnabled(enabled);
      // Clearing the cached state and the last update time makes the next update treat the mode
      // switch as a fresh start instead of reusing data from the old mode.
      MapUtils.savedZoom = null;
      lastUpdateTime = 0L;
      if (Application.isTrackingEnabled()) {
        alertsPanel.setVisibility(View.GONE);
        txtSystemInfo.setVisibility(View.GONE);
        txtSatInfo.setVisibility(View.GONE);
        scaleView.setVisibility(View.GONE);
        routePanel.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.show();
        }
        showNavPanel();
      } else {
        txtSystemInfo.setVisibility(View.VISIBLE);
        txtSatInfo.setVisibility(View.VISIBLE);
        // The route panel stays hidden while the infocard is shown, even when leaving tracking
        // mode.
        routePanel.setVisibility(!infocardFragment.isVisible()
            && PoiSettingsFragment.isPoiEnabled(this, 10000004, null)
            && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.hide();
        }
        // Leaving tracking mode resets all map padding to zero.
        setMapPadding(0, 0, 0, 0);
        boolean dimDisplay = MapUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
        getWindow().setStatusBarColor(dimDisplay
            ? ContextCompat.getColor(this, com.albetia.smartbusroute4.R.color.colorBlack) : currentZoom);
        navigationView.getHeaderView(0).setBackgroundResource(com.albetia.smartbusroute4.R.drawable.side_nav_bar);
        try {
          exitImmersiveMode();
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction transaction = fm.beginTransaction();
          transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
          transaction.hide(navPanelFragment);
          transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        // Speaking with a null text when tracking ends is expected to stop guidance speech.
        TextToSpeechService.speak(this, null, 0);
      }
    }
    // The alerts button needs at least one overlay item and is hidden in tracking mode.
    alertsButton.setVisibility(!Application.isTrackingEnabled() && mapController != null
        && mapController.markers3.itemsByKey.size() >= 1 ? View.VISIBLE : View.GONE);
    updatePendingReports();
    bannerView.setVisibility(!Application.isTrackingEnabled() && bannerVisible ? View.VISIBLE : View.GONE);
    if (bannerView.getVisibility() == View.VISIBLE && handler2 != null) {
      handler2.removeCallbacks(hideBannerTask);
      handler2.postDelayed(hideBannerTask, 10000L);
    }
    startNavigationContainer.setVisibility(!Application.isTrackingEnabled() && !isNavPanelReady()
        && RouteRepository.getInstance2().hasRoute() ? View.VISIBLE : View.GONE);
    MapUtils.updateMarkerIcon(this, locationMarker, Application.isTrackingEnabled());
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
          // Resetting lastLocationTime2 makes the next location update count as the first one after
          // the mode switch.
          lastLocationTime2 = 0L;
          RouteStep step = navPanelFragment.navState;
          // Approaching means the current step is of type 0 and less than 1000 meters away; this
          // flag is handed to the camera move below.
          isApproaching = step != null && step.type == 0 && step.distToNext < 1000.0;
          MapUtils.followLocation(googleMap, location, true,
              screenSize != null && screenSize.x > screenSize.y, 0L, useAutoZoom, useAutoZoomMore,
              useAutoZoomLess, cameraLocked, isApproaching, isNavPanelReady());
        }
        // If the route service is not bound yet it is bound here and gets no location now; an
        // already bound service gets the location and is asked for an update right away.
        if (routeServiceConnection.bound) {
          if (location != null) {
            routeUpdateBinder.updateLocation(location);
          }
          routeUpdateBinder.registerLocationReceiver();
        } else {
          bindService(new Intent(getApplicationContext(), RouteUpdateService.class),
              routeServiceConnection, BIND_AUTO_CREATE);
        }
      }
    } else if (routeServiceConnection.bound) {
      // Leaving tracking mode stops guidance only when the route service is already bound; nothing
      // is bound just to stop it.
      RouteUpdateService service = routeUpdateBinder.getService();
      service.releaseResources();
    }
  }

  /**
   * Fills the route start and destination stats for the given place.
   *
   * @param place Selected place
   */
  public final void updateRoutePanel(TeltaVex place) {
    // The views are left alone once the activity is finishing.
    if (!MapUtils.isActivityFinished(this)) {
      addressDestinationText.setText(place.getName());
      boolean use24Hour = android.text.format.DateFormat.is24HourFormat(this);
      RouteRepository repository = RouteRepository.getInstance2();
      Placemark start = repository.getPlacemark(0);
      if (start == null) {
        destinationStatsAltText.setText(null);
        destinationStatsAltText.setVisibility(View.GONE);
        etaText3.setText("Route Start Location");
      } else {
        // The start distance is its distance to the destination; the destination deltas below
        // use the raw distances only.
        String distance = MapUtils.formatDistanceStyled(this, start.distToDest, SettingsPrefs.isUseMetric(this), false).toString();
        String duration = MapUtils.formatDuration(this, start.timeToDest, false).toString();
        destinationStatsAltText.setText(String.format("%s\n%s", distance, duration));
        destinationStatsAltText.setVisibility(View.VISIBLE);
        Route route = repository.getRoute();
        if (route != null) {
          Location location = Application.getLastLocation();
          // The route starts at the current location when it is close to the first stop
          if (!route.preserveStart && location != null
              && GeoMath.distance(start.position.latitude, start.position.longitude,
                  location.getLatitude(), location.getLongitude()) < 304.8) {
            etaText3.setText("Your location");
          } else if (route.preserveStart && start.teltaVex != null) {
            etaText3.setText(start.teltaVex.getName());
          } else {
            etaText3.setText("Route Start Location");
          }
        } else {
          etaText3.setText("Route Start Location");
        }
      }
      Placemark destination = repository.getLastPlacemark();
      if (destination == null) {
        addressText.setText(null);
        destinationStatsView.setVisibility(View.GONE);
      } else {
        String distance;
        String duration;
        if (start == null) {
          distance = MapUtils.formatDistanceStyled(this, destination.distToDest, SettingsPrefs.isUseMetric(this), false)
              .toString();
          duration = MapUtils.formatDuration(this, destination.timeToDest, false).toString();
        } else {
          // Show the difference to the start when there is one
          double destinationDistance = destination.distToDest;
          double distanceDelta = destinationDistance - start.distToDest;
          double durationDelta = destination.timeToDest - start.timeToDest;
          distance = distanceDelta == 0.0
              ? MapUtils.formatDistanceStyled(this, destinationDistance, SettingsPrefs.isUseMetric(this), false).toString()
              : new StringBuilder("( ").append(distanceDelta < 0.0 ? "-" : "+")
                  .append(MapUtils.formatDistanceStyled(this, Math.abs(distanceDelta), SettingsPrefs.isUseMetric(this), false)).append(" )")
                  .toString();
          duration = durationDelta == 0.0
              ? MapUtils.formatDuration(this, destination.timeToDest, false).toString()
              : new StringBuilder("( ").append(durationDelta < 0.0 ? "-" : "+")
                  .append(MapUtils.formatDuration(this, Math.abs(durationDelta), false))
                  .append(" )").toString();
        }
        addressText.setText(String.format("%s\n%s", distance, duration));
        destinationStatsView.setVisibility(View.VISIBLE);
      }
      // The route info panel is shown only outside tracking mode and while the infocard is hidden.
      alertsPanel.setVisibility(!Application.isTrackingEnabled() && !infocardFragment.isVisible()
          ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onOverlayShown() {
    if (!MapUtils.isActivityFinished(this)) {
      if (weatherOverlayView != null) {
        weatherOverlayView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Moves the camera so that the whole route and its markers are visible.
   *
   * @param list Route points
   */
  public final void zoomToPoints(List<LatLon> list) {
    // At least two points are needed; a single point would give zero-size bounds.
    if (list != null && list.size() > 1 && googleMap != null) {
      // Follow mode is turned off first so that location updates do not pull the camera away from
      // the route overview.
      setNavigationMode(false);
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      for (LatLng latLng : MapUtils.toLatLngList(list)) {
        builder.include(latLng);
      }
      // Placemark and place locations are also included, so markers that lie off the route line
      // are not cut off.
      for (MapItem item : markerManager.values()) {
        Placemark placemark = item.getPoint();
        if (placemark != null) {
          builder.include(MapUtils.toLatLng(placemark.position));
          TeltaVex place = placemark.teltaVex;
          if (place != null) {
            builder.include(MapUtils.toLatLng(place.position));
          }
          boolean exitIcon = item.index == com.albetia.smartbusroute4.R.drawable.exit;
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
          infocardFragment.reset();
          if (startMarker != null && startMarker.isVisible()) {
            startMarker.setVisible(false);
          }
          if (endMarker != null && endMarker.isVisible()) {
            endMarker.setVisible(false);
          }
          streetViewContainer.setVisibility(View.GONE);
          selectedPlace = null;
          streetViewBinder = null;
          photoContainer.setVisibility(View.GONE);
          destinationPlace = null;
          photoMetadata = null;
          MapUtils.fadeIn(overlayButtons);
          routePanel.setVisibility(PoiSettingsFragment.isPoiEnabled(MainActivity.this, 10000004, null)
              && !Application.isTrackingEnabled() ? View.VISIBLE : View.GONE);
          try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out);
            transaction.hide(infocardFragment);
            transaction.commit();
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
            googleMap.animateCamera(update);
          } catch (IllegalStateException e) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            update = CameraUpdateFactory.newLatLngBounds(latLngBounds, displayMetrics.widthPixels,
                displayMetrics.heightPixels, inset);
            googleMap.animateCamera(update);
          }
        }
      }
    } else {
      Toast.makeText(this, com.albetia.smartbusroute4.R.string.warning_restrictions_none,
          Toast.LENGTH_SHORT).show();
    }
    // Always reports the callback as handled, whatever the count.
    return true;
  }
	
	public final void updateNavMenu2() {
		if(MapUtils.isActivityFinished(this)) return;
		Menu menu = navigationView.getMenu();
		int[] shortcutIds = new int[]{
			R.id.action_nav_shortcut1,
			R.id.action_nav_shortcut2,
			R.id.action_nav_shortcut3,
		};
		// In map-picking mode the shortcuts, report, itinerary, exit items and the whole route
		// group are hidden; only the map layer toggles follow the side-menu settings.
		if(isMapPickingMode) {
			for(int id : shortcutIds){
				menu.findItem(id).setVisible(false);
			}
			menu.findItem(R.id.action_nav_buildings).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_buildings));
			menu.findItem(R.id.action_nav_poi).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_poi));
			menu.findItem(R.id.action_nav_satellite).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_satellite));
			menu.findItem(R.id.action_nav_terrain).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_terrain));
			menu.findItem(R.id.action_nav_traffic).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_traffic));
			menu.findItem(R.id.action_nav_brightness).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_brightness));
			menu.findItem(R.id.action_nav_odo_report).setVisible(false);
			menu.findItem(R.id.action_nav_eld_report).setVisible(false);
			menu.findItem(R.id.action_nav_itineraries).setVisible(false);
			menu.findItem(R.id.action_nav_refresh_loadboards).setVisible(false);
			menu.findItem(R.id.action_nav_open_menu).setVisible(false);
			menu.findItem(R.id.action_nav_exit).setVisible(false);
			menu.setGroupVisible(R.id.action_nav_group_route, false);
			return;
		}
		for(int id : shortcutIds){
			String title = SettingsPrefs.getShortcutLabel(this, id);
			// A shortcut with an empty label is hidden instead of being shown untitled.
			if(TextUtils.isEmpty(title)){
				menu.findItem(id).setVisible(false);
			} else {
				menu.findItem(id).setTitle(title).setVisible(true);
			}
		}
		menu.findItem(R.id.action_nav_buildings).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_buildings));
		menu.findItem(R.id.action_nav_poi).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_poi));
		menu.findItem(R.id.action_nav_satellite).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_satellite));
		menu.findItem(R.id.action_nav_terrain).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_terrain));
		menu.findItem(R.id.action_nav_traffic).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_traffic));
		menu.findItem(R.id.action_nav_brightness).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_brightness));
		menu.findItem(R.id.action_nav_odo_report).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_odo_report));
		menu.findItem(R.id.action_nav_eld_report).setVisible(SettingsPrefs.isEldEnabled(this) && SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_eld_report));
		menu.findItem(R.id.action_nav_itineraries).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_itineraries));
		menu.findItem(R.id.action_nav_refresh_loadboards).setVisible(false);
		menu.findItem(R.id.action_nav_open_menu).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_open_menu));
		menu.findItem(R.id.action_nav_exit).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_exit));
		RouteRepository repo = RouteRepository.getInstance2();
		if(repo.hasRoute()){
			menu.setGroupVisible(R.id.action_nav_group_route, true);
			menu.findItem(R.id.action_nav_route_details).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_route_details));
			menu.findItem(R.id.action_nav_route_via).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_route_via));
			menu.findItem(R.id.action_nav_zoom_route).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_zoom_route));
			menu.findItem(R.id.action_nav_high_wind_alerts).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_high_wind_alerts));
			menu.findItem(R.id.action_nav_clear_route).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_clear_route));
			// The route panel is only refilled from the last placemark when the nav panel is not
			// ready and either the ETA or the destination text is still empty.
			if(!isNavPanelReady() && (TextUtils.isEmpty(etaText3.getText()) || TextUtils.isEmpty(addressDestinationText.getText()))){
				Placemark placemark = RouteRepository.getInstance2().getLastPlacemark();
				if(placemark != null && placemark.teltaVex != null) {
					updateRoutePanel(placemark.teltaVex);
				}
			}
		}else{
			menu.setGroupVisible(R.id.action_nav_group_route, false);
		}
	}
	
	public final void selectLocation(final LatLng latLng) {
		if(MapUtils.isActivityFinished(this)) return;
		// The markers and map must all exist, because both markers are moved to the chosen point
		// below.
		if(googleMap == null || endMarker == null || startMarker == null) {
			return;
		}
		
		TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
		placeBuilder.setLatLon(latLng.latitude, latLng.longitude);
		placeBuilder.name = new LatLon(latLng.latitude, latLng.longitude).toString();
		final TeltaVex place = placeBuilder.build();
		// The reverse lookup runs in the background; until it returns, the place is named by its
		// coordinates.
		GeoPlacesJobIntentService.updateHistory(this, place, null);
		
		infocardFragment.reset();
		if(infocardFragment.showTeltaVexFavorite(place, null)) {
			endMarker.setVisible(false);
			startMarker.setVisible(true);
			startMarker.showInfoWindow();
		}
		
		setNavigationMode(false);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.show();
		}
		// In landscape the infocard takes the left side of the map, in portrait the top, so the
		// map is padded by the full width or height on that side.
		if(screenSize.x > screenSize.y){
			setMapPadding(screenSize.x, 0, 0, 0);
		} else {
			setMapPadding(0, screenSize.y, 0, 0);
		}
		MapUtils.fadeOut(overlayButtons);
		routePanel.setVisibility(View.GONE);
		
		startMarker.setPosition(latLng);
		endMarker.setPosition(latLng);
		
		MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -2.0F, true, true);
		
		// A FragmentTransaction can throw IllegalStateException after the state is saved; in that
		// case the card is simply not shown.
		if(!infocardFragment.isVisible()){
			try {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ta = fm.beginTransaction();
				ta.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
				ta.show(infocardFragment);
				ta.commit();
			} catch (IllegalStateException e){
				e.printStackTrace();
			}
		}
	}
	
	public final void showNavPanel(){
		// A locked camera uses no padding at all.
		if(cameraLocked){
			setMapPadding(0, 0, 0, 0);
		}else{
			// The map centre is pushed down by a third of the screen height so the vehicle sits
			// lower in view, with room kept for the instruction panel at the bottom.
			setMapPadding(0, screenSize.y + (screenSize.y / 3), 0, navPanelFragment.getInstructionHeight());
		}
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlack));
		navigationView.getHeaderView(0).setBackgroundResource(R.drawable.nav_panel_gradient);
		navPanelFragment.clearNavPanel();
		try {
			applyFullscreenFlags();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ta = fm.beginTransaction();
			ta.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
			ta.show(navPanelFragment);
			ta.commitAllowingStateLoss();
		} catch (IllegalStateException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onLoadRoute(TeltaVex src, TeltaVex dst, TeltaVex[] places) {
		Route.Builder rb = new Route.Builder();
		rb.startPlace = src;
		rb.endPlace = dst;
		CharacterStyle largeSizeSpan = SettingsPrefs.largeSizeSpan;
		rb.setType(RouteSettingsFragment.getRouteType(this));
		rb.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
		rb.avoidTolls = SettingsPrefs.isAvoidTolls(this);
		rb.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
		rb.dropAvoidPoints = SettingsPrefs.isDropAvoidPoints(this);
		rb.maxSpeed = MapUtils.getSignedOffset(this);
		Route route = rb.build();
		int routeType = route.routeType;
		// route types 1, 2 and 21 use a default vehicle instead of the selected one
		Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21
			? SettingsPrefs.getSelectedVehicle(this)
			: Vehicle.createDefault(0);
		Context applicationContext = getApplicationContext();
		// The preview is queued on the application context so the work is not tied to this
		// activity's lifetime; the route and vehicle travel as intent extras.
		JobIntentService.enqueueWork(applicationContext, RouteJobIntentService.class, 2147470647,
			new Intent(applicationContext, RouteJobIntentService.class)
				.setAction("com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.route_preview")
				.putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_route", route)
				.putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_vehicle", vehicle));
		return true;
	}
	
	public final void updatePendingReports() {
		// Nothing is done until the cursor load has finished, so an early call does not clear the
		// pending flag or the count text.
		if (!cursorLoaded) {
			return;
		}
		if (cursor == null) {
			hasPendingReports = false;
		}
		if (MapUtils.isActivityFinished(this)) return;
		int pendingReports = 0;
		if (cursor == null) {
			distanceText.setText(null);
		} else {
			pendingReports = cursor.getCount();
			if (pendingReports == 0) {
				hasPendingReports = false;
			} else if (!hasPendingReports && !Application.isTrackingEnabled()) {
				hasPendingReports = true;
				SharedPreferences pref = MapUtils.getAppPreferences(this);
				// The warning shows at most once per run while reports stay pending:
				// hasPendingReports is set before showing and only cleared when the count drops to
				// zero or the cursor goes away.
				if (!pref.getBoolean("DoNotShowWarningHavePendingReport", false)) {
					Resources res = getResources();
					// The count is passed both as the plural selector and implicitly fixes which
					// template is used; the marker string is inserted as text so its position can
					// be found and swapped for a drawable.
					String template = res.getQuantityString(R.plurals.warning_have_pending_report, pendingReports, "!@PLACEHOLDER@!");
					int offset = TextUtils.indexOf(template, "!@PLACEHOLDER@!");
					Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_report_problem, ContextCompat.getColor(this, R.color.colorBlack));
					icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					SpannableString message = new SpannableString(template);
					// the placeholder is 15 characters long and is replaced by the icon
					message.setSpan(new ImageSpan(icon), offset, offset + 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setMessage(message);
					adb.setPositiveButton("Open first location", new DelegateClickListener(this));
					adb.setNegativeButton(R.string.action_not_now, null);
					adb.setOnDismissListener(new PendingReportDismissListener(this));
					AlertDialog ad = adb.create();
					this.pendingAlert = new CheckBoxDialogHelper(ad, null);
					pendingAlert.checkBox.setText(R.string.warning_do_not_show_again);
					pendingAlert.dialog.show();
				}
			}
			distanceText.setText(getString(R.string.map_action_mail_count, pendingReports));
		}
		// The overlay shows only when tracking is off and at least one report is pending; a null
		// cursor leaves pendingReports at 0 and hides it.
		mapOverlayView.setVisibility(Application.isTrackingEnabled() || pendingReports == 0 ? View.GONE : View.VISIBLE);
	}

	public final void bindLocationService(){
		// The service is bound only once; handleActivityResult runs on every call, whether or not
		// a bind happened.
		if(!locationServiceConnection.bound){
			Intent serviceIntent = new Intent(getApplicationContext(), LocationUpdateService.class);
			bindService(serviceIntent, locationServiceConnection, BIND_AUTO_CREATE);
		}
		handleActivityResult();
	}
	
	/**
	 * Recalculate route for new start location.
	 * @return true if request was sent.
	 */
	@Override
	public boolean onGeoPlaces(TeltaVex[] places) {
		// Before the location service is bound, the application's last known location is used
		// instead.
		Location location = (locationBinder==null) ? Application.getLastLocation() : locationBinder.getLastLocation();
		RouteRepository repo = RouteRepository.getInstance2();
		Route initialRoute = repo.getRoute();
		Vehicle vehicle = repo.loadVehicle();
		// Without both a stored route and a stored vehicle there is nothing to recalculate;
		// returning false tells the caller no request was sent and leaves the orientation lock
		// untouched.
		if(initialRoute == null || vehicle == null){
			return false;
		}
		
		// Orientation is locked before the request is queued; the code that unlocks it is outside
		// this method.
		MapUtils.setOrientationLocked(this, true);
		TeltaVex startPlace = initialRoute.startPlace;
		// With preserveStart set, the stored start place is kept even when a fix exists, and speed
		// and bearing are not sent either, so the service has no motion hints for a start that is
		// not the current position.
		if(location != null && !initialRoute.preserveStart) {
			startPlace = new TeltaVex.Builder(location).build();
		}
		Route.Builder rb = new Route.Builder(initialRoute);
		rb.startPlace = startPlace;
		for(TeltaVex place : places){
			rb.avoidPlaces.add(place);
		}
		
		// The previous route and vehicle are cleared so that panels showing route data do not use
		// the old result while the new one is computed.
		this.currentRoute = null;
		pendingVehicle = null;
		alertsPanel.setVisibility(View.GONE);
		scheduleEntranceSurvey(null);

		Float bearing = null;
		Float speed = null;
		if(location != null && !initialRoute.preserveStart && location.hasSpeed()){
			speed = location.getSpeed();
		}
		if(location != null && !initialRoute.preserveStart && location.hasBearing()){
			bearing = location.getBearing();
		}
		RouteJobIntentService.enqueueRoute(this, rb.build(), vehicle, speed, bearing, 6);
		return true;
	}

	public final void exitImmersiveMode(){
		// Only undoes the flags when fullscreen navigation was in use.
		if(fullscreenNav) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(0);
		}
	}
	
	@Override
	public void onPlaceSelected(RouteStep routeStep, TeltaVex teltaVex) {
		final LatLon previousPosition = routeStep.endPosition;
		if (previousPosition == null) {
			return;
		}
		final LatLon poiPosition = teltaVex.position;
		if(googleMap == null){
			return;
		}
		setNavigationMode(false);
		// Resetting lastZoom to -1 marks the zoom as unknown, since the camera is about to be
		// moved away from navigation.
		lastZoom = -1;
		final LatLng center = MapUtils.toLatLng(poiPosition);

		LatLngBounds.Builder bb = new LatLngBounds.Builder();
		bb.include(MapUtils.toLatLng(previousPosition));
		bb.include(center);
		LatLngBounds bounds = bb.build();

		float[] results = new float[2];
		// results[0] receives the distance and results[1] the initial bearing, which is why the
		// array needs two elements.
		Location.distanceBetween(previousPosition.latitude, previousPosition.longitude, poiPosition.latitude, poiPosition.longitude, results);
		// initial bearing from the step end towards the place
		float bearing = results[1];

		// 48 dp of padding, for example 144 px on a density-3.0 screen.
		int padding = Math.round(getResources().getDisplayMetrics().density * 48.0F);
		CameraUpdate cameraUpdate;
		// Animating to newLatLngBounds with padding alone throws IllegalStateException when the map has not
		// been laid out yet; the fallback sizes the bounds from the full display instead.
		// A 100 ms fit to both points; the callback then applies the bearing around the place.
		try {
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			googleMap.animateCamera(cameraUpdate, 100, new BearingAnimateCallback(this, bearing, center));
		}catch(IllegalStateException e){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, padding);
			googleMap.animateCamera(cameraUpdate, 100, new BearingAnimateCallback(this, bearing, center));
		}
	}

	public final void checkEldStatus(){
		if(locationBinder != null){
			locationBinder.showOverlay(true);
			// The warning about a missing ELD status (-1) is shown at most once per activity
			// instance, and only once the location binder exists.
			if((SettingsPrefs.getEldStatus(MainActivity.this) == -1) && !eldWarningShown){
				eldWarningShown = true;
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle(R.string.warning_eld_no_status);
				adb.setMessage(R.string.warning_eld_abbreviations);
				adb.setPositiveButton(android.R.string.ok, null);
				adb.show();
			}
		}
	}

	@Override
	public boolean onMoveTo(LatLon position) {
		GoogleMap map = this.googleMap;
		if(map == null){
			return false;
		}
		MapUtils.moveCamera(map, position.latitude, position.longitude, 0.0F, 0.0F, -2.0F, true, true);
		return true;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

    public int selectedMenuItemId;

    public View rootView;

    public TextView statusView;

    public boolean pendingRefresh;


    public class WeighStationSurvey implements Runnable {

        public final MainActivity activity = MainActivity.this, mainActivity = activity;
        public TeltaVex place;

        public Dialog surveyDialog;

        /**
         * 20 seconds, as 20000 ms. This is meant to be the gap between showing the survey and
         * treating it as unanswered.
         */
        public final long delayMillis = TimeUnit.SECONDS.toMillis(20L);

        @Override
        public void run() {
            // With no place set, or with the activity finishing, nothing is shown or reported.
            if (place == null || MapUtils.isActivityFinished(MainActivity.this)) {
                return;
            }
            // A second run while the dialog is still up means no answer came within the delay. It
            // is reported as "N/A" and place is cleared, so a third run returns early.
            if (surveyDialog != null) {
                // Dialog still showing from the previous run: dismiss it and report N/A.
                surveyDialog.dismiss();
                surveyDialog = null;
                // Report to server
                String reportTitle = "OpenWeighStation";
                // Details take the form "<answer>|<identifier>", with "N/A" marking that no answer
                // was given.
                String reportDetails = "N/A|" + place.name;
                ReportJobIntentService.enqueueReport(MainActivity.this,
                        place.position, reportTitle, reportDetails, System.currentTimeMillis());
                place = null;
                return;
            }
            // Only the OPEN and CLOSED buttons are wired here; those listeners hold this survey.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(com.albetia.smartbusroute4.R.string.survey_title);
            builder.setMessage(MapUtils.highlightText("Is the Weigh Station open or closed?",
                    "Is the Weigh Station open or closed?",
                    new RelativeSizeSpan(1.5F)));
            WeighStationYesListener onOpen = new WeighStationYesListener(this);
            builder.setNeutralButton("OPEN", onOpen);
            WeighStationNoListener onClosed = new WeighStationNoListener(this);
            builder.setPositiveButton("CLOSED", onClosed);
            surveyDialog = builder.create();
            surveyDialog.setOnShowListener(new WeighStationPromptListener(this));
            surveyDialog.show();
        }
    }


    public class EntranceSurvey implements Runnable {

        public final MainActivity activity = MainActivity.this, mainActivity = activity;
        public TeltaVex place;

        /**
         * 1 minute, as 60000 ms, between checks for whether the truck has stopped.
         */
        public final long delayMillis = TimeUnit.MINUTES.toMillis(1L);

        @Override
        public void run() {
            if (place == null || MapUtils.isActivityFinished(MainActivity.this)) {
                return;
            }
            Route route = RouteRepository.getInstance2().getRoute();
            // Once the active route ends somewhere other than this place, the survey is out of
            // date and gets dropped. When there is no route at all, the survey goes ahead.
            if (route != null &&
                    !route.endPlace.equals(place)) {
                place = null;
                return;
            }

            // Ask only once stopped (speed in m/s converted to mph)
            Location location = Application.getLastLocation();
            if (location == null ||
                    !LocationUpdateService.isFresh(location) ||
                    !(location.getSpeed() * 2.23694 <= 3.0))
            {
                // While moving, or with no usable fix, this re-posts itself every delayMillis
                // (60000 ms) until the truck stops. If handler2 is null the survey is dropped for
                // good and place stays set.
                if ( handler2 != null)
                    handler2.postDelayed(this, delayMillis);
                return;
            }

            TeltaVex entrancePlace = place;
            String placeName = entrancePlace.getDisplayName();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(com.albetia.smartbusroute4.R.string.survey_title);
            builder.setMessage(MapUtils.highlightText(
                    String.format("Was the entrance to %s correct?", placeName),
                    placeName, new StyleSpan(1)));
            ReportEntranceClickListener onYesClicked = new ReportEntranceClickListener(this, entrancePlace);
            builder.setPositiveButton("Yes", onYesClicked);
            PlaceSelectClickListener onNoClicked = new PlaceSelectClickListener(this, entrancePlace);
            builder.setNegativeButton("No", onNoClicked);
            ReportEntranceClickListener2 onIgnoreClicked = new ReportEntranceClickListener2(this, entrancePlace);
            builder.setNeutralButton("Ignore", onIgnoreClicked);

            builder.show();

            // Remember last time.
            MapUtils.getAppPreferences(MainActivity.this)
                    .edit()
                    .putLong("PREFS_LAST_ENTRANCE_SURVEY", System.currentTimeMillis())
                    .apply();
            // Place is cleared after the dialog is built, so a repeated post of this runnable
            // cannot show the same survey twice.
            place = null;
        }
    }
}
