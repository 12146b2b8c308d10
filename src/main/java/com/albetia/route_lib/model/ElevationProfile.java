/*
 * Describes one point of an elevation profile: an optional placemark id, a LatLon position, the
 * distance from the start, an optional altitude and an optional region. All fields are immutable,
 * and the object can be transferred as a Parcelable. The nested Builder only gathers these values
 * in mutable fields and has no build method, so instances come from the two public constructors.
 * Parcel writing and reading follow the same order, with a flag byte before each nullable field.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public final class ElevationProfile implements Parcelable {

    @SuppressWarnings("unused")
    public static final class Builder {
        /**
         * placemarkId starts at -1 here, although the constructor itself accepts null; the other
         * Builder fields default to null or 0.0.
         */
        public Integer placemarkId = -1;
        public LatLon position;
        public double distFromStart;
        public Double altitude;
        public String region;
    }

    public final Integer placemarkId;
    public final LatLon position;
    public final double distFromStart;
    public final Double altitude;
    public final String region;

    public ElevationProfile(Integer placemarkId, LatLon position, double distFromStart, Double altitude,
                             String region) {
        this.placemarkId = placemarkId;
        this.position = position;
        this.distFromStart = distFromStart;
        this.altitude = altitude;
        this.region = region;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElevationProfile that = (ElevationProfile) o;

        if (Double.compare(that.distFromStart, distFromStart) != 0) return false;
        // position is compared by LatLon.equals, while placemarkId, altitude and region count two
        // nulls as equal.
        if (placemarkId != null ? !placemarkId.equals(that.placemarkId) : that.placemarkId != null)
            return false;
        if (!position.equals(that.position)) return false;
        if (altitude != null ? !altitude.equals(that.altitude) : that.altitude != null)
            return false;
        return region != null ? region.equals(that.region) : that.region == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = placemarkId != null ? placemarkId.hashCode() : 0;
        result = 31 * result + position.hashCode();
        // distFromStart is hashed from its bit pattern, consistent with Double.compare in equals.
        // altitude uses Double.hashCode, consistent with Double.equals.
        temp = Double.doubleToLongBits(distFromStart);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (altitude != null ? altitude.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ElevationProfile{" +
                "placemarkId=" + placemarkId +
                ", position=" + position +
                ", distFromStart=" + distFromStart +
                ", altitude=" + altitude +
                ", region='" + region + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable field gets a flag byte (0 for null, 1 for present) that tells the reader
        // whether a value follows. Any change in this order that is not mirrored in the Parcel
        // constructor shifts every later read.
        if (this.placemarkId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.placemarkId);
        }
        // writeParcelable records the class name with the data, which lets the constructor
        // recreate the position using LatLon's class loader.
        dest.writeParcelable(this.position, flags);
        dest.writeDouble(this.distFromStart);
        if (this.altitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.altitude);
        }
        if (this.region == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(this.region);
        }
    }

    /**
     * Public, so callers can unparcel directly as well as through CREATOR. It must read the fields
     * in exactly the order writeToParcel writes them, checking each flag byte before a nullable
     * value.
     */
    public ElevationProfile(Parcel in) {
        if (in.readByte() == 0) {
            this.placemarkId = null;
        } else {
            this.placemarkId = in.readInt();
        }
        this.position = in.readParcelable(LatLon.class.getClassLoader());
        this.distFromStart = in.readDouble();
        if (in.readByte() == 0) {
            this.altitude = null;
        } else {
            this.altitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.region = null;
        } else {
            this.region = in.readString();
        }
    }

    public static final Parcelable.Creator<ElevationProfile> CREATOR = new Parcelable.Creator<ElevationProfile>() {
        @Override
        public ElevationProfile createFromParcel(Parcel source) {
            return new ElevationProfile(source);
        }

        @Override
        public ElevationProfile[] newArray(int size) {
            return new ElevationProfile[size];
        }
    };
}
