// Stand-in for the Google Maps SDK's PatternItem (Google Play services is not on this machine):
// one element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
