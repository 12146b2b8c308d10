/*
 * Fetches a list of loads as JSON from a remote search endpoint, writes it into a cache file,
 * parses it with JsonReader and upserts each load into the "trulos" table inside one transaction.
 * readLoadsCursor walks the top-level object and hands each array element to parseLoad, which
 * inserts the row and widens a shared LatLonBounds.Builder with the load origin. The answer to
 * that fetch is a one-row summary cursor of counts and bounds. Other URIs read stored rows by load
 * id, by bounds or by a raw selection, change a visibility column, or delete expired rows, and all
 * of them need dbHelper from onCreate.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.TrulosLoad;

import app.util.IntentFactory;
import app.billing.UrlFetcher;
import app.teltavex.TrulosFileWriter;
import app.teltavex.TrulosContract;
import app.teltavex.TrulosDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrulosContentProvider extends ContentProvider {

    /**
     * Built once in the static block; a URI that matches no pattern yields UriMatcher.NO_MATCH,
     * which lands in the default branch of every switch below.
     */
    public static final UriMatcher uriMatcher;
    static final String AUTHORITY = "com.albetia.smartbusroute4.route_lib.provider.trulos";

    private static final int TRULOS_DIR = 1;
    private static final int TRULOS_ITEM = 2;
    private static final int TRULOS_QUERY_FROM_SERVER = 3;
    private static final int TRULOS_QUERY_LOCAL = 4;
    private static final int TRULOS_QUERY_BOUNDS = 5;
    private static final int TRULOS_QUERY_BY_IDS = 6;
    private static final int TRULOS_UPDATE_VISIBILITY = 7;
    private static final int TRULOS_DELETE_EXPIRED = 8;
    /**
     * Set only by onCreate, so it stays null if no Context was available then; every method except
     * getType uses it.
     */
    public TrulosDatabaseHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        UriMatcher matcher = uriMatcher;
        matcher.addURI(AUTHORITY, "trulos", TRULOS_DIR);
        // "#" matches digits only, so the named paths below never resolve to TRULOS_ITEM.
        matcher.addURI(AUTHORITY, "trulos/#", TRULOS_ITEM);
        matcher.addURI(AUTHORITY, "trulos/query_loads_from_server", TRULOS_QUERY_FROM_SERVER);
        matcher.addURI(AUTHORITY, "trulos/query_loads", TRULOS_QUERY_LOCAL);
        matcher.addURI(AUTHORITY, "trulos/query_loads_in_bounds", TRULOS_QUERY_BOUNDS);
        matcher.addURI(AUTHORITY, "trulos/query_loads_by_ids", TRULOS_QUERY_BY_IDS);
        matcher.addURI(AUTHORITY, "trulos/update_visibility", TRULOS_UPDATE_VISIBILITY);
        matcher.addURI(AUTHORITY, "trulos/delete_expired_loads", TRULOS_DELETE_EXPIRED);
    }

    /**
     * Three digit groups split by slashes; parseLoad reads group 1 as month, group 2 as day and
     * group 3 as year.
     */
    public static final Pattern datePattern = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{4})$");

    public TrulosContentProvider() {
    }

    /**
     * Consumes exactly one array element, so the caller's array loop stays aligned whatever the
     * element holds. Keys are matched by name and null values or unknown keys are skipped. The
     * result is true only when a row was written, and only then is the origin added to the bounds.
     */
    @SuppressWarnings("ConstantConditions")
    public final boolean parseLoad(
        JsonReader reader,
        LatLonBounds.Builder boundsBuilder
    ) throws IOException {

        // skipValue consumes the whole non-object element, so the array loop can move on to the
        // next one.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return false;
        }

        final TrulosLoad.Builder loadBuilder = new TrulosLoad.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {

                case "tracking_number":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.id = reader.nextString();
                    else reader.skipValue();
                    break;

                case "date":
                    if (reader.peek() != JsonToken.NULL) {
                        final Matcher matcher = datePattern.matcher(reader.nextString());
                        // A string that does not fit the pattern leaves the builder's date unset
                        // instead of failing the load here.
                        if (matcher.matches()) {
                            try {
                                // the load stays valid until the end of its day
                                final Calendar c = Calendar.getInstance();
                                final int y = Integer.parseInt(Objects.requireNonNull(matcher.group(3)));
                                final int m = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                                final int d = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
                                // Calendar months are zero-based, so a month of 3 becomes 2. The
                                // time of day is set to 23:59:59 in the default time zone, while
                                // the millisecond field keeps its value from getInstance.
                                c.set(y, m - 1, d, 23, 59, 59);
                                loadBuilder.date = c.getTimeInMillis();
                            } catch (NumberFormatException e) {
                                // A bad number is only logged, and the date stays unset.
                                e.printStackTrace();
                            }
                        }
                    } else reader.skipValue();
                    break;

                case "origin":;
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {

                                case "address":
                                    if (reader.peek() != JsonToken.NULL)
                                        loadBuilder.originName = reader.nextString();
                                    else reader.skipValue();
                                    break;

                                case "lat":
                                    if (reader.peek() != JsonToken.NULL)
                                        try {
                                            // nextString also accepts a JSON number and returns it
                                            // as text, so both quoted and bare coordinates parse;
                                            // a non-numeric value leaves the coordinate unset.
                                            loadBuilder.originLatitude = Double.parseDouble(reader.nextString());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    else reader.skipValue();
                                    break;

                                case "lng":
                                    if (reader.peek() != JsonToken.NULL)
                                        try {
                                            loadBuilder.originLongitude = Double.parseDouble(reader.nextString());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    else reader.skipValue();
                                    break;

                                default:
                                    reader.skipValue();
                            }
                        }
                        // Closing the nested object returns the reader to the outer key loop; a
                        // non-object origin value is skipped whole.
                        reader.endObject();
                    } else reader.skipValue();
                    break;

                case "destination":
                    // Same layout as origin; address, lat and lng fill the destination fields, and
                    // other keys are skipped.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {

                                case "address":
                                    if (reader.peek() != JsonToken.NULL)
                                        loadBuilder.destinationName = reader.nextString();
                                    else reader.skipValue();
                                    break;

                                case "lat":
                                    if (reader.peek() != JsonToken.NULL)
                                        try {
                                            loadBuilder.destinationLatitude = Double.parseDouble(reader.nextString());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    else reader.skipValue();
                                    break;

                                case "lng":
                                    if (reader.peek() != JsonToken.NULL)
                                        try {
                                            loadBuilder.destinationLongitude2 = Double.parseDouble(reader.nextString());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    else reader.skipValue();
                                    break;

                                default:
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else reader.skipValue();
                    break;

                // These text fields go in unchanged: weight to extra1, length to extra2, equipment
                // to extra3, contact to extra4, company to extra5, telephone to extra6 and loading
                // to extra7.
                case "weight":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra1 = reader.nextString();
                    else reader.skipValue();
                    break;

                case "length":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra2 = reader.nextString();
                    else reader.skipValue();
                    break;

                case "equipment":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra3 = reader.nextString();
                    else reader.skipValue();
                    break;

                case "loading":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra7 = reader.nextString();
                    else reader.skipValue();
                    break;

                case "contact":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra4 = reader.nextString();
                    else reader.skipValue();
                    break;

                case "company":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra5 = reader.nextString();
                    else reader.skipValue();
                    break;

                case "telephone":
                    if (reader.peek() != JsonToken.NULL)
                        loadBuilder.extra6 = reader.nextString();
                    else reader.skipValue();
                    break;

                default:
                    reader.skipValue();
            }
        }
        // endObject comes after the key loop so the object is fully consumed before the builder is
        // used.
        reader.endObject();

        try {
            // build can throw IllegalArgumentException, which is caught below; the load is then
            // dropped and the bounds stay untouched.
            final TrulosLoad load = loadBuilder.build();
            final ContentValues values = load.toContentValues();
            // CONFLICT_REPLACE replaces a row that clashes on a unique constraint, so fetching the
            // same load again overwrites it rather than failing; -1 marks a failed write.
            final boolean inserted = dbHelper.getWritableDatabase().insertWithOnConflict(
                "trulos", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L;
            if (inserted)
                boundsBuilder.includePoint(load.origin.position);
            return inserted;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expects a top-level object with "loads_found" and "loads". It returns null when the top
     * level is not an object or when reading throws IOException. Otherwise it returns a cursor
     * with one row of six columns: the server's count, the stored count, then south, west, north
     * and east of the stored origins.
     */
    public final Cursor readLoadsCursor(InputStream is) {

        try {
            final JsonReader reader = new JsonReader(
                new InputStreamReader(is, StandardCharsets.UTF_8));
            try {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    return null;
                }
                // count[0] holds the count the server reports and count[1] the number of rows
                // parseLoad wrote.
                final int[] count = {0, 0};
                final MatrixCursor msgCursor = new MatrixCursor(new String[] {
                    "loads_found", "loads_inserted",
                    "_LOADS_BOUNDS_SOUTH", "_LOADS_BOUNDS_WEST",
                    "_LOADS_BOUNDS_NORTH", "_LOADS_BOUNDS_EAST"});
                final LatLonBounds.Builder boundsBuilder = new LatLonBounds.Builder();
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {

                        case "loads_found":
                            if (reader.peek() != JsonToken.NULL)
                                count[0] = Integer.parseInt(reader.nextString());
                            else reader.skipValue();
                            break;

                        case "loads":
                            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray();
                                // Each element is parsed and inserted at once, so rows are written
                                // while the stream is still being read.
                                while (reader.hasNext())
                                    if (parseLoad(reader, boundsBuilder))
                                        ++count[1];
                                reader.endArray();
                            } else reader.skipValue();
                            break;

                        default:
                            reader.skipValue();
                    }
                }
                reader.endObject();

                // A mismatch is only logged; the summary cursor is still built and returned with
                // both counts.
                if (count[0] != count[1]) {
                    try {
                        throw new IllegalStateException(
                            "Inserted load count differs from request");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                final LatLonBounds llb = boundsBuilder.build();
                // Values are added in the same order as the column names declared above.
                msgCursor.newRow()
                    .add(count[0]).add(count[1])
                    .add(llb.southwest.latitude).add(llb.southwest.longitude)
                    .add(llb.northeast.latitude).add(llb.northeast.longitude);
                return msgCursor;

            } finally { try {
                // Closing the JsonReader also closes the reader and stream beneath it, so the
                // caller's FileInputStream is released here.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }}
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Supports only the expired-loads URI, and the caller's selection and arguments are ignored.
     * It removes rows whose `_data24` value is below the current epoch milliseconds and sends no
     * change notification.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            case TRULOS_DELETE_EXPIRED:
                return dbHelper.getWritableDatabase().delete("trulos",
                    String.format("`%s` < ?", "_data24"),
                    new String[] {Long.toString(System.currentTimeMillis())});

            default:
                throw new IllegalArgumentException(
                    IntentFactory.messageWithUri("unsupported delete for: ", uri));
        }
    }

    @Override
    public String getType(Uri uri) {

        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            // Only the table and numbered item URIs have MIME types; the action URIs return null
            // like unmatched ones.
            case TRULOS_DIR:
                return "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.trulos_trulos";

            case TRULOS_ITEM:
                return "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.trulos_trulos";

            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Loads are written only through the server query path, so every insert call throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {

        final Context cx = getContext();
        // Returning false leaves dbHelper null.
        if (cx == null)
            return false;
        dbHelper = new TrulosDatabaseHelper(cx);
        return true;
    }

    /**
     * Dispatches on the matched URI. Only TRULOS_QUERY_BOUNDS and the default branch throw on bad
     * input; the server fetch returns null for missing arguments or a failed fetch. TRULOS_DIR and
     * TRULOS_ITEM are not handled here and throw like unmatched URIs.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public Cursor query(
        Uri uri, String[] projection,
        String selection, String[] selectionArgs,
        String sortOrder) {

        Cursor cursor = null;
        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            case TRULOS_QUERY_FROM_SERVER:
                final String lat = uri.getQueryParameter("PARAM_LAT");
                final String lon = uri.getQueryParameter("PARAM_LON");
                final String equipment = uri.getQueryParameter("PARAM_EQUIPMENT");
                final String radius = uri.getQueryParameter("PARAM_RADIUS");
                final String date = uri.getQueryParameter("PARAM_DATE");
                // check args
                if (lat == null || lon == null || radius == null)
                    break;

                final UrlFetcher fetcher = new UrlFetcher();
                fetcher.addUrl("https://search.trulos.com/");
                // post = false makes the parameters go out as a GET request.
                fetcher.post = false;
                IntentFactory.addParam("lat", lat, fetcher.params.pairs);
                IntentFactory.addParam("lng", lon, fetcher.params.pairs);
                fetcher.params.pairs.add(new UrlFetcher.NameValuePair("radius", radius));
                if (!TextUtils.isEmpty(equipment))
                    IntentFactory.addParam("equipment", equipment, fetcher.params.pairs);
                if (!TextUtils.isEmpty(date))
                    IntentFactory.addParam("date", date, fetcher.params.pairs);
                // 500 ms to connect and 60 s to read the response.
                fetcher.connectTimeout = 500;
                fetcher.readTimeout = 60000;
                fetcher.doInput = true;

                final Context context = getContext();
                if (context == null)
                    break;
                // The body is written to the cache file by TrulosFileWriter and parsed from there
                // afterwards; the outer finally deletes the file on every outcome.
                final File tmpFile = new File(context.getCacheDir(), "trulos.json");
                try {
                    fetcher.reader = new TrulosFileWriter(this, tmpFile);
                    // When execute returns false, cursor stays null and nothing is parsed.
                    if (fetcher.execute()) {
                        try {
                            // One transaction wraps the whole parse, so all rows that parseLoad
                            // inserts are committed together or not at all.
                            dbHelper.getWritableDatabase().beginTransaction();
                            cursor = readLoadsCursor(new FileInputStream(tmpFile));
                            // Breaking here skips setTransactionSuccessful, while both finally
                            // blocks still run: endTransaction2 and then the file delete.
                            if (cursor == null)
                                break;
                            dbHelper.getWritableDatabase().setTransactionSuccessful();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every exit from the inner try, including the exception and
                            // break paths.
                            dbHelper.endTransaction2();
                        }
                    }
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    tmpFile.delete();
                }
                break;

            case TRULOS_QUERY_LOCAL:
                // The load id is always bound to the first placeholder; the caller's selection is
                // ANDed after it.
                final String loadId = uri.getQueryParameter("PARAM_LOAD_ID");
                String where = "_data14 = ?";
                final String[] whereArgs;
                if (selection != null && selection.length() > 0) {
                    where = String.format("(%s) AND (%s)", "_data14 = ?", selection);
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        whereArgs = new String[selectionArgs.length + 1];
                        whereArgs[0] = loadId;
                        System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
                    } else whereArgs = new String[] {loadId};
                } else whereArgs = new String[] {loadId};
                // The projection is passed through dbHelper.filterColumns, and sortOrder is not
                // used on this path.
                cursor = dbHelper.getReadableDatabase().query(
                    "trulos", dbHelper.filterColumns(projection), where, whereArgs,
                    null, null, null, null);
                break;

            case TRULOS_QUERY_BOUNDS:
                try {
                    // All four bounds are required. A missing one makes requireNonNull throw, and
                    // a non-numeric one makes parseDouble throw; both are turned into
                    // IllegalArgumentException below. PARAM_LIMIT is optional and passed on as raw
                    // text.
                    cursor = dbHelper.queryBounds(projection,
                        Double.parseDouble(Objects.requireNonNull(
                            uri.getQueryParameter("PARAM_SOUTH"))),
                        Double.parseDouble(Objects.requireNonNull(
                            uri.getQueryParameter("PARAM_WEST"))),
                        Double.parseDouble(Objects.requireNonNull(
                            uri.getQueryParameter("PARAM_NORTH"))),
                        Double.parseDouble(Objects.requireNonNull(
                            uri.getQueryParameter("PARAM_EAST"))),
                        selection, selectionArgs, sortOrder,
                        uri.getQueryParameter("PARAM_LIMIT"));
                    break;

                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException(
                        IntentFactory.messageWithUri("invalid param: ", uri));
                }

            case TRULOS_QUERY_BY_IDS:
                // Ids are not read from the URI; the caller's selection and arguments choose the
                // rows directly.
                cursor = dbHelper.getReadableDatabase().query(
                    "trulos", projection, selection, selectionArgs,
                    null, null, sortOrder, null);
                break;

            default:
                throw new IllegalArgumentException(
                    IntentFactory.messageWithUri("unsupported query for: ", uri));
        }
        final Context cx = getContext();
        // Registering on the content URI lets any change notification for that URI reach this
        // cursor, such as the one sent by update.
        if (cx != null && cursor != null)
            cursor.setNotificationUri(cx.getContentResolver(),
                TrulosContract.TrulosColumns.CONTENT_URI);
        return cursor;
    }

    @Override
    public int update(
        Uri uri, ContentValues values,
        String selection, String[] selectionArgs) {

        final int uriType = uriMatcher.match(uri);
        switch (uriType) {

            case TRULOS_UPDATE_VISIBILITY:
                // "1" writes 4.0 to `_data27`; any other value, including a missing parameter,
                // writes 100.0.
                final boolean isVisible = "1".equals(
                    uri.getQueryParameter("PARAM_VISIBILITY"));
                final ContentValues visibilityValues = new ContentValues(1);
                if (isVisible)
                    visibilityValues.put("_data27", Double.valueOf(4.0));
                else
                    visibilityValues.put("_data27", Double.valueOf(100.0));
                // A null selection updates every row of the table.
                final int updateCount = dbHelper.getWritableDatabase().update(
                    "trulos", visibilityValues, selection, selectionArgs);
                // Observers are notified only when at least one row changed.
                if (updateCount <= 0)
                    return updateCount;
                final Context cx = getContext();
                if (cx != null)
                    cx.getContentResolver().notifyChange(
                        TrulosContract.TrulosColumns.CONTENT_URI, null);
                return updateCount;

            default:
                throw new IllegalArgumentException(
                    IntentFactory.messageWithUri("unsupported update for: ", uri));
        }
    }
}
