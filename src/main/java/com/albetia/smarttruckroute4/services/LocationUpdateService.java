/*
 * Runs as a started and bound Android service that tracks the device position, forwards each fix
 * to local broadcast receivers, and drives a floating duty-status overlay. startTracking checks
 * the location permission and the location settings, and hands the built request to the settings
 * listeners; requestUpdates registers the fused client unless GPS is forced, plus a raw GPS
 * listener that forwards fixes only when GPS is forced, plus a satellite-status callback. Each fix
 * reaching onLocationChanged may take over the previous bearing, queue a trip record while the
 * overlay is shown, start a background nearby-POI lookup at low speed, and is then cached and
 * broadcast. The overlay views, both timers and both status runnables share overlayView and
 * eldTextViews and run on the main-looper handler; removeOverlay and stopTracking undo what
 * showOverlay and requestUpdates set up.
 */
package com.albetia.smarttruckroute4.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;

import app.geo.math.GeoMath;
import app.teltavex.PoiContract;
import app.route.map.MapUtils;
import app.service.listeners.EldStatus0ClickListener;
import app.service.listeners.EldStatus1ClickListener;
import app.service.listeners.EldStatus2ClickListener;
import app.service.listeners.EldStatus3ClickListener;
import app.service.listeners.LastLocationSuccessListener;
import app.service.listeners.LocationErrorBroadcastListener;
import app.service.listeners.LocationOverlayTouchListener;
import app.service.listeners.LocationSettingsFailureListener;
import app.service.listeners.LocationSettingsSuccessListener;
import app.settings.SettingsPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives fixes both as a Play services LocationListener (this class) and through fusedCallback
 * and GpsLocationListener, all of which end in onLocationChanged below.
 */
public final class LocationUpdateService extends Service implements LocationListener {

    /**
     * Category values matched against column _data23 in the nearby lookup; each one adds one
     * "_data23 = ?" term to the OR selection, so adding a value widens the query without other
     * changes.
     */
    public static final int[] categoryIds = new int[] {
            9522,
            9710
    };

    /**
     * A nearby POI must have stayed in the shared list longer than this (one minute, wall-clock)
     * before its broadcast is sent.
     */
    public static final long nearbyMaxAgeMillis = TimeUnit.MINUTES.toMillis(1);

    /**
     * Maximum age of a fix, measured on the elapsed-realtime clock, for isFresh to accept it: 60
     * seconds.
     */
    public static final long freshNanos = TimeUnit.SECONDS.toNanos(60);

    /**
     * Set true at the end of a requestUpdates that raised no SecurityException, and false at the
     * start of stopTracking; static, so it is shared by every instance of the service.
     */
    public static boolean isTracking = false;

    /**
     * Static list of POIs found by consecutive lookups; LocationLookupTask merges into it, and
     * onLocationChanged clears it above 45 mph.
     */
    public static final List<NearbyPoi> nearbyPois = new ArrayList<>();

    /**
     * Satellite-status objects kept as Object and cast at each use; gpsStatusListener is used
     * below Android N and gnssCallback from N on, and gpsStatus is the reusable snapshot refilled
     * by GpsStatusListener.
     */
    public Object gnssCallback, gpsStatus, gpsStatusListener;

    /**
     * One instance for the service lifetime, so stopTracking removes exactly the listener that
     * requestUpdates registered.
     */
    public final LocationUpdateService.GpsLocationListener locationListener = new GpsLocationListener();

    /**
     * Non-null while a lookup is pending or running; onLocationChanged starts a new lookup only
     * when this is null, and onPostExecute resets it.
     */
    public static LocationUpdateService.LocationLookupTask lookupTask = null;

    /**
     * Copy of the most recent fix handled by onLocationChanged or found by getBestLastLocation;
     * used for the freshness shortcut and for carrying bearing over to the next fix.
     */
    public Location lastLocation = null;

    /**
     * Copy of the last fix that produced a trip record; its extras hold the System.nanoTime of
     * that report, read by the 60-second staleness check.
     */
    public Location lastReported = null;

    /**
     * Defaults that startTracking overwrites; a value of zero or below passed to it falls back to
     * these same numbers.
     */
    public long updateIntervalMillis = 1_000;

    public long fastestIntervalMillis = 500;

    /**
     * Non-null exactly while the overlay window is attached; the status runnables and the
     * reporting block in onLocationChanged do nothing overlay-related when it is null.
     */
    public View overlayView = null;

    public WindowManager.LayoutParams overlayParams = null;

    /**
     * Index 0 to 3 hold the off duty, sleeper berth, driving and on duty buttons, index 4 the
     * elapsed-time text; filled by showOverlay and nulled by removeOverlay.
     */
    public final TextView[] eldTextViews = new TextView[5];

