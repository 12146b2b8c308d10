/*
 * Declares a provider base URI and a table URI built by appending one path segment to it. The
 * columns class inherits only the standard id and count column names.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

public class WeatherContract {

    public final static Uri CONTENT_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.weathergov");

    public static final class WeatherColumns implements BaseColumns{

        public final static Uri CONTENT_URI = Uri.withAppendedPath(WeatherContract.CONTENT_URI, "weathergov");

    }
}
