/*
 * Holds one place as an immutable value and moves it between the formats the app stores and passes
 * it in. A mutable Builder fills its public fields from a Location, ContentValues, a Cursor row, a
 * JSONObject, a Parcel or another TeltaVex, and build() copies them into the final fields. Writing
 * back goes through toContentValues, toJson and writeToParcel, each with its own key set. The
 * display methods derive text by fallback (label, name, address, then the point's compact string),
 * and getKey picks the POI id, then the place id, then the point. equals and hashCode cover every
 * stored field except placeInfo, which is recomputed from position on each build.
 */
package com.albetia.route_lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Objects;

/**
 * A place: a search result, a history or favourite row, a POI or a route stop. Columns are those
 * of the "teltavex" table (TeltaVexDatabase) and, for the shared ones, of the "poi" table:
 * "_data1"/"_data2" point, "_data1b"/"_data2b" navigation point, "_data1c"/"_data2c" routing
 * point, "_data3" name, "_data4" address, "_data5" building number, "_data6" street, "_data7"
 * postal box, "_data8" neighbourhood, "_data9" city, "_data10" region, "_data11" postal code,
 * "_data12" country, "_data13" phone, "_data14" place id, "_data15" POI id, "_data16"
 * attributions, "_data17" bounds, "_data18" url, "_data19" token, "_data20" favorite (Favorite JSON), "_data21"
 * time, "_data29" extra JSON.
 */
public final class TeltaVex implements Parcelable {

    /**
     * Row id from _ID, or for a Cursor row that has a POI id, that id; toContentValues does not
     * write it.
     */
    public final String id;
    /**
     * Null unless a source gave both coordinates, since the point setters ignore a half pair.
     */
    public final LatLon position;
    public final LatLon navLatLon;
    public final LatLon routingPosition;
    public final String name;
    public final String address;
    public final String bldgNum;
    public final String street;
    public final String postalBox;
    public final String subLocality;
    public final String locality;
    public final String region;
    public final String postalCode;
    public final String country;
    public final String phone;
    public final String placeId;
    public final String poiId;
    public final String attributions;
    public final LatLonBounds bounds;
    public final String website;
    /**
     * Kept apart from name only in the JSON and parcel forms: the ContentValues and Cursor readers
     * fill it from the same "_data3" column as name.
     */
    public final String label;
    public final String extra;
    /** "_data25" of a POI row: when its details were fetched; null before. */
    public final String details;
    /**
     * Derived from position when built, so it is neither parcelled nor compared by equals.
     */
    public final PlaceInfo placeInfo;

    /** Where a place came from: a look-up that found it (it has a position) or the typed-text suggestion row. */
    public static final class PlaceInfo {
        /**
         * True only when there is a position and its normalized flag is set; a place without a
         * point gets false.
         */
        public final boolean fromRemoteSource;

        PlaceInfo(final LatLon position) {
            this.fromRemoteSource = position != null && position.normalized;
        }
    }

    /**
     * Copies the builder's fields, so later changes to the builder do not reach this object. If
     * both name and label are null, name stays null and the display methods fall through to the
     * address or the point.
     */
    TeltaVex(final Builder b) {
        id = b.id;
        position = b.position;
        navLatLon = b.navLatLon;
        routingPosition = b.routingPosition;
        // A favourite's label is its name (the "_data3" column).
        name = b.name != null ? b.name : b.label;
        address = b.address;
        bldgNum = b.bldgNum;
        street = b.street;
        postalBox = b.postalBox;
        subLocality = b.subLocality;
        locality = b.locality;
        region = b.region;
        postalCode = b.postalCode;
        country = b.country;
        phone = b.phone;
        placeId = b.placeId;
        poiId = b.poiId;
        attributions = b.attributions;
        bounds = b.bounds;
        // Stored as the Uri's string form; the copy builder parses it back with Uri.parse.
        website = b.website == null ? null : b.website.toString();
        label = b.label;
        extra = b.extra;
        details = b.details;
        // Computed last, from the position just assigned.
        placeInfo = new PlaceInfo(position);
    }

