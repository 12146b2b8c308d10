/*
 * Describes a route request between two TeltaVex places: a route type, toll, tunnel and
 * instruction flags, a speed cap, and ordered via and avoid lists. It converts that request to
 * JSON and to and from an Android Parcel. Instances come only from Builder.build(), which requires
 * start, end and type, or from CREATOR reading a Parcel. Builder can also be seeded from an
 * existing Route or from the JSONObject that toJson() produces. Both Route constructors keep the
 * rule that avoidTolls can be true only when minimizeTolls is also true. writeToParcel and the
 * Parcel constructor share one field order, so they must change together.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @see Builder */
public final class Route implements Parcelable {
    /**
     * Route type codes accepted by Builder.setType; the numbering has gaps, and any value between
     * or outside these 14 codes, such as 3, is rejected there with IllegalArgumentException.
     */
    public static final int TYPE_CAR_QUICKEST = 1;
    public static final int TYPE_CAR_SHORTEST = 2;
    public static final int TYPE_TRUCK_FREEWAY = 7;
    public static final int TYPE_TRUCK_QUICKEST = 8;
    public static final int TYPE_TRUCK_FERRY = 9;
    public static final int TYPE_TRUCK_SHORTEST = 10;
    public static final int TYPE_RV_QUICKEST = 13;
    public static final int TYPE_RV_SHORTEST = 14;
    public static final int TYPE_BUS_QUICKEST = 16;
    public static final int TYPE_BUS_SHORTEST = 17;
    public static final int TYPE_BUS_FREEWAY = 18;
    public static final int TYPE_CAR_FERRY = 21;
    public static final int TYPE_RV_FERRY = 22;
    public static final int TYPE_BUS_FERRY = 23;

    /**
     * Never null on a built Route: Builder.build() throws without it, and the Parcel constructor
     * substitutes a place built from a new LatLon when the parcel holds null.
     */
    public final TeltaVex startPlace;
    public final TeltaVex endPlace;
    public final int routeType;
    /**
     * When this is false, the constructor forces avoidTolls to false, whatever was requested.
     */
    public final boolean minimizeTolls;
    public final boolean avoidTolls;
    public final boolean avoidTunnels;
    public final boolean simplifiedInstructions;
    public final boolean dropAvoidPoints;
    public final boolean preserveStart;
    public final boolean showAlternate;
    /**
     * Not range-checked anywhere here; Builder defaults it to 0, and the JSON form writes it as a
     * number and reads it back with parseInt.
     */
    public final int maxSpeed;
    /**
     * Owned by this Route: the constructor copies the caller's entries in, so later edits to the
     * Builder's list do not reach it. Order matters for equals and hashCode.
     */
    public final List<TeltaVex> viaPlaces = new ArrayList<>();
    public final List<TeltaVex> avoidPlaces = new ArrayList<>();

    private Route(final TeltaVex startPlace,
                  final TeltaVex endPlace,
                  final int type,
                  final boolean minimizeTolls,
                  final boolean avoidTolls,
                  final boolean avoidTunnels,
                  final boolean simplifiedInstructions,
                  final boolean dropAvoidPoints,
                  final boolean preserveStart,
                  final boolean showAlternate,
                  final List<TeltaVex> viaPlaces,
                  final List<TeltaVex> avoidPlaces,
                  final int maxSpeed) {
        this.startPlace = startPlace;
        this.endPlace = endPlace;
        this.routeType = type;
        this.minimizeTolls = minimizeTolls;
        // Enforces the toll rule even when Builder fields were assigned directly, bypassing its
        // setters; for example, minimizeTolls=false with avoidTolls=true stores false.
        this.avoidTolls = minimizeTolls && avoidTolls;
        this.avoidTunnels = avoidTunnels;
        this.simplifiedInstructions = simplifiedInstructions;
        this.dropAvoidPoints = dropAvoidPoints;
        this.preserveStart = preserveStart;
        this.showAlternate = showAlternate;
        this.maxSpeed = maxSpeed;
        // A null or empty argument leaves the list empty rather than null, so the has... methods
        // and toJson never see null.
        if (viaPlaces != null && viaPlaces.size() > 0) {
            this.viaPlaces.addAll(viaPlaces);
        }
        if (avoidPlaces != null && avoidPlaces.size() > 0) {
            this.avoidPlaces.addAll(avoidPlaces);
        }
    }

    /**
     * The returned view rejects changes but still reflects later changes made through the public
     * field.
     */
    public List<TeltaVex> getAvoidPlaces() {
        return Collections.unmodifiableList(avoidPlaces);
    }

