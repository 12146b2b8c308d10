// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (Google Play services is not on this
// machine).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, null);
    }

    /** An image file by its absolute path. */
    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(null, absolutePath);
    }
}