    public boolean hasText(final String s) {
        // Blank test behind every fallback: null, "" and "   " all count as empty.
        return s != null && s.trim().length() > 0;
    }

    public String getName() {
        return name;
    }

    /**
     * The label when asked for and set, else the name, else the address, else the point.
     */
    public String getDisplayName(final boolean useLabel) {
        // Example: label "Home" and name "Cafe" give "Home" when useLabel is true and "Cafe" when
        // false; the chosen text is returned untrimmed.
        if (useLabel && hasText(label)) {
            return label;
        }
        if (hasText(name)) {
            return name;
        }
        if (hasText(address)) {
            return address;
        }
        // With no text and no point the result is "", never null.
        return position == null ? "" : position.toCompactString(Locale.getDefault());
    }

    public String getDisplayName() {
        return getDisplayName(true);
    }

    /**
     * The address line below the title: the address unless the title already is it.
     */
    public String getSubtitle() {
        // Example: name "Cafe" and address "1 Main St" give title "Cafe" and subtitle "1 Main St";
        // with no name the title already is the address, so the subtitle is empty and the address
        // is not shown twice.
        final String title = getDisplayName(true);
        final String addr = getDescription(false);
        return addr.equals(title) ? "" : addr;
    }

    /**
     * The name (when withName) followed by the address, or the street parts when there is no
     * address line, comma separated; the point when there is nothing else.
     */
    public String getDescription(final boolean withName) {
        final StringBuilder sb = new StringBuilder();
        // The name is trimmed here because it also becomes the prefix the address is tested
        // against below.
        if (withName && hasText(name)) {
            sb.append(name.trim());
        }
        if (hasText(address)) {
            // When the address already begins with the name, it replaces the buffer instead of
            // being appended: name "Cafe" and address "Cafe, 1 Main St" give "Cafe, 1 Main St",
            // not "Cafe, Cafe, 1 Main St".
            if (sb.length() == 0 || !address.startsWith(sb.toString())) {
                append(sb, address);
            } else {
                sb.setLength(0);
                sb.append(address.trim());
            }
        } else {
            // With no address line, one is built from parts: bldgNum "12", street "Elm St",
            // locality "Springfield", region "IL" and postalCode "62701" give "12 Elm St,
            // Springfield, IL 62701"; country, subLocality and postalBox are not used.
            if (hasText(street)) {
                append(sb, hasText(bldgNum) ? bldgNum.trim() + " " + street.trim() : street);
            }
            if (hasText(locality)) {
                append(sb, locality);
            }
            if (hasText(region)) {
                append(sb, hasText(postalCode) ? region.trim() + " " + postalCode.trim() : region);
            } else if (hasText(postalCode)) {
                append(sb, postalCode);
            }
        }
        // The point is used only when name, address and parts all gave no text.
        if (sb.length() == 0 && position != null) {
            sb.append(position.toCompactString(Locale.getDefault()));
        }
        return sb.toString();
    }

