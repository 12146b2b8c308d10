// Stand-in for the Google Maps SDK's Dash stroke pattern item (Google Play services is not on this
// machine): its length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    /**
     * A negative length is kept as given here; the SDK clamps it to zero.
     */
    public Dash(float length) {
        super(length);
    }
}
