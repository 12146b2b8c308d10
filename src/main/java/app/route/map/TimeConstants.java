/*
 * Shared timeout and distance constants: timeouts in milliseconds built with TimeUnit, and radii
 * in meters at 1609.34 meters per mile, so a quarter mile is 402.335 m and two miles 3218.68 m.
 */
package app.route.map;

import java.util.concurrent.TimeUnit;

public final class TimeConstants {

    public static final long CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    public static final long READ_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    public static final long SHORT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    public static final double RADIUS_500_FT_METERS = 152.4;
    public static final double RADIUS_EIGHTH_MILE = 201.168;
    public static final double RADIUS_QUARTER_MILE = 0.25 /*mi*/ * 1609.34 /*m/mi*/;
    public static final double RADIUS_250_FT_METERS = 76.2;

    public static final double RADIUS_ONE_MILE = 1.0 /*mi*/ * 1609.34 /*m/mi*/;
    public static final double RADIUS_TWO_MILES = 2.0 /*mi*/ * 1609.34 /*m/mi*/;

    /**
     * 32 days is 2,764,800,000 ms, beyond the int maximum, so the value must stay a long.
     */
    public static final long THIRTY_TWO_DAYS_MILLIS = TimeUnit.DAYS.toMillis(32);
}
