package com.albetia.smarttruckroute4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;

import server.AppServer;

/**
 * What the tests and the start command share: the stand-in server, a location fed to the
 * location manager, and the app launched from its launcher activity as Android does.
 */
public final class TestApp {
    /**
     * Used by launch() and by tests that feed the same fix themselves.
     */
    public static final double LATITUDE = 41.8781;
    public static final double LONGITUDE = -87.6298;

    private TestApp() {
    }

    /** Starts the stand-in server on a free loopback port and points the app at it. */
    public static AppServer startServer() throws IOException {
        return AppServer.start();
    }

    /** Grants the location permissions and feeds one GPS fix to the location manager. */
    public static Location feedLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted first, so the app's permission checks pass before it asks for
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // The fix has accuracy, wall time and elapsed realtime set, so the platform treats it as a
        // complete location.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // GPS is enabled before the fix is simulated, so the fix comes from an enabled provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        return location;
    }

    /** Gives the active network the internet capability, so that the app sees the device online. */
    public static void goOnline() {
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only the network that is active right now gets the capability; a different network made
        // active later would not have it.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** Launches SplashActivity from the launcher; returns the controller of the activity it starts, resumed. */
    public static ActivityController<MainActivity> launch() {
        // Both the network and the location are set up before SplashActivity is created, so it
        // sees them from onCreate.
        goOnline();
        feedLocation(LATITUDE, LONGITUDE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // MainActivity is built from the intent the splash screen started, so it gets that
        // intent's extras and action.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs what setup posted, so callers find the activity settled.
        ShadowLooper.idleMainLooper();
        return main;
    }
}
