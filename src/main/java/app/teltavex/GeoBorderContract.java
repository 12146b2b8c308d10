/*
 * Holds the constants shared by the border database helper: the provider URIs, the log tags, the
 * database file name and version, the table and index names, the asset folder with the border
 * JSON, and the column names of the bounding-box table.
 */
package app.teltavex;

import android.net.Uri;

public class GeoBorderContract {

    public final static String TAG = "RouteLib";
    public final static String TAG_ERROR = "RouteLib_ERROR";

    public final static Uri CONTENT_URI = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.geoborders");

    final static String DATABASE_NAME = "geoborder.db";
    /**
     * When this number changes, the helper calls onUpgrade. That method drops and rebuilds the
     * bounding-box table from the asset.
     */
    final static int VERSION = 3;
    final static String TABLE_NAME = "geoborder";
    final static String idxCoordinateWestSouth = "idxgeoborder_data2_data1";
    final static String idxCoordinateEastNorth = "idxgeoborder_data2b_data1b";

    final static String JSON_FOLDER = "geo_borders/";

    public static final class GeoBorderColumns implements android.provider.BaseColumns{

        public final static Uri CONTENT_URI = Uri.withAppendedPath(GeoBorderContract.CONTENT_URI, "geoborder");

        final static String BORDER_SOUTH = "_data1";
        final static String BORDER_WEST = "_data2";
        final static String BORDER_NORTH = "_data1b";
        final static String BORDER_EAST = "_data2b";
        final static String COUNTRY_ISO2 = "_data10";
        final static String CONTINENT = "_data12";

    }
}
