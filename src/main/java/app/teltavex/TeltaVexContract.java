/*
 * Builds the provider's content URIs once at class load. The outer class parses the base URI, and
 * the nested class appends a "teltavex" segment to it. Four more URIs then add one segment each to
 * that URI. The nested class's static block reads BASE_URI, which first initializes the outer
 * class, so the base always exists before any child URI is built.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs for the teltavex provider. All of them are derived from BASE_URI.
 */
public final class TeltaVexContract {
    public static final Uri BASE_URI;

    static {
        BASE_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.geoplaces");
    }

    public static final class TeltaVexColumns implements BaseColumns {
        public static final Uri TELTAVEX_URI;
        public static final Uri HISTORY_URI;
        public static final Uri FAVORITES_URI;
        public static final Uri ITINERARY_URI;
        public static final Uri STREET_VIEW_CACHE_URI;

        static {
            TELTAVEX_URI = Uri.withAppendedPath(BASE_URI, "teltavex");
            // Appended segments keep their case, so the HISTORY and FAVORITES paths stay uppercase
            // while the other two stay lowercase.
            HISTORY_URI = TeltaVexColumns.TELTAVEX_URI.buildUpon().appendPath("HISTORY").build();
            FAVORITES_URI = TeltaVexColumns.TELTAVEX_URI.buildUpon().appendPath("FAVORITES").build();
            ITINERARY_URI = TeltaVexColumns.TELTAVEX_URI.buildUpon().appendPath("itinerary").build();
            STREET_VIEW_CACHE_URI = TeltaVexColumns.TELTAVEX_URI.buildUpon().appendPath("streetviewcache").build();
        }
    }
}