    /**
     * Compares the fix's elapsed-realtime stamp with the current elapsed realtime, so wall-clock
     * changes do not matter; a fix stamped at 100 s since boot read at 150 s is 50 s old and
     * passes, at 161 s it is 61 s old and fails.
     */
    public static boolean isFresh(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) <= freshNanos;
    }

    /**
     * Takes a request already built by startTracking; it needs a Looper on the calling thread,
     * since both registrations deliver on Looper.myLooper().
     */
    public final void requestUpdates(LocationRequest locationRequest) {
        try {
            // Feeds the best known position into onLocationChanged right away so receivers get a
            // position before the first new fix; this location is not checked for freshness when
            // it comes from the providers.
            Location freshLocation = getBestLastLocation();
            if (freshLocation != null) {
                onLocationChanged(freshLocation);
            }
            // Fused updates are skipped when GPS is forced; GpsLocationListener then becomes the
            // only source reaching onLocationChanged, and when not forced it drops its fixes, so
            // fixes are not handled twice.
            if (!SettingsPrefs.isForceGpsProvider(this)) {
                FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                Task<Void> task = fusedLocationProviderClient.requestLocationUpdates(
                        locationRequest, fusedCallback, Looper.myLooper());
                // A failed fused registration is reported by LocationErrorBroadcastListener; the
                // GPS registration below still runs.
                task.addOnFailureListener(new LocationErrorBroadcastListener(this));
            }
            // The GPS provider is registered in both modes, so its enable and disable events and
            // its satellite status are reported even while the fused client supplies the
            // positions.
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                try {
                    // This method must be called on a thread that has invoked
                    // {@link android.os.Looper#prepare()}.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            locationRequest.getInterval(), locationRequest.getSmallestDisplacement(),
                            locationListener, Looper.myLooper());
                    // The listener object is created once and reused on later calls, so
                    // stopTracking can unregister the same object; below N the older GpsStatus API
                    // is used, from N the GnssStatus callback.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        if (gpsStatusListener == null) {
                            gpsStatusListener = new GpsStatusListener();
                        }
                        locationManager.addGpsStatusListener((GpsStatus.Listener) gpsStatusListener);
                    } else {
                        if (gnssCallback == null) {
                            gnssCallback = new GnssStatusCallback();
                        }
                        locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback, null);
                    }
                    // Sent only when both GPS registrations succeeded, with status code 0 and the
                    // providers-changed action as message; the same event value is sent by
                    // onProviderEnabled and onProviderDisabled.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 19)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", 0)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
                } catch (IllegalArgumentException e) {
                    // LocationManager throws IllegalArgumentException when the GPS provider does
                    // not exist on the device; receivers then get a different event value, code -1
                    // and the exception message, and tracking is still marked as on.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 25)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", -1)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", e.getMessage()));
                }
            }
            // Reached even when the GPS registration failed above; only a SecurityException leaves
            // isTracking false.
            isTracking = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fused updates end here; only the newest location of each batched result is handled.
     */
    public final LocationCallback fusedCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    /**
     * Returns at once with the cached fix when it is at most 60 s old; otherwise asks the
     * providers and refreshes the cache.
     */
    public final Location getBestLastLocation() {
        if (lastLocation != null && isFresh(lastLocation)) {
            return lastLocation;
        }
        // Starts an asynchronous fused lookup whose answer goes to LastLocationSuccessListener; it
        // cannot change the value this call returns, which comes only from the synchronous
        // providers below.
        try {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new LastLocationSuccessListener(this))
                    .addOnFailureListener(Throwable::printStackTrace);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // GPS last-known fix is tried first and the network one only when GPS has none; a
        // SecurityException from either leaves bestLocation as it was.
        Location bestLocation = null;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (bestLocation == null) {
                try {
                    bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        // Don't care if bestLocation is a GPS or Network location
        if (bestLocation != null) {
            // The cache gets a copy while the caller receives the provider's own object, so
            // changes the caller makes do not reach lastLocation.
            lastLocation = new Location(bestLocation);
        }
        // Null when both providers had no last fix; callers must handle that, and requestUpdates
        // does.
        return bestLocation;
    }

    /**
     * Entry point from onStartCommand and LocationBinder; it does not register for updates itself
     * but passes the built request to the settings success and failure listeners.
     */
    public final void startTracking(long updateIntervalMillis, long fastestIntervalMillis) {
        // Zero or negative intervals become 1000 ms and 500 ms; startTracking(0, 0) from a null
        // start intent ends up with the same values as the field defaults.
        this.updateIntervalMillis = updateIntervalMillis <= 0 ? 1000L : updateIntervalMillis;
        this.fastestIntervalMillis = fastestIntervalMillis <= 0 ? 500L : fastestIntervalMillis;
        // Without fine location permission nothing is requested; receivers get a dedicated event
        // value with code -1 and the permission name as message.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 16)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", -1)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", Manifest.permission.ACCESS_FINE_LOCATION));
        } else {
            // High-accuracy priority with the stored intervals; the same request object goes to
            // the settings check and to whichever settings listener runs.
            LocationRequest locationRequest = LocationRequest.create()
                    .setInterval(this.updateIntervalMillis)
                    .setFastestInterval(this.fastestIntervalMillis)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The settings check is asynchronous, so tracking starts only after one of the two
            // listeners below is called.
            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest).build();
            Task<LocationSettingsResponse> locationSettingsResponseTask = settingsClient.checkLocationSettings(locationSettingsRequest);
            locationSettingsResponseTask
                    .addOnSuccessListener(new LocationSettingsSuccessListener(this, locationRequest))
                    .addOnFailureListener(new LocationSettingsFailureListener(this, locationRequest));
        }
    }

    /**
     * Registered with the platform LocationManager for the GPS provider by requestUpdates and
     * removed by stopTracking.
     */
    public final class GpsLocationListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // The preference is read on every fix, so switching it while tracking changes which
            // source feeds onLocationChanged without re-registering, as far as the fused
            // registration allows.
            if (SettingsPrefs.isForceGpsProvider(LocationUpdateService.this)) {
                LocationUpdateService.this.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        /**
         * Both enable and disable of GPS send the same providers-changed event, leaving receivers
         * to query the provider state themselves; other providers are ignored.
         */
        @Override
        public void onProviderEnabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                LocalBroadcastManager.getInstance(LocationUpdateService.this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 19)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", 0)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                LocalBroadcastManager.getInstance(LocationUpdateService.this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 19)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", 0)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION));
            }
        }
    }

    /**
     * Counts satellites for Android N and later; registered in requestUpdates with a null handler.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final class GnssStatusCallback extends GnssStatus.Callback {

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            // Counts satellites used in the fix and those with a carrier-to-noise density above
            // zero; with 12 reported satellites of which 7 are in the fix and 10 have signal, the
            // broadcast carries 7 and 10.
            int satellites = status.getSatelliteCount();
            int satellitesHasFix = 0;
            int satellitesHasSignal = 0;
            for (int i = 0; i < satellites; i++) {
                if (status.usedInFix(i)) {
                    satellitesHasFix++;
                }
                if (status.getCn0DbHz(i) > 0F) {
                    satellitesHasSignal++;
                }
            }
            // Sends the satellite-status event with both counts on every status change, so
            // receivers get frequent broadcasts while GPS is active.
            LocalBroadcastManager.getInstance(LocationUpdateService.this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 21)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", satellitesHasFix)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", satellitesHasSignal));
        }
    }

    /**
     * Pre-N counterpart of GnssStatusCallback, registered through addGpsStatusListener.
     */
    public final class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            // Only satellite-status events are counted; start, stop and first-fix events are
            // ignored.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                try {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    if (locationManager != null) {
                        // Passing the previous snapshot lets getGpsStatus refill it instead of
                        // allocating; on the first call the field is null and a new object is
                        // returned and kept.
                        gpsStatus = locationManager.getGpsStatus((GpsStatus) gpsStatus);
                        if (gpsStatus != null) {
                            Iterable<GpsSatellite> satellites = ((GpsStatus) gpsStatus).getSatellites();
                            int satellitesHasFix = 0;
                            int satellitesHasSignal = 0;
                            if (satellites != null) {
                                for (GpsSatellite satellite : satellites) {
                                    if (satellite.usedInFix()) {
                                        satellitesHasFix++;
                                    }
                                    // Signal-to-noise above zero counts as having signal, matching
                                    // the carrier-to-noise test in GnssStatusCallback so both API
                                    // paths report comparable numbers.
                                    if (satellite.getSnr() > 0F) {
                                        satellitesHasSignal++;
                                    }
                                }
                            }
                            LocalBroadcastManager.getInstance(LocationUpdateService.this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 21)
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", satellitesHasFix)
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", satellitesHasSignal));
                        }
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each bind returns a new LocationBinder, but every binder reaches the same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocationBinder();
    }

    /**
     * Updates the overlay's timer text once per minute with the time since showOverlay started it.
     */
    public class ElapsedTimerTask implements Runnable {
        public final long intervalMillis = TimeUnit.MINUTES.toMillis(1);
        public long startMillis = 0;
        public final RelativeSizeSpan timeSpan = new RelativeSizeSpan(1.33F);

        @Override
        public void run() {
            if (eldTextViews[4] != null) {
                // Elapsed milliseconds divided by one minute, so 150,000 ms since start gives 2.5
                // minutes for formatDuration.
                double minutes = (double) (System.currentTimeMillis() - startMillis) / intervalMillis;
                eldTextViews[4].setText(MapUtils.formatDuration(LocationUpdateService.this, minutes, true, timeSpan));
            }
            // Reposts itself every minute even while the timer view is missing; only the
            // removeCallbacks calls in removeOverlay and showOverlay end the loop.
            handler.postDelayed(elapsedTimerTask, intervalMillis);
        }
    }

    public final ElapsedTimerTask elapsedTimerTask = new ElapsedTimerTask();

    /**
     * Announces elapsed driving time once an hour has passed since the overlay was shown.
     */
    public class ElapsedTimerRunnable implements Runnable {
        public final long limitMillis = TimeUnit.MINUTES.toMillis(60);
        public long startMillis = 0;

        @Override
        public void run() {
            long delayMillis = limitMillis;
            long elapsedMillis = System.currentTimeMillis() - startMillis;
            // Before the hour is up it just waits the remainder: 20 minutes after start it reposts
            // with a 40-minute delay.
            if (elapsedMillis < limitMillis) {
                delayMillis = limitMillis - elapsedMillis;
            } else {
                String speakThis = null;
                // Only status 2 produces an announcement; any other stored status stays silent but
                // the runnable keeps rescheduling every 60 minutes.
                switch (SettingsPrefs.getEldStatus(LocationUpdateService.this)) {
                    case 2: // driving
                        // Whole hours since the overlay was shown, not since the status became
                        // driving; at 60 to 119 minutes this is 1, and it selects the plural
                        // string as well as filling it in.
                        int hoursElapsed = Long.valueOf(TimeUnit.MILLISECONDS.toHours(elapsedMillis)).intValue();
                        speakThis = getResources().getQuantityString(R.plurals.eld_status_driving, hoursElapsed, hoursElapsed);
                        break;
                }
                if (speakThis != null) {
                    TextToSpeechService.speak(LocationUpdateService.this, speakThis, 1);
                    Toast.makeText(LocationUpdateService.this, speakThis, Toast.LENGTH_LONG).show();
                }
            }
            // After the hour has passed the delay stays at the full 60 minutes, so announcements
            // recur about once an hour with a growing hour count.
            handler.postDelayed(elapsedTimerRunnable, delayMillis);
        }
    }

    public final ElapsedTimerRunnable elapsedTimerRunnable = new ElapsedTimerRunnable();

    // Selects the given ELD status on the overlay and stores it
    public class StatusUpdateRunnable implements Runnable {
        /**
         * Set before the runnable is posted; 0 to 3 select a button, and any other value,
         * including the initial -1, clears the selection.
         */
        public int status = -1;

        @Override
        public void run() {
            // Without the overlay the button references in eldTextViews are null, so nothing is
            // shown, stored or recorded.
            if (overlayView==null) return;
            // Each case highlights the chosen button with the enabled background and text colour,
            // gives the others the idle look and white text, shows only the chosen button plus the
            // timer, and stores the status; the visual mapping must stay the same as in
            // statusRefreshRunnable.
            switch (status) {
                case 0: // off duty
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    eldTextViews[0].setVisibility(View.VISIBLE);
                    eldTextViews[1].setVisibility(View.GONE);
                    eldTextViews[2].setVisibility(View.GONE);
                    eldTextViews[3].setVisibility(View.GONE);
                    SettingsPrefs.setEldStatus(LocationUpdateService.this, status);
                    break;
                case 1: // sleeper berth
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    eldTextViews[0].setVisibility(View.GONE);
                    eldTextViews[1].setVisibility(View.VISIBLE);
                    eldTextViews[2].setVisibility(View.GONE);
                    eldTextViews[3].setVisibility(View.GONE);
                    SettingsPrefs.setEldStatus(LocationUpdateService.this, status);
                    break;
                case 2: // driving
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    eldTextViews[0].setVisibility(View.GONE);
                    eldTextViews[1].setVisibility(View.GONE);
                    eldTextViews[2].setVisibility(View.VISIBLE);
                    eldTextViews[3].setVisibility(View.GONE);
                    SettingsPrefs.setEldStatus(LocationUpdateService.this, status);
                    break;
                case 3: // on duty
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    eldTextViews[0].setVisibility(View.GONE);
                    eldTextViews[1].setVisibility(View.GONE);
                    eldTextViews[2].setVisibility(View.GONE);
                    eldTextViews[3].setVisibility(View.VISIBLE);
                    SettingsPrefs.setEldStatus(LocationUpdateService.this, status);
                    break;
                // With no valid selection all four buttons are shown so one can be picked, the
                // timer is hidden and -1 is stored regardless of the value that was set.
                default: // nothing selected
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[4].setVisibility(View.GONE);
                    eldTextViews[0].setVisibility(View.VISIBLE);
                    eldTextViews[1].setVisibility(View.VISIBLE);
                    eldTextViews[2].setVisibility(View.VISIBLE);
                    eldTextViews[3].setVisibility(View.VISIBLE);
                    SettingsPrefs.setEldStatus(LocationUpdateService.this, -1);
                    break;
            }
            // Records the change with no coordinates, stamped with the overlay start time rather
            // than the current time, and with the status just stored.
            TripStatsJobIntentService.enqueueInsertEld(LocationUpdateService.this,
                    null, null,
                    elapsedTimerTask.startMillis, SettingsPrefs.getEldStatus(LocationUpdateService.this));
        }
    }

    /**
     * One shared instance, so a second post before it runs uses whatever status was set last.
     */
    public final StatusUpdateRunnable statusUpdateRunnable = new StatusUpdateRunnable();

    // Shows the stored ELD status on the overlay
    public final Runnable statusRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Same guard as StatusUpdateRunnable; this one only reads the stored status and
            // neither stores nor records anything.
            if (overlayView==null) return;
            // Mirrors the display cases of StatusUpdateRunnable for a status read from the
            // settings, used when the overlay first appears.
            switch (SettingsPrefs.getEldStatus(LocationUpdateService.this)) {
                case 0: // off duty
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[0].setVisibility(View.VISIBLE);
                    eldTextViews[1].setVisibility(View.GONE);
                    eldTextViews[2].setVisibility(View.GONE);
                    eldTextViews[3].setVisibility(View.GONE);
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    break;
                case 1: // sleeper berth
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[0].setVisibility(View.GONE);
                    eldTextViews[1].setVisibility(View.VISIBLE);
                    eldTextViews[2].setVisibility(View.GONE);
                    eldTextViews[3].setVisibility(View.GONE);
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    break;
                case 2: // driving
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[0].setVisibility(View.GONE);
                    eldTextViews[1].setVisibility(View.GONE);
                    eldTextViews[2].setVisibility(View.VISIBLE);
                    eldTextViews[3].setVisibility(View.GONE);
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    break;
                case 3: // on duty
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_enabled);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorText));
                    eldTextViews[0].setVisibility(View.GONE);
                    eldTextViews[1].setVisibility(View.GONE);
                    eldTextViews[2].setVisibility(View.GONE);
                    eldTextViews[3].setVisibility(View.VISIBLE);
                    eldTextViews[4].setVisibility(View.VISIBLE);
                    break;
                default: // nothing selected
                    eldTextViews[0].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[0].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[1].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[1].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[2].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[2].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[3].setBackgroundResource(R.drawable.rounded_corners_eld_idle);
                    eldTextViews[3].setTextColor(ContextCompat.getColor(LocationUpdateService.this, R.color.colorWhite));
                    eldTextViews[0].setVisibility(View.VISIBLE);
                    eldTextViews[1].setVisibility(View.VISIBLE);
                    eldTextViews[2].setVisibility(View.VISIBLE);
                    eldTextViews[3].setVisibility(View.VISIBLE);
                    eldTextViews[4].setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Called from showOverlay(false) and onDestroy; it may run when no overlay exists, and then
     * only clears references, resets the status if needed and stops the timers.
     */
    public final void removeOverlay() {
        if (overlayView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(overlayView);
            }
            overlayView = null;
        }
        // Clearing the view references makes the status runnables return early and
        // ElapsedTimerTask skip its text update, should one of them still run.
        overlayParams = null;
        eldTextViews[0] = null;
        eldTextViews[1] = null;
        eldTextViews[2] = null;
        eldTextViews[3] = null;
        eldTextViews[4] = null;
        // When duty-status tracking has been switched off in settings while a status is set, the
        // status is reset to -1 and that reset is recorded with the current time.
        if (!SettingsPrefs.isEldEnabled(this) && SettingsPrefs.getEldStatus(this) !=-1) {
            SettingsPrefs.setEldStatus(this, -1);
            TripStatsJobIntentService.enqueueInsertEld(this,
                    null, null,
                    System.currentTimeMillis(), SettingsPrefs.getEldStatus(this));
        }
        // Stops both self-posting timers; showOverlay restarts them with a new start time.
        handler.removeCallbacks(elapsedTimerTask);
        handler.removeCallbacks(elapsedTimerRunnable);
    }

    /**
     * Undoes requestUpdates: fused callback, GPS listener and whichever satellite listener matches
     * the API level; a listener never created is skipped.
     */
    public final void stopTracking() {
        isTracking = false;
        // Removing a fused callback that was never registered, as when GPS is forced, is expected
        // to be harmless for the fused client.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(fusedCallback);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // The API-level test matches requestUpdates, so the object removed is of the same kind
            // as the one added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (gpsStatusListener != null) {
                    locationManager.removeGpsStatusListener((GpsStatus.Listener) gpsStatusListener);
                }
            } else {
                if (gnssCallback != null) {
                    locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
                }
            }
        }
    }

    /**
     * Looks up POIs of the configured categories around a slow-moving position and broadcasts
     * those that keep showing up for more than a minute; it runs off the main thread.
     */
    public static class LocationLookupTask extends AsyncTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final Location location;

        /**
         * Holds only the application context, weakly, and a copy of the fix, so later changes to
         * the caller's Location do not affect the query.
         */
        public LocationLookupTask(Context context, Location location) {
            contextRef = new WeakReference<>(context.getApplicationContext());
            this.location = new Location(location);
        }

        /**
         * Runs on the main thread after the lookup, allowing onLocationChanged to start the next
         * one.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            LocationUpdateService.lookupTask = null;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // If the context was collected, the lookup does nothing and the shared list is left as
            // it was.
            Context context = contextRef.get();
            if (context != null) {
                double originLatitude = location.getLatitude();
                double originLongitude = location.getLongitude();
                // north-east and south-west corners around the location
                double[] northEast = new double[2];
                double[] southWest = new double[2];
                // Both corners are the same distance, 152.4, from the fix along bearings 45 and
                // 225, giving a box centred on the position.
                GeoMath.destinationPoint(originLatitude, originLongitude, 45.0F, 152.4F, null, northEast);
                GeoMath.destinationPoint(originLatitude, originLongitude, 225.0F, 152.4F, null, southWest);
                // The box is built from south-west and north-east corners; the URI below reads its
                // edges back from these fields.
                LatLonBounds bounds = new LatLonBounds(
                        new LatLon(southWest[0], southWest[1]),
                        new LatLon(northEast[0], northEast[1]));
                // Queries the POI provider's in_bounds path with the four box edges as query
                // parameters; the selection below further limits by category.
                Uri uri = PoiContract.PoiColumns.POI_URI.buildUpon()
                        .appendPath("in_bounds")
                        .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                        .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                        .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                        .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
                        .build();
                // Shadows the static list; the static one is always named through the class name
                // further down, and this local stays null when the query returns no rows.
                List<NearbyPoi> nearbyPois = null;
                if (uri != null) {
                    StringBuilder builder = new StringBuilder();
                    List<String> list = new ArrayList<>();
                    // For the two configured categories this builds "(_data23 = ? OR _data23 = ?)"
                    // with arguments "9522" and "9710", one placeholder per value.
                    for (int category : categoryIds) {
                        if (builder.length()>0) {
                            builder.append(" OR ");
                        }
                        builder.append("_data23 = ?");
                        list.add(Integer.toString(category));
                    }
                    String selection = new StringBuilder()
                            .append("(")
                            .append(builder.toString())
                            .append(")")
                            .toString();
                    String[] selectionArgs = new String[list.size()];
                    list.toArray(selectionArgs);
                    ContentResolver contentResolver = context.getContentResolver();
                    // Columns read per row: latitude, longitude, server id, category, name and an
                    // optional version that may be null.
                    String[] projection = new String[] {
                            "_data1",
                            "_data2",
                            "_data15",
                            "_data23",
                            "_data3",
                            "_data22"};
                    Cursor cursor = contentResolver.query(
                            uri,
                            projection,
                            selection,
                            selectionArgs,
                            null);
                    // A null cursor leaves the local list null, so the shared list is cleared
                    // below.
                    if (cursor != null) {
                        try {
                            int count = cursor.getCount();
                            if (count > 0) {
                                nearbyPois = new ArrayList<>(count);
                                // Iterates all rows with a do-while after positioning on the first
                                // row; the column lookups throw if the provider omits any
                                // projected column.
                                if (MapUtils.moveToFirstSafe(cursor)) {
                                    double latitude, longitude;
                                    long idServer;
                                    int category, osmVersion;
                                    String name;
                                    do {
                                        latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                                        longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                                        idServer = cursor.getLong(cursor.getColumnIndexOrThrow("_data15"));
                                        category = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                        name = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                                        int osmIndex = cursor.getColumnIndexOrThrow("_data22");
                                        // A null version becomes -1 instead of the 0 that getInt
                                        // would give for null.
                                        osmVersion = cursor.isNull(osmIndex)
                                                ? -1
                                                : cursor.getInt(osmIndex);
                                        // An empty name triggers a second query by server id on
                                        // the poiid_server path, taking the name from its first
                                        // row.
                                        if (TextUtils.isEmpty(name)) {
                                            Cursor cursor1 = contentResolver.query(
                                                    PoiContract.PoiColumns.POI_URI.buildUpon()
                                                            .appendPath("poiid_server")
                                                            .appendPath(Long.toString(idServer))
                                                            .build(),
                                                    new String[] {"_data3"}, null, null, null);
                                            if (cursor1 != null) {
                                                try {
                                                    if (MapUtils.moveToFirstSafe(cursor1)) {
                                                        name = cursor1.getString(cursor1.getColumnIndexOrThrow("_data3"));
                                                    }
                                                } finally {
                                                    cursor1.close();
                                                }
                                            }
                                        }
                                        // Rows still without a name after the second query are
                                        // skipped, so the result can hold fewer POIs than the
                                        // cursor had rows.
                                        if (!TextUtils.isEmpty(name)) {
                                            TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
                                            placeBuilder.setLatLon(latitude, longitude);
                                            placeBuilder.id = Long.toString(idServer);
                                            placeBuilder.name = name;
                                            TeltaVex place = placeBuilder.build();
                                            NearbyPoi nearbyPoi = new NearbyPoi(place, category, osmVersion);
                                            nearbyPois.add(nearbyPoi);
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                // No named POIs in this lookup clears the shared list, so a POI must be found by
                // consecutive lookups to reach the age needed for a notification.
                if (nearbyPois != null && nearbyPois.size()>0) {
                    // Merge keeps existing entries with their first-seen time and notified flag:
                    // retainAll drops those no longer found, removeAll strips already-kept ones
                    // from the new results, and only truly new places are appended; equality is by
                    // place.
                    if (LocationUpdateService.nearbyPois.size() == 0) {
                        LocationUpdateService.nearbyPois.addAll(nearbyPois);
                    } else {
                        // new database results found
                        LocationUpdateService.nearbyPois.retainAll(nearbyPois); // keep existing
                        if (LocationUpdateService.nearbyPois.size()>0) {
                            nearbyPois.removeAll(LocationUpdateService.nearbyPois);
                        }
                        if (nearbyPois.size()>0) {
                            LocationUpdateService.nearbyPois.addAll(nearbyPois); // DB has a new point
                        }
                    }
                    // Any entry not yet notified and first seen more than one minute ago is
                    // broadcast once; an entry added at time t is skipped by a lookup at t plus 40
                    // s and sent by one at t plus 70 s, as 70,000 ms exceeds 60,000.
                    long millis = System.currentTimeMillis();
                    for (NearbyPoi poi : LocationUpdateService.nearbyPois) {
                        if (!poi.notified) {
                            if (millis - poi.timestampMillis > nearbyMaxAgeMillis) {
                                poi.notified = true;
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 24)
                                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_nearby_poi", poi.place)
                                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_nearby_poi_category", poi.category));
                            }
                        }
                    }
                } else {
                    // Reached when the context is live but nothing named was found.
                    LocationUpdateService.nearbyPois.clear();
                }
            }
            return null;
        }
    }

    /**
     * Pairs a place with its category and the wall-clock time it was first created, plus a flag
     * marking that its broadcast was sent.
     */
    public static class NearbyPoi implements Comparable {
        /**
         * Set once the POI's broadcast went out, so later lookups skip it while it stays in the
         * list.
         */
        public boolean notified = false;
        public final TeltaVex place;
        public final int category;
        /**
         * Creation time in wall-clock milliseconds; kept across lookups because the merge keeps
         * the old object, so it measures how long the place has been seen.
         */
        public final long timestampMillis;

        /**
         * The version argument is accepted but no field holds it.
         */
        public NearbyPoi(TeltaVex place, int category, int osmVersion) {
            this.place = place;
            this.category = category;
            this.timestampMillis = System.currentTimeMillis();
        }

        /**
         * Equal places compare as 0; otherwise the earlier entry sorts first, and equal timestamps
         * for different places give 1.
         */
        @Override
        public int compareTo(Object o) {
            NearbyPoi other = (NearbyPoi) o;
            return equals(other)
                    ? 0
                    : timestampMillis < other.timestampMillis
                        ? -1
                        : 1;
        }

        /**
         * Equality looks only at the place, not at category, time or flag; retainAll and removeAll
         * in the lookup rely on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NearbyPoi) {
                return place.equals(((NearbyPoi) obj).place);
            }
            return false;
        }
    }

    /**
     * Both interval extras default to 0, which startTracking turns into 1000 ms and 500 ms; a null
     * intent, as on a system restart, gets the same defaults.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            startTracking(0, 0);
        } else {
            startTracking(
                    intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_update_interval_millis", 0),
                    intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_update_fastest_interval_millis", 0));
        }
        // The restart behaviour is whatever the base Service returns for these arguments.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tracking is stopped before the overlay is removed, so no new fix can queue a trip record
     * while the overlay is being torn down.
     */
    @Override
    public void onDestroy() {
        stopTracking();
        removeOverlay();
    }

    /**
     * Main-looper handler, so timer and status runnables touch the overlay views on the UI thread
     * whichever thread posts them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A new trip record is forced when this long, 60 seconds, has passed since the last one,
     * measured with System.nanoTime.
     */
    public final long reportStaleNanos = TimeUnit.SECONDS.toNanos(60);

    /**
     * Shared sink for every location source, including the first fix pushed in by requestUpdates;
     * it may alter the passed location's bearing.
     */
    @Override
    public void onLocationChanged(Location location) {
        // keep the last bearing when the new fix has none or is slower than 5 mph
        if (lastLocation != null && isFresh(lastLocation) &&
                lastLocation.hasBearing() &&
                (!location.hasBearing() || !location.hasSpeed() || location.getSpeed() < 2.2352F /*5 mph*/)) {
            location.setBearing(lastLocation.getBearing());
        }
        // Trip records are produced only while the overlay is shown; otherwise only the bearing,
        // lookup, cache and broadcast steps run.
        if (overlayView != null) {
            boolean report = false;
            // Don't report for EVERY tracking update!
            if (lastReported != null) {
                // A reported fix without extras skips the time test and relies on the stop,
                // distance and turn tests.
                Bundle lastBundle = lastReported.getExtras();
                if (overlayView != null && lastBundle != null) {
                    // Compares with the nanoTime stored in the last report's extras; a report 61 s
                    // ago forces a new one.
                    if (System.nanoTime() - lastBundle.getLong("elapsedLastReportedInNanos") > reportStaleNanos) {
                        report = true; // too long since last report
                    }
                }
                // A fix without speed reads as 0 in getSpeed, so it also counts as stopped when
                // the last report was moving.
                if (!report && location.getSpeed() == 0F && lastReported.getSpeed() > 0F) {
                    report = true; // just stopped
                }
                if (!report) {
                    // At 20.8333 m/s, which is 75 km/h, or faster the threshold is a mile, else a
                    // quarter mile; at 25 m/s a move of 800 m is not reported, at 10 m/s it is.
                    float distance = lastReported.distanceTo(location);
                    // one mile at high speed, else a quarter mile (metres)
                    double minimumRange = location.getSpeed() >= 20.8333
                            ? 1609.34
                            : 402.336;
                    // Turns are tested only when the distance is short and both fixes carry a
                    // bearing.
                    if (distance >= minimumRange) {
                        report = true;
                    } else if (lastReported.hasBearing() && location.hasBearing()) {
                        // Adding 360 to both shifts the values without changing their difference;
                        // with a last bearing of 90 and a new one of 130 the values 450 and 490
                        // differ by 40, more than 30, so a turn is reported.
                        float bearingLast = 360F + lastReported.getBearing();
                        float bearingLocation = 360F + location.getBearing();
                        if (bearingLocation < bearingLast - 30 ||
                                bearingLocation > bearingLast + 30) {
                            // ignore minor variations
                            report = true; // turned
                        }
                    }
                }
            } else {
                report = true; // Starting as report
            }
            // The copy taken here, not the caller's object, becomes lastReported, and its extras
            // timestamp starts the next 60-second window.
            if (report) {
                lastReported = new Location(location);
                Bundle bundle = new Bundle();
                // System.nanoTime is used here and in the staleness test, so both sides use the
                // same clock.
                bundle.putLong("elapsedLastReportedInNanos", System.nanoTime());
                lastReported.setExtras(bundle);
                if (overlayView != null) {
                    // Records the fix's coordinates and its own time with the currently stored
                    // status.
                    TripStatsJobIntentService.enqueueInsertEld(this,
                            lastReported.getLatitude(),
                            lastReported.getLongitude(),
                            lastReported.getTime(),
                            SettingsPrefs.getEldStatus(this));
                }
            }
        }
        // At most one lookup at a time, and only for fixes that report a speed.
        if (lookupTask == null && location.hasSpeed()) {
            float itsASpeed = location.getSpeed();
            // Lookups start only below 5 mph and only when survey participation is on in settings.
            if (itsASpeed < 2.2352F /*5 mph*/ && SettingsPrefs.isSurveyParticipation(this)) {
                lookupTask = new LocationLookupTask(this, location);
                lookupTask.execute();
            } else if (itsASpeed > 20.1168F /*45 mph*/) {
                // Above 45 mph the shared list is emptied, so entries that were waiting for their
                // one-minute age start over.
                nearbyPois.clear(); // no more comparisons
            }
        }
        // The cache gets its own copy after any bearing change, so the next call's freshness and
        // bearing tests use this fix.
        lastLocation = new Location(location);
        // Receivers get yet another copy, so changes made on their side cannot reach lastLocation.
        Intent intent = new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 18)
                .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_location",
                        new Location(lastLocation));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Handed out by onBind; its methods run on the caller's thread and call straight into the
     * service.
     */
    public final class LocationBinder extends Binder {
        /**
         * Gives bound clients direct access to the service instance and all of its public fields.
         */
        public final LocationUpdateService service = LocationUpdateService.this;

        public void startTracking(long updateIntervalMillis, long fastestIntervalMillis) {
            LocationUpdateService service = LocationUpdateService.this;;
            service.startTracking(updateIntervalMillis, fastestIntervalMillis);
        }

        /**
         * May start the asynchronous fused lookup, and returns null when no provider has a last
         * fix.
         */
        public Location getLastLocation() {
            LocationUpdateService service = LocationUpdateService.this;;
            return service.getBestLastLocation();
        }

        /**
         * Showing while an overlay already exists does nothing; hiding delegates to removeOverlay.
         */
        public void showOverlay(boolean show) {
            LocationUpdateService service = LocationUpdateService.this;;
            if (show) {
                if (overlayView == null) {
                    WindowManager windowManager = (WindowManager) service.getSystemService(WINDOW_SERVICE);
                    if (windowManager != null) {
                        // A fresh TableRow serves as the parent only for resolving the root's
                        // layout parameters; the view is not attached to it.
                        overlayView = LayoutInflater
                                .from(service)
                                .inflate(R.layout.content_eld,
                                        new TableRow(service),
                                        false);
                        int overlayLayoutFlag;
                        // From Android O the application-overlay window type is used, earlier the
                        // system-alert type; not focusable, so key input keeps going to the app
                        // underneath.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            overlayLayoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            overlayLayoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        }
                        overlayParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                overlayLayoutFlag,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        // position pref
                        Point navPoint = SettingsPrefs.getNavPanelPoint(service, "ELD_OVERLAY_KEY");
                        // A stored coordinate of -1 on either axis means no saved position, and
                        // the window keeps its default placement.
                        if (navPoint.x != -1 && navPoint.y != -1) {
                            overlayParams.x = navPoint.x;
                            overlayParams.y = navPoint.y;
                        }
                        // The view is attached before its children are looked up and wired; the
                        // touch listener receives the window manager to act on this window.
                        windowManager.addView(overlayView, overlayParams);
                        ImageView imageView = overlayView.findViewById(R.id.eld_container_gripper);
                        imageView.setImageDrawable(MapUtils.getTintedDrawable(
                                service, R.drawable.vec_ic_drag_vertical,
                                ContextCompat.getColor(service, R.color.colorWhite)));
                        overlayView
                                .findViewById(R.id.eld_container)
                                .setOnTouchListener(new LocationOverlayTouchListener(
                                        service, windowManager));
                        // The index order must match the status cases in StatusUpdateRunnable and
                        // statusRefreshRunnable: 0 off duty, 1 sleeper berth, 2 driving, 3 on
                        // duty, 4 the timer.
                        eldTextViews[0] = overlayView.findViewById(R.id.eld_off_duty);
                        eldTextViews[1] = overlayView.findViewById(R.id.eld_sleeper_berth);
                        eldTextViews[2] = overlayView.findViewById(R.id.eld_driving);
                        eldTextViews[3] = overlayView.findViewById(R.id.eld_on_duty);
                        eldTextViews[4] = overlayView.findViewById(R.id.eld_timer);
                        // Each button has its own listener class, one per status value.
                        eldTextViews[0].setOnClickListener(new EldStatus0ClickListener(service));
                        eldTextViews[1].setOnClickListener(new EldStatus1ClickListener(service));
                        eldTextViews[2].setOnClickListener(new EldStatus2ClickListener(service));
                        eldTextViews[3].setOnClickListener(new EldStatus3ClickListener(service));
                        // Pending runs are cancelled first so a show after a hide does not leave
                        // two timer loops posting themselves.
                        handler.removeCallbacks(elapsedTimerTask);
                        handler.removeCallbacks(elapsedTimerRunnable);
                        // Both timers share one start time, which StatusUpdateRunnable also uses
                        // as the stamp of its records.
                        elapsedTimerTask.startMillis = System.currentTimeMillis();
                        elapsedTimerRunnable.startMillis = elapsedTimerTask.startMillis;
                        handler.post(elapsedTimerTask);
                        handler.post(elapsedTimerRunnable);
                        // Records the overlay start with no coordinates and the currently stored
                        // status.
                        TripStatsJobIntentService.enqueueInsertEld(service,
                                null, null,
                                elapsedTimerTask.startMillis, SettingsPrefs.getEldStatus(service));
                        // Posted rather than run directly, so the stored status is drawn on the
                        // main thread after the views above are in place.
                        handler.post(statusRefreshRunnable);
                    }
                }
            } else {
                // Hiding also resets the stored status when duty-status tracking is disabled in
                // settings, and stops both timers.
                service.removeOverlay();
            }
        }

    }

}
