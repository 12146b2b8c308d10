// Stand-in for Google Play services' location SettingsClient (Play services is not on this
// machine): the settings allow location when LocationManager has an enabled provider other than
// the passive one. Otherwise the check fails with SETTINGS_CHANGE_UNAVAILABLE: there is no Play
// services dialog here to turn location on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // Requests are ignored here; the real check weighs each request's priority.
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return Tasks.forResult(new LocationSettingsResponse());
            }
        }
        return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                "Location is off and cannot be turned on from here.")));
    }
}
