/*
 * Vehicle variant whose getUnitSystem reports 1; its constructors pass everything straight to
 * Vehicle. Its Builder can start empty, from a numeric preset code that fills the dimension
 * fields, from an existing MetricVehicle, or from a JSON object that must carry unit system 1 and
 * then gets missing weights filled by trailer count. build calls validate() before constructing
 * and puts 0 in place of absent second and third weights.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricVehicle extends Vehicle {

    public MetricVehicle(
            final int height,
            final int load,
            final int width,
            final int grossWeight,
            final int grossWeight2,
            final int grossWeight3,
            final int axleCount,
            final int trailerCount,
            final int hazmatClass,
            final boolean have5thWheel
    ) {
        super(
                height,
                load,
                width,
                grossWeight,
                grossWeight2,
                grossWeight3,
                axleCount,
                trailerCount,
                hazmatClass,
                have5thWheel
        );
    }

    @Override
    public int getUnitSystem() {
        // The JSON builder accepts only objects whose "unitSystem" parses to this same value.
        return 1;
    }

    /**
     * CREATOR calls this constructor so that unparcelling yields a MetricVehicle rather than the
     * base type.
     */
    public MetricVehicle(final Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<MetricVehicle> CREATOR = new Parcelable.Creator<MetricVehicle>() {
        public MetricVehicle createFromParcel(final Parcel parcel) {
            return new MetricVehicle(parcel);
        }

        public MetricVehicle[] newArray(final int size) {
            return new MetricVehicle[size];
        }
    };

    @SuppressWarnings("unused")
    public final static class Builder extends Vehicle.Builder {

        public Builder() {
        }

        /**
         * super(defaultVehicle) runs first, then the switch overwrites the fields for each code.
         * Only the eight codes 0, 16, 33, 49, 18, 19, 20 and 21 are accepted; every other code
         * throws.
         */
        public Builder(final int defaultVehicle) {
            super(defaultVehicle);

            // Preset dimensions for the known default vehicle types
            switch (defaultVehicle) {
                case 0:
                case 16:
                    // A chained assignment that sets all four fields to 0.
                    grossWeight = width = load = height = 0;
                    axleCount = 2;
                    trailerCount = 0;
                    hazMatClass = 0;
                    have5thWheel = false;
                    break;
                case 33:
                    height = 380;
                    load = 750;
                    width = 255;
                    grossWeight = 13500;
                    axleCount = 2;
                    trailerCount = 0;
                    hazMatClass = 2;
                    have5thWheel = false;
                    break;
                case 49:
                    height = 360;
                    load = 1380;
                    width = 260;
                    grossWeight = 24500;
                    axleCount = 3;
                    trailerCount = 0;
                    hazMatClass = 0;
                    have5thWheel = false;
                    break;
                case 18:
                    height = 415;
                    load = 2300;
                    width = 260;
                    grossWeight = 39500;
                    axleCount = 5;
                    trailerCount = 1;
                    hazMatClass = 0;
                    have5thWheel = true;
                    break;
                case 19:
                    height = 300;
                    load = 1650;
                    width = 255;
                    grossWeight = 44000;
                    axleCount = 6;
                    trailerCount = 1;
                    hazMatClass = 0;
                    have5thWheel = true;
                    break;
                case 20:
                    height = 400;
                    load = 1875;
                    width = 255;
                    grossWeight = 40000;
                    axleCount = 5;
                    trailerCount = 1;
                    hazMatClass = 0;
                    have5thWheel = true;
                    break;
                case 21:
                    height = 430;
                    load = 1900;
                    width = 250;
                    grossWeight = 42500;
                    axleCount = 5;
                    trailerCount = 1;
                    hazMatClass = 0;
                    have5thWheel = true;
                    break;
                // These three codes are rejected with a message that names another class, while
                // the default branch rejects any code not listed.
                case 17:
                case 32:
                case 48:
                    throw new IllegalArgumentException("use class SAEVehicle instead");
                default:
                    throw new IllegalArgumentException("unknown default_type");
            }
        }

        public Builder(final MetricVehicle vehicle) {
            super(vehicle);
        }

        /**
         * super(vehicle) reads the JSON first, so any JSONException it raises comes before the
         * unit-system check.
         */
        public Builder(final JSONObject vehicle) throws JSONException {
            super(vehicle);

            try {
                // Android's getString turns a numeric value into its text, so 1 and "1" both pass.
                // A missing key, another number or non-numeric text all end in the same
                // IllegalArgumentException.
                if (!vehicle.has("unitSystem") || Integer.parseInt(vehicle.getString("unitSystem")) != 1) {
                    throw new IllegalArgumentException("wrong unit system");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("wrong unit system");
            }

            // Fill in missing default weights depending on the trailer count
            if (null != trailerCount) {
                if (trailerCount < 0) trailerCount = 0;
                // Only missing weights are filled. With three or more trailers and no weights,
                // grossWeight2 and grossWeight3 become 15400 while grossWeight is left as it was;
                // a single trailer fills only grossWeight.
                switch (trailerCount) {
                    case 0:
                        break;
                    case 1:
                        if (null == grossWeight) grossWeight = 39500;
                        break;
                    case 2:
                        if (null == grossWeight2) grossWeight2 = 15400;
                        break;
                    default:
                        if (null == grossWeight2) grossWeight2 = 15400;
                        if (null == grossWeight3) grossWeight3 = 15400;
                }
            }
        }

        @Override
        public MetricVehicle build() {
            // validate() runs before any field is read. The trailer count and first weight are
            // then unboxed into int parameters as they stand, while the two extra weights default
            // to 0.
            validate();

            return new MetricVehicle(
                    height,
                    load,
                    width,
                    grossWeight,
                    null == grossWeight2 ? 0 : grossWeight2,
                    null == grossWeight3 ? 0 : grossWeight3,
                    axleCount,
                    trailerCount,
                    hazMatClass,
                    have5thWheel
            );
        }
    }
}
