/*
 * Holds one immutable record: start and end timestamps, region, country, an optional type code and
 * a distance. Instances are assembled in a mutable Builder and passed between components as a
 * Parcelable. Both constructors are private, so Builder.build and unparcelling are the only ways
 * to create one, and build refuses missing timestamps. writeToParcel and the Parcel constructor
 * must keep the same field order, with a flag byte ahead of the nullable type.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class EldStatusInfo implements Parcelable {
    /**
     * Status codes from -1 to 4. Nothing in this class checks the type field against them, so any
     * Integer or null is accepted.
     */
    public static final int ELD_STATUS_DISABLED = -1;
    public static final int ELD_STATUS_OFF_DUTY = 0;
    public static final int ELD_STATUS_SLEEPER_BERTH = 1;
    public static final int ELD_STATUS_DRIVING = 2;
    public static final int ELD_STATUS_ON_DUTY = 3;
    public static final int ELD_STATUS_TIMER = 4;

    @SuppressWarnings("unused")
    public static final class Builder {
        /**
         * The timestamps start as null so that build can tell an unset value from 0. The other
         * fields may stay unset: region, country and type stay null, and dist defaults to 0.0.
         */
        public Long timestampStart = null;
        public Long timestampEnd = null;
        public String region;
        public String country;
        public Integer type;
        public double dist;

        public EldStatusInfo build() {
            if ((timestampStart == null) || (timestampEnd == null)) {
                throw new IllegalArgumentException("timestamp(s) not set");
            }
            return new EldStatusInfo(timestampStart, timestampEnd, region, country, type, dist);
        }
    }

    public final long timestampStart;
    public final long timestampEnd;
    public final String region;
    public final String country;
    public final Integer type;
    public final double dist;

    private EldStatusInfo(long timestampStart, long timestampEnd, String region, String country, Integer type,
                          double dist) {
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.region = region;
        this.country = country;
        this.type = type;
        this.dist = dist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EldStatusInfo that = (EldStatusInfo) o;

        if (timestampStart != that.timestampStart) return false;
        if (timestampEnd != that.timestampEnd) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits hash below, so equal objects hash alike.
        if (Double.compare(that.dist, dist) != 0) return false;
        if (!Objects.equals(region, that.region)) return false;
        if (!Objects.equals(country, that.country)) return false;
        return Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each long is folded into an int by XORing its high and low halves, the same result
        // Long.hashCode gives.
        result = (int) (timestampStart ^ (timestampStart >>> 32));
        result = 31 * result + (int) (timestampEnd ^ (timestampEnd >>> 32));
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        temp = Double.doubleToLongBits(dist);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "EldStatusInfo{" +
                "timestamp_start=" + timestampStart +
                ", timestamp_end=" + timestampEnd +
                ", region='" + region + '\'' +
                ", country='" + country + '\'' +
                ", type=" + type +
                ", dist=" + dist +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestampStart);
        dest.writeLong(this.timestampEnd);
        // writeString accepts null and readString returns it, so region and country need no flag
        // byte.
        dest.writeString(this.region);
        dest.writeString(this.country);
        // Flag byte 0 marks a null type and 1 a present one, since writeInt cannot carry null. The
        // Parcel constructor reads the same flag before deciding whether to read the int.
        if (this.type == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.type);
        }
        dest.writeDouble(this.dist);
    }

    private EldStatusInfo(Parcel in) {
        this.timestampStart = in.readLong();
        this.timestampEnd = in.readLong();
        this.region = in.readString();
        this.country = in.readString();
        if (in.readByte() == 0) {
            this.type = null;
        } else {
            this.type = in.readInt();
        }
        this.dist = in.readDouble();
    }

    public static final Parcelable.Creator<EldStatusInfo> CREATOR = new Parcelable.Creator<EldStatusInfo>() {
        @Override
        public EldStatusInfo createFromParcel(Parcel source) {
            return new EldStatusInfo(source);
        }

        @Override
        public EldStatusInfo[] newArray(int size) {
            return new EldStatusInfo[size];
        }
    };
}
