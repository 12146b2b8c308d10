/*
 * Holds the URI of the point-of-interest content provider and the table URIs built from it by
 * appending a path segment, plus a maximum data age.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.concurrent.TimeUnit;

public final class PoiContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.pois");

    public static final class PoiColumns implements BaseColumns {
        public static final Uri POI_URI = Uri.withAppendedPath(CONTENT_URI, "poi");

        public static final Uri POI_CATEGORY_URI = Uri.withAppendedPath(CONTENT_URI, "poi_category");

        /**
         * 24 hours in milliseconds, 86,400,000.
         */
        public static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(24);
    }
}
