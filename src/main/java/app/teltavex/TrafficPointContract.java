/*
 * Holds the URI of the traffic point content provider, the traffic point table URI formed by
 * appending a path segment to it, and a 24-hour maximum data age in milliseconds.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.concurrent.TimeUnit;

public final class TrafficPointContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.trafficpoints");

    public static final class TrafficPointColumns implements BaseColumns {
        public static final Uri TRAFFICPOINT_URI = Uri.withAppendedPath(CONTENT_URI, "trafficpoint");

        public static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(24);
        
    }
}
