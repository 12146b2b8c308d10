package com.albetia.smarttruckroute4;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import c.b.c.c_2;
import c.b.c.k;
import c.h.b.a_2;
import c.h.b.h_2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import app.geo.math.GeoMath;
import app.billing.ScrollingActivity;
import app.billing.RouteMapFragment;
import app.billing.MessageDialog;
import app.lookup.CheckBoxDialogHelper;
import app.teltavex.RouteRepository;
import app.teltavex.Placemark;
import app.core.ui.CircleHintDismissListener;
import app.ui.ActivityDialogCancelListener;
import app.ui.ResetTripDistanceClickListener;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;
import app.route.map.LatLngEvaluator;
import app.route.map.MapItemRegistry;
import app.shared.support.intents.IntentFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ScrollingActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        RouteMapFragment.MapFragmentListener,
        UnreadMessagesFragment.UnreadListener,
        WeatherLayerMapFragment.OverlayListener,
        a_2.b_2,
        NavPanelFragment.NavPanelListener,
        InfocardFragment.InfocardListener {

    public static final int ROUTE_REQUEST_CODE = 0;
    public static final long LOCATION_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(5L);

    public boolean fullscreenNav;
    public ImageView arrowImage;
    public long lastUpdateTime;
    public StreetViewJobIntentService.StreetViewPosition streetViewBinder;
    public boolean hasPendingRequests;
    public TeltaVex destinationPlace;
    public List<PhotoMetadata> photoMetadata;
    public boolean highWindsEnabled;
    public View emptyStateView;
    public Toolbar toolbar;
    public DrawerLayout drawer;
    public c_2 toggle;
    public NavigationView navigationView;
    public View bottomPanel;
    public TextView distanceText;
    public LocationUpdateService.LocalBinder locationBinder;
    public TextView etaText;
    public View bottomPanel2;
    public ImageView mapTypeButton;
    public View routeHeader;
    public View alertsPanel;
    public MessageDialog progressDialog;
    public Route currentRoute;
    public Vehicle pendingVehicle;
    public Bundle viaBundle;
    public GoogleMap googleMap;
    public Marker locationMarker;
    public boolean isMapLoaded;
    public Marker startMarker;
    public boolean exitPending;
    public Marker endMarker;
    public boolean busy;
    public Circle accuracyCircle;
    public MapItemRegistry markerManager;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public View routePanel;
    public Bundle activityResultBundle;
    public TextView etaText3;
    public TextView addressDestinationText;
    public TextView addressText;
    public TextView destinationStatsAltText;
    public boolean isInFollowMode = false;
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();
    public boolean eldWarningShown = false;
    public CheckBoxDialogHelper pendingAlert = null;
    public final EntranceSurvey entranceSurveyTask = new EntranceSurvey();
    public boolean isMapPickingMode = false;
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
                h_2.b(applicationContext, AnalyzeJobIntentService.class, 2147469647, intent);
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
        if (route.endPlace.snapped != null) {
            mailContent.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n",
                    route.startPlace.position.latitude, route.startPlace.position.longitude,
                    route.endPlace.snapped.latitude, route.endPlace.snapped.longitude));
            // Each position is written twice: first as degrees with six decimals, then in
            // micro-degree integers.
            mailContent.append(String.format(Locale.US, "A: %d, %d\n",
                    GeoMath.toMicroDegrees(route.startPlace.position.latitude),
                    GeoMath.toMicroDegrees(route.startPlace.position.longitude)));
            mailContent.append(String.format(Locale.US, "B: %d, %d\n",
                    GeoMath.toMicroDegrees(route.endPlace.snapped.latitude),
                    GeoMath.toMicroDegrees(route.endPlace.snapped.longitude)));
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
                if ((place != null) && (place.snapped != null)) {
                    mailContent.append(String.format(Locale.US, "%.6f %.6f ",
                            place.snapped.latitude, place.snapped.longitude));
                    viaPlacesBuilderString.append(
                            String.format(Locale.US, "Via%d: %d, %d\n", i, GeoMath.toMicroDegrees(place.snapped.latitude),
                                    GeoMath.toMicroDegrees(place.snapped.longitude)));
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
                            GeoMath.roundToLong(GeoMath.toImperialLength(vehicle.height)),
                            GeoMath.roundToLong(GeoMath.toImperialLength(vehicle.length)),
                            GeoMath.roundToLong(GeoMath.toImperialLength(vehicle.width))));
                    mailContent.append(String.format(Locale.US, "Wt: %d\n",
                            GeoMath.roundToLong(vehicle.grossWeight)));
                } else if (vehicle.getUnitSystem() == 1) {
                    mailContent.append(String.format(Locale.US, "H: %d, L: %d, W: %d\n",
                            GeoMath.roundToLong(GeoMath.toMetricLength(vehicle.height)),
                            GeoMath.roundToLong(GeoMath.toMetricLength(vehicle.length)),
                            GeoMath.roundToLong(GeoMath.toMetricLength(vehicle.width))));
                    mailContent.append(String.format(Locale.US, "Wt: %d\n",
                            GeoMath.roundToLong(GeoMath.toMetricWeight(vehicle.grossWeight))));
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
                    GeoMath.roundToLong(speed * 2.23694)));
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
        mailContent.append(String.format("%s, %s, %s, %s", MapUtils.getAppVersion(context),
                Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL));
        mailContent.append("\n");
        mailContent.append(RouteRepository.getInstance2().getDebugInfo("ttt"));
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
    public boolean showPlacePhotos(@Nullable TeltaVex place, @Nullable List<PhotoMetadata> metadata) {
        if (!MapUtils.isActivityFinished(this)) {
            photoMetadata = metadata;
            // With empty or null metadata the view is hidden and the method falls through to the
            // reset below.
            if ((metadata == null) || metadata.isEmpty()) {
                emptyStateView.setVisibility(View.GONE);
            } else {
                destinationPlace = place;
                emptyStateView.setVisibility(View.VISIBLE);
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
                final k.a_2 builder = new k.a_2(this);
                builder.d(R.string.warning_reset_odometer);
                builder.i(android.R.string.ok, new ResetTripDistanceClickListener(this));
                builder.e(android.R.string.cancel, null);
                builder.l();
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
    public boolean startRouting(final TeltaVex place) {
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
            builder.startChanged = true;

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
    public boolean onPlaceSelected(final Placemark placemark) {
        // Returns true without doing anything when the map or the markers are not ready yet.
        // Returns false once the placemark has been shown.
        if ((googleMap == null) || (startMarker == null) || (endMarker == null)) {
            return true;
        } else {
            // Hide route (if any)
            MapUtils.fadeOut(routeHeader);
            alertsPanel.setVisibility(View.GONE);
            infocardFragment.resetCard();
            infocardFragment.showPlacemark(placemark, null);

            final LatLng llat = MapUtils.toLatLng(placemark.position);
            startMarker.setPosition(llat);
            // Both markers are moved to the placemark but hidden, so no route endpoints remain
            // visible for a single place.
            startMarker.setVisible(false);
            endMarker.setPosition(llat);
            endMarker.setVisible(false);
            MapUtils.moveCamera(googleMap, placemark.position.latitude,
                    placemark.position.longitude, 0, 0, -2.f,
                    true, true);
            return false;
        }
    }

    @Override
    public boolean addRadiusCircle(@Nullable TeltaVex place, double radius) {
        if (!MapUtils.isActivityFinished(this) && (googleMap != null)) {
            // A null place or a non-positive radius queues no circle but still returns true. False
            // means only that the activity is finished or the map is missing.
            if ((place != null) && (radius > 0)) {
                final LatLon position = place.position;
                Context applicationContext = getApplicationContext();
                Intent intent = IntentFactory.createIntent(applicationContext, MapShapesJobIntentService.class,
                        "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.action.insert_circle");
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.bundle",
                        MapUtils.createBundle(new String[]{"com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_latlon",
                                "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.param_radius"},
                                position, Double.valueOf(radius)));
                h_2.b(applicationContext, MapShapesJobIntentService.class, 2147473647, intent);

                // 0: hint never shown, 1: shown once, 2: dismissed for good
                int hint_shown = MapUtils.getAppPreferences(this).getInt("PREFS_HINT_DELETE_CIRCLE", 0);
                // On the first showing the state is set to 1 right away. From the second showing
                // on, the dialog offers a "Do not remind again" option, whose listener presumably
                // stores 2.
                if (hint_shown != 2) {
                    String msg = "To remove the newly created circle, tap on it to display a button for removal.";
                    k.a_2 builder = new k.a_2(this);
                    builder.a.f = msg;
                    builder.i(android.R.string.ok, null);

                    if (hint_shown == 1) {
                        CircleHintDismissListener lst = new CircleHintDismissListener(this);
                        AlertController.b_2 params = builder.a;
                        params.k = "Do not remind again";
                        params.l = lst;
                    } else {
                        MapUtils.getAppPreferences(this).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 1).apply();
                    }
                    builder.l();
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
        PoiJobIntentService.refreshPois(this, false);
        updateNavMenu();
        clearRouteInfo();
    }
}
