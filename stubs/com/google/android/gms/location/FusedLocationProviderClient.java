// Stand-in for Google Play services' FusedLocationProviderClient (Play services is not on this
// machine): it hands on to android.location.LocationManager, listening on each of its providers
// but the passive one, so a location fed to the LocationManager reaches the callback. Results are
// real Tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** The LocationManager listener standing for each callback, across client instances. */
    private static final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        synchronized (listeners) {
            removeLocationUpdates(callback);
            android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // Priority and fastest interval are ignored here, and every provider but the
                // passive one delivers its own fixes, each as a one-fix result, where the fused
                // provider merges its sources by priority.
                for (String provider : locationManager.getAllProviders()) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        locationManager.requestLocationUpdates(provider, request.getInterval(),
                                request.getSmallestDisplacement(), listener,
                                looper != null ? looper : Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                locationManager.removeUpdates(listener);
                return Tasks.forException(e);
            }
            listeners.put(callback, listener);
            return Tasks.forResult(null);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (listeners) {
            android.location.LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }
            return Tasks.forResult(null);
        }
    }
}
