// Stand-in for the Google Maps SDK's Gap stroke pattern item (Google Play services is not on this
// machine): its length in pixels.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /**
     * A negative length is kept as given here; the SDK clamps it to zero.
     */
    public Gap(float length) {
        super(length);
    }
}
