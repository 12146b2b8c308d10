/*
 * Describes a vehicle as immutable ints: dimensions, three gross weights, axle and trailer counts
 * and hazardous-material class, plus a fifth-wheel flag. Subclasses supply the unit system through
 * getUnitSystem. Values are gathered in a Builder, from setters, another Vehicle, JSON or a
 * default-type code, and validate checks the required ones are set. fromJson picks the
 * MetricVehicle or SAEVehicle builder by unit system and createDefault picks one by default-type
 * code. toJson writes the fields back under matching keys, and parcelling packs all ten into one
 * int array.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.geo.math.GeoMath;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Vehicle implements Parcelable {
  /**
   * Hazardous-material classes 1 to 9, with 0 for none; the constructor clamps hazMatClass into
   * 0..9.
   */
  public static final int HAZMAT_NONE = 0;
  public static final int HAZMAT_CLASS1 = 1;
  public static final int HAZMAT_CLASS2 = 2;
  public static final int HAZMAT_CLASS3 = 3;
  public static final int HAZMAT_CLASS4 = 4;
  public static final int HAZMAT_CLASS5 = 5;
  public static final int HAZMAT_CLASS6 = 6;
  public static final int HAZMAT_CLASS7 = 7;
  public static final int HAZMAT_CLASS8 = 8;
  public static final int HAZMAT_CLASS9 = 9;
  /**
   * Codes accepted by createDefault, each selecting the SAEVehicle or the MetricVehicle builder
   * there.
   */
  public static final int DEFAULT_CAR = 0;
  public static final int DEFAULT_RV = 32;
  public static final int DEFAULT_RV_METRIC = 33;
  public static final int DEFAULT_BUS = 48;
  public static final int DEFAULT_BUS_METRIC = 49;
  public static final int DEFAULT_TRUCK_US = 17;
  public static final int DEFAULT_TRUCK_CANADA = 18;
  public static final int DEFAULT_TRUCK_UK = 19;
  public static final int DEFAULT_TRUCK_EUROPE = 20;
  public static final int DEFAULT_TRUCK_AUSTRALIA = 21;
  /**
   * Trailer counts, where 3 covers three or more; the constructor clamps trailerCount into 0..3.
   */
  public static final int TRAILERS_NONE = 0;
  public static final int TRAILERS_ONE = 1;
  public static final int TRAILERS_TWO = 2;
  public static final int TRAILERS_THREE_OR_MORE = 3;
  /**
   * Values of getUnitSystem and of the unitSystem key that fromJson reads.
   */
  public static final int TYPE_METRIC = 1;
  public static final int TYPE_SAE = 2;
  /**
   * Inclusive bounds the constructor clamps axleCount into.
   */
  public static final int AXLES_MIN = 2;
  public static final int AXLES_MAX = 33;

  /*
   * index 0: height
   * index 1: length
   * index 2: width
   * index 3: grossWeight
   * index 4: grossWeight2
   * index 5: grossWeight3
   * index 6: axleCount
   * index 7: trailerCount
   * index 8: hazMatClass
   */
  public final int height;
  public final int length;
  public final int width;
  public final int grossWeight;
  public final int grossWeight2;
  public final int grossWeight3;
  public final int axleCount;
  public final int trailerCount;
  public final int hazMatClass;
  /**
   * Parcelled as the tenth int, 1 for true, after the nine listed above.
   */
  public final boolean have5thWheel;

  /**
   * Clamps axleCount into AXLES_MIN..AXLES_MAX, trailerCount into 0..3 and hazMatClass into 0..9.
   * For example, trailerCount 5 is stored as 3 and axleCount 40 as 33.
   */
  public Vehicle(final int height,
          final int length,
          final int width,
          final int grossWeight,
          final int grossWeight2,
          final int grossWeight3,
          final int axleCount,
          final int trailerCount,
          final int hazMatClass,
          final boolean have5thWheel) {
    this.height = GeoMath.clamp(height, 0, height);
    this.length = GeoMath.clamp(length, 0, length);
    this.width = GeoMath.clamp(width, 0, width);
    this.grossWeight = GeoMath.clamp(grossWeight, 0, grossWeight);
    this.grossWeight2 = GeoMath.clamp(grossWeight2, 0, grossWeight2);
    this.grossWeight3 = GeoMath.clamp(grossWeight3, 0, grossWeight3);
    this.axleCount = GeoMath.clamp(axleCount, AXLES_MIN, AXLES_MAX);
    this.trailerCount = GeoMath.clamp(trailerCount, 0, 3);
    this.hazMatClass = GeoMath.clamp(hazMatClass, 0, 9);
    this.have5thWheel = have5thWheel;
  }

  /**
   * Returns a builder, not a Vehicle, so the caller still calls build. unitSystem is read with
   * getString and parsed, so both the number 1 and the string "1" select metric. A missing key, a
   * non-numeric value and an unknown code all end in the same IllegalArgumentException.
   */
  public static Vehicle.Builder fromJson(final JSONObject json) {
    try {
      final int unitType = Integer.parseInt(json.getString("unitSystem"));
      switch (unitType) {
      case TYPE_METRIC:
        return new MetricVehicle.Builder(json);
      case TYPE_SAE:
        return new SAEVehicle.Builder(json);
      default:
        throw new IllegalArgumentException("wrong unit system");
      }
    } catch (JSONException | NumberFormatException e) {
      throw new IllegalArgumentException("wrong unit system");
    }
  }

  /**
   * Writes numbers and a boolean under the keys Builder(JSONObject) reads back; the length field
   * goes under length, which that constructor stores in load.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put("unitSystem", getUnitSystem());
    json.put("height", height);
    json.put("length", length);
    json.put("width", width);
    json.put("grossWeight", grossWeight);
    json.put("grossWeight2", grossWeight2);
    json.put("grossWeight3", grossWeight3);
    json.put("axleCount", axleCount);
    json.put("trailerCount", trailerCount);
    json.put("hazMatClass", hazMatClass);
    json.put("have5thWheel", have5thWheel);
    return json;
  }

  public abstract int getUnitSystem();

  /**
   * Car, RV, bus and US truck codes go to the SAE builder. The metric RV and bus codes and the
   * Australia, Canada, UK and Europe truck codes go to the metric builder. For example, 48 gives
   * an SAE vehicle and 49 a metric one. Any other code throws IllegalArgumentException.
   */
  public static Vehicle createDefault(final int default_type) {
    switch (default_type) {
    case DEFAULT_CAR:
    case DEFAULT_RV:
    case DEFAULT_BUS:
    case DEFAULT_TRUCK_US:
      return new SAEVehicle.Builder(default_type).build();
    case DEFAULT_BUS_METRIC:
    case DEFAULT_RV_METRIC:
    case DEFAULT_TRUCK_AUSTRALIA:
    case DEFAULT_TRUCK_CANADA:
    case DEFAULT_TRUCK_EUROPE:
    case DEFAULT_TRUCK_UK:
      return new MetricVehicle.Builder(default_type).build();
    default:
      throw new IllegalArgumentException("unknown default_type");
    }
  }

  /**
   * Requires the exact same concrete class, so a metric vehicle and an SAE vehicle with the same
   * numbers never compare equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    final Vehicle vehicle = (Vehicle)other;

    return (getUnitSystem() == vehicle.getUnitSystem()) &&
           (height == vehicle.height) &&
           (length == vehicle.length) &&
           (width == vehicle.width) &&
           (grossWeight == vehicle.grossWeight) &&
           (grossWeight2 == vehicle.grossWeight2) &&
           (grossWeight3 == vehicle.grossWeight3) &&
           (axleCount == vehicle.axleCount) &&
           (trailerCount == vehicle.trailerCount) &&
           (hazMatClass == vehicle.hazMatClass) &&
           (have5thWheel == vehicle.have5thWheel);
  }

  @Override
  public int hashCode() {
    // Starts from the unit system and chains every field equals compares, the boolean as 1 or 0,
    // so equal vehicles hash alike.
    int result = getUnitSystem();
    result = 31 * result + height;
    result = 31 * result + length;
    result = 31 * result + width;
    result = 31 * result + grossWeight;
    result = 31 * result + grossWeight2;
    result = 31 * result + grossWeight3;
    result = 31 * result + axleCount;
    result = 31 * result + trailerCount;
    result = 31 * result + hazMatClass;
    result = 31 * result + (have5thWheel ? 1 : 0);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Packs all ten fields in the index order listed above the fields, with have5thWheel last. The
    // Parcel constructor reads positions in that order, so the two must change together.
    dest.writeIntArray(new int[] {height,
                                  length,
                                  width,
                                  grossWeight,
                                  grossWeight2,
                                  grossWeight3,
                                  axleCount,
                                  trailerCount,
                                  hazMatClass,
                                  have5thWheel?1:0});
  }

  /**
   * readIntArray needs the target length to match the ten ints written. Values are taken as
   * written without clamping, and only 1 becomes true for have5thWheel.
   */
  public Vehicle(final Parcel in) {
    final int[] ints = new int[10];
    in.readIntArray(ints);
    this.height = ints[0];
    this.length = ints[1];
    this.width = ints[2];
    this.grossWeight = ints[3];
    this.grossWeight2 = ints[4];
    this.grossWeight3 = ints[5];
    this.axleCount = ints[6];
    this.trailerCount = ints[7];
    this.hazMatClass = ints[8];
    this.have5thWheel = ints[9] == 1;
  }

  /**
   * Fields are nullable wrappers so validate can tell an unset value from zero; load holds the
   * vehicle's length.
   */
  public static abstract class Builder {
    public Integer height;
    public Integer load;
    public Integer width;
    public Integer grossWeight;
    public Integer grossWeight2;
    public Integer grossWeight3;
    public Integer axleCount;
    public Integer trailerCount;
    public Integer hazMatClass;
    public Boolean have5thWheel;

    public Builder() { }

    /**
     * Copies every field of an existing vehicle, length into load, so a few values can be changed
     * before building.
     */
    public Builder(final Vehicle vehicle) {
      this.height = vehicle.height;
      this.load = vehicle.length;
      this.width = vehicle.width;
      this.grossWeight = vehicle.grossWeight;
      this.grossWeight2 = vehicle.grossWeight2;
      this.grossWeight3 = vehicle.grossWeight3;
      this.axleCount = vehicle.axleCount;
      this.trailerCount = vehicle.trailerCount;
      this.hazMatClass = vehicle.hazMatClass;
      this.have5thWheel = vehicle.have5thWheel;
    }

    /**
     * Each numeric key is read as a string and parsed, so JSON numbers and numeric strings both
     * work. A missing key leaves the field null. An unparsable value prints a stack trace and also
     * leaves it null, which validate reports for the fields it requires. A have5thWheel that
     * getBoolean cannot read throws JSONException.
     */
    public Builder(final JSONObject json) throws JSONException {
      try {
        height = json.has("height") ? Integer.parseInt(json.getString("height")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        load = json.has("length") ? Integer.parseInt(json.getString("length")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        width = json.has("width") ? Integer.parseInt(json.getString("width")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        grossWeight = json.has("grossWeight") ? Integer.parseInt(json.getString("grossWeight")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        grossWeight2 = json.has("grossWeight2") ? Integer.parseInt(json.getString("grossWeight2")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        grossWeight3 = json.has("grossWeight3") ? Integer.parseInt(json.getString("grossWeight3")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        axleCount = json.has("axleCount") ? Integer.parseInt(json.getString("axleCount")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        trailerCount = json.has("trailerCount") ? Integer.parseInt(json.getString("trailerCount")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        hazMatClass = json.has("hazMatClass") ? Integer.parseInt(json.getString("hazMatClass")) : null;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      have5thWheel = json.has("have5thWheel") ? json.getBoolean("have5thWheel") : null;
    }

    /**
     * This base constructor ignores default_type and sets no field.
     */
    public Builder(final int default_type) { }

    public Builder setHeight(final int height) {
      this.height = height;
      return this;
    }

    /**
     * Sets the length; the builder calls it load, while Vehicle and the JSON key call it length.
     */
    public Builder setLoad(final int load) {
      this.load = load;
      return this;
    }

    public Builder setWidth(final int width) {
      this.width = width;
      return this;
    }

    public Builder setGrossWeight(final int grossWeight) {
      this.grossWeight = grossWeight;
      return this;
    }

    public Builder setGrossWeight2(final int grossWeight2) {
      this.grossWeight2 = grossWeight2;
      return this;
    }

    public Builder setGrossWeight3(final int grossWeight3) {
      this.grossWeight3 = grossWeight3;
      return this;
    }

    public Builder setAxleCount(final int axleCount) {
      this.axleCount = axleCount;
      return this;
    }

    public Builder setTrailerCount(final int trailerCount) {
      this.trailerCount = trailerCount;
      return this;
    }

    public Builder setHazMatClass(final int hazMatClass) {
      this.hazMatClass = hazMatClass;
      return this;
    }

    public Builder setHave5thWheel(final boolean have5thWheel) {
      this.have5thWheel = have5thWheel;
      return this;
    }

    /**
     * Throws IllegalArgumentException naming the first required field still null. The order is
     * height, load, width, grossWeight, axleCount and trailerCount, then the gross weights the
     * trailer count needs, then hazMatClass and have5thWheel.
     */
    public void validate() {
      if (height == null) {
        throw new IllegalArgumentException("height not set");
      } else if (load == null) {
        throw new IllegalArgumentException("load not set");
      } else if (width == null) {
        throw new IllegalArgumentException("width not set");
      } else if (grossWeight == null) {
        throw new IllegalArgumentException("grossWeight not set");
      } else if (axleCount == null) {
        throw new IllegalArgumentException("axleCount not set");
      } else if (trailerCount == null) {
        throw new IllegalArgumentException("trailerCount not set");
      } else {
        // trailerCount 3 needs grossWeight3 and grossWeight2, 2 needs only grossWeight2, and 0 or
        // 1 need neither. For example, 3 with grossWeight2 null throws grossWeight2 not set.
        switch (trailerCount) {
        case TRAILERS_THREE_OR_MORE:
          if (grossWeight3 == null) {
            throw new IllegalArgumentException("grossWeight3 not set");
          }
          // falls through: three or more trailers also need grossWeight2
        case TRAILERS_TWO:
          if (grossWeight2 == null) {
            throw new IllegalArgumentException("grossWeight2 not set");
          }
        }
        if (hazMatClass == null) {
          throw new IllegalArgumentException("hazMatClass not set");
        } else if (have5thWheel == null) {
          throw new IllegalArgumentException("have5thWheel not set");
        }
      }
    }

    /**
     * Each concrete builder, such as the MetricVehicle and SAEVehicle ones returned above, creates
     * its own Vehicle subclass.
     */
    public abstract Vehicle build();
  }
}
