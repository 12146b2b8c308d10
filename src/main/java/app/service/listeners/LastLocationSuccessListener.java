/*
 * Passes a one-off location result to the service through the same method that handles regular
 * location updates.
 */
package app.service.listeners;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import java.util.Objects;

public final class LastLocationSuccessListener implements OnSuccessListener {
    public final LocationUpdateService service;

    public LastLocationSuccessListener(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(Object o) {
        LocationUpdateService service = this.service;
        Location location = (Location) o;
        Objects.requireNonNull(service);
        // A successful task can still carry no location; a null result is ignored rather than
        // passed on.
        if (location != null) service.onLocationChanged(location);
    }
}
