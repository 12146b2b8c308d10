/*
 * Holds process-wide state in static fields, each group guarded by its own lock object, and runs
 * startup in onCreate. Startup installs a crash handler and deletes a few cached map files once.
 * It also enlarges the cursor window on older platforms, initializes Places and Firebase, and
 * creates the shared RouteRepository. A process lifecycle observer keeps the foreground flag
 * current and tells the location update service when the app goes to the background while tracking
 * is on. A network callback sends connectivity events to the same local broadcast action, so
 * listeners for that action learn of network changes.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CursorWindow;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;

import app.billing.CrashHandler;
import app.teltavex.RouteRepository;
import app.route.map.MapUtils;

import java.io.File;
import java.lang.reflect.Field;

public class Application extends MultiDexApplication {
    /**
     * Timestamp stored alongside currentTeltaVex; setCurrentTeltaVex writes both under
     * teltaVexLock.
     */
    public static long currentTeltaVexTime;
    public static boolean inForeground;
    /**
     * Set at the start of onCreate; the lifecycle observer uses it as the context for its
     * broadcast.
     */
    public static Application instance;
    /**
     * The accessors store and return copies, so callers of getLastLocation and setLastLocation
     * never share the stored Location object.
     */
    public static Location lastLocation;
    public static long lastSyncTime;
    public static boolean startupPending = true;
    public static boolean autoUpdateEnabled = true;
    public static boolean trackingEnabled = false;
    public static boolean backgroundPaused = false;
    public static TeltaVex currentTeltaVex = null;
    public static boolean deviceRegistered = false;
    /**
     * Each lock guards its own field: trackingLock guards trackingEnabled, syncTimeLock guards
     * lastSyncTime, locationLock guards lastLocation, autoUpdateLock guards autoUpdateEnabled,
     * teltaVexLock guards the current TeltaVex and its time, and foregroundLock guards
     * inForeground. Separate locks let these groups be updated without blocking each other.
     */
    public static final Object trackingLock = new Object();
    public static final Object syncTimeLock = new Object();
    public static final Object locationLock = new Object();
    public static final Object autoUpdateLock = new Object();
    public static final Object genericLock = new Object();
    public static final Object teltaVexLock = new Object();
    public static final Object foregroundLock = new Object();

    public static Location getLastLocation() {
        synchronized (locationLock) {
            // Returns a copy, so a caller that changes the result cannot alter the stored
            // location; returns null when none is set.
            if (lastLocation != null) {
                return new Location(lastLocation);
            }
            return null;
        }
    }

    public static TeltaVex getCurrentTeltaVex() {
        TeltaVex teltaVex;
        // The reference is read under the writer's lock, but the TeltaVex object itself is handed
        // out as is.
        synchronized (teltaVexLock) {
            teltaVex = currentTeltaVex;
        }
        return teltaVex;
    }

    /**
     * The getters read under the matching lock so a value written on another thread, such as by
     * the lifecycle observer, is seen.
     */
    public static boolean isInForeground() {
        boolean z;
        synchronized (foregroundLock) {
            z = inForeground;
        }
        return z;
    }

    public static boolean isTrackingEnabled() {
        boolean z;
        synchronized (trackingLock) {
            z = trackingEnabled;
        }
        return z;
    }

    public static boolean isAutoUpdateEnabled() {
        boolean z;
        synchronized (autoUpdateLock) {
            z = autoUpdateEnabled;
        }
        return z;
    }

    public static void setTrackingEnabled(boolean enabled) {
        synchronized (trackingLock) {
            trackingEnabled = enabled;
        }
    }

    public static void setLastLocation(Location location) {
        synchronized (locationLock) {
            // Null clears the stored location; any other value is copied so later changes to the
            // caller's object do not reach the stored one.
            if (location == null) {
                lastLocation = null;
            } else {
                lastLocation = new Location(location);
            }
        }
    }

    public static void setCurrentTeltaVex(TeltaVex teltaVex, long timestamp) {
        synchronized (teltaVexLock) {
            // Both fields are set in one locked block, so a reader holding teltaVexLock never sees
            // one TeltaVex paired with another one's time.
            currentTeltaVex = teltaVex;
            currentTeltaVexTime = timestamp;
        }
    }

    public static void setLastSyncTime(long timestamp) {
        synchronized (syncTimeLock) {
            lastSyncTime = timestamp;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code that runs later, including the lifecycle observer, can reach the
        // application through this static field.
        instance = this;
        // RouteMapFragment.getView() returns the map's own view, not the wrapper that onCreateView
        // returns; the fragment library's new state manager would leave that wrapper transparent.
        FragmentManager.enableNewStateManager(false);
        CrashHandler uncaughtExceptionHandler = new CrashHandler(this);
        // The crash handler is installed early so failures in the rest of startup reach it.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        // One-time removal of cached map data files, remembered in a preferences flag
        try {
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417", 0);
            // The flag is written only after the deletes, so an exception before it leaves the
            // cleanup to run again on the next launch. Delete results are ignored, and any
            // exception is swallowed so startup goes on.
            if (!prefs.contains("fixed")) {
                File dir = getFilesDir();
                String packageName = getBaseContext().getPackageName();
                File f1 = new File(dir, "ZoomTables.data");
                File f2 = new File(dir, "SavedClientParameters.data.cs");
                File f3 = new File(dir, "DATA_ServerControlledParametersManager.data." + packageName);
                File f4 = new File(dir, "DATA_ServerControlledParametersManager.data.v1." + packageName);
                f1.delete();
                f2.delete();
                f3.delete();
                f4.delete();
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
        }
        // Enlarge the cursor window to 16 MB on older platforms
        if (Build.VERSION.SDK_INT < 28) {
            try {
                // The size is set by reflection on a private static field. A failure only prints
                // the stack trace and leaves the default size in place.
                Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                field.set(null, 16777216);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Places is initialized only if nothing has done so already.
        if (!Places.isInitialized()) {
            Places.initialize(this, getString(R.string.places_api_key));
        }
        // The process lifecycle reports ON_STOP and ON_START when the app as a whole leaves or
        // enters the foreground, not for each activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onEnterBackground() {
                synchronized (Application.foregroundLock) {
                    Application.inForeground = false;
                }
                // The background event is broadcast only while tracking is enabled, but the
                // foreground flag is cleared either way.
                if (Application.isTrackingEnabled()) {
                    LocalBroadcastManager.getInstance(Application.instance).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service").putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 23));
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onEnterForeground() {
                synchronized (Application.foregroundLock) {
                    Application.inForeground = true;
                }
            }
        });
        // The repository is created only if no instance exists yet.
        if (RouteRepository.instance == null) {
            RouteRepository.instance = new RouteRepository(this);
        }
        uncaughtExceptionHandler.collectDeviceInfo();
        FirebaseApp.initializeApp(this);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService("connectivity");
        if (connManager != null) {
            // The request requires one capability and accepts any of three transport types; the
            // callback then hears about matching networks.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(12);
            builder.addTransportType(0);
            builder.addTransportType(1);
            builder.addTransportType(4);
            NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Each available network sends a connectivity event with noConnectivity false,
                    // stats code 0, and the platform's connectivity-change action name as the
                    // message.
                    LocalBroadcastManager.getInstance(Application.this.getApplicationContext()).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service").putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 20).putExtra("noConnectivity", false).putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", 0).putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", "android.net.conn.CONNECTIVITY_CHANGE"));
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // A lost network is reported with noConnectivity true only when
                    // MapUtils.isOffline returns true, so losing a network while isOffline returns
                    // false sends nothing.
                    if (MapUtils.isOffline(Application.this.getApplicationContext())) {
                        LocalBroadcastManager.getInstance(Application.this.getApplicationContext()).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service").putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 20).putExtra("noConnectivity", true).putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", 0).putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", "android.net.conn.CONNECTIVITY_CHANGE"));
                    }
                }
            };
            // The callback is registered with the application's own connectivity service, so it is
            // tied to the process rather than to any activity.
            connManager.registerNetworkCallback(request, networkCallback);
        }
    }
}
