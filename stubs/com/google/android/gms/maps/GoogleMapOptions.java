// Stand-in for the Google Maps SDK's GoogleMapOptions (Google Play services is not on this
// machine): the options a map fragment is given, held as set.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only these eight switches are kept, each preset to a value, unlike the Maps SDK's
 * GoogleMapOptions, which also takes map type, camera and more, and whose getters give null for an
 * option never set.
 */
public final class GoogleMapOptions implements Parcelable {
    // compass, rotate, scroll, tilt, view lifecycle, z on top, zoom controls, zoom gestures
    private final boolean[] flags = {true, true, true, true, false, false, true, true};

    public GoogleMapOptions() {
    }

    private GoogleMapOptions set(int index, boolean value) {
        flags[index] = value;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return set(0, enabled);
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return set(1, enabled);
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        return set(2, enabled);
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return set(3, enabled);
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        return set(4, useViewLifecycle);
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        return set(5, zOrderOnTop);
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return set(6, enabled);
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return set(7, enabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(this.flags);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            in.readBooleanArray(options.flags);
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