    public List<TeltaVex> getViaPlaces() {
        return Collections.unmodifiableList(viaPlaces);
    }

    public boolean hasAvoidPlaces() {
        return avoidPlaces.size() > 0;
    }

    public boolean hasViaPlaces() {
        return viaPlaces.size() > 0;
    }

    /**
     * The via and avoid arrays are written only when non-empty, so a reader must treat a missing
     * key as an empty list, which Builder(JSONObject) does. startPlace and endPlace are not
     * null-checked here; they are non-null on any Route from Builder or a Parcel.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("startPosition", startPlace.toJson());
        object.put("endPosition", endPlace.toJson());
        object.put("type", routeType);
        object.put("isMinimizeTolls", minimizeTolls);
        object.put("isAvoidTolls", avoidTolls);
        object.put("isAvoidTunnels", avoidTunnels);
        object.put("isSimplifiedInstructions", simplifiedInstructions);
        object.put("isDropAvoidPoints", dropAvoidPoints);
        object.put("isPreserveStart", preserveStart);
        object.put("isShowAlternate", showAlternate);
        object.put("maxSpeed", maxSpeed);
        if (viaPlaces.size() > 0) {
            final JSONArray array = new JSONArray();
            for (final TeltaVex place : viaPlaces) {
                array.put(place.toJson());
            }
            object.put("via", array);
        }
        if (avoidPlaces.size() > 0) {
            final JSONArray array = new JSONArray();
            for (final TeltaVex place : avoidPlaces) {
                array.put(place.toJson());
            }
            object.put("avoid", array);
        }
        return object;
    }

    /**
     * Compares every field, including both place lists in order, so the same via places in a
     * different order make two routes unequal. It is kept consistent with hashCode.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Route that = (Route) o;
        if (routeType != that.routeType) return false;
        if (minimizeTolls != that.minimizeTolls) return false;
        if (avoidTolls != that.avoidTolls) return false;
        if (avoidTunnels != that.avoidTunnels) return false;
        if (simplifiedInstructions != that.simplifiedInstructions) return false;
        if (dropAvoidPoints != that.dropAvoidPoints) return false;
        if (preserveStart != that.preserveStart) return false;
        if (showAlternate != that.showAlternate) return false;
        if (maxSpeed != that.maxSpeed) return false;
        if (!startPlace.equals(that.startPlace)) return false;
        if (!endPlace.equals(that.endPlace)) return false;
        if (!viaPlaces.equals(that.viaPlaces)) return false;
        return avoidPlaces.equals(that.avoidPlaces);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual multiply-by-31 scheme;
        // booleans contribute 1 or 0.
        int result = startPlace.hashCode();
        result = 31 * result + endPlace.hashCode();
        result = 31 * result + routeType;
        result = 31 * result + (minimizeTolls ? 1 : 0);
        result = 31 * result + (avoidTolls ? 1 : 0);
        result = 31 * result + (avoidTunnels ? 1 : 0);
        result = 31 * result + (simplifiedInstructions ? 1 : 0);
        result = 31 * result + (dropAvoidPoints ? 1 : 0);
        result = 31 * result + (preserveStart ? 1 : 0);
        result = 31 * result + (showAlternate ? 1 : 0);
        result = 31 * result + maxSpeed;
        result = 31 * result + viaPlaces.hashCode();
        result = 31 * result + avoidPlaces.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Route{" +
                "startPosition=" + startPlace +
                ", endPosition=" + endPlace +
                ", type=" + routeType +
                ", isMinimizeTolls=" + minimizeTolls +
                ", isAvoidTolls=" + avoidTolls +
                ", isAvoidTunnels=" + avoidTunnels +
                ", isSimplifiedInstructions=" + simplifiedInstructions +
                ", isDropAvoidPoints=" + dropAvoidPoints +
                ", isPreserveStart=" + preserveStart +
                ", isShowAlternate=" + showAlternate +
                ", maxSpeed=" + maxSpeed +
                ", mVia=" + viaPlaces +
                ", mAvoid=" + avoidPlaces +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeParcelable(startPlace, flags);
        parcel.writeParcelable(endPlace, flags);
        parcel.writeIntArray(new int[]{
                routeType,
                minimizeTolls ? 1 : 0,
                minimizeTolls && avoidTolls ? 1 : 0,
                avoidTunnels ? 1 : 0,
                simplifiedInstructions ? 1 : 0,
                dropAvoidPoints ? 1 : 0,
                preserveStart ? 1 : 0,
                showAlternate ? 1 : 0,
                maxSpeed
        });
        parcel.writeInt(viaPlaces.size());
        for (final TeltaVex place : viaPlaces) {
            parcel.writeParcelable(place, flags);
        }
        parcel.writeInt(avoidPlaces.size());
        for (final TeltaVex place : avoidPlaces) {
            parcel.writeParcelable(place, flags);
        }
    }

    /**
     * Reads in the order writeToParcel wrote; a null start or end is replaced with a place whose
     * only set field is a new LatLon, keeping the fields non-null for equals, hashCode and toJson.
     */
    private Route(final Parcel parcel) {
        final TeltaVex startPlace = parcel.readParcelable(TeltaVex.class.getClassLoader());
        if (startPlace == null) {
            final TeltaVex.Builder builder = new TeltaVex.Builder();
            builder.position = new LatLon();
            this.startPlace = builder.build();
        } else {
            this.startPlace = startPlace;
        }
        final TeltaVex endPlace = parcel.readParcelable(TeltaVex.class.getClassLoader());
        if (endPlace == null) {
            final TeltaVex.Builder builder = new TeltaVex.Builder();
            builder.position = new LatLon();
            this.endPlace = builder.build();
        } else {
            this.endPlace = endPlace;
        }
        // Must be sized 9 to match the array writeToParcel writes, since readIntArray expects the
        // lengths to agree.
        final int[] data = new int[9];
        parcel.readIntArray(data);
        routeType = data[0];
        // Only the value 1 counts as true; any other int read here becomes false.
        minimizeTolls = data[1] == 1;
        // Re-applies the toll rule on read, so a parcel holding avoidTolls=1 with minimizeTolls=0
        // yields both false.
        avoidTolls = minimizeTolls && data[2] == 1;
        avoidTunnels = data[3] == 1;
        simplifiedInstructions = data[4] == 1;
        dropAvoidPoints = data[5] == 1;
        preserveStart = data[6] == 1;
        showAlternate = data[7] == 1;
        maxSpeed = data[8];
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            viaPlaces.add(parcel.readParcelable(TeltaVex.class.getClassLoader()));
        }
        size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            avoidPlaces.add(parcel.readParcelable(TeltaVex.class.getClassLoader()));
        }
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Route from a Parcel; it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(final Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(final int size) {
            return new Route[size];
        }
    };

    /** @see Route */
    public static class Builder {
        public List<TeltaVex> viaPlaces = new ArrayList<>();
        public List<TeltaVex> avoidPlaces = new ArrayList<>();
        public TeltaVex startPlace;
        public TeltaVex endPlace;
        /**
         * Boxed so that null can mean not set; build() throws while it is null.
         */
        public Integer routeType;
        public boolean minimizeTolls = false;
        public boolean avoidTolls = false;
        public boolean avoidTunnels = false;
        public boolean simplifiedInstructions = false;
        public boolean dropAvoidPoints = false;
        public boolean preserveStart = false;
        public boolean showAlternate = false;
        public int maxSpeed = 0;

        public Builder() {

        }

        /**
         * Copies every field so a modified Route can be built; the lists are copied, not shared
         * with the source Route.
         */
        public Builder(final Route route) {
            this.startPlace = route.startPlace;
            this.endPlace = route.endPlace;
            this.routeType = route.routeType;
            this.minimizeTolls = route.minimizeTolls;
            this.avoidTolls = route.avoidTolls;
            this.avoidTunnels = route.avoidTunnels;
            this.simplifiedInstructions = route.simplifiedInstructions;
            this.dropAvoidPoints = route.dropAvoidPoints;
            this.preserveStart = route.preserveStart;
            this.showAlternate = route.showAlternate;
            this.maxSpeed = route.maxSpeed;
            this.viaPlaces.addAll(route.viaPlaces);
            this.avoidPlaces.addAll(route.avoidPlaces);
        }

        public Builder(final JSONObject object) throws JSONException {
            // A missing start or end key leaves the field null, and the error only surfaces later
            // as build() throws.
            this.startPlace = object.has("startPosition")
                    ? new TeltaVex.Builder(object.getJSONObject("startPosition"))
                    .build() : null;
            this.endPlace = object.has("endPosition")
                    ? new TeltaVex.Builder(object.getJSONObject("endPosition"))
                    .build() : null;
            try {
                // The type is parsed from its text form, and unlike setType, it is not checked
                // against the TYPE_ constants. If parsing fails, the exception is printed and
                // swallowed; routeType then stays null and build() throws "type not set".
                this.routeType = object.has("type") ? Integer.parseInt(object.getString("type")) : null;
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
            this.minimizeTolls = object.has("isMinimizeTolls") && object.getBoolean("isMinimizeTolls");
            // Depends on minimizeTolls having just been assigned on the line above, which applies
            // the toll rule while reading JSON.
            this.avoidTolls = minimizeTolls && object.has("isAvoidTolls") && object.getBoolean("isAvoidTolls");
            this.avoidTunnels = object.has("isAvoidTunnels") && object.getBoolean("isAvoidTunnels");
            this.simplifiedInstructions = object.has("isSimplifiedInstructions") && object.getBoolean("isSimplifiedInstructions");
            this.dropAvoidPoints = object.has("isDropAvoidPoints") && object.getBoolean("isDropAvoidPoints");
            this.preserveStart = object.has("isPreserveStart") && object.getBoolean("isPreserveStart");
            this.showAlternate = object.has("isShowAlternate") && object.getBoolean("isShowAlternate");
            // No catch here: non-numeric text makes parseInt throw NumberFormatException out of
            // this constructor.
            this.maxSpeed = object.has("maxSpeed") ? Integer.parseInt(object.getString("maxSpeed")) : 0;
            // A missing via or avoid key leaves that list empty, which matches toJson leaving
            // empty lists out.
            if (object.has("via")) {
                final JSONArray array = object.getJSONArray("via");
                for (int i = 0; i < array.length(); i++) {
                    this.viaPlaces.add(new TeltaVex.Builder(array.getJSONObject(i)).build());
                }
            }
            if (object.has("avoid")) {
                final JSONArray array = object.getJSONArray("avoid");
                for (int i = 0; i < array.length(); i++) {
                    this.avoidPlaces.add(new TeltaVex.Builder(array.getJSONObject(i)).build());
                }
            }
        }

        public Builder setType(final int routeType) {
            switch (routeType) {
                case TYPE_BUS_FERRY:
                case TYPE_BUS_FREEWAY:
                case TYPE_BUS_QUICKEST:
                case TYPE_BUS_SHORTEST:
                case TYPE_CAR_FERRY:
                case TYPE_CAR_QUICKEST:
                case TYPE_CAR_SHORTEST:
                case TYPE_RV_FERRY:
                case TYPE_RV_QUICKEST:
                case TYPE_RV_SHORTEST:
                case TYPE_TRUCK_FERRY:
                case TYPE_TRUCK_FREEWAY:
                case TYPE_TRUCK_QUICKEST:
                case TYPE_TRUCK_SHORTEST:
                    this.routeType = routeType;
                    break;
                default:
                    throw new IllegalArgumentException("invalid route type");
            }
            return this;
        }

        /**
         * Turning minimizeTolls off also clears avoidTolls. For example, setAvoidTolls(true)
         * followed by setMinimizeTolls(false) leaves both false.
         */
        public Builder setMinimizeTolls(final boolean minimizeTolls) {
            this.minimizeTolls = minimizeTolls;
            if (!minimizeTolls) {
                avoidTolls = false;
            }
            return this;
        }

        /**
         * Turning avoidTolls on forces minimizeTolls on; turning it off leaves minimizeTolls
         * unchanged.
         */
        public Builder setAvoidTolls(final boolean avoidTolls) {
            this.avoidTolls = avoidTolls;
            if (avoidTolls) {
                minimizeTolls = true;
            }
            return this;
        }

        /**
         * Matches on getKey() rather than equals, and removes every entry with that key.
         */
        public Builder removeViaPlace(final TeltaVex via) {
            // The explicit iterator is used so that iterator.remove() can delete entries during
            // the loop without a ConcurrentModificationException. The argument's key is the
            // receiver of equals, so it must not be null.
            Iterator<TeltaVex> iterator = viaPlaces.iterator();
            while (iterator.hasNext()) {
                if (via.getKey().equals(iterator.next().getKey())) {
                    iterator.remove();
                }
            }
            return this;
        }

        /**
         * Only start, end and type are required; flags and maxSpeed keep their defaults. The lists
         * are copied by the Route constructor, so this Builder can be reused after build().
         */
        public Route build() {
            if (startPlace == null) {
                throw new IllegalArgumentException("startPosition not set");
            }
            if (endPlace == null) {
                throw new IllegalArgumentException("endPosition not set");
            }
            if (routeType == null) {
                throw new IllegalArgumentException("type not set");
            }
            return new Route(
                    startPlace,
                    endPlace,
                    routeType,
                    minimizeTolls,
                    avoidTolls,
                    avoidTunnels,
                    simplifiedInstructions,
                    dropAvoidPoints,
                    preserveStart,
                    showAlternate,
                    viaPlaces,
                    avoidPlaces,
                    maxSpeed);
        }
    }
}
