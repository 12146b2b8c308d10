/*
 * Content URIs for the vehicles provider: the authority root and the vehicle path below it.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

public final class VehicleContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.vehicles");

    public static final class VehicleColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "vehicle");
    }
}
