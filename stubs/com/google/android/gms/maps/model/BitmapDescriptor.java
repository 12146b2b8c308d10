// Stand-in for the Google Maps SDK's BitmapDescriptor (Google Play services is not on this
// machine): the image a marker or overlay is given, held as given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;
    public final String path;

    BitmapDescriptor(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }
}
