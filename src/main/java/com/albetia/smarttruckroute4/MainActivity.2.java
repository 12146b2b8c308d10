package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import app.core.base.BaseActivity;
import app.core.base.MapFragment;
import app.core.base.RouteProgressDialog;
import app.core.base.dialog.EditTextDialogHelper;
import app.billing.MessageDialog;
import app.core.data.AccountResult;
import app.core.data.AlertsResult;
import app.core.data.NavInfo;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.core.data.hash.HashUtils;
import app.core.ui.AddressRouteProgressCancelListener;
import app.core.ui.EveryoneAlertDismissListener;
import app.core.ui.EveryoneAlertOkClickListener;
import app.core.ui.ExpiringAlertDismissListener;
import app.core.ui.ExpiringDismissClickListener;
import app.core.ui.ExpiringWhatsNewClickListener;
import app.core.ui.HideOverlayRunnable;
import app.core.ui.LocationPermissionOkListener;
import app.core.ui.NetworkSettingsClickListener;
import app.core.ui.QuitClickListener;
import app.core.ui.RecordingFinishedRunnable;
import app.core.ui.RegisterLaterClickListener;
import app.core.ui.RegisterOptOutClickListener;
import app.core.ui.RegistrationDialogShowListener;
import app.core.ui.RenewClickListener;
import app.core.ui.ReportRerouteErrorClickListener;
import app.core.ui.ReportRouteErrorClickListener;
import app.core.ui.RerouteErrorOkClickListener;
import app.core.ui.RerouteProgressCancelListener;
import app.core.ui.RestoreNavigateRunnable;
import app.core.ui.RestoreSubscriptionClickListener;
import app.core.ui.RouteErrorOkClickListener;
import app.core.ui.RouteProgressCancelListener;
import app.ui.SurveyClickListener;
import app.ui.SurveyDeclineListener;
import app.core.ui.UpdateAlertDismissListener;
import app.core.ui.UpdateClickListener;
import app.core.ui.UpdateDismissClickListener;
import app.core.ui.UpdateWhatsNewClickListener;
import app.core.ui.UserAlertDismissListener;
import app.core.ui.UserAlertOkClickListener;
import app.core.ui.ViewAccountClickListener;
import app.core.ui.ViewSubscriptionClickListener;
import app.map.overlay.TrafficPointsFragment;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.PoiSettingsFragment;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.VehiclePreferenceFragment;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.geo.math.GeoMath;
import app.shared.common.util.IntentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief   Main Activity
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   MapFragment.MapFragmentListener,
                   UnreadMessagesFragment.UnreadListener,
                   TrafficPointsFragment.OverlayListener,
                   ActivityCompat.OnRequestPermissionsResultCallback,
                   NavPanelFragment.NavPanelListener,
                   InfocardFragment.InfocardListener
{
    public static final int ACCOUNT_STATE;
    // minimum time between two trip statistics records
    public static final long TRIP_STATS_INTERVAL;

    public boolean fullscreenNav;
    public ImageView streetViewImage;
    public long lastUpdateTime;
    public StreetViewJobIntentService.StreetViewPosition streetViewPosition;
    public boolean markersUpdateTransient;
    public boolean weatherLayerEnabled;
    public int currentZoom;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public View streetViewContainer;
    public View routeContainer;
    public TextView addressDestinationText;
    public LocationUpdateService.LocationBinder locationBinder;
    public TextView status2Text;
    public View arrowEndContainer;
    public ImageView mapTypeButton;
    public Handler handler;
    public View dataDisabledContainer;
    public View routePanel;
    public View mapOverlayView;
    public View locationDisabledView;
    public View noConnectivityView;
    public RouteProgressDialog progressDialog;
    public TextView statusText;
    public TextView gpsStatusText;
    public Route pendingRoute;
    public TextView additionalText;
    public Vehicle pendingVehicle;
    public Bundle savedState;
    public WeatherLayerMapFragment weatherLayerFragment;
    public long nightModeSwitchTime;
    public GoogleMap googleMap;
    public Marker locationMarker;
    public boolean breadcrumbsEnabled;
    public long lastTripStatsTime;
    public boolean blockedRoadsEnabled;
    public Marker destinationMarker;
    public boolean isApproaching;
    public boolean gradesToggled;
    public Circle accuracyCircle;
    public boolean useAutoZoom;
    public Polyline routePolyline;
    public boolean useAutoZoomMore;
    public Polyline routePolyline2;
    public boolean useAutoZoomLess;
    public boolean highAccuracy;
    public Polyline dashedPolyline;
    public int nightModeSetting;
    public MapItemRegistry markerManager;
    public TeltaVex selectedPlace;
    public boolean nightMode;
    public boolean isSatelliteEnabled;
    public NavPanelFragment navPanelFragment;
    public boolean isSearchActive;
    public InfocardFragment infocardFragment;
    public boolean isStopped;
    public View alertsPanel;
    public Bundle activityResultBundle;
    public Point screenSize;
    public TextView etaText;
    public int endMarkerPosition;
    public TextView distanceText;
    public View bottomPanel;
    public long lastLocationTime;
    public TeltaVex streetViewPlace;
    public boolean isMapReady;
    public View middlePanel;
    // POIs already announced, keyed by POI id
    public final SparseArray<Bundle> nearbyPoiBundles = new SparseArray<>();
    public boolean isMapPickingMode = false;
    // radius in meters within which nearby POIs are announced
    public double poiAlertDistance = 11265.0;
    public final List<Polyline> polylines = new ArrayList<>();
    public boolean isInFollowMode = false;
    public boolean isUserLocated = false;
    public boolean locationPermissionDialogShown = false;
    public boolean locationResolutionStarted = false;
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();
    public boolean exitPending = false;
    public final EntranceSurvey entranceSurvey = new EntranceSurvey(null);
    public boolean surveysPromptDisplayed = false;
    public final WeighStationSurvey weighStationSurvey = new WeighStationSurvey(null);

    public abstract static class BoundServiceConnection implements ServiceConnection {

        public boolean bound = false;
    }

    public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {

        public final LatLng target;

        public CameraZoomOutCallback(LatLng target) {

            this.target = target;
        }

        @Override
        public void onFinish() {

            try {
                GoogleMap map = MainActivity.this.googleMap;
                // keep zooming out until the target is on screen
                if (map != null && map.getCameraPosition().zoom > MainActivity.this.googleMap.getMinZoomLevel()
                        && MainActivity.this.googleMap.getProjection().toScreenLocation(target).y < 0) {
                    // This repeats with 100 ms steps until the target's screen y is no longer
                    // negative or the minimum zoom is reached.
                    MainActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
                }
            } catch (IllegalStateException ex) {
                // Do nothing
            }
        }

        @Override
        public void onCancel() { }
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {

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
                            SettingsPrefs.setRegistrationState(MainActivity.this, registrationState);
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
                        EditTextDialogHelper dialogHelper = new EditTextDialogHelper(registerDialog);
                        registerDialog.setOnShowListener(new RegistrationDialogShowListener(this, dialogHelper));
                        dialogHelper.key.setHint(R.string.warning_registration_phone_hint);
                        dialogHelper.key.setInputType(InputType.TYPE_CLASS_PHONE);
                        dialogHelper.value.setVisibility(View.GONE);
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
                        SettingsPrefs.setRegistrationState(MainActivity.this, registrationState);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            AlertsResult alertsObj;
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
                    AccountResult accountResult = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_account_result");
                    if (accountResult != null) {
                        MainActivity activity = MainActivity.this;
                        if (accountResult.status == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("A subscription is required to create a route.\nTap 'View Account' to restore/transfer a previously paid subscription or to view available plans for purchase.\nTap 'Trial' to start your 2-day trial when you create a route.");
                            builder.setPositiveButton("Trial", null);
                            builder.setNegativeButton("View Account", new ViewAccountClickListener(activity));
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
                    boolean recentlyShown = modified != 0L && saved != null && HashUtils.hash(version + message).equals(saved)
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
                                builder.setPositiveButton(R.string.action_update, new UpdateClickListener(this));
                                builder.setNegativeButton(R.string.action_dismiss, UpdateDismissClickListener.INSTANCE);
                                builder.setNeutralButton(R.string.action_whats_new, new UpdateWhatsNewClickListener(this));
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
                    boolean recentlyShown = modified != 0L && saved != null && HashUtils.hash(message).equals(saved)
                            && System.currentTimeMillis() - modified <= TimeUnit.HOURS.toMillis(12L);
                    if (!recentlyShown) {
                        String expiringMessage = alertsObj.expiringMessage;
                        String[] parts = expiringMessage.split(",", 2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.action_renew, new RenewClickListener(this));
                        builder.setNegativeButton(R.string.action_dismiss, ExpiringDismissClickListener.INSTANCE);
                        builder.setNeutralButton(R.string.action_whats_new, new ExpiringWhatsNewClickListener(this));
                        builder.setOnDismissListener(new ExpiringAlertDismissListener(this, expiringMessage));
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
                    boolean alreadyShown = saved != null && HashUtils.hash(message).equals(saved);
                    if (!alreadyShown) {
                        String userMessage = alertsObj.userMessage;
                        String[] parts = userMessage.split(",", 2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setNegativeButton(android.R.string.ok, UserAlertOkClickListener.INSTANCE);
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
                    boolean alreadyShown = saved != null && HashUtils.hash(message).equals(saved);
                    if (!alreadyShown) {
                        String everyoneMessage = alertsObj.everyoneMessage;
                        String[] parts = everyoneMessage.split(",", 2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setNegativeButton(android.R.string.ok, EveryoneAlertOkClickListener.INSTANCE);
                        builder.setOnDismissListener(new EveryoneAlertDismissListener(this, everyoneMessage));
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
                        IntentFactory.putPrefBoolean(MainActivity.this, "PREFS_AVOID_TUNNELS", route.avoidTunnels);
                        IntentFactory.putPrefBoolean(MainActivity.this, "PREFS_SIMPLIFIED_INSTRUCTIONS", route.simplifiedInstructions);
                        VehiclePreferenceFragment.saveVehicleToPrefs(MainActivity.this, vehicle);
                        MainActivity.this.prepareRouteState();
                        MainActivity.this.updateNavigationMode(false, false);
                        RouteRepository.getInstance().clearAllData();
                        MainActivity.this.drawRoute(null, null, true);
                        MainActivity.this.updateNavMenu();
                        MainActivity.this.clearRouteState();
                        MainActivity.this.scheduleSurvey(null);
                        MainActivity activity = MainActivity.this;
                        activity.progressDialog = RouteProgressDialog.show(activity, null,
                                activity.getString(R.string.route_status_initializing),
                                true, new RouteProgressCancelListener(this));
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
                        GeoPlacesJobIntentService.enqueueSave(MainActivity.this, address, null);
                        // Request 249 routes straight from the current location to the first
                        // result. Without a known location nothing is started.
                        if (requestCode == 249L) {
                            LocationUpdateService.LocationBinder binder = MainActivity.this.locationBinder;
                            Location location;
                            if (binder == null) {
                                location = null;
                            } else {
                                location = binder.getLocation();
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
                                runway.dropAvoidPoints = GeoMath.isDropAvoidEnabled(MainActivity.this);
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
                                MainActivity.this.prepareRouteState();
                                MainActivity.this.updateNavigationMode(false, false);
                                RouteRepository.getInstance().clearAllData();
                                MainActivity.this.drawRoute(null, null, true);
                                MainActivity.this.updateNavMenu();
                                MainActivity.this.clearRouteState();
                                MainActivity.this.scheduleSurvey(null);
                                MainActivity activity = MainActivity.this;
                                activity.progressDialog = RouteProgressDialog.show(activity, null,
                                        activity.getString(R.string.route_status_initializing),
                                        true, new AddressRouteProgressCancelListener(this));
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
                activity.statusText.setText(category != 0 && progress >= 0 && progress < 100
                        ? MapUtils.buildPoiUpdateText(activity, category, progress, activity.nightMode || activity.isSatelliteEnabled)
                        : null);
                if (progress == 100) {
                    Toast.makeText(activity,
                            MapUtils.buildPoiUpdateText(activity, category, -2, activity.nightMode || activity.isSatelliteEnabled).toString(),
                            Toast.LENGTH_SHORT).show();
                } else if (progress == -1) {
                    Toast.makeText(activity,
                            MapUtils.buildPoiUpdateText(activity, category, -3, activity.nightMode || activity.isSatelliteEnabled).toString(),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
                MainActivity activity = MainActivity.this;
                activity.statusText.setText(MapUtils.buildCorridorStartText(activity, activity.nightMode || activity.isSatelliteEnabled));
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor")) {
                MainActivity.this.statusText.setText(null);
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
                                                if (distance <= MainActivity.this.poiAlertDistance) {
                                                    stopResults.add(bundle);
                                                }
                                            }
                                            // The place id must parse as an int. Places with other
                                            // ids are only logged.
                                            int placeId = Integer.parseInt(teltaVex.placeId);
                                            // Each POI is announced once. Its id stays in
                                            // nearbyPoiBundles until an update arrives with zero
                                            // results.
                                            if (MainActivity.this.nearbyPoiBundles.get(placeId) != null) {
                                                continue;
                                            }
                                            double distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance",
                                                    -1.0);
                                            // A missing distance (-1) or one beyond
                                            // poiAlertDistance skips the POI without recording it,
                                            // so it can still be announced once it comes within
                                            // range.
                                            if (distance == -1.0 || !(distance <= MainActivity.this.poiAlertDistance)) {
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
                            Intent onRouteIntent = IntentFactory.newIntent(applicationContext, PoiJobIntentService.class,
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
                        TextView status = activity.statusText;
                        boolean isDark = activity.nightMode || activity.isSatelliteEnabled;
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
                        MainActivity.this.statusText.setText(null);
                        Toast.makeText(MainActivity.this, R.string.warning_poi_info_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.this.statusText.setText(null);
                    GeoPlacesJobIntentService.enqueueSave(MainActivity.this, teltaVex, null);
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
                            RouteRepository routeRepository = RouteRepository.getInstance();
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
                                                    RouteRepository routeRepository = RouteRepository.getInstance();
                                                    String serverCode;
                                                    synchronized (routeRepository) {
                                                        serverCode = routeRepository.lastErrorCode;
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
                                                    builder.setPositiveButton(android.R.string.ok, new RouteErrorOkClickListener(this));
                                                    builder.setNeutralButton(R.string.action_report_route_error,
                                                            new ReportRouteErrorClickListener(this, route, serverCode, vehicle, speed, heading));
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
                                                    builder.setPositiveButton(android.R.string.ok, new NetworkSettingsClickListener(this));
                                                    builder.show();
                                                    break;
                                                }
                                            default:
                                                Toast.makeText(MainActivity.this, R.string.warning_unknown_error, Toast.LENGTH_LONG)
                                                        .show();
                                                break;
                                        }
                                    } else {
                                        RouteRepository routeRepository = RouteRepository.getInstance();
                                        Route currentRoute = routeRepository.getRoute();
                                        if (currentRoute != null) {
                                            MainActivity.this.showRoutePoints(routeRepository.getAllPlacemarks(), currentRoute.endPlace);
                                            MainActivity.this.showAvoidPlaces(currentRoute.getAvoidPlaces());
                                            MainActivity.this.showHourMarkers(routeRepository.sampleShapePoints(60));
                                            MainActivity.this.showSpeedLimitMarkers(routeRepository.loadPlacemarkPoints());
                                            // Toll POIs are updated only when tolls are neither
                                            // minimized nor avoided. Otherwise a toast explains
                                            // the toll setting.
                                            if (!currentRoute.minimizeTolls && !currentRoute.avoidTolls) {
                                                PoiJobIntentService.enqueueUpdate(MainActivity.this, true);
                                            } else {
                                                MainActivity.showTollsToast(MainActivity.this, currentRoute.avoidTolls);
                                                PoiJobIntentService.enqueueUpdate(MainActivity.this, false);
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
                                        String hashedSerial = RouteRepository.getInstance().getHashedSerial("ttt");
                                        MapUtils.getAppPreferences(activity).edit().putString("PREFS_SAVED_SERIAL", hashedSerial).apply();
                                        MainActivity.this.updateNavMenu();
                                        WeatherGovJobIntentService.enqueueClearWeather(MainActivity.this);
                                        MainActivity activity1 = MainActivity.this;
                                        if (activity1.weatherLayerEnabled) {
                                            activity1.weatherLayerFragment.requestRefresh(true);
                                        }
                                    }
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.warning_no_subscription_message);
                                builder.setPositiveButton(R.string.action_view_restore, new RestoreSubscriptionClickListener(this));
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.show();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.warning_expired_title);
                            builder.setMessage(R.string.warning_expired_subscription_message);
                            builder.setPositiveButton(R.string.action_view, new ViewSubscriptionClickListener(this));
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
                        activity.progressDialog = RouteProgressDialog.show(activity, null, activity.getString(messageId), true,
                                new RerouteProgressCancelListener(this));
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
                                    RouteRepository routeRepository = RouteRepository.getInstance();
                                    String serverCode;
                                    synchronized (routeRepository) {
                                        serverCode = routeRepository.lastErrorCode;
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
                                    builder.setPositiveButton(android.R.string.ok, RerouteErrorOkClickListener.INSTANCE);
                                    builder.setNeutralButton(R.string.action_report_route_error,
                                            new ReportRerouteErrorClickListener(this, route, serverCode, vehicle, speed, heading));
                                    builder.show();
                                }
                            }
                        } else {
                            RouteRepository routeRepository = RouteRepository.getInstance();
                            Route currentRoute = routeRepository.getRoute();
                            if (currentRoute != null) {
                                List<LatLon> route = routeRepository.getShapePoints();
                                if (route != null) {
                                    MainActivity.this.drawRoute(route, routeRepository.shapeIndex, false);
                                    MainActivity.this.drawSecondaryRoute(routeRepository.getAlternateShapePoints(), routeRepository.alternateIndex);
                                    MainActivity.this.showRoutePoints(routeRepository.getAllPlacemarks(), currentRoute.endPlace);
                                    MainActivity.this.showAvoidPlaces(currentRoute.getAvoidPlaces());
                                    MainActivity.this.showHourMarkers(routeRepository.sampleShapePoints(60));
                                    MainActivity.this.showSpeedLimitMarkers(routeRepository.loadPlacemarkPoints());
                                    PoiJobIntentService.enqueueUpdate(MainActivity.this, false);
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
                                    IntentFactory.newIntent(applicationContext, WeatherGovJobIntentService.class,
                                    "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route"));
                            MainActivity activity = MainActivity.this;
                            if (activity.weatherLayerEnabled) {
                                activity.weatherLayerFragment.requestRefresh(true);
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
                    new CountDownTimer(10000L, 500L) {

                        @Override
                        public void onFinish() {

                            // The timer can outlive the activity, so every callback checks first
                            // that the activity has not finished.
                            if (!MapUtils.isActivityFinished(MainActivity.this)) {
                                NavPanelFragment navPanel = MainActivity.this.navPanelFragment;
                                if (navPanel != null) {
                                    navPanel.setIncidentProgress(100);
                                    TextToSpeechService.stopRecording(MainActivity.this, false);
                                    Handler handler = MainActivity.this.handler;
                                    if (handler != null) {
                                        // The 250 ms delay gives stopRecording time to finish
                                        // before the finished callback runs.
                                        handler.postDelayed(new RecordingFinishedRunnable(this), 250L);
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
                            Route route = RouteRepository.getInstance().getRoute();
                            Vehicle vehicle = RouteRepository.getInstance().loadVehicle();
                            if (route != null && vehicle != null) {
                                int routeType = RouteSettingsFragment.getRouteType(MainActivity.this);
                                boolean minimizeTolls = SettingsPrefs.isMinimizeTolls(MainActivity.this);
                                boolean avoidTolls = SettingsPrefs.isAvoidTolls(MainActivity.this);
                                boolean avoidTunnels = SettingsPrefs.isAvoidTunnels(MainActivity.this);
                                boolean simplified = SettingsPrefs.isSimplifiedInstructions(MainActivity.this);
                                boolean dropAvoids = GeoMath.isDropAvoidEnabled(MainActivity.this);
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
                                    location = binder.getLocation();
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
                                MainActivity.this.scheduleSurvey(null);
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
                                if (!resultLocation.equals(teltaVex.location)) {
                                    TeltaVex.Builder builder = new TeltaVex.Builder(teltaVex);
                                    builder.location = resultLocation;
                                    teltaVex = builder.build();
                                    GeoPlacesJobIntentService.enqueueSave(MainActivity.this, teltaVex, null);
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
                                            activity.streetViewPlace = teltaVex;
                                            activity.streetViewPosition = new StreetViewJobIntentService.StreetViewPosition(panoId,
                                                    metaLocation, bearing);
                                            activity.streetViewImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                                    R.drawable.vec_ic_streetview, null));
                                            MainActivity.this.streetViewImage.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                        Bitmap bitmap = StreetViewJobIntentService.loadCachedBitmap(MainActivity.this, fileId);
                                        if (bitmap != null) {
                                            String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                            float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                    -1.0F);
                                            MainActivity activity = MainActivity.this;
                                            activity.streetViewPlace = teltaVex;
                                            activity.streetViewPosition = new StreetViewJobIntentService.StreetViewPosition(panoId,
                                                    metaLocation, bearing);
                                            activity.streetViewImage.setImageBitmap(bitmap);
                                            MainActivity.this.streetViewImage.setVisibility(View.VISIBLE);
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
                                    StreetViewJobIntentService.enqueueImage(activity, teltaVex, width, height, true,
                                            GeoMath.isPreferCache(activity), 259L);
                                    break;
                                }
                                MainActivity activity = MainActivity.this;
                                activity.streetViewImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                        R.drawable.vec_ic_camera_off, null));
                                MainActivity.this.streetViewImage.setVisibility(View.VISIBLE);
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
                                        activity.streetViewPlace = teltaVex;
                                        activity.streetViewPosition = new StreetViewJobIntentService.StreetViewPosition(panoId, metaLocation,
                                                bearing);
                                        activity.streetViewImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                                R.drawable.vec_ic_streetview, null));
                                        MainActivity.this.streetViewImage.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                    Bitmap bitmap = StreetViewJobIntentService.loadCachedBitmap(MainActivity.this, fileId);
                                    if (bitmap != null) {
                                        LatLng metaLocation = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_location");
                                        String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                        float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                -1.0F);
                                        MainActivity activity = MainActivity.this;
                                        activity.streetViewPlace = teltaVex;
                                        activity.streetViewPosition = new StreetViewJobIntentService.StreetViewPosition(panoId, metaLocation,
                                                bearing);
                                        activity.streetViewImage.setImageBitmap(bitmap);
                                        MainActivity.this.streetViewImage.setVisibility(View.VISIBLE);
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
                                            GeoMath.isPreferCache(activity), 260L);
                                }
                                break;
                            }
                            MainActivity activity = MainActivity.this;
                            activity.streetViewImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                                    R.drawable.vec_ic_camera_off, null));
                            MainActivity.this.streetViewImage.setVisibility(View.VISIBLE);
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
                                NavInfo navState = navPanel.navState;
                                if (navState != null) {
                                    AnalyzeJobIntentService.announceNavInfo(activity, navState);
                                }
                            }
                            break;
                        }
                        NavInfo navInfo = (NavInfo) IntentFactory.getParcelable(NavInfo.class, intent,
                                "com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_nav_info");
                        // Only updates with status 0 are drawn. Other statuses leave the panel and
                        // map unchanged.
                        if (navInfo != null && navInfo.status == 0) {
                            NavPanelFragment navPanel = MainActivity.this.navPanelFragment;
                            NavInfo previous = navPanel.navState;
                            navPanel.updateNavInfo(navInfo);
                            if (MainActivity.this.googleMap != null) {
                                // past the last placemark and still away from it: connect with a dashed line
                                if (navInfo.endPlacemark.equals(navInfo.nextPlacemark) && navInfo.shapeIndex >= navInfo.endPlacemark.shapeIndex - 1
                                        && navInfo.offRouteDistance > GeoMath.getOffRouteThreshold(MainActivity.this)) {
                                    // Only one dashed line is created. Location updates later move
                                    // its first point to the current position.
                                    if (MainActivity.this.dashedPolyline == null) {
                                        ArrayList<PatternItem> pattern = new ArrayList<>();
                                        pattern.add(new Dash(24.0F));
                                        pattern.add(new Gap(24.0F));
                                        PolylineOptions options = new PolylineOptions().color(SettingsPrefs.getRouteColor(MainActivity.this))
                                                .width(MapUtils.getDisplayDensity(MainActivity.this) * 8.0F).geodesic(true).visible(true)
                                                .add(MapUtils.toLatLng(navInfo.position), MapUtils.toLatLng(navInfo.endPlacemark.position)).pattern(pattern);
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
                                Placemark current = navInfo.currentPlacemark;
                                // The route is split again only when the current placemark
                                // changes, not on every nav update.
                                if (current != null && (previous == null || !current.equals(previous.currentPlacemark))) {
                                    // split the route into the traveled and the remaining part
                                    boolean traffic = MapUtils.getAppPreferences(MainActivity.this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                                    MainActivity activity = MainActivity.this;
                                    Polyline oldRemaining = activity.routePolyline;
                                    Polyline oldTraveled = activity.routePolyline2;
                                    List<LatLng> points = MapUtils.toLatLngList(RouteRepository.getInstance().getRouteShapes());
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
                                        int end = navInfo.currentPlacemark.shapeIndex + 1;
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
                                        int start = navInfo.currentPlacemark.shapeIndex + 1;
                                        int end = navInfo.endPlacemark.shapeIndex + 1;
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
                            GeoPlacesJobIntentService.enqueueSave(MainActivity.this, trulosLoad.origin, null);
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
                                                    if (MainActivity.this.nightModeSetting == 0) {
                                                        long currentTimeMillis = System.currentTimeMillis();
                                                        MainActivity activity = MainActivity.this;
                                                        if (currentTimeMillis >= activity.nightModeSwitchTime) {
                                                            activity.applyNightMode(activity.nightModeSetting);
                                                        }
                                                    }
                                                    if (location.hasAccuracy() || location.hasAltitude()) {
                                                        MainActivity activity = MainActivity.this;
                                                        activity.gpsStatusText.setText(MapUtils.buildSatelliteInfo(activity, satsHasFix, location,
                                                                activity.nightMode || activity.isSatelliteEnabled));
                                                        MainActivity.this.gpsStatusText.setMovementMethod(LinkMovementMethod.getInstance());
                                                    }
                                                    MainActivity.updateLocationMarkers(MainActivity.this, location);
                                                    MainActivity activity = MainActivity.this;
                                                    if (!activity.isUserLocated) {
                                                        // first location fix
                                                        activity.isUserLocated = true;
                                                        activity.applyNightMode(activity.nightModeSetting);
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
                                                        RouteRepository routeRepository = RouteRepository.getInstance();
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
                                                            NavInfo navState = activity1.navPanelFragment.navState;
                                                            boolean isCurrentlyApproaching;
                                                            // Within 1000 m of the destination, the follow
                                                            // camera switches to approaching mode.
                                                            if (navState != null && navState.status == 0 && navState.distanceToDestination < 1000.0) {
                                                                isCurrentlyApproaching = true;
                                                            } else {
                                                                isCurrentlyApproaching = false;
                                                            }
                                                            if (isCurrentlyApproaching != activity1.isApproaching) {
                                                                // update the camera right away when approaching starts or ends
                                                                activity1.lastLocationTime = 0L;
                                                            }
                                                            activity1.isApproaching = isCurrentlyApproaching;
                                                            GoogleMap map = activity1.googleMap;
                                                            if (map != null) {
                                                                boolean smoothMap = SettingsPrefs.isSmoothMap(activity1);
                                                                MainActivity activity2 = MainActivity.this;
                                                                Point size = activity2.screenSize;
                                                                MapUtils.followLocation(map, location, smoothMap, size != null && size.x > size.y,
                                                                        activity2.lastLocationTime, activity2.useAutoZoom, activity2.useAutoZoomMore,
                                                                        activity2.useAutoZoomLess, activity2.highAccuracy, activity2.isApproaching,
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
                                                            Handler handler = MainActivity.this.handler;
                                                            if (handler != null) {
                                                                handler.postDelayed(new HideOverlayRunnable(this), 500L);
                                                            }
                                                        }
                                                    } else {
                                                        activity.isApproaching = false;
                                                    }
                                                    MainActivity activity1 = MainActivity.this;
                                                    if (activity1.dashedPolyline != null) {
                                                        NavInfo navState = activity1.navPanelFragment.navState;
                                                        if (navState != null) {
                                                            ArrayList<LatLng> points = new ArrayList<>(2);
                                                            points.add(new LatLng(location.getLatitude(),
                                                                    location.getLongitude()));
                                                            points.add(MapUtils.toLatLng(navState.endPlacemark.position));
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
                                                        activity4.clearRouteState();
                                                        MainActivity.this.alertsPanel.setVisibility(View.GONE);
                                                        MainActivity.this.scheduleSurvey(null);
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
                                                    IntentFactory.putPrefBoolean(MainActivity.this, "PREFS_LAST_NAVIGATE_STATE", true);
                                                }
                                                MainActivity.this.locationDisabledView.setVisibility(View.VISIBLE);
                                                MainActivity.this.setNavigationMode(false);
                                                MainActivity.this.updateNavigationMode(false, false);
                                                break;
                                            }
                                            MainActivity.this.locationDisabledView.setVisibility(View.GONE);
                                            if (MapUtils.getAppPreferences(MainActivity.this).getBoolean("PREFS_LAST_NAVIGATE_STATE", false)) {
                                                MapUtils.getAppPreferences(MainActivity.this).edit().remove("PREFS_LAST_NAVIGATE_STATE")
                                                        .apply();
                                                MainActivity activity = MainActivity.this;
                                                if (activity.googleMap != null) {
                                                    activity.setNavigationMode(true);
                                                    Handler handler = MainActivity.this.handler;
                                                    if (handler != null) {
                                                        // Navigation is restored after a 1.1 s delay, once
                                                        // follow mode has been set.
                                                        handler.postDelayed(new RestoreNavigateRunnable(this), 1100L);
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
                                                MainActivity.this.noConnectivityView.setVisibility(View.VISIBLE);
                                                break;
                                            }
                                            MainActivity.this.noConnectivityView.setVisibility(View.GONE);
                                            break;
                                        case 21:
                                            {
                                                satsHasFix = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix",
                                                        0);
                                                satsHasSignal = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal",
                                                        0);
                                                MainActivity activity = MainActivity.this;
                                                TextView view = activity.gpsStatusText;
                                                int fix = satsHasFix;
                                                Location location = Application.getLastLocation();
                                                MainActivity activity1 = MainActivity.this;
                                                view.setText(MapUtils.buildSatelliteInfo(activity, fix, location,
                                                        activity1.nightMode || activity1.isSatelliteEnabled));
                                                MainActivity.this.gpsStatusText.setMovementMethod(LinkMovementMethod.getInstance());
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
                                builder.setPositiveButton(R.string.action_quit, new QuitClickListener(this));
                                Dialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                break;
                            }
                            if (Application.isBackgroundNotifyEnabled()) {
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
                        GeoPlacesJobIntentService.enqueueSave(MainActivity.this, teltaVex, null);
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
    };
}