    /**
     * Puts ", " only between parts and trims each part, so stray blanks never reach the text.
     */
    private static void append(final StringBuilder sb, final String s) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(s.trim());
    }

    public String getDisplayAddress() {
        return getDescription(false);
    }

    public String getFormattedPhone() {
        if (phone == null) {
            return "";
        }
        // Formats for the default locale's country; formatNumber returns null when it cannot
        // format the number, and the raw value is returned then.
        final String formatted = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        return formatted == null ? phone : formatted;
    }

    /**
     * Identifies the place across devices: the POI id, else the place id, else the point.
     */
    public String getKey() {
        // Example: poiId "42" gives "poi:42"; otherwise placeId "abc" gives "gp:abc"; with
        // neither, the point's toString, or "" without a point. The prefixes keep a POI id and a
        // place id with the same text from giving the same key.
        if (hasText(poiId)) {
            return "poi:" + poiId;
        }
        if (hasText(placeId)) {
            return "gp:" + placeId;
        }
        return position == null ? "" : position.toString();
    }

    /** The unique "_data19" token, the place key that favourite look-ups query by: one row per place. */
    public String getDbToken() {
        // Same value as getKey; toContentValues writes it to "_data19".
        return getKey();
    }

    /**
     * Row values for the teltavex table; a non-null favorite (its JSON) goes into "_data20".
     */
    public ContentValues toContentValues(final String favorite) {
        // 26 is only the initial capacity. Points are put only when set, so a missing point leaves
        // its columns out, while null strings are put as explicit nulls. id, label and details are
        // not written; the readers take label back from the name column.
        final ContentValues values = new ContentValues(26);
        if (position != null) {
            values.put("_data1", position.latitude);
            values.put("_data2", position.longitude);
        }
        if (navLatLon != null) {
            values.put("_data1b", navLatLon.latitude);
            values.put("_data2b", navLatLon.longitude);
        }
        if (routingPosition != null) {
            values.put("_data1c", routingPosition.latitude);
            values.put("_data2c", routingPosition.longitude);
        }
        values.put("_data3", name);
        values.put("_data4", address);
        values.put("_data5", bldgNum);
        values.put("_data6", street);
        values.put("_data7", postalBox);
        values.put("_data8", subLocality);
        values.put("_data9", locality);
        values.put("_data10", region);
        values.put("_data11", postalCode);
        values.put("_data12", country);
        values.put("_data13", phone);
        values.put("_data14", placeId);
        values.put("_data15", poiId);
        values.put("_data16", attributions);
        values.put("_data17", bounds == null ? null : bounds.toString());
        values.put("_data18", website);
        values.put("_data29", extra);
        values.put("_data19", getDbToken());
        // Without a favorite the "_data20" key is left out of the values instead of being set to
        // null.
        if (favorite != null) {
            values.put("_data20", favorite);
        }
        // Stamped with the current time on every call, not taken from the place.
        values.put("_data21", System.currentTimeMillis());
        return values;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        // putOpt skips null values, so absent fields are left out of the object rather than
        // written as JSON null; details is not written here and Builder(JSONObject) does not read
        // it.
        object.putOpt("id", id);
        if (position != null) {
            // The key pairs lat/lon, lat2/lon2 and lat3/lon3 match what Builder(JSONObject) checks
            // for.
            object.put("lat", position.latitude);
            object.put("lon", position.longitude);
        }
        if (navLatLon != null) {
            object.put("lat2", navLatLon.latitude);
            object.put("lon2", navLatLon.longitude);
        }
        if (routingPosition != null) {
            object.put("lat3", routingPosition.latitude);
            object.put("lon3", routingPosition.longitude);
        }
        object.putOpt("name", name);
        object.putOpt("address", address);
        object.putOpt("bldgNum", bldgNum);
        object.putOpt("street", street);
        object.putOpt("postalBox", postalBox);
        object.putOpt("neighborhood", subLocality);
        object.putOpt("city", locality);
        object.putOpt("region", region);
        object.putOpt("postalCode", postalCode);
        object.putOpt("country", country);
        object.putOpt("phone", phone);
        object.putOpt("placeId", placeId);
        object.putOpt("poiId", poiId);
        object.putOpt("attributions", attributions);
        object.putOpt("bounds", bounds == null ? null : bounds.toString());
        object.putOpt("url", website);
        object.putOpt("label", label);
        object.putOpt("extra", extra);
        return object;
    }

    @Override
    public String toString() {
        // String conversion yields the label-first display name, e.g. "Home" for a place labelled
        // Home.
        return getDisplayName(true);
    }

    /**
     * Compares every field that hashCode mixes in; placeInfo follows from position.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // Exact class match; with the class final, this keeps equals symmetric.
        if (obj == null || TeltaVex.class != obj.getClass()) return false;
        final TeltaVex that = (TeltaVex) obj;
        return Objects.equals(id, that.id) && Objects.equals(position, that.position)
                && Objects.equals(navLatLon, that.navLatLon) && Objects.equals(routingPosition, that.routingPosition)
                && Objects.equals(name, that.name) && Objects.equals(address, that.address)
                && Objects.equals(bldgNum, that.bldgNum) && Objects.equals(street, that.street)
                && Objects.equals(postalBox, that.postalBox) && Objects.equals(subLocality, that.subLocality)
                && Objects.equals(locality, that.locality) && Objects.equals(region, that.region)
                && Objects.equals(postalCode, that.postalCode) && Objects.equals(country, that.country)
                && Objects.equals(phone, that.phone) && Objects.equals(placeId, that.placeId)
                && Objects.equals(poiId, that.poiId) && Objects.equals(attributions, that.attributions)
                && Objects.equals(bounds, that.bounds) && Objects.equals(website, that.website)
                && Objects.equals(label, that.label) && Objects.equals(extra, that.extra)
                && Objects.equals(details, that.details);
    }

    /**
     * Must mix in the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, position, navLatLon, routingPosition, name, address, bldgNum, street,
                postalBox, subLocality, locality, region, postalCode, country, phone, placeId, poiId,
                attributions, bounds, website, label, extra, details);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Field order must match Builder(Parcel).
        parcel.writeString(id);
        // writeParcelable records a null, so unset points and bounds come back as null.
        parcel.writeParcelable(position, flags);
        parcel.writeParcelable(navLatLon, flags);
        parcel.writeParcelable(routingPosition, flags);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeString(bldgNum);
        parcel.writeString(street);
        parcel.writeString(postalBox);
        parcel.writeString(subLocality);
        parcel.writeString(locality);
        parcel.writeString(region);
        parcel.writeString(postalCode);
        parcel.writeString(country);
        parcel.writeString(phone);
        parcel.writeString(placeId);
        parcel.writeString(poiId);
        parcel.writeString(attributions);
        parcel.writeParcelable(bounds, flags);
        // The string form of the web address; on read, setUrl turns null or "" back into a null
        // Uri.
        parcel.writeString(website);
        parcel.writeString(label);
        parcel.writeString(extra);
        parcel.writeString(details);
    }

    /**
     * Reads through Builder(Parcel) and build(), so the name fallback and placeInfo are applied
     * again on the receiving side.
     */
    public static final Creator<TeltaVex> CREATOR = new Creator<TeltaVex>() {
        public TeltaVex createFromParcel(final Parcel parcel) {
            return new Builder(parcel).build();
        }

        public TeltaVex[] newArray(final int size) {
            return new TeltaVex[size];
        }
    };

    /**
     * Mutable holder with public fields: callers set them directly or through the chaining
     * setters, then call build, which can run more than once and each time makes a new TeltaVex.
     */
    public static final class Builder {
        public String id;
        public LatLon position;
        public LatLon navLatLon;
        public LatLon routingPosition;
        public String name;
        public String address;
        public String bldgNum;
        public String street;
        public String postalBox;
        public String subLocality;
        public String locality;
        public String region;
        public String postalCode;
        public String country;
        public String phone;
        public String placeId;
        public String poiId;
        public String attributions;
        public LatLonBounds bounds;
        /**
         * Held as a Uri; the TeltaVex constructor converts it to a string.
         */
        public Uri website;
        public String label;
        public String extra;
        public String details;

        public Builder() {
        }

        /**
         * Only the position is set; every text field stays null.
         */
        public Builder(final Location location) {
            setLatLon(location.getLatitude(), location.getLongitude());
        }

        /** Reads the teltavex columns present in values, as Builder(Cursor) does for a row. */
        public Builder(final ContentValues values) {
            // getAsDouble gives null for a missing key, so absent point columns leave that point
            // unset.
            setLatLon(values.getAsDouble("_data1"), values.getAsDouble("_data2"));
            setLatLngB(values.getAsDouble("_data1b"), values.getAsDouble("_data2b"));
            setLatLngC(values.getAsDouble("_data1c"), values.getAsDouble("_data2c"));
            name = values.getAsString("_data3");
            address = values.getAsString("_data4");
            bldgNum = values.getAsString("_data5");
            street = values.getAsString("_data6");
            postalBox = values.getAsString("_data7");
            subLocality = values.getAsString("_data8");
            locality = values.getAsString("_data9");
            region = values.getAsString("_data10");
            postalCode = values.getAsString("_data11");
            country = values.getAsString("_data12");
            phone = values.getAsString("_data13");
            placeId = values.getAsString("_data14");
            poiId = values.getAsString("_data15");
            attributions = values.getAsString("_data16");
            final String b = values.getAsString("_data17");
            bounds = b == null ? null : LatLonBounds.parse(b);
            setUrl(values.getAsString("_data18"));
            // label is read from the name column, so name and label start equal for stored rows.
            label = values.getAsString("_data3");
            extra = values.getAsString("_data29");
            // id comes from the _ID key when present; unlike the Cursor reader, a POI id does not
            // replace it here.
            id = values.getAsString(BaseColumns._ID);
        }

        public Builder(final TeltaVex place) {
            id = place.id;
            position = place.position;
            navLatLon = place.navLatLon;
            routingPosition = place.routingPosition;
            name = place.name;
            address = place.address;
            bldgNum = place.bldgNum;
            street = place.street;
            postalBox = place.postalBox;
            subLocality = place.subLocality;
            locality = place.locality;
            region = place.region;
            postalCode = place.postalCode;
            country = place.country;
            phone = place.phone;
            placeId = place.placeId;
            poiId = place.poiId;
            attributions = place.attributions;
            bounds = place.bounds;
            // The stored string is parsed back to a Uri, the reverse of the TeltaVex constructor's
            // toString.
            website = place.website == null ? null : Uri.parse(place.website);
            label = place.label;
            extra = place.extra;
            details = place.details;
        }

        /**
         * Reads the columns present in the cursor's current row, by name; a teltavex or a poi row.
         * A POI row's id is its store id ("_data15").
         */
        public Builder(final Cursor cursor) {
            // Columns are looked up by name, so a projection that lacks one just leaves that field
            // null.
            final Double lat = getDouble(cursor, "_data1");
            final Double lng = getDouble(cursor, "_data2");
            setLatLon(lat, lng);
            setLatLngB(getDouble(cursor, "_data1b"), getDouble(cursor, "_data2b"));
            setLatLngC(getDouble(cursor, "_data1c"), getDouble(cursor, "_data2c"));
            name = getString(cursor, "_data3");
            address = getString(cursor, "_data4");
            bldgNum = getString(cursor, "_data5");
            street = getString(cursor, "_data6");
            postalBox = getString(cursor, "_data7");
            subLocality = getString(cursor, "_data8");
            locality = getString(cursor, "_data9");
            region = getString(cursor, "_data10");
            postalCode = getString(cursor, "_data11");
            country = getString(cursor, "_data12");
            phone = getString(cursor, "_data13");
            placeId = getString(cursor, "_data14");
            poiId = getString(cursor, "_data15");
            attributions = getString(cursor, "_data16");
            final String b = getString(cursor, "_data17");
            bounds = b == null ? null : LatLonBounds.parse(b);
            setUrl(getString(cursor, "_data18"));
            label = getString(cursor, "_data3");
            extra = getString(cursor, "_data29");
            // Only this reader fills details, so places read from ContentValues or JSON have none.
            details = getString(cursor, "_data25");
            // A POI id takes the place of _ID as the id whenever the row has one.
            id = poiId != null ? poiId : getString(cursor, BaseColumns._ID);
        }

        public Builder(final JSONObject object) {
            id = object.optString("id", null);
            // Both keys must exist; a lone lat or lon leaves the point unset.
            if (object.has("lat") && object.has("lon")) {
                setLatLon(object.optDouble("lat"), object.optDouble("lon"));
            }
            if (object.has("lat2") && object.has("lon2")) {
                setLatLngB(object.optDouble("lat2"), object.optDouble("lon2"));
            }
            if (object.has("lat3") && object.has("lon3")) {
                setLatLngC(object.optDouble("lat3"), object.optDouble("lon3"));
            }
            name = object.optString("name", null);
            address = object.optString("address", null);
            bldgNum = object.optString("bldgNum", null);
            street = object.optString("street", null);
            postalBox = object.optString("postalBox", null);
            subLocality = object.optString("neighborhood", null);
            locality = object.optString("city", null);
            region = object.optString("region", null);
            postalCode = object.optString("postalCode", null);
            country = object.optString("country", null);
            phone = object.optString("phone", null);
            placeId = object.optString("placeId", null);
            poiId = object.optString("poiId", null);
            attributions = object.optString("attributions", null);
            final String b = object.optString("bounds", null);
            bounds = b == null ? null : LatLonBounds.parse(b);
            setUrl(object.optString("url", null));
            label = object.optString("label", null);
            extra = object.optString("extra", null);
        }

        /**
         * Reads fields in exactly writeToParcel's order; any mismatch would shift every later
         * value into the wrong field.
         */
        Builder(final Parcel parcel) {
            id = parcel.readString();
            // Points are read with LatLon's class loader to match the writeParcelable calls on the
            // write side.
            position = parcel.readParcelable(LatLon.class.getClassLoader());
            navLatLon = parcel.readParcelable(LatLon.class.getClassLoader());
            routingPosition = parcel.readParcelable(LatLon.class.getClassLoader());
            name = parcel.readString();
            address = parcel.readString();
            bldgNum = parcel.readString();
            street = parcel.readString();
            postalBox = parcel.readString();
            subLocality = parcel.readString();
            locality = parcel.readString();
            region = parcel.readString();
            postalCode = parcel.readString();
            country = parcel.readString();
            phone = parcel.readString();
            placeId = parcel.readString();
            poiId = parcel.readString();
            attributions = parcel.readString();
            bounds = parcel.readParcelable(LatLonBounds.class.getClassLoader());
            setUrl(parcel.readString());
            label = parcel.readString();
            extra = parcel.readString();
            details = parcel.readString();
        }

        private static String getString(final Cursor cursor, final String column) {
            // getColumnIndex returns -1 for a missing column, which maps to null just like an SQL
            // NULL value.
            final int index = cursor.getColumnIndex(column);
            return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        }

        private static Double getDouble(final Cursor cursor, final String column) {
            final int index = cursor.getColumnIndex(column);
            return index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        }

        /** "_data18": the place's web address. */
        public Builder setUrl(final String url) {
            // Both null and "" clear the web address.
            this.website = TextUtils.isEmpty(url) ? null : Uri.parse(url);
            return this;
        }

        /** Sets the point; a pair with a null half is ignored. */
        public Builder setLatLon(final Double latitude, final Double longitude) {
            // A half pair leaves any earlier point in place rather than clearing it; e.g.
            // setLatLon(1.0, null) changes nothing.
            if (latitude != null && longitude != null) {
                position = new LatLon(latitude, longitude);
            }
            return this;
        }

        /** Sets the navigation (entry) point. */
        public Builder setLatLngB(final Double latitude, final Double longitude) {
            // Same half-pair rule as setLatLon.
            if (latitude != null && longitude != null) {
                navLatLon = new LatLon(latitude, longitude);
            }
            return this;
        }

        /** Sets the routing point. */
        public Builder setLatLngC(final Double latitude, final Double longitude) {
            // Same half-pair rule as setLatLon.
            if (latitude != null && longitude != null) {
                routingPosition = new LatLon(latitude, longitude);
            }
            return this;
        }

        public TeltaVex build() {
            // Each call makes a new instance from the current field values.
            return new TeltaVex(this);
        }
    }
}
