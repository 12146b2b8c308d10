/*
 * Turns a failed location task into a local broadcast on the location update service action, so
 * receivers in the same process learn of the error.
 */
package app.service.listeners;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.util.Objects;

public final class LocationErrorBroadcastListener implements OnFailureListener {
    public final LocationUpdateService service;

    public LocationErrorBroadcastListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public final void onFailure(Exception e) {
        LocationUpdateService service = this.service;
        Objects.requireNonNull(service);
        // The broadcast carries event 17, a fixed status code of -1, and the exception's message,
        // which may be null. The exception is not inspected for a status of its own.
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.albetia.smartbusroute4.services.broadcast.location_update_service")
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", 17)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_code", -1)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_stats_msg", e.getMessage())
        );
    }
}
