/*
 * Latitude/longitude rectangle given by a southwest and a northeast corner. A southwest longitude
 * greater than the northeast one means the box wraps across the 180 meridian, and contains, center
 * and extend each branch on that test. parse reads the "lat,lon|lat,lon" text (southwest first)
 * that toString writes. Builder grows a box point by point through extend, starting from a
 * single-point box.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class LatLonBounds implements Parcelable {

    public final LatLon northeast;
    public final LatLon southwest;

    /**
     * Only latitude order is checked; longitudes may be in either order, since west greater than
     * east marks a box that crosses the antimeridian.
     */
    public LatLonBounds(final LatLon southwest, final LatLon northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("Latitude of the northeast corner is below the latitude of the southwest corner.");
        }

        this.northeast = northeast;
        this.southwest = southwest;
    }

    public LatLonBounds(final Parcel parcel) {
        // Reads northeast before southwest to match writeToParcel, and the arguments are evaluated
        // left to right, so each latitude is read before its longitude. The latitude-order check
        // in the other constructor is not run here.
        northeast = new LatLon(parcel.readDouble(), parcel.readDouble());
        southwest = new LatLon(parcel.readDouble(), parcel.readDouble());
    }

    /**
     * Returns null for null or empty input, fewer than two corners, fewer than two values in a
     * corner, or a non-numeric value; parts beyond the second are ignored. For example,
     * "10.0,20.0|11.0,21.0" gives southwest (10,20) and northeast (11,21). An inverted latitude
     * pair is not caught and comes out as an IllegalArgumentException from the constructor.
     */
    public static LatLonBounds parse(final String boundsString) {
        if (null == boundsString || 0 == boundsString.length()) return null;

        // The pipe is escaped because split takes a regular expression.
        final String[] corners = boundsString.split("\\|");
        if (corners.length < 2) return null;

        final String[] sCorner = corners[0].split(",");
        if (sCorner.length < 2) return null;

        final String[] nCorner = corners[1].split(",");
        if (nCorner.length < 2) return null;

        try {
            final double sLat = Double.parseDouble(sCorner[0]);
            final double sLon = Double.parseDouble(sCorner[1]);
            final double nLat = Double.parseDouble(nCorner[0]);
            final double nLon = Double.parseDouble(nCorner[1]);

            return new LatLonBounds(
                    new LatLon(sLat, sLon),
                    new LatLon(nLat, nLon)
            );
        } catch (NumberFormatException e) {
            // The trace is printed and control falls through to the null return.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Edges count as inside.
     */
    public boolean contains(final LatLon point) {
        final double lat = point.latitude;

        if (lat <= northeast.latitude && lat >= southwest.latitude) {
            // In the crossing case, a point is inside if it lies east of the southwest edge or
            // west of the northeast edge; with edges 170 and -170, both 175 and -175 are inside
            // and 0 is not.
            if (southwest.longitude <= northeast.longitude) {
                ///* Bounds do not cross the 180 meridian */
                return point.longitude <= northeast.longitude && point.longitude >= southwest.longitude;
            }

            ///* Bounds cross the 180 meridian */
            return (point.longitude >= southwest.longitude && point.longitude < 180.0) ||
                    (point.longitude >= -180.0 && point.longitude <= northeast.longitude);
        }

        return false;
    }

    /**
     * The latitude is the plain mean of the two corners; the longitude is worked out per case
     * below.
     */
    public LatLon center() {
        double lng;
        // In the crossing case, with edges 160 and -170 the span is 180-170+20 = 30, half is 15,
        // and -170-15 = -185, which the LatLon constructor wraps to 175, the true middle of
        // 160..190.
        if (southwest.longitude <= northeast.longitude) {
            ///* Bounds do not cross the 180 meridian */
            lng = (southwest.longitude + northeast.longitude) / 2.0;
        } else {
            ///* Bounds cross the 180 meridian */
            lng = northeast.longitude - ((180.0 + northeast.longitude + (180.0 - southwest.longitude)) / 2.0);
        }

        return new LatLon((southwest.latitude + northeast.latitude) / 2.0, lng);
    }

    /**
     * Returns a new box; latitudes widen by min/max, and the longitude moves whichever edge needs
     * the shorter arc to reach the point.
     */
    public LatLonBounds extend(final LatLon point) {
        final double south = Math.min(point.latitude, southwest.latitude);
        double west = southwest.longitude;
        final double north = Math.max(point.latitude, northeast.latitude);
        double east = northeast.longitude;

        if (west <= east) {
            ///* Bounds do not cross the 180 meridian */
            if (point.longitude > east) {
                // For a point east of the box, this compares the westward arc round the
                // antimeridian with the direct eastward gap. With box 10..20 and point 170, west
                // gives 200 and east gives 150, so east becomes 170. With box -179..-170 and point
                // 179, west gives 2, so west becomes 179 and the box now crosses.
                if ((180.0 + west + (180.0 - point.longitude)) < (point.longitude - east)) {
                    west = point.longitude;
                } else {
                    east = point.longitude;
                }
            } else if (point.longitude < west) {
                // With box 10..20 and point -170, moving west costs 180 while wrapping east costs
                // 170, so east becomes -170 and the result crosses the meridian.
                if ((west - point.longitude) < (180.0 - east + (point.longitude + 180.0))) {
                    west = point.longitude;
                } else {
                    east = point.longitude;
                }
            }
        } else {
            ///* Bounds cross the 180 meridian */
            if (point.longitude > east && point.longitude < west) {
                // Only points in the gap between east and west need extending; the nearer edge
                // moves. With edges 170 and -170 and point 0, both distances are 170, so the tie
                // moves east.
                if ((west - point.longitude) < (point.longitude - east)) {
                    west = point.longitude;
                } else {
                    east = point.longitude;
                }
            }
        }

        // The corners go through the normalizing LatLon constructor again.
        return new LatLonBounds(new LatLon(south, west), new LatLon(north, east));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // instanceof behaves like an exact class check here because the class is final.
        if (!(o instanceof LatLonBounds)) return false;

        final LatLonBounds that = (LatLonBounds) o;
        return northeast.equals(that.northeast) && southwest.equals(that.southwest);
    }

    @Override
    public int hashCode() {
        int result = northeast.hashCode();
        result = 31 * result + southwest.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Southwest comes first, the order parse expects.
        return String.format(Locale.US, "%s|%s", southwest.toString(), northeast.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, int flags) {
        // Northeast is written first, matching the reads in the Parcel constructor.
        parcel.writeDouble(northeast.latitude);
        parcel.writeDouble(northeast.longitude);
        parcel.writeDouble(southwest.latitude);
        parcel.writeDouble(southwest.longitude);
    }

    public static final Creator<LatLonBounds> CREATOR = new Creator<LatLonBounds>() {
        @Override
        public LatLonBounds createFromParcel(final Parcel parcel) {
            return new LatLonBounds(parcel);
        }

        @Override
        public LatLonBounds[] newArray(final int size) {
            return new LatLonBounds[size];
        }
    };

    /**
     * bounds is a public field, so callers can read or replace it between calls.
     */
    public final static class Builder {
        public LatLonBounds bounds = null;

        public Builder() {
        }

        public Builder includePoint(final LatLon point) {
            if (null == bounds) {
                // The first point becomes a zero-size box, and every later point widens it through
                // extend.
                bounds = new LatLonBounds(point, point);
            } else {
                bounds = bounds.extend(point);
            }
            return this;
        }

        public Builder includeCoordinates(final double latitude, final double longitude) {
            return includePoint(new LatLon(latitude, longitude));
        }

        public LatLonBounds build() {
            if (null == bounds) {
                // An empty builder yields the box at (0,0) and keeps it in bounds, so later
                // includePoint calls extend from that origin.
                return includePoint(new LatLon(0, 0)).build();
            }
            return bounds;
        }
    }
}
