/*
 * Builds the content URIs of a map shapes provider: one authority URI, plus circle and restriction
 * URIs made from it by appending a path segment when MapShapes is first loaded.
 */
package app.teltavex;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs of the map shapes provider.
 */
public final class MapShapesContract {

    public static final Uri authorityUri = Uri.parse("content://com.albetia.smartbusroute4.route_lib.provider.mapshapes");

    public static final class MapShapes implements BaseColumns {

        /**
         * Both are assigned once in the static block below and share authorityUri as their base.
         */
        public static final Uri circlesUri;
        public static final Uri restrictionsUri;

        static {
            Uri authority = MapShapesContract.authorityUri;
            Uri.withAppendedPath(authority, "mapshapes");
            circlesUri = Uri.withAppendedPath(authority, "mapshapescircles");
            restrictionsUri = Uri.withAppendedPath(authority, "mapshapesrestrictions");
        }
    }
}
