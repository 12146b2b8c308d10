/*
 * Immutable coordinate that clamps latitude to [-90, 90], wraps longitude into [-180, 180) and
 * rounds both to six decimals, and can travel through an Android Parcel. The no-argument
 * constructor gives a marker point that has INVALID_POINT on both axes and normalized false. The
 * double and E6 constructors both set normalized true. Parcel writing stores the two doubles as
 * one array and then the flag, and the Parcel constructor restores them as they are.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class LatLon implements Parcelable {

    /**
     * Integer.MAX_VALUE as a double lies far outside both coordinate ranges, so it cannot be
     * mistaken for a real position.
     */
    public static final double INVALID_POINT = Integer.MAX_VALUE;

    public final double latitude;
    public final double longitude;
    /**
     * Part of equals and hashCode, so a marker point and a normalized point never compare equal.
     */
    public final boolean normalized;

    public LatLon() {
        latitude = INVALID_POINT;
        longitude = INVALID_POINT;
        normalized = false;
    }

    /**
     * Takes millionths of a degree, so 52520008 becomes 52.520008 and then goes through the same
     * clamping and rounding as any double.
     */
    public LatLon(final int latitudeE6, final int longitudeE6) {
        this(((long) latitudeE6) / 1e6, ((long) longitudeE6) / 1e6);
    }

    public LatLon(final double latitude, final double longitude) {
        // Clamps first, then rounds to six decimals, so 95.0 becomes 90.0 and 12.3456789 becomes
        // 12.345679.
        this.latitude = Long.valueOf(Math.round(1e6 * Math.max(-90.0, Math.min(latitude, 90.0)))).doubleValue() / 1e6;

        // Java's % keeps the sign of the dividend, so 540 gives 180 and -190 stays -190; the
        // branches below then map these to -180 and 170.
        double lng = longitude % 360.0;
        // Maps 180 to -180 so the antimeridian has a single form; 200 takes the next branch and
        // becomes -160.
        if (lng == 180.0) {
            lng = -180.0;
        } else if (lng > 180.0) {
            lng -= 360.0;
        } else if (lng < -180.0) {
            lng += 360.0;
        }
        this.longitude = Long.valueOf(Math.round(1e6 * lng)).doubleValue() / 1e6;

        normalized = true;
    }

    /**
     * Only the decimal separator follows the locale; the comma between the two values is fixed.
     */
    public String toCompactString(final Locale locale) {
        return String.format(locale, "%.4f,%.4f", latitude, longitude);
    }

    public String toPreciseString(final Locale locale) {
        return String.format(locale, "%.6f,%.6f", latitude, longitude);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (null == object || LatLon.class != object.getClass()) return false;

        final LatLon latLon = (LatLon) object;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the doubleToLongBits hashing below.
        if (Double.compare(latLon.latitude, latitude) != 0) return false;
        if (Double.compare(latLon.longitude, longitude) != 0) return false;
        return normalized == latLon.normalized;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (normalized ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Always Locale.US with six decimals, the "lat,lon" form that LatLonBounds.parse reads
        // back.
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, int flags) {
        // The order here must match the reads in the Parcel constructor.
        parcel.writeDoubleArray(new double[]{latitude, longitude});
        parcel.writeInt(normalized ? 1 : 0);
    }

    public LatLon(final Parcel parcel) {
        double[] doubles = new double[2];
        // The array passed in must have the same length as the one written, two.
        parcel.readDoubleArray(doubles);
        // Values are assigned directly with no clamping or rounding; normalized keeps whatever
        // flag was written.
        latitude = doubles[0];
        longitude = doubles[1];
        normalized = 0 != parcel.readInt();
    }

    public static final Creator<LatLon> CREATOR = new Creator<LatLon>() {
        public LatLon createFromParcel(final Parcel parcel) {
            return new LatLon(parcel);
        }

        public LatLon[] newArray(final int size) {
            return new LatLon[size];
        }
    };
}
