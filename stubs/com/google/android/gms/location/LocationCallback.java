// Stand-in for Google Play services' fused-location LocationCallback (Play services is not on
// this machine).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
