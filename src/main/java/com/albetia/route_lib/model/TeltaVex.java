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

/**
 * A place: a search result, a history or favourite row, a POI or a route stop. Columns are those
 * of the "teltavex" table (TeltaVexDatabase) and, for the shared ones, of the "poi" table:
 * "_data1"/"_data2" point, "_data1b"/"_data2b" navigation point, "_data1c"/"_data2c" routing
 * point, "_data3" name, "_data4" address, "_data5" building number, "_data6" street, "_data7"
 * postal box, "_data8" neighbourhood, "_data9" city, "_data10" region, "_data11" postal code,
 * "_data12" country, "_data13" phone, "_data14" place id, "_data15" POI id, "_data16"
 * attributions, "_data17" bounds, "_data18" url, "_data19" token, "_data20" label, "_data21"
 * time, "_data29" extra JSON.
 */
public final class TeltaVex implements Parcelable {

    public final String id;
    public final LatLon latLon;
    public final LatLon navLatLon;
    public final LatLon routingPosition;
    public final String name;
    public final String address;
    public final String bldgNum;
    public final String street;
    public final String postalBox;
    public final String neighborhood;
    public final String city;
    public final String region;
    public final String postalCode;
    public final String country;
    public final String phone;
    public final String placeId;
    public final String poiId;
    public final String attributions;
    public final LatLonBounds bounds;
    public final Uri url;
    public final String label;
    public final String extra;
    /** "_data25" of a POI row: when its details were fetched; null before. */
    public final String details;

    // Other names that callers use for the same values.
    public final LatLon position, location, point, coordinates, placemark;
    public final LatLon snapped;
    public final String title, locality, subLocality, district, adminArea, countryName, requestId, identifier;
    public final String website;
    public final String extraData, extraJson, extras, userData;
    public final PlaceInfo placeInfo;

    /** Where a place came from: a remote place source (it has a place id) or this device. */
    public static final class PlaceInfo {
        public final boolean fromRemoteSource;

        PlaceInfo(final String placeId) {
            this.fromRemoteSource = !TextUtils.isEmpty(placeId);
        }
    }

    TeltaVex(final Builder b) {
        id = first(b.idKey, b.id);
        latLon = first(b.position, b.location, b.coordinates, b.geocodedPosition, b.latLon);
        navLatLon = b.entryLocation;
        routingPosition = b.exitLocation;
        name = first(b.title, b.text, b.description, b.name);
        address = b.address;
        bldgNum = first(b.houseNumber, b.bldgNum);
        street = b.street;
        postalBox = b.postalBox;
        neighborhood = first(b.subLocality, b.neighborhood);
        city = first(b.locality, b.city);
        region = first(b.state, b.adminArea, b.region);
        postalCode = first(b.zip, b.postalCode);
        country = first(b.countryName, b.country);
        phone = b.phone;
        placeId = b.placeId;
        poiId = b.poiId;
        attributions = b.attributions;
        bounds = first(b.viewport, b.bounds);
        url = first(b.website, b.url);
        label = b.label;
        extra = first(b.extraData, b.extras, b.extra);
        details = b.details;

        position = location = point = coordinates = placemark = latLon;
        snapped = routingPosition;
        title = name;
        locality = city;
        subLocality = district = neighborhood;
        adminArea = region;
        countryName = country;
        requestId = id;
        identifier = placeId;
        website = url == null ? null : url.toString();
        extraData = extraJson = extras = userData = extra;
        placeInfo = new PlaceInfo(placeId);
    }

