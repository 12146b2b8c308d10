/*
 * Content URIs for the trulos provider: the authority root and the trulos table path below it.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

public class TrulosContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.trulos");

    public static final class TrulosColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "trulos");
    }
}
