/*
 * Holds a route restriction read from a database Cursor. Its Builder maps named columns to
 * nullable integer attributes and a name, parses a delimited string into vertex paths, and for
 * direction codes 2 and 3 computes one bearing per path in build(). The resulting object keeps
 * these values in public final fields, with paths and distances always non-null lists. It can
 * cross process boundaries through Parcelable, where writeToParcel and the Parcel constructor must
 * handle the fields in the same order. equals and hashCode cover every field except distances.
 */
package com.albetia.route_lib.model;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelHelper;
import app.geo.math.GeoMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Class representing restrictions.
 */
public final class Restriction implements Parcelable {

    /**
     * Restriction name.
     */
    public final String name;

    /**
     * Category code from column _cdms39. Like the other Integer attributes below, it is null when
     * the Cursor column was absent or SQL NULL, and it is never defaulted.
     */
    public final Integer category;

    public final Integer subtype;

    public final Integer vehicleType;

    /**
     * Read from columns _cdms81 and _cdms82 respectively.
     */
    public final Integer weekdays, validity;

    /**
     * Start and end day, month and time come from _cdms42 to _cdms46 and _cdms53. They are stored
     * as read, so no range is enforced here.
     */
    public final Integer startDay, endDay, startMonth, endMonth, startTime, endTime;

    /**
     * Direction code; 2 and 3 select which end of each path is measured.
     */
    public final Integer direction;

    /**
     * List of paths (comprised of vertices) affected by a given restriction.
     */
    public final List<List<LatLon>> paths;

    /**
     * Initial bearing of the selected end segment of each path (null where it could not be determined).
     */
    public final List<Double> distances;

    /**
     * Copies both lists into fresh ArrayLists, so later additions to the caller's outer lists do
     * not show here, though the inner path lists themselves are shared. A null list becomes an
     * empty one, which lets equals, hashCode and writeToParcel use paths and distances without
     * null checks.
     */
    public Restriction(String name, Integer direction, Integer category, Integer subtype, Integer startDay, Integer endDay,
                       Integer startMonth, Integer endMonth, Integer startTime, Integer endTime, Integer vehicleType, Integer weekdays,
                       Integer validity, List<List<LatLon>> paths, List<Double> distances) {
        this.name = name;
        this.category = category;
        this.subtype = subtype;
        this.startDay = startDay;
        this.endDay = endDay;
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.startTime = startTime;
        this.endTime = endTime;
        this.vehicleType = vehicleType;
        this.weekdays = weekdays;
        this.validity = validity;
        this.direction = direction;
        this.paths = new ArrayList<>();
        if (paths != null) {
            this.paths.addAll(paths);
        }
        this.distances = new ArrayList<>();
        if (distances != null) {
            this.distances.addAll(distances);
        }
    }

