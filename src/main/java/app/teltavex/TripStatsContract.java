/*
 * Content URIs for the trip-stats provider: one authority root with three paths under it, for trip
 * stats, pending reports and eld entries.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TripStatsContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.tripstats");

    /**
     * Each URI is the authority with one segment appended, for example the root followed by
     * /tripstat.
     */
    public static final class TripStats implements BaseColumns {
        public static final Uri TRIPSTAT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tripstat");
        public static final Uri PENDING_REPORTS_URI = Uri.withAppendedPath(AUTHORITY_URI, "pending_reports");
        public static final Uri ELD_URI = Uri.withAppendedPath(AUTHORITY_URI, "eld");
    }
}