    @SafeVarargs
    static <T> T first(final T... values) {
        for (final T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean hasText(final String s) {
        return s != null && s.trim().length() > 0;
    }

    public String getName() {
        return name;
    }

    /**
     * The label when asked for and set, else the name, else the address, else the point.
     */
    public String getDisplayName(final boolean useLabel) {
        if (useLabel && hasText(label)) {
            return label;
        }
        if (hasText(name)) {
            return name;
        }
        if (hasText(address)) {
            return address;
        }
        return latLon == null ? "" : latLon.toCompactString(Locale.getDefault());
    }

    public String getDisplayName() {
        return getDisplayName(true);
    }

    public String getTitle(final boolean useLabel) {
        return getDisplayName(useLabel);
    }

    public String getTitle() {
        return getDisplayName(true);
    }

    /**
     * The address line below the title: the address unless the title already is it.
     */
    public String getSubtitle() {
        final String title = getDisplayName(true);
        final String addr = format(false);
        return addr.equals(title) ? "" : addr;
    }

    /**
     * The name (when withName) followed by the address, or the street parts when there is no
     * address line, comma separated; the point when there is nothing else.
     */
    public String format(final boolean withName) {
        final StringBuilder sb = new StringBuilder();
        if (withName && hasText(name)) {
            sb.append(name.trim());
        }
        if (hasText(address)) {
            if (sb.length() == 0 || !address.startsWith(sb.toString())) {
                append(sb, address);
            } else {
                sb.setLength(0);
                sb.append(address.trim());
            }
        } else {
            if (hasText(street)) {
                append(sb, hasText(bldgNum) ? bldgNum.trim() + " " + street.trim() : street);
            }
            if (hasText(city)) {
                append(sb, city);
            }
            if (hasText(region)) {
                append(sb, hasText(postalCode) ? region.trim() + " " + postalCode.trim() : region);
            } else if (hasText(postalCode)) {
                append(sb, postalCode);
            }
        }
        if (sb.length() == 0 && latLon != null) {
            sb.append(latLon.toCompactString(Locale.getDefault()));
        }
        return sb.toString();
    }

    private static void append(final StringBuilder sb, final String s) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(s.trim());
    }

    public String getDescription(final boolean withName) {
        return format(withName);
    }

    public String describe(final boolean withName) {
        return format(withName);
    }

    public String formatAddress(final boolean withName) {
        return format(withName);
    }

    public String getAddress(final boolean withName) {
        return format(withName);
    }

    public String getDisplayAddress() {
        return format(false);
    }

    public String getFormattedAddress() {
        return format(false);
    }

    public String getFormattedPhone() {
        if (phone == null) {
            return "";
        }
        final String formatted = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        return formatted == null ? phone : formatted;
    }

    /**
     * Identifies the place across devices: the POI id, else the place id, else the point.
     */
    public String getKey() {
        if (hasText(poiId)) {
            return "poi:" + poiId;
        }
        if (hasText(placeId)) {
            return "gp:" + placeId;
        }
        return latLon == null ? "" : latLon.toString();
    }

    /** The unique "_data19" token: one row per key and name. */
    public String getDbToken() {
        return getKey() + "|" + (name == null ? "" : name.trim().toLowerCase(Locale.US));
    }

    /**
     * Row values for the teltavex table; a non-null label goes into "_data20".
     */
    public ContentValues toContentValues(final String label) {
        final ContentValues values = new ContentValues(26);
        if (latLon != null) {
            values.put("_data1", latLon.latitude);
            values.put("_data2", latLon.longitude);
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
        values.put("_data8", neighborhood);
        values.put("_data9", city);
        values.put("_data10", region);
        values.put("_data11", postalCode);
        values.put("_data12", country);
        values.put("_data13", phone);
        values.put("_data14", placeId);
        values.put("_data15", poiId);
        values.put("_data16", attributions);
        values.put("_data17", bounds == null ? null : bounds.toString());
        values.put("_data18", url == null ? null : url.toString());
        values.put("_data29", extra);
        values.put("_data19", getDbToken());
        if (label != null) {
            values.put("_data20", label);
        }
        values.put("_data21", System.currentTimeMillis());
        return values;
    }

    public JSONObject toJson() {
        final JSONObject object = new JSONObject();
        try {
            object.putOpt("id", id);
            if (latLon != null) {
                object.put("lat", latLon.latitude);
                object.put("lon", latLon.longitude);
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
            object.putOpt("neighborhood", neighborhood);
            object.putOpt("city", city);
            object.putOpt("region", region);
            object.putOpt("postalCode", postalCode);
            object.putOpt("country", country);
            object.putOpt("phone", phone);
            object.putOpt("placeId", placeId);
            object.putOpt("poiId", poiId);
            object.putOpt("attributions", attributions);
            object.putOpt("bounds", bounds == null ? null : bounds.toString());
            object.putOpt("url", url == null ? null : url.toString());
            object.putOpt("label", label);
            object.putOpt("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return getDisplayName(true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Field order must match Builder(Parcel).
        parcel.writeString(id);
        parcel.writeParcelable(latLon, flags);
        parcel.writeParcelable(navLatLon, flags);
        parcel.writeParcelable(routingPosition, flags);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeString(bldgNum);
        parcel.writeString(street);
        parcel.writeString(postalBox);
        parcel.writeString(neighborhood);
        parcel.writeString(city);
        parcel.writeString(region);
        parcel.writeString(postalCode);
        parcel.writeString(country);
        parcel.writeString(phone);
        parcel.writeString(placeId);
        parcel.writeString(poiId);
        parcel.writeString(attributions);
        parcel.writeParcelable(bounds, flags);
        parcel.writeString(url == null ? null : url.toString());
        parcel.writeString(label);
        parcel.writeString(extra);
        parcel.writeString(details);
    }

    public static final Creator<TeltaVex> CREATOR = new Creator<TeltaVex>() {
        public TeltaVex createFromParcel(final Parcel parcel) {
            return new Builder(parcel).build();
        }

        public TeltaVex[] newArray(final int size) {
            return new TeltaVex[size];
        }
    };

    public static final class Builder {
        public String id;
        public LatLon latLon;
        public LatLon entryLocation;
        public LatLon exitLocation;
        public String name;
        public String address;
        public String bldgNum;
        public String street;
        public String postalBox;
        public String neighborhood;
        public String city;
        public String region;
        public String postalCode;
        public String country;
        public String phone;
        public String placeId;
        public String poiId;
        public String attributions;
        public LatLonBounds bounds;
        public Uri url;
        public String label;
        public String extra;
        public String details;

        // Other names that callers use for the same values; one that is set wins over the field above.
        public String idKey, title, text, description, houseNumber, subLocality, locality, state,
                adminArea, zip, countryName, extraData, extras;
        public LatLon position, location, coordinates, geocodedPosition;
        public LatLonBounds viewport;
        public Uri website;

        public Builder() {
        }

        public Builder(final LatLon latLon) {
            this.latLon = latLon;
        }

        public Builder(final Location location) {
            setLatLng(location.getLatitude(), location.getLongitude());
        }

        /** Reads the teltavex columns present in values, as Builder(Cursor) does for a row. */
        public Builder(final ContentValues values) {
            setLatLng(values.getAsDouble("_data1"), values.getAsDouble("_data2"));
            setLatLngB(values.getAsDouble("_data1b"), values.getAsDouble("_data2b"));
            setLatLngC(values.getAsDouble("_data1c"), values.getAsDouble("_data2c"));
            name = values.getAsString("_data3");
            address = values.getAsString("_data4");
            bldgNum = values.getAsString("_data5");
            street = values.getAsString("_data6");
            postalBox = values.getAsString("_data7");
            neighborhood = values.getAsString("_data8");
            city = values.getAsString("_data9");
            region = values.getAsString("_data10");
            postalCode = values.getAsString("_data11");
            country = values.getAsString("_data12");
            phone = values.getAsString("_data13");
            placeId = values.getAsString("_data14");
            poiId = values.getAsString("_data15");
            attributions = values.getAsString("_data16");
            final String b = values.getAsString("_data17");
            bounds = b == null ? null : LatLonBounds.parse(b);
            setAddress(values.getAsString("_data18"));
            label = values.getAsString("_data20");
            extra = values.getAsString("_data29");
            id = values.getAsString(BaseColumns._ID);
        }

        public Builder(final TeltaVex place) {
            id = place.id;
            latLon = place.latLon;
            entryLocation = place.navLatLon;
            exitLocation = place.routingPosition;
            name = place.name;
            address = place.address;
            bldgNum = place.bldgNum;
            street = place.street;
            postalBox = place.postalBox;
            neighborhood = place.neighborhood;
            city = place.city;
            region = place.region;
            postalCode = place.postalCode;
            country = place.country;
            phone = place.phone;
            placeId = place.placeId;
            poiId = place.poiId;
            attributions = place.attributions;
            bounds = place.bounds;
            url = place.url;
            label = place.label;
            extra = place.extra;
            details = place.details;
        }

        /**
         * Reads the columns present in the cursor's current row, by name; a teltavex or a poi row.
         * A POI row's id is its store id ("_data15").
         */
        public Builder(final Cursor cursor) {
            final Double lat = getDouble(cursor, "_data1");
            final Double lng = getDouble(cursor, "_data2");
            setLatLng(lat, lng);
            setLatLngB(getDouble(cursor, "_data1b"), getDouble(cursor, "_data2b"));
            setLatLngC(getDouble(cursor, "_data1c"), getDouble(cursor, "_data2c"));
            name = getString(cursor, "_data3");
            address = getString(cursor, "_data4");
            bldgNum = getString(cursor, "_data5");
            street = getString(cursor, "_data6");
            postalBox = getString(cursor, "_data7");
            neighborhood = getString(cursor, "_data8");
            city = getString(cursor, "_data9");
            region = getString(cursor, "_data10");
            postalCode = getString(cursor, "_data11");
            country = getString(cursor, "_data12");
            phone = getString(cursor, "_data13");
            placeId = getString(cursor, "_data14");
            poiId = getString(cursor, "_data15");
            attributions = getString(cursor, "_data16");
            final String b = getString(cursor, "_data17");
            bounds = b == null ? null : LatLonBounds.parse(b);
            setAddress(getString(cursor, "_data18"));
            label = getString(cursor, "_data20");
            extra = getString(cursor, "_data29");
            details = getString(cursor, "_data25");
            id = poiId != null ? poiId : getString(cursor, BaseColumns._ID);
        }

        public Builder(final JSONObject object) {
            id = object.optString("id", null);
            if (object.has("lat") && object.has("lon")) {
                setLatLng(object.optDouble("lat"), object.optDouble("lon"));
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
            neighborhood = object.optString("neighborhood", null);
            city = object.optString("city", null);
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

        Builder(final Parcel parcel) {
            id = parcel.readString();
            latLon = parcel.readParcelable(LatLon.class.getClassLoader());
            entryLocation = parcel.readParcelable(LatLon.class.getClassLoader());
            exitLocation = parcel.readParcelable(LatLon.class.getClassLoader());
            name = parcel.readString();
            address = parcel.readString();
            bldgNum = parcel.readString();
            street = parcel.readString();
            postalBox = parcel.readString();
            neighborhood = parcel.readString();
            city = parcel.readString();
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
            final int index = cursor.getColumnIndex(column);
            return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        }

        private static Double getDouble(final Cursor cursor, final String column) {
            final int index = cursor.getColumnIndex(column);
            return index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        }

        /** "_data18": the place's web address. */
        public Builder setAddress(final String url) {
            return setUrl(url);
        }

        public Builder setUrl(final String url) {
            this.url = TextUtils.isEmpty(url) ? null : Uri.parse(url);
            this.website = null;
            return this;
        }

        public Builder setActivationUrl(final String url) {
            return setUrl(url);
        }

        /** Sets the point; a pair with a null half is ignored. */
        public Builder setLatLng(final Double latitude, final Double longitude) {
            if (latitude != null && longitude != null) {
                latLon = new LatLon(latitude, longitude);
                position = location = coordinates = geocodedPosition = null;
            }
            return this;
        }

        public Builder setLatLon(final double latitude, final double longitude) {
            return setLatLng(latitude, longitude);
        }

        public Builder setCoordinate(final Double latitude, final Double longitude) {
            return setLatLng(latitude, longitude);
        }

        public Builder setLocation(final double latitude, final double longitude) {
            return setLatLng(latitude, longitude);
        }

        public Builder setPosition(final double latitude, final double longitude) {
            return setLatLng(latitude, longitude);
        }

        public Builder setGeoPoint(final Double latitude, final Double longitude) {
            return setLatLng(latitude, longitude);
        }

        /** Sets the navigation (entry) point. */
        public Builder setLatLngB(final Double latitude, final Double longitude) {
            if (latitude != null && longitude != null) {
                entryLocation = new LatLon(latitude, longitude);
            }
            return this;
        }

        public Builder setPOINavLatLon(final Double latitude, final Double longitude) {
            return setLatLngB(latitude, longitude);
        }

        /** Sets the routing point. */
        public Builder setLatLngC(final Double latitude, final Double longitude) {
            if (latitude != null && longitude != null) {
                exitLocation = new LatLon(latitude, longitude);
            }
            return this;
        }

        public TeltaVex build() {
            return new TeltaVex(this);
        }
    }
}
