/*
 * Answers two location lookups through a content provider: a local test of a latitude and
 * longitude against stored borders, and a remote zipcode lookup over HTTP. query parses both
 * coordinates from the URI, dispatches to the database's queryBorders or to
 * queryZipcodeFromServer, and points the result at the shared border content URI. Inserts, updates
 * and deletes are all refused, and query rejects the plain table and id URIs even though they have
 * MIME types. onCreate must create the database before queries run.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.util.IntentFactory;
import app.billing.UrlFetcher;
import app.teltavex.GeoBorderContract;
import app.teltavex.GeoBorderDatabase;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoBorderContentProvider extends ContentProvider{

    private static final String BASE_SHARED = "com.albetia.smartbusroute4.route_lib.provider.geoborders";

    /**
     * Match codes for uriMatcher; query serves only codes 3 and 4.
     */
    private static final int GEO_BORDERS                    = 1;
    private static final int GEO_BORDERS_ID                 = 2;
    private static final int GEO_BORDERS_QUERY_IN_BOUNDS    = 3;
    private static final int GEO_BORDERS_QUERY_INFO_API     = 4;

    public static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(BASE_SHARED, "geoborder", GEO_BORDERS);
        uriMatcher.addURI(BASE_SHARED, "geoborder/#", GEO_BORDERS_ID);
        uriMatcher.addURI(BASE_SHARED, "geoborder/query_position_in_bounds", GEO_BORDERS_QUERY_IN_BOUNDS);
        uriMatcher.addURI(BASE_SHARED, "geoborder/query_zipcode_from_server", GEO_BORDERS_QUERY_INFO_API);
    }

    /**
     * Null until onCreate succeeds.
     */
    public GeoBorderDatabase dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        dbHelper = new GeoBorderDatabase(context);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("unsupported delete for: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for the two query URIs and for unmatched ones.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case GEO_BORDERS:
                type = "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.geoborders_geoborder";
                break;
            case GEO_BORDERS_ID:
                type = "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.geoborders_geoborder";
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("unsupported insert for: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case GEO_BORDERS_QUERY_IN_BOUNDS:
                try {
                    String latString = uri.getQueryParameter("PARAM_LATITUDE");
                    // Both coordinates are required: a missing parameter makes requireNonNull
                    // throw and bad text fails parseDouble, and either case becomes
                    // IllegalArgumentException. Example:
                    // ?PARAM_LATITUDE=48.85&PARAM_LONGITUDE=2.35 yields 48.85 and 2.35.
                    double latitude = Double.parseDouble(Objects.requireNonNull(latString));
                    String lngString = uri.getQueryParameter("PARAM_LONGITUDE");
                    double longitude = Double.parseDouble(Objects.requireNonNull(lngString));

                    cursor = dbHelper.queryBorders(projection, latitude, longitude, selection, selectionArgs, sortOrder, null);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid param: " + uri);
                }
                break;
            case GEO_BORDERS_QUERY_INFO_API:
                try {
                    // Unlike the coordinates, the serial is not checked, so it may be null when
                    // passed on.
                    String serial = uri.getQueryParameter("PARAM_SERIAL");
                    String latString = uri.getQueryParameter("PARAM_LATITUDE");
                    double latitude = Double.parseDouble(Objects.requireNonNull(latString));
                    String lngString = uri.getQueryParameter("PARAM_LONGITUDE");
                    double longitude = Double.parseDouble(Objects.requireNonNull(lngString));

                    // The network request runs on the caller's thread, so this query blocks until
                    // the fetch finishes.
                    cursor = queryZipcodeFromServer(serial, latitude, longitude);
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("invalid param: " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        Context context = getContext();
        if (context != null) {
            // The server-built MatrixCursor also gets this notification URI, though nothing in
            // this class calls notifyChange on it.
            cursor.setNotificationUri(context.getContentResolver(), GeoBorderContract.GeoBorderColumns.CONTENT_URI);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("unsupported update for: " + uri);
    }

    /**
     * Fills a cursor with the given latitude and longitude, then the server's zipcode, city, state
     * and timezone_id, in that column order. A failed request, a code other than 200, or a missing
     * or null "result" returns the cursor empty. A non-numeric code throws NumberFormatException
     * to the caller.
     */
    public static Cursor queryZipcodeFromServer(String serial, double latitude, double longitude) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_data1", "_data2", "_data11", "_data9", "_data10", "_data400"
        });

        // Three candidate URLs are registered with the fetcher; UrlFetcher decides how they are
        // used.
        UrlFetcher fetcher = new UrlFetcher();
        fetcher.addUrl(String.format("https://%s/places/zipcode/get_zipcode.php", "primary.example"));
        fetcher.addUrl(String.format("https://%s/places/zipcode/get_zipcode.php", "secondary.example"));
        fetcher.addUrl(String.format("https://%s/places/zipcode/get_zipcode.php", "tertiary.example"));
        fetcher.post = true;
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", serial));
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("latitude", Double.toString(latitude)));

        // adds the longitude parameter, then sends the request
        if (IntentFactory.addParamAndExecute("longitude", Double.toString(longitude), fetcher.params.pairs, fetcher)) {
            try {
                // Parsing happens only when addParamAndExecute reports success; otherwise the
                // empty cursor is returned.
                JSONObject json = new JSONObject(fetcher.getResponse());
                // getString accepts a numeric or string "code", but a non-numeric value makes
                // parseInt throw, and this method does not catch it.
                int code = Integer.parseInt(json.getString("code"));
                if (code == 200 && !json.isNull("result")) {
                    JSONObject result = json.getJSONObject("result");
                    cursor
                            .newRow()
                            .add(latitude)
                            .add(longitude)
                            .add(result.getString("zipcode"))
                            .add(result.getString("city"))
                            .add(result.getString("state"))
                            .add(result.getString("timezone_id"));
                }

            } catch (JSONException e) {
                // JSON errors are only printed, and the cursor is returned with whatever it holds
                // at that point.
                e.printStackTrace();
            }
        }

        return cursor;
    }
}
