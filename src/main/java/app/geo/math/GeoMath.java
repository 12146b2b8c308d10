package app.geo.math;

import android.location.Address;
import android.location.Location;

import app.billing.UrlFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geographic and unit arithmetic: points at a bearing and distance, distances, bearings, segment
 * projection, micro-degrees, and the inch/centimetre/pound conversions used for vehicle sizes.
 */
public final class GeoMath {
    // Mean earth radius in meters, as used by the spherical formulas below.
    public static final double EARTH_RADIUS_METERS = 6371009.0;

    /**
     * Point reached from (latitude, longitude) after distance meters on the initial bearing, on a
     * sphere. The result goes to out[0] (latitude) and out[1] (longitude). The fifth argument is
     * passed as null by every caller and is not read.
     */
    public static void destinationPoint(final double latitude, final double longitude, final double bearing,
                                        final double distance, final double[] unused, final double[] out) {
        // Angular distance in radians. For example, 1000 m gives 1000 / 6371009 ≈ 0.000157.
        final double angular = distance / EARTH_RADIUS_METERS;
        final double theta = Math.toRadians(bearing);
        final double phi1 = Math.toRadians(latitude);
        final double lambda1 = Math.toRadians(longitude);
        // Spherical law of cosines for the sine of the destination latitude. phi2 then comes from
        // asin, so it is already within [-90, 90] degrees.
        final double sinPhi2 = Math.sin(phi1) * Math.cos(angular)
                + Math.cos(phi1) * Math.sin(angular) * Math.cos(theta);
        final double phi2 = Math.asin(sinPhi2);
        // atan2 keeps the longitude change in the right quadrant for any bearing.
        final double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(angular) * Math.cos(phi1),
                Math.cos(angular) - Math.sin(phi1) * sinPhi2);
        // Only the longitude needs wrapping. For example, 190 degrees becomes (190 + 540) % 360 -
        // 180 = -170.
        out[0] = Math.toDegrees(phi2);
        // longitude wrapped into [-180, 180)
        out[1] = (Math.toDegrees(lambda2) + 540.0) % 360.0 - 180.0;
    }

    /**
     * Distance in meters between two points on the WGS84 ellipsoid.
     */
    public static float distance(final double latitude1, final double longitude1,
                                 final double latitude2, final double longitude2) {
        // A one-element array is enough. distanceBetween writes the bearings only when the array
        // is longer.
        final float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * Projects point (px, py) onto the segment (ax, ay)-(bx, by) in plane coordinates. out[0] gets
     * the distance from the point to its projection, out[1] and out[2] the projected x and y.
     */
    public static void nearestPointOnSegment(final double px, final double py,
                                             final double ax, final double ay,
                                             final double bx, final double by,
                                             final double[] out) {
        final double dx = bx - ax;
        final double dy = by - ay;
        final double lengthSquared = dx * dx + dy * dy;
        double t = 0.0;
        // A zero-length segment leaves t at 0, so the projection is point a and there is no
        // division by zero.
        if (lengthSquared > 0.0) {
            // t is the position along the segment, 0 at a and 1 at b. For example, p (1,1), a
            // (0,0) and b (2,0) give t = 2 / 4 = 0.5.
            t = ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
            // Clamping keeps the projection on the segment rather than on the infinite line
            // through it.
            if (t < 0.0) {
                t = 0.0;
            } else if (t > 1.0) {
                t = 1.0;
            }
        }
        final double x = ax + t * dx;
        final double y = ay + t * dy;
        // The distance is in the units of the inputs, not meters.
        out[0] = Math.hypot(px - x, py - y);
        out[1] = x;
        out[2] = y;
    }

    /**
     * Wraps an angle in degrees into [0, 360).
     */
    public static float normalizeBearing(final float degrees) {
        // Java's % keeps the sign of the dividend. So -90 stays -90 and needs the +360 below to
        // become 270.
        float bearing = degrees % 360.0f;
        if (bearing < 0.0f) {
            bearing += 360.0f;
        }
        return bearing;
    }

    public static int toMicroDegrees(final double degrees) {
        // Rounds to nearest, so 40.7128 gives 40712800. Any valid latitude or longitude fits in an
        // int.
        return (int) Math.round(degrees * 1.0E6);
    }

    public static long round(final double value) {
        // Halves round up, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }

    public static int clamp(final int value, final int min, final int max) {
        // If min is greater than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static double toCentimeters(final int inches) {
        return inches * 2.54;
    }

    public static double toInches(final int centimeters) {
        // Not rounded: 100 cm gives about 39.37 inches.
        return centimeters / 2.54;
    }

    public static double toPounds(final int kilograms) {
        // For example, 1000 kg gives about 2204.6 lb.
        return kilograms * 2.20462262;
    }

    /**
     * Splits a length in inches into {feet, inches}, in out when given, otherwise in a new array.
     */
    public static int[] toFeetInches(final int inches, final int[] out) {
        // A given array is overwritten and returned, so callers can reuse one buffer.
        final int[] result = out != null ? out : new int[2];
        // Integer division: 75 inches gives {6, 3}. Negative input gives negative parts, so -13
        // gives {-1, -1}.
        result[0] = inches / 12;
        result[1] = inches % 12;
        return result;
    }

    /**
     * Splits a length in centimeters into {meters, centimeters}, in out when given, otherwise in a
     * new array.
     */
    public static int[] toMetersCentimeters(final int centimeters, final int[] out) {
        final int[] result = out != null ? out : new int[2];
        // For example, 250 cm gives {2, 50}.
        result[0] = centimeters / 100;
        result[1] = centimeters % 100;
        return result;
    }

    /**
     * Asks the geocode server at url, with the keys and values as query parameters and the serial,
     * and reads up to maxResults addresses from its "results" array (address_components with
     * types, geometry.location, formatted_address). Returns null when the request fails.
     */
    public static List<Address> fetchGeocodeResults(final String[] keys, final String[] values, final int maxResults,
                                                    final String serial, final Locale locale, final String url)
            throws JSONException {
        final UrlFetcher fetcher = new UrlFetcher();
        // A URL the fetcher rejects also gives null, the same as a failed request.
        if (!fetcher.addUrl(url)) {
            return null;
        }
        // Keys and values are paired by index, so values must be at least as long as keys.
        for (int i = 0; i < keys.length; i++) {
            fetcher.params.pairs.add(new UrlFetcher.NameValuePair(keys[i], values[i]));
        }
        if (serial != null) {
            fetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", serial));
        }
        // Null means the request failed. An empty list, returned below, means the server answered
        // but had no usable results.
        if (!fetcher.execute()) {
            return null;
        }
        // A body that does not parse as a JSON object throws JSONException to the caller.
        final JSONArray results = new JSONObject(fetcher.getResponse()).optJSONArray("results");
        final List<Address> addresses = new ArrayList<>();
        if (results == null) {
            return addresses;
        }
        // A maxResults of 0 or less gives an empty list.
        for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
            final JSONObject result = results.getJSONObject(i);
            // A null locale falls back to the device default.
            final Address address = new Address(locale != null ? locale : Locale.getDefault());
            final JSONArray components = result.optJSONArray("address_components");
            if (components != null) {
                for (int c = 0; c < components.length(); c++) {
                    final JSONObject component = components.getJSONObject(c);
                    final String longName = component.optString("long_name");
                    final String shortName = component.optString("short_name");
                    final JSONArray types = component.optJSONArray("types");
                    // A component can carry several types and fill several fields. A later
                    // component with the same type overwrites the earlier value.
                    for (int t = 0; types != null && t < types.length(); t++) {
                        switch (types.getString(t)) {
                            case "street_number":
                                address.setSubThoroughfare(longName);
                                break;
                            case "route":
                                address.setThoroughfare(longName);
                                break;
                            case "locality":
                                address.setLocality(longName);
                                break;
                            case "administrative_area_level_2":
                                address.setSubAdminArea(longName);
                                break;
                            case "administrative_area_level_1":
                                // The state takes the short name, unlike the other fields, which
                                // take the long name.
                                address.setAdminArea(shortName);
                                break;
                            case "postal_code":
                                address.setPostalCode(longName);
                                break;
                            case "country":
                                address.setCountryName(longName);
                                address.setCountryCode(shortName);
                                break;
                        }
                    }
                }
            }
            final JSONObject geometry = result.optJSONObject("geometry");
            final JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
            if (location != null) {
                // Once a location object is present, lat and lng are required. A missing one
                // throws JSONException.
                address.setLatitude(location.getDouble("lat"));
                address.setLongitude(location.getDouble("lng"));
            }
            // The null fallback means a missing formatted_address sets no address line.
            final String formatted = result.optString("formatted_address", null);
            if (formatted != null) {
                address.setAddressLine(0, formatted);
            }
            // Every result counts toward maxResults, even one with no components or location.
            addresses.add(address);
        }
        return addresses;
    }
}
