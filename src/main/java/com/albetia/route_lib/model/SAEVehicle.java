/*
 * Defines a Vehicle subclass whose getUnitSystem() reports 2 and whose dimensions are stored and
 * parcelled by Vehicle. Its Builder can start empty, from an existing vehicle, from JSON, or from
 * a preset code. The JSON path rejects any unitSystem other than 2 and fills missing weights based
 * on trailerCount. The preset path either fills every field or throws. build() runs Vehicle's
 * validate() before constructing, and maps unset extra weights to 0.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SAEVehicle extends Vehicle {
    private SAEVehicle(final int height,
                       final int load,
                       final int width,
                       final int grossWeight,
                       final int grossWeight2,
                       final int grossWeight3,
                       final int axleCount,
                       final int trailerCount,
                       final int hazMatClass,
                       final boolean have5thWheel) {
        super(height, load, width, grossWeight, grossWeight2, grossWeight3, axleCount, trailerCount, hazMatClass, have5thWheel);
    }

    /**
     * Delegates all reading to Vehicle, so the parcel layout is defined there; CREATOR below makes
     * this class rebuildable from a Parcel.
     */
    private SAEVehicle(final Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<SAEVehicle> CREATOR = new Parcelable.Creator<SAEVehicle>() {
        @Override
        public SAEVehicle createFromParcel(final Parcel source) {
            return new SAEVehicle(source);
        }

        @Override
        public SAEVehicle[] newArray(final int size) {
            return new SAEVehicle[size];
        }
    };

    @Override
    public int getUnitSystem() {
        // The JSON Builder accepts only this same value in its unitSystem key.
        return 2;
    }

    public static final class Builder extends Vehicle.Builder {
        public Builder() {
        }

        @Override
        public SAEVehicle build() {
            // validate() runs before the nulls are replaced, and only grossWeight2 and
            // grossWeight3 get a 0 fallback here.
            validate();
            return new SAEVehicle(height, load, width, grossWeight,
                    grossWeight2 == null ? 0 : grossWeight2,
                    grossWeight3 == null ? 0 : grossWeight3,
                    axleCount, trailerCount, hazMatClass, have5thWheel);
        }

        public Builder(final SAEVehicle vehicle) {
            super(vehicle);
        }

        public Builder(final JSONObject object) throws JSONException {
            super(object);
            try {
                // A missing key, text that is not an integer, or any value other than 2 all end as
                // IllegalArgumentException; NumberFormatException is rethrown as that type.
                if (!object.has("unitSystem") || Integer.parseInt(object.getString("unitSystem")) != 2) {
                    throw new IllegalArgumentException("wrong unit system");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("wrong unit system");
            }
            if (trailerCount != null) {
                // A negative count is clamped, so for example -1 becomes 0 and no weights are
                // filled in.
                if (trailerCount < 0) {
                    trailerCount = 0;
                }
                // fill in missing weights according to the number of trailers
                switch (trailerCount) {
                    case 0:
                        break;
                    // Each case only fills fields that are still null, so weights given in the
                    // JSON are kept.
                    case 1:
                        if (grossWeight == null) {
                            grossWeight = 80000;
                        }
                        break;
                    // With exactly two trailers grossWeight3 is left unset, and build() later
                    // turns it into 0.
                    case 2:
                        if (grossWeight2 == null) {
                            grossWeight2 = 34000;
                        }
                        break;
                    // Three or more trailers fill both grossWeight2 and grossWeight3 with 34000
                    // when missing.
                    default:
                        if (grossWeight2 == null) {
                            grossWeight2 = 34000;
                        }
                        if (grossWeight3 == null) {
                            grossWeight3 = 34000;
                        }
                        break;
                }
            }
        }

        /**
         * Vehicle's constructor runs first with the same code, and this switch then overwrites the
         * fields for the codes it knows.
         */
        public Builder(final int default_type) {
            super(default_type);
            switch (default_type) {
                // These five codes are refused with a message pointing to MetricVehicle.
                case 18:
                case 20:
                case 21:
                case 33:
                case 49:
                    throw new IllegalArgumentException("use class MetricVehicle instead");
                case 17:
                    height = 162;
                    load = 636;
                    width = 102;
                    grossWeight = 80000;
                    axleCount = 5;
                    trailerCount = 1;
                    hazMatClass = 0;
                    have5thWheel = true;
                    break;
                case 48:
                    height = 150;
                    load = 540;
                    width = 102;
                    grossWeight = 53000;
                    axleCount = 3;
                    trailerCount = 0;
                    hazMatClass = 0;
                    have5thWheel = false;
                    break;
                case 32:
                    height = 150;
                    load = 300;
                    width = 102;
                    grossWeight = 30000;
                    axleCount = 2;
                    trailerCount = 0;
                    hazMatClass = 2;
                    have5thWheel = false;
                    break;
                // Codes 0 and 16 give zero height, load, width and grossWeight with two axles and
                // no trailer.
                case 0:
                case 16:
                    height = 0;
                    load = 0;
                    width = 0;
                    grossWeight = 0;
                    axleCount = 2;
                    trailerCount = 0;
                    hazMatClass = 0;
                    have5thWheel = false;
                    break;
                // Any code not listed above, such as 1, throws, so a Builder is only created for
                // the listed codes.
                default:
                    throw new IllegalArgumentException("unknown default_type");
            }
        }
    }
}
