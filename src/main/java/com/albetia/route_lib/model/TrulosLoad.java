/*
 * Holds one load as two TeltaVex endpoints, an id, a long date and seven optional strings, plus
 * two mutable nullable Double values. The record moves three ways. toContentValues flattens it
 * into column keys, and Builder(Cursor) reads those same keys from a query row so that build() can
 * reassemble it. writeToParcel, the Parcel constructor and CREATOR carry it between Android
 * components. equals and hashCode cover every field, including the two Double values.
 */
package com.albetia.route_lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@SuppressWarnings("unused")
public final class TrulosLoad implements Parcelable {
  @NonNull public final TeltaVex origin;
  @NonNull public final TeltaVex destination;
  @NonNull public final String id;
  @Nullable public final String extra1;
  @Nullable public final String extra2;
  @Nullable public final String extra3;
  @Nullable public final String extra4;
  @Nullable public final String extra5;
  @Nullable public final String extra6;
  @Nullable public final String extra7;
  /**
   * extraValue1 and extraValue2 are the only non-final fields and start as null. toContentValues
   * does not write them and Builder(Cursor) does not read them, so a load rebuilt from a row
   * always has them null. equals, hashCode and parcelling do include them.
   */
  @Nullable public Double extraValue1;
  @Nullable public Double extraValue2;
  public final long date;

  public TrulosLoad(@NonNull final String id,
                    final long date,
                    @NonNull final TeltaVex origin,
                    @NonNull final TeltaVex dest,
                    @Nullable final String extra1,
                    @Nullable final String extra2,
                    @Nullable final String extra3,
                    @Nullable final String extra4,
                    @Nullable final String extra5,
                    @Nullable final String extra6,
                    @Nullable final String extra7) {
    this.id = id;
    this.date = date;
    this.origin = origin;
    this.destination = dest;
    this.extra1 = extra1;
    this.extra2 = extra2;
    this.extra3 = extra3;
    this.extra4 = extra4;
    this.extra5 = extra5;
    this.extra6 = extra6;
    this.extra7 = extra7;
    extraValue1 = null;
    extraValue2 = null;
  }

  /**
   * Writes id under _data14 and date under _data24. Each endpoint goes in as latitude and
   * longitude from its position plus an optional name, and the destination keys carry a b suffix.
   * Null names and null extras are left out rather than stored as null, so Builder(Cursor) leaves
   * them null. extra6 goes under _data13 rather than the _data300 series.
   */
  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues(14);

    values.put("_data14", id);
    values.put("_data24", date);
    values.put("_data1", origin.position.latitude);
    values.put("_data2", origin.position.longitude);
    if (origin.name != null) {
      values.put("_data4", origin.name);
    }
    values.put("_data1b", destination.position.latitude);
    values.put("_data2b", destination.position.longitude);
    if (destination.name != null) {
      values.put("_data4b", destination.name);
    }
    if (extra1 != null) {
      values.put("_data300", extra1);
    }
    if (extra2 != null) {
      values.put("_data301", extra2);
    }
    if (extra3 != null) {
      values.put("_data302", extra3);
    }
    if (extra4 != null) {
      values.put("_data303", extra4);
    }
    if (extra5 != null) {
      values.put("_data304", extra5);
    }
    if (extra6 != null) {
      values.put("_data13", extra6);
    }
    if (extra7 != null) {
      values.put("_data305", extra7);
    }

