// Stand-in for the Google Maps SDK's Dot stroke pattern item (Google Play services is not on this
// machine).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0f);
    }
}
