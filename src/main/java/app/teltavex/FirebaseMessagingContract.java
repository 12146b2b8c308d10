/*
 * Content URIs for the provider that serves the firebasemessaging table: the authority root, with
 * the table path appended under it.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

public class FirebaseMessagingContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.firebasemessaging");

    public static final class FirebaseMessagingColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "firebasemessaging");
    }
}