    return values;
  }

  /**
   * Requires the exact same class. The non-null id and endpoints are compared with equals, and the
   * nullable fields with Objects.equals so that two nulls match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final TrulosLoad trulosLoad = (TrulosLoad)o;

    if (date != trulosLoad.date) return false;
    if (!id.equals(trulosLoad.id)) return false;
    if (!origin.equals(trulosLoad.origin)) return false;
    if (!destination.equals(trulosLoad.destination)) return false;
    if (!Objects.equals(extra1, trulosLoad.extra1)) return false;
    if (!Objects.equals(extra2, trulosLoad.extra2)) return false;
    if (!Objects.equals(extra3, trulosLoad.extra3)) return false;
    if (!Objects.equals(extra4, trulosLoad.extra4)) return false;
    if (!Objects.equals(extra5, trulosLoad.extra5)) return false;
    if (!Objects.equals(extra6, trulosLoad.extra6)) return false;
    if (!Objects.equals(extra7, trulosLoad.extra7)) return false;
    if (!Objects.equals(extraValue1, trulosLoad.extraValue1)) return false;
    return Objects.equals(extraValue2, trulosLoad.extraValue2);
  }

  @Override
  public int hashCode() {
    // Chains the same fields equals compares with the 31 multiplier, so equal loads hash alike; a
    // null field adds 0.
    int result = id.hashCode();
    // Folds the 64-bit date into 32 bits by XOR-ing the high half into the low half; e.g. date
    // 0x100000002 gives 1 ^ 2 = 3.
    result = 31 * result + (int)(date ^ (date >>> 32));
    result = 31 * result + origin.hashCode();
    result = 31 * result + destination.hashCode();
    result = 31 * result + (extra1 != null ? extra1.hashCode() : 0);
    result = 31 * result + (extra2 != null ? extra2.hashCode() : 0);
    result = 31 * result + (extra3 != null ? extra3.hashCode() : 0);
    result = 31 * result + (extra4 != null ? extra4.hashCode() : 0);
    result = 31 * result + (extra5 != null ? extra5.hashCode() : 0);
    result = 31 * result + (extra6 != null ? extra6.hashCode() : 0);
    result = 31 * result + (extra7 != null ? extra7.hashCode() : 0);
    result = 31 * result + (extraValue1 != null ? extraValue1.hashCode() : 0);
    result = 31 * result + (extraValue2 != null ? extraValue2.hashCode() : 0);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes in a fixed order that the Parcel constructor reads back one for one. Adding or
   * reordering a field here needs the same change there, or every later read shifts.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeLong(this.date);
    dest.writeParcelable(this.origin, flags);
    dest.writeParcelable(this.destination, flags);
    dest.writeString(this.extra1);
    dest.writeString(this.extra2);
    dest.writeString(this.extra3);
    dest.writeString(this.extra4);
    dest.writeString(this.extra5);
    dest.writeString(this.extra6);
    dest.writeString(this.extra7);
    // Each nullable Double becomes a presence byte: 0 alone for null, or 1 followed by the value.
    // For example, extraValue1 = 2.5 writes 1 and then 2.5.
    if (extraValue1 == null) {
      dest.writeByte((byte)0);
    } else {
      dest.writeByte((byte)1);
      dest.writeDouble(this.extraValue1);
    }
    if (extraValue2 == null) {
      dest.writeByte((byte)0);
    } else {
      dest.writeByte((byte)1);
      dest.writeDouble(this.extraValue2);
    }
  }

  /**
   * The TeltaVex class loader is passed so readParcelable can resolve that type when reading the
   * two endpoints.
   */
  public TrulosLoad(final Parcel in) {
    this.id = in.readString();
    this.date = in.readLong();
    this.origin = in.readParcelable(TeltaVex.class.getClassLoader());
    this.destination = in.readParcelable(TeltaVex.class.getClassLoader());
    this.extra1 = in.readString();
    this.extra2 = in.readString();
    this.extra3 = in.readString();
    this.extra4 = in.readString();
    this.extra5 = in.readString();
    this.extra6 = in.readString();
    this.extra7 = in.readString();
    // Byte 0 means no double was written, so nothing more is read for this value.
    if (in.readByte() == 0) {
      extraValue1 = null;
    } else {
      this.extraValue1 = in.readDouble();
    }
    if (in.readByte() == 0) {
      extraValue2 = null;
    } else {
      this.extraValue2 = in.readDouble();
    }
  }

  /**
   * Android looks up this static field to rebuild single instances and arrays when unparcelling.
   */
  public static final Creator<TrulosLoad> CREATOR = new Creator<TrulosLoad>() {
    @Override
    public TrulosLoad createFromParcel(final Parcel source) {
      return new TrulosLoad(source);
    }

    @Override
    public TrulosLoad[] newArray(final int size) {
      return new TrulosLoad[size];
    }
  };

  /**
   * Holds raw coordinates and names rather than TeltaVex objects; build() creates the endpoints
   * from them.
   */
  public static class Builder {
    public Double originLatitude;
    public Double originLongitude;
    public String originName;
    public Double destinationLatitude;
    public Double destinationLongitude2;
    public String destinationName;
    public String id;
    public Long date;
    public String extra1;
    public String extra2;
    public String extra3;
    public String extra4;
    public String extra5;
    public String extra6;
    public String extra7;

    public Builder() { }

    /**
     * Reads the cursor's current row, so the cursor must already be on a row. Each column name is
     * matched against the keys toContentValues writes. SQL NULL columns are skipped and unknown
     * names match no case, so either leaves the field null.
     */
    public Builder(final Cursor cursor) {
      final String[] columnNames = cursor.getColumnNames();
      for (int i = 0; i < columnNames.length; i++) {
        if (!cursor.isNull(i)) {
          switch (columnNames[i]) {
          case "_data14":
            id = cursor.getString(i);
            break;
          case "_data24":
            date = cursor.getLong(i);
            break;
          case "_data1":
            originLatitude = cursor.getDouble(i);
            break;
          case "_data2":
            originLongitude = cursor.getDouble(i);
            break;
          case "_data4":
            originName = cursor.getString(i);
            break;
          case "_data1b":
            destinationLatitude = cursor.getDouble(i);
            break;
          case "_data2b":
            destinationLongitude2 = cursor.getDouble(i);
            break;
          case "_data4b":
            destinationName = cursor.getString(i);
            break;
          case "_data300":
            extra1 = cursor.getString(i);
            break;
          case "_data301":
            extra2 = cursor.getString(i);
            break;
          case "_data302":
            extra3 = cursor.getString(i);
            break;
          case "_data303":
            extra4 = cursor.getString(i);
            break;
          case "_data304":
            extra5 = cursor.getString(i);
            break;
          case "_data13":
            extra6 = cursor.getString(i);
            break;
          case "_data305":
            extra7 = cursor.getString(i);
            break;
          }
        }
      }
    }

    /**
     * Checks origin coordinates, then destination coordinates, then id, then date, and throws
     * IllegalArgumentException for the first one missing. For example, with the origin set but
     * destinationLatitude null, the message is destination not set even if id is also missing.
     * Names and extras may stay null.
     */
    public TrulosLoad build() {
      if (originLatitude != null && originLongitude != null) {
        if (destinationLatitude != null && destinationLongitude2 != null) {
          if (id == null) {
            throw new IllegalArgumentException("id not set");
          } else if (date == null) {
            throw new IllegalArgumentException("date not set");
          } else {
            // Each endpoint gets its own TeltaVex.Builder, fed the raw coordinates and name and
            // given the same fixed URL.
            final TeltaVex.Builder originBuilder = new TeltaVex.Builder();
            originBuilder.setLatLon(originLatitude, originLongitude);
            originBuilder.name = originName;
            originBuilder.setUrl("https://trulos.com");
            final TeltaVex o = originBuilder.build();
            final TeltaVex.Builder destinationBuilder = new TeltaVex.Builder();
            destinationBuilder.setLatLon(destinationLatitude, destinationLongitude2);
            destinationBuilder.name = destinationName;
            destinationBuilder.setUrl("https://trulos.com");
            final TeltaVex d = destinationBuilder.build();
            return new TrulosLoad(id,
                                  date,
                                  o, d, extra1, extra2, extra3, extra4, extra5, extra6, extra7);
          }
        } else {
          throw new IllegalArgumentException("destination not set");
        }
      } else {
        throw new IllegalArgumentException("origin not set");
      }
    }
  }
}
