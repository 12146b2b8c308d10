/*
 * Converts a UTM position to latitude and longitude. It first finds the footpoint latitude phi1
 * from the northing alone, then corrects it with a power series in the scaled easting d. A second
 * series in d gives the longitude offset, which is added to the zone's central meridian.
 */
package geo.utm.convert;

/**
 * UTM to latitude/longitude on the WGS84 ellipsoid (the inverse transverse Mercator series).
 */
public class UtmConverter {
    private static final double A = 6378137.0;
    private static final double E2 = 0.00669437999014;
    private static final double EP2 = E2 / (1 - E2);
    private static final double K0 = 0.9996;

    /**
     * Returns {latitude, longitude} in degrees. The latitude band letter decides the hemisphere:
     * C to M are south of the equator, N to X north.
     */
    public double[] toLatLng(int zone, String band, double easting, double northing) {
        // Letters before N, in either case, count as south. An empty band throws instead of
        // defaulting to a hemisphere.
        final boolean south = Character.toUpperCase(band.charAt(0)) < 'N';
        final double x = easting - 500000.0;
        // Southern northings carry a 10,000,000 m false northing, so 9,000,000 there becomes
        // -1,000,000 m, south of the equator.
        final double y = south ? northing - 10000000.0 : northing;

        // Dividing by K0 undoes the central scale factor, turning grid distance into meridian arc
        // length.
        final double m = y / K0;
        final double mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
        final double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        final double phi1 = mu
                + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

        final double sin = Math.sin(phi1);
        final double cos = Math.cos(phi1);
        final double tan = Math.tan(phi1);
        final double n1 = A / Math.sqrt(1 - E2 * sin * sin);
        final double t1 = tan * tan;
        final double c1 = EP2 * cos * cos;
        final double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        // With an easting of exactly 500000, x and d are zero, so lat equals phi1 and lon is zero:
        // the point lies on the central meridian.
        final double d = x / (n1 * K0);

        final double lat = phi1 - (n1 * tan / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        final double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;

        // Zones are 6 degrees wide starting at -180, so zone 16 gives (16 - 1) * 6 - 180 + 3 = -87
        // degrees.
        final double centralMeridian = (zone - 1) * 6 - 180 + 3;
        return new double[]{Math.toDegrees(lat), centralMeridian + Math.toDegrees(lon)};
    }
}
