/*
 * Immutable set of optional facts about a point of interest: flags, counts, timestamps, a text
 * field, four prices and a survey state, where null means unknown. The Builder holds mutable
 * public fields, all null at the start, and build copies them into the constructor in one call.
 * equals and hashCode cover all sixteen fields and accept null. Parcel writing encodes null as -1
 * in a fixed field order that the Parcel constructor reads back in the same order.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

@SuppressWarnings("unused")
public final class PoiAmenities implements Parcelable {

    /**
     * These Booleans are three-state: null, true or false, and the parcel form keeps all three.
     */
    public final Boolean hasWifi;
    public final Boolean hasTSE;
    public final Boolean hasTruckScales;
    public final Boolean hasTruckRepairs;
    public final Boolean hasTruckWash;

    /**
     * A -1 in any of these counts cannot be told apart from null after a parcel round trip and
     * comes back as null.
     */
    public final Integer showerStalls;
    public final Integer parkingSpaces;
    public final Integer parkingSpacesAvailable;
    public final Long parkingSpacesTimestamp;

    /**
     * The text is passed through as a single string; null is kept as null.
     */
    public final String restaurants;

    public final Double gasPriceUnleaded;
    public final Double gasPriceMidgrade;
    public final Double gasPricePremium;
    public final Double gasPriceDiesel;

    /**
     * An Integer rather than a Boolean, so any int value except -1 survives a parcel round trip.
     */
    public final Integer surveyIsOpen;
    public final Long surveyTimestamp;

    /**
     * References are stored as given, with no range or null checks.
     */
    public PoiAmenities(final Boolean hasWifi, final Boolean hasTSE, final Boolean hasTruckScales,
                        final Boolean hasTruckRepairs, final Boolean hasTruckWash,
                        final Integer showerStalls,
                        final Integer parkingSpaces, final Integer parkingSpacesAvailable,
                        final Long parkingSpacesTimestamp, final String restaurants,
                        final Double gasPriceUnleaded, final Double gasPriceMidgrade,
                        final Double gasPricePremium, final Double gasPriceDiesel,
                        final Integer surveyIsOpen, final Long surveyTimestamp) {
        this.hasWifi = hasWifi;
        this.hasTSE = hasTSE;
        this.hasTruckScales = hasTruckScales;
        this.hasTruckRepairs = hasTruckRepairs;
        this.hasTruckWash = hasTruckWash;
        this.showerStalls = showerStalls;
        this.parkingSpaces = parkingSpaces;
        this.parkingSpacesAvailable = parkingSpacesAvailable;
        this.parkingSpacesTimestamp = parkingSpacesTimestamp;
        this.restaurants = restaurants;
        this.gasPriceUnleaded = gasPriceUnleaded;
        this.gasPriceMidgrade = gasPriceMidgrade;
        this.gasPricePremium = gasPricePremium;
        this.gasPriceDiesel = gasPriceDiesel;
        this.surveyIsOpen = surveyIsOpen;
        this.surveyTimestamp = surveyTimestamp;
    }

    /**
     * True only when both survey fields are null; if either one is set, the result is false.
     */
    public boolean hasNoSurvey() {
        return null == surveyIsOpen && null == surveyTimestamp;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Exact class match; the class is final, so no subclass can be involved.
        if (null == o || PoiAmenities.class != o.getClass()) return false;

        final PoiAmenities that = (PoiAmenities) o;

        // Objects.equals accepts null on either side; the Double fields use Double.equals, so NaN
        // equals NaN and 0.0 differs from -0.0.
        if (!Objects.equals(hasWifi, that.hasWifi)) return false;
        if (!Objects.equals(hasTSE, that.hasTSE)) return false;
        if (!Objects.equals(hasTruckScales, that.hasTruckScales)) return false;
        if (!Objects.equals(hasTruckRepairs, that.hasTruckRepairs)) return false;
        if (!Objects.equals(hasTruckWash, that.hasTruckWash)) return false;
        if (!Objects.equals(showerStalls, that.showerStalls)) return false;
        if (!Objects.equals(parkingSpaces, that.parkingSpaces)) return false;
        if (!Objects.equals(parkingSpacesAvailable, that.parkingSpacesAvailable))
            return false;
        if (!Objects.equals(parkingSpacesTimestamp, that.parkingSpacesTimestamp))
            return false;
        if (!Objects.equals(restaurants, that.restaurants)) return false;
        if (!Objects.equals(gasPriceUnleaded, that.gasPriceUnleaded)) return false;
        if (!Objects.equals(gasPriceMidgrade, that.gasPriceMidgrade)) return false;
        if (!Objects.equals(gasPricePremium, that.gasPricePremium)) return false;
        if (!Objects.equals(gasPriceDiesel, that.gasPriceDiesel)) return false;
        if (!Objects.equals(surveyIsOpen, that.surveyIsOpen)) return false;
        return Objects.equals(surveyTimestamp, that.surveyTimestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields in the same order that equals compares them, folding in 0 for
        // null, so equal objects hash alike.
        int result = null != hasWifi ? hasWifi.hashCode() : 0;
        result = 31 * result + (null != hasTSE ? hasTSE.hashCode() : 0);
        result = 31 * result + (null != hasTruckScales ? hasTruckScales.hashCode() : 0);
        result = 31 * result + (null != hasTruckRepairs ? hasTruckRepairs.hashCode() : 0);
        result = 31 * result + (null != hasTruckWash ? hasTruckWash.hashCode() : 0);
        result = 31 * result + (null != showerStalls ? showerStalls.hashCode() : 0);
        result = 31 * result + (null != parkingSpaces ? parkingSpaces.hashCode() : 0);
        result =
                31 * result + (null != parkingSpacesAvailable ? parkingSpacesAvailable.hashCode() : 0);
        result =
                31 * result + (null != parkingSpacesTimestamp ? parkingSpacesTimestamp.hashCode() : 0);
        result = 31 * result + (null != restaurants ? restaurants.hashCode() : 0);
        result = 31 * result + (null != gasPriceUnleaded ? gasPriceUnleaded.hashCode() : 0);
        result = 31 * result + (null != gasPriceMidgrade ? gasPriceMidgrade.hashCode() : 0);
        result = 31 * result + (null != gasPricePremium ? gasPricePremium.hashCode() : 0);
        result = 31 * result + (null != gasPriceDiesel ? gasPriceDiesel.hashCode() : 0);
        result = 31 * result + (null != surveyIsOpen ? surveyIsOpen.hashCode() : 0);
        result = 31 * result + (null != surveyTimestamp ? surveyTimestamp.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only restaurants is wrapped in quotes; a null field prints as the word null.
        return "PoiAmenities{" +
                "hasWifi=" + hasWifi +
                ", hasTSE=" + hasTSE +
                ", hasTruckScales=" + hasTruckScales +
                ", hasTruckRepairs=" + hasTruckRepairs +
                ", hasTruckWash=" + hasTruckWash +
                ", showerStalls=" + showerStalls +
                ", parkingSpaces=" + parkingSpaces +
                ", parkingSpacesAvailable=" + parkingSpacesAvailable +
                ", parkingSpacesTimestamp=" + parkingSpacesTimestamp +
                ", restaurants='" + restaurants + '\'' +
                ", gasPriceUnleaded=" + gasPriceUnleaded +
                ", gasPriceMidgrade=" + gasPriceMidgrade +
                ", gasPricePremium=" + gasPricePremium +
                ", gasPriceDiesel=" + gasPriceDiesel +
                ", surveyIsOpen=" + surveyIsOpen +
                ", surveyTimestamp=" + surveyTimestamp +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The nested ternary maps null to -1, true to 1 and false to 0.
        parcel.writeInt(null == hasWifi ? -1 : hasWifi ? 1 : 0);
        parcel.writeInt(null == hasTSE ? -1 : hasTSE ? 1 : 0);
        parcel.writeInt(null == hasTruckScales ? -1 : hasTruckScales ? 1 : 0);
        parcel.writeInt(null == hasTruckRepairs ? -1 : hasTruckRepairs ? 1 : 0);
        parcel.writeInt(null == hasTruckWash ? -1 : hasTruckWash ? 1 : 0);

        // The -1 sentinel shares the int range with real values, so a count of -1 is written the
        // same way as null.
        parcel.writeInt(null == showerStalls ? -1 : showerStalls);
        parcel.writeInt(null == parkingSpaces ? -1 : parkingSpaces);
        parcel.writeInt(null == parkingSpacesAvailable ? -1 : parkingSpacesAvailable);
        // Longs use the same -1 sentinel, written with writeLong, and must be read with readLong.
        parcel.writeLong(null == parkingSpacesTimestamp ? -1 : parkingSpacesTimestamp);

        // writeString carries null itself, so no sentinel is needed here.
        parcel.writeString(restaurants);

        // Null is written as exactly -1.0, which the reader's d == -1 test matches exactly; a real
        // price of -1.0 also reads back as null.
        parcel.writeDouble(null == gasPriceUnleaded ? -1 : gasPriceUnleaded);
        parcel.writeDouble(null == gasPriceMidgrade ? -1 : gasPriceMidgrade);
        parcel.writeDouble(null == gasPricePremium ? -1 : gasPricePremium);
        parcel.writeDouble(null == gasPriceDiesel ? -1 : gasPriceDiesel);

        // Last two values; they must stay last to match the read order.
        parcel.writeInt(null == surveyIsOpen ? -1 : surveyIsOpen);
        parcel.writeLong(null == surveyTimestamp ? -1 : surveyTimestamp);
    }

    /**
     * Reads must follow the write order and types exactly; adding a field on one side only shifts
     * every later read.
     */
    public PoiAmenities(final Parcel parcel) {
        int n;
        n = parcel.readInt();
        // Any value other than -1 and 0 reads as true, not only 1.
        hasWifi = n == -1 ? null : n != 0;

        n = parcel.readInt();
        hasTSE = n == -1 ? null : n != 0;

        n = parcel.readInt();
        hasTruckScales = n == -1 ? null : n != 0;

        n = parcel.readInt();
        hasTruckRepairs = n == -1 ? null : n != 0;

        n = parcel.readInt();
        hasTruckWash = n == -1 ? null : n != 0;


        n = parcel.readInt();
        showerStalls = n == -1 ? null : n;

        n = parcel.readInt();
        parkingSpaces = n == -1 ? null : n;

        n = parcel.readInt();
        parkingSpacesAvailable = n == -1 ? null : n;

        // l is reused for the second timestamp further down.
        long l = parcel.readLong();
        parkingSpacesTimestamp = l == -1 ? null : l;


        // readString returns null when null was written.
        restaurants = parcel.readString();


        double d = parcel.readDouble();
        gasPriceUnleaded = d == -1 ? null : d;

        d = parcel.readDouble();
        gasPriceMidgrade = d == -1 ? null : d;

        d = parcel.readDouble();
        gasPricePremium = d == -1 ? null : d;

        d = parcel.readDouble();
        gasPriceDiesel = d == -1 ? null : d;


        // Read after the four doubles, matching their place in writeToParcel.
        n = parcel.readInt();
        surveyIsOpen = n == -1 ? null : n;

        l = parcel.readLong();
        surveyTimestamp = l == -1 ? null : l;
    }

    /**
     * Creates instances through the Parcel constructor, so field order there decides what each
     * value becomes.
     */
    public static final Creator<PoiAmenities> CREATOR = new Creator<PoiAmenities>() {
        @Override
        public PoiAmenities createFromParcel(final Parcel source) {
            return new PoiAmenities(source);
        }

        @Override
        public PoiAmenities[] newArray(final int size) {
            return new PoiAmenities[size];
        }
    };

    /**
     * The fields can be changed freely before build; each build reads their current values, so
     * later changes do not reach an object already built.
     */
    public final static class Builder {
        public Boolean hasWifi = null;
        public Boolean hasTSE = null;
        public Boolean hasTruckScales = null;
        public Boolean hasTruckRepairs = null;
        public Boolean hasTruckWash = null;

        public Integer showerStalls = null;
        public Integer parkingSpaces = null;
        public Integer parkingSpacesAvailable = null;
        public Long parkingSpacesTimestamp = null;

        public String restaurants = null;

        public Double gasPriceUnleaded = null;
        public Double gasPriceMidgrade = null;
        public Double gasPricePremium = null;
        public Double gasPriceDiesel = null;

        public Integer surveyIsOpen = null;
        public Long surveyTimestamp = null;

        public Builder() {
        }

        /**
         * Performs no checks; an untouched builder gives an all-null instance, for which
         * hasNoSurvey returns true.
         */
        public PoiAmenities build() {
            return new PoiAmenities(
                    hasWifi,
                    hasTSE,
                    hasTruckScales,
                    hasTruckRepairs,
                    hasTruckWash,
                    showerStalls,
                    parkingSpaces,
                    parkingSpacesAvailable,
                    parkingSpacesTimestamp,
                    restaurants,
                    gasPriceUnleaded,
                    gasPriceMidgrade,
                    gasPricePremium,
                    gasPriceDiesel,
                    surveyIsOpen,
                    surveyTimestamp
            );
        }
    }
}
