/*
 * Handles a failed location-settings check for the location update service. When the GPS provider
 * is off, it reports the failure by local broadcast with event 22, the API status code and the
 * message. It attaches the resolution PendingIntent when the status says one is available. When
 * GPS is on, updates are requested with the same request anyway. Without a LocationManager nothing
 * happens.
 */
package app.service.listeners;

import android.app.PendingIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class LocationSettingsFailureListener implements OnFailureListener {
    public final LocationUpdateService service;
    public final LocationRequest locationRequest;

    public LocationSettingsFailureListener(LocationUpdateService service, LocationRequest locationRequest) {
        this.service = service;
        this.locationRequest = locationRequest;
    }

    @Override
    public final void onFailure(Exception e) {
        LocationUpdateService service = this.service;
        LocationRequest locationRequest = this.locationRequest;
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent broadcastIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service");
                // The status code is read from the exception as an ApiException.
                int statsCode = ((ApiException) e).getStatusCode();
                String msg = e.getMessage();
                // code 6
                if (statsCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    // This action can be performed to resolve the issue.
                    try {
                        PendingIntent resolution = ((ResolvableApiException) e).getResolution();
                        // A receiver can launch this PendingIntent to show the system dialog that
                        // lets the user change location settings.
                        broadcastIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_pending_intent", resolution);
                    } catch (Throwable throwable) {
                        // If getting the resolution fails, the broadcast still goes out without it
                        // before the error is rethrown. The rethrow skips the send below, so
                        // receivers get exactly one broadcast in either path.
                        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastIntent
                                .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 22)
                                .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", statsCode)
                                .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", msg));
                        throw throwable;
                    }
                }
                // Reached for every status code, with the resolution extra only when it was
                // attached above.
                LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastIntent
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 22)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", statsCode)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", msg));
            } else {
                // With GPS already enabled, the failed check does not stop updates from being
                // requested.
                service.requestUpdates(locationRequest);
            }
        }
    }
}
