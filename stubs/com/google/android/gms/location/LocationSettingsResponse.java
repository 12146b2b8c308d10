// Stand-in for Google Play services' LocationSettingsResponse (Play services is not on this
// machine): the settings allow the requests.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
