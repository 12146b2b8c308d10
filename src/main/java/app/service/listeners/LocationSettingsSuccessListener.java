/*
 * Once the location-settings check succeeds, this starts location updates on the service with the
 * request that was checked. The settings response itself is not read.
 */
package app.service.listeners;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class LocationSettingsSuccessListener implements OnSuccessListener {
    public final LocationUpdateService service;
    public final LocationRequest locationRequest;

    public LocationSettingsSuccessListener(LocationUpdateService service, LocationRequest locationRequest) {
        this.service = service;
        this.locationRequest = locationRequest;
    }

    @Override
    public final void onSuccess(Object o) {
        LocationUpdateService service = this.service;
        LocationRequest locationRequest = this.locationRequest;
        LocationSettingsResponse locationSettingsResponse = (LocationSettingsResponse) o;
        // The same request object given to the constructor is used, so updates run with exactly
        // the settings that passed the check.
        service.requestUpdates(locationRequest);
    }
}