    /**
     * Read-only getter.
     * @return unmodifiable view of the paths, each path unmodifiable as well
     */
    @SuppressWarnings("WeakerAccess")
    public List<List<LatLon>> getPaths() {
        // Wraps each inner path separately, because an unmodifiable outer list alone would still
        // let callers change vertices through the inner lists. The wrappers are views, so they
        // follow later changes to the underlying lists.
        int listLength = paths.size();
        // With nothing to wrap, the empty backing list is returned directly as an unmodifiable
        // view.
        if (listLength == 0) return Collections.unmodifiableList(paths); // return empty immutable list
        List<List<LatLon>> result = new ArrayList<>(listLength);
        for (List<LatLon> path : paths) {
            result.add(Collections.unmodifiableList(path));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Cursor reader for {@link Restriction} object.
     */
    public static class Builder {
        public String name;
        public Integer category;
        public Integer subtype;
        public Integer startDay, endDay, startMonth, endMonth, startTime, endTime, vehicleType, weekdays, validity;
        public Integer direction;
        public List<List<LatLon>> paths;
        public List<Double> distances; // bearing of the selected end segment of each path

        /**
         * Walks every column of the Cursor's current row by index and matches it by name. Unknown
         * columns are ignored and NULL values are skipped, so the matching field stays null. The
         * Cursor must already be positioned on a row.
         */
        public Builder(Cursor cursor) {
            String[] columnNames = cursor.getColumnNames();
            for (int i = 0; i < columnNames.length; i++) {
                if (!cursor.isNull(i)) {
                    switch (columnNames[i]) {
                        case "_cdms39":
                            category = cursor.getInt(i);
                            break;
                        case "_cdms41":
                            subtype = cursor.getInt(i);
                            break;
                        case "_cdms42":
                            startDay = cursor.getInt(i);
                            break;
                        case "_cdms43":
                            endDay = cursor.getInt(i);
                            break;
                        case "_cdms44":
                            startMonth = cursor.getInt(i);
                            break;
                        case "_cdms45":
                            endMonth = cursor.getInt(i);
                            break;
                        case "_cdms46":
                            startTime = cursor.getInt(i);
                            break;
                        case "_cdms53":
                            endTime = cursor.getInt(i);
                            break;
                        case "_cdms75":
                            vehicleType = cursor.getInt(i);
                            break;
                        case "_cdms81":
                            weekdays = cursor.getInt(i);
                            break;
                        case "_cdms82":
                            validity = cursor.getInt(i);
                            break;
                        case "_cdms38":
                            direction = cursor.getInt(i);
                            break;
                        case "_data15":
                            name = cursor.getString(i);
                            break;
                        // Geometry string: paths are separated by '#', vertices by '|', and the
                        // two coordinates of a vertex by ','. For example,
                        // "1.0,2.0|3.0,4.0#5.0,6.0" yields two paths, the first with two vertices
                        // and the second with one.
                        case "_data5": {
                            String pathString = cursor.getString(i);
                            if (pathString != null) {
                                String[] pathStringArray = pathString.split("#");
                                int listLength = pathStringArray.length;
                                paths = new ArrayList<>(listLength);
                                for (String aPathStringArray : pathStringArray) {
                                    // The bar is escaped because split takes a regular expression,
                                    // where an unescaped '|' would match the empty string.
                                    String[] vertexesArray = aPathStringArray.split("\\|");
                                    listLength = vertexesArray.length;
                                    List<LatLon> path = new ArrayList<>(listLength);
                                    for (String aVertexesArray : vertexesArray) {
                                        String[] lonLatArray = aVertexesArray.split(",");
                                        // Vertices with fewer than two comma-separated parts are
                                        // skipped. Parts after the second are ignored, and the
                                        // first two are passed in that order to the LatLon
                                        // constructor.
                                        if (lonLatArray.length > 1) {
                                            try {
                                                path.add(new LatLon(Double.parseDouble(lonLatArray[0]),
                                                        Double.parseDouble(lonLatArray[1])));
                                            } catch (NumberFormatException e) {
                                                // A malformed number drops only that vertex; the
                                                // rest of the path is still read.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Paths left with no valid vertex are not added, so every
                                    // stored path has at least one vertex, which build() relies on
                                    // when it reads path.get(0).
                                    if (path.size() > 0) {
                                        paths.add(path);
                                    }
                                }
                            }
                        } break;
                    }
                }
            }
        }

        /**
         * Build {@link Restriction} object.
         * @return new {@link Restriction} object
         */
        public Restriction build() {
            // Bearings are computed only for direction codes 2 and 3. For any other or a null
            // direction, distances keeps whatever it holds (null unless assigned), and the
            // constructor turns null into an empty list.
            if (direction != null) {
                // for direction codes 2 and 3, measure the bearing of the end segment chosen by the path orientation
                if (direction == 3 || direction == 2) {
                    if (paths != null) {
                        for (List<LatLon> path : paths) {
                            Double distanceMeters = null;
                            // Starts at the last index so that --vertexCounter yields the index of
                            // the second-to-last vertex.
                            int vertexCounter = path.size() - 1;
                            LatLon firstVertex = path.get(0);
                            LatLon lastVertex = path.get(path.size() - 1);
                            // Location.distanceBetween stores the distance in result[0] and the
                            // initial bearing in result[1], so the array needs two slots; only the
                            // bearing is used.
                            float[] result = new float[2];
                            // Orientation is decided by latitude first, and by longitude only when
                            // both ends share a latitude. Take a path with vertex latitudes 10,
                            // 10.5 and 11: since 10 < 11, direction 2 measures from the first
                            // vertex toward the second, and direction 3 from the last toward the
                            // second-to-last.
                            if (firstVertex.latitude < lastVertex.latitude) {
                                LatLon intermediateVertex;
                                if (direction == 2) {
                                    intermediateVertex = path.get(1);
                                    Location.distanceBetween(firstVertex.latitude, firstVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                } else {
                                    intermediateVertex = path.get(--vertexCounter);
                                    Location.distanceBetween(lastVertex.latitude, lastVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                }
                                distanceMeters = (double) GeoMath.normalizeBearing(result[1]);
                            } else if (firstVertex.latitude > lastVertex.latitude) {
                                LatLon intermediateVertex;
                                if (direction == 2) {
                                    intermediateVertex = path.get(--vertexCounter);
                                    Location.distanceBetween(lastVertex.latitude, lastVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                } else {
                                    intermediateVertex = path.get(1);
                                    Location.distanceBetween(firstVertex.latitude, firstVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                }
                                distanceMeters = (double) GeoMath.normalizeBearing(result[1]);
                            } else if (firstVertex.longitude < lastVertex.longitude) {
                                LatLon intermediateVertex;
                                if (direction == 2) {
                                    intermediateVertex = path.get(1);
                                    Location.distanceBetween(firstVertex.latitude, firstVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                } else {
                                    intermediateVertex = path.get(--vertexCounter);
                                    Location.distanceBetween(lastVertex.latitude, lastVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                }
                                distanceMeters = (double) GeoMath.normalizeBearing(result[1]);
                            } else if (firstVertex.longitude > lastVertex.longitude) {
                                LatLon intermediateVertex;
                                if (direction == 2) {
                                    intermediateVertex = path.get(--vertexCounter);
                                    Location.distanceBetween(lastVertex.latitude, lastVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                } else {
                                    intermediateVertex = path.get(1);
                                    Location.distanceBetween(firstVertex.latitude, firstVertex.longitude,
                                            intermediateVertex.latitude, intermediateVertex.longitude, result);
                                }
                                distanceMeters = (double) GeoMath.normalizeBearing(result[1]);
                            }
                            // When both ends coincide, as for a single-vertex path, no branch runs
                            // and null is recorded for this path.
                            if (distances == null) {
                                distances = new ArrayList<>(1);
                            }
                            // One entry is appended per path in path order, so index i of
                            // distances matches index i of paths. Because it appends to the
                            // Builder's own list, each further build() call adds another set.
                            distances.add(distanceMeters);
                        }
                    }
                }
            }
            // The constructor copies paths and distances, so the result's outer lists are not the
            // Builder's lists.
            return new Restriction(name, direction, category, subtype, startDay, endDay, startMonth, endMonth,
                    startTime, endTime, vehicleType, weekdays, validity, paths, distances);
        }

    }

    /**
     * Compares every attribute and the paths but not distances. Path equality uses List.equals,
     * which compares vertices in order using LatLon's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match. Because the class is final, this behaves like an
        // instanceof check apart from null.
        if (o == null || Restriction.class != o.getClass()) return false;

        Restriction that = (Restriction) o;

        if (!Objects.equals(name, that.name)) return false;
        if (!Objects.equals(category, that.category)) return false;
        if (!Objects.equals(subtype, that.subtype)) return false;
        if (!Objects.equals(startDay, that.startDay)) return false;
        if (!Objects.equals(endDay, that.endDay)) return false;
        if (!Objects.equals(startMonth, that.startMonth)) return false;
        if (!Objects.equals(endMonth, that.endMonth)) return false;
        if (!Objects.equals(startTime, that.startTime)) return false;
        if (!Objects.equals(endTime, that.endTime)) return false;
        if (!Objects.equals(vehicleType, that.vehicleType)) return false;
        if (!Objects.equals(weekdays, that.weekdays)) return false;
        if (!Objects.equals(validity, that.validity)) return false;
        if (!Objects.equals(direction, that.direction)) return false;
        return paths.equals(that.paths);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, again leaving out distances, so equal objects hash
        // alike. Null fields contribute 0, and each step multiplies the running value by 31.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (subtype != null ? subtype.hashCode() : 0);
        result = 31 * result + (startDay != null ? startDay.hashCode() : 0);
        result = 31 * result + (endDay != null ? endDay.hashCode() : 0);
        result = 31 * result + (startMonth != null ? startMonth.hashCode() : 0);
        result = 31 * result + (endMonth != null ? endMonth.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        result = 31 * result + (vehicleType != null ? vehicleType.hashCode() : 0);
        result = 31 * result + (weekdays != null ? weekdays.hashCode() : 0);
        result = 31 * result + (validity != null ? validity.hashCode() : 0);
        result = 31 * result + paths.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Restriction restriction = this;
        ParcelHelper parcelHelper = new ParcelHelper(dest);
        // This write order is the wire format: the Parcel constructor reads name, then direction,
        // then the remaining integers in exactly this sequence. Adding or moving a field means
        // changing both methods together.
        dest.writeString(restriction.name);
        parcelHelper.writeNullableInt(restriction.direction);
        parcelHelper.writeNullableInt(restriction.category);
        parcelHelper.writeNullableInt(restriction.subtype);
        parcelHelper.writeNullableInt(restriction.startDay);
        parcelHelper.writeNullableInt(restriction.endDay);
        parcelHelper.writeNullableInt(restriction.startMonth);
        parcelHelper.writeNullableInt(restriction.endMonth);
        parcelHelper.writeNullableInt(restriction.startTime);
        parcelHelper.writeNullableInt(restriction.endTime);
        parcelHelper.writeNullableInt(restriction.vehicleType);
        parcelHelper.writeNullableInt(restriction.weekdays);
        parcelHelper.writeNullableInt(restriction.validity);
        // The number of paths comes first, then each path as its vertex count followed by its
        // vertices, so the reader can rebuild the nesting without delimiters.
        int listLength = restriction.paths.size();
        parcelHelper.parcel.writeInt(listLength);
        for (List<LatLon> path : restriction.paths) {
            int pathLength = path.size();
            parcelHelper.parcel.writeInt(pathLength);
            for (LatLon vertex : path) {
                // writeParcelable also records the vertex's class name, which readParcelable uses
                // to locate LatLon's creator.
                parcelHelper.parcel.writeParcelable(vertex, flags);
            }
        }
        // distances may hold fewer entries than paths, so their count is written too
        parcelHelper.parcel.writeInt(restriction.distances.size());
        for (Double distance : restriction.distances) {
            parcelHelper.writeNullableDouble(distance);
        }
    }

    /**
     * Rebuilds a Restriction from a Parcel written by writeToParcel. Reading in any other order
     * would assign values to the wrong fields.
     */
    public Restriction(Parcel in) {
        ParcelHelper parcelHelper = new ParcelHelper(in);
        this.name = parcelHelper.readString();
        this.direction = parcelHelper.readNullableInt();
        this.category = parcelHelper.readNullableInt();
        this.subtype = parcelHelper.readNullableInt();
        this.startDay = parcelHelper.readNullableInt();
        this.endDay = parcelHelper.readNullableInt();
        this.startMonth = parcelHelper.readNullableInt();
        this.endMonth = parcelHelper.readNullableInt();
        this.startTime = parcelHelper.readNullableInt();
        this.endTime = parcelHelper.readNullableInt();
        this.vehicleType = parcelHelper.readNullableInt();
        this.weekdays = parcelHelper.readNullableInt();
        this.validity = parcelHelper.readNullableInt();
        int listLength = parcelHelper.readInt();
        this.paths = new ArrayList<>(listLength);
        for (int i = 0; i < listLength; i++) {
            int pathLength = parcelHelper.readInt();
            List<LatLon> path = new ArrayList<>(pathLength);
            for (int j = 0; j < pathLength; j++) {
                // The LatLon class loader is passed so the vertex class can be resolved when the
                // Parcel is read.
                path.add((LatLon) parcelHelper.readParcelable(LatLon.class.getClassLoader()));
            }
            this.paths.add(path);
        }
        // Distances are read by their own count, so a restriction with no bearings round-trips
        // with an empty list.
        int distancesLength = parcelHelper.readInt();
        this.distances = new ArrayList<>(distancesLength);
        for (int i = 0; i < distancesLength; i++) {
            this.distances.add(parcelHelper.readNullableDouble());
        }
    }

    /**
     * Android locates this field by the name CREATOR to rebuild Restriction objects from a Parcel,
     * for example from Intent extras or Bundles.
     */
    public static final Creator<Restriction> CREATOR = new Creator<Restriction>() {
        @Override
        public Restriction createFromParcel(Parcel in) {
            return new Restriction(in);
        }

        @Override
        public Restriction[] newArray(int size) {
            // Allocates an array of the requested length with every entry null.
            return new Restriction[size];
        }
    };
}
