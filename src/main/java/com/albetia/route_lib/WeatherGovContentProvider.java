/*
 * Serves current weather conditions through a read-only content provider. A query on the
 * query_weather_from_server path takes lat and lon query parameters and requests
 * forecast.weather.gov's MapClick page through UrlFetcher, with a WeatherGovFileWriter aimed at a
 * cache file named after the coordinates. Once the fetch reports success, parseWeatherCursor
 * streams that file with JsonReader and picks twelve values from the root object and its
 * currentobservation object. It converts most of them to numbers and returns them as a single-row
 * MatrixCursor. The cache file is deleted in a finally block whether the fetch or parse succeeds
 * or not, and the cursor is tied to the weather contract's content URI for change notifications.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import app.teltavex.WeatherContract;
import app.teltavex.WeatherGovFileWriter;
import app.billing.UrlFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WeatherGovContentProvider extends ContentProvider {
    /**
     * Maps incoming URIs to codes: 1 for the bare weathergov path, 2 for weathergov followed by a
     * numeric segment, and 3 for the server-query path; anything else yields NO_MATCH. Only code 3
     * is answered by query, while getType answers only codes 1 and 2.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String PROVIDER_NAME = "com.albetia.smartbusroute4.route_lib.provider.weathergov";
    private static final String PATH = "weathergov";

    /**
     * Vendor subtype shared by the dir and item MIME types, giving
     * vnd.com.albetia.smartbusroute4.route_lib.provider.weathergov_weathergov.
     */
    private static final String MIME_VENDOR_SPECIFIC = "vnd." + PROVIDER_NAME + "_" + PATH;

    static {
        uriMatcher.addURI(PROVIDER_NAME, PATH, 1);
        uriMatcher.addURI(PROVIDER_NAME, PATH + "/#", 2);
        // The '#' wildcard only matches digit segments, so this literal path gets code 3 and is
        // not captured by the code 2 pattern above.
        uriMatcher.addURI(PROVIDER_NAME, PATH + "/query_weather_from_server", 3);
    }

    public WeatherGovContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only: insert, update and delete all throw for any URI.
        throw new UnsupportedOperationException("Not implemented: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Code 1 gets a cursor dir type and code 2 an item type; the server-query URI (code 3) and
        // unknown URIs get null, even though code 3 is the only URI that query serves.
        switch (uriMatcher.match(uri)) {
            case 1:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_VENDOR_SPECIFIC;
            case 2:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_VENDOR_SPECIFIC;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not implemented: " + uri);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here, because every query builds its own fetcher, cache file and
        // cursor, and no state is kept between calls.
        return true;
    }

    /**
     * Returns null rather than throwing when there is no context, the fetch reports failure, the
     * file cannot be opened, or parsing finds no fields. IllegalArgumentException is thrown for
     * unmatched URIs and for coordinates whose cache file would land outside the cache directory.
     * Projection, selection, selection arguments and sort order are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case 3:
                // Coordinates are taken verbatim as strings; they are both sent as request
                // parameters and used in the cache file name, with no numeric parsing or range
                // check here.
                String latString = uri.getQueryParameter("PARAM_LAT");
                String lonString = uri.getQueryParameter("PARAM_LON");

                UrlFetcher urlFetcher = new UrlFetcher();
                // A non-POST request whose lat, lon and FcstType=json pairs are added as
                // parameters; the json type matches the JSON layout parseWeatherCursor reads.
                urlFetcher.addUrl("https://forecast.weather.gov/MapClick.php");
                urlFetcher.post = false;
                urlFetcher.connectTimeout = 500;
                urlFetcher.readTimeout = 5000;
                urlFetcher.doInput = true;
                urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("lat", latString));
                urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("lon", lonString));
                urlFetcher.params.pairs.add(new UrlFetcher.NameValuePair("FcstType", "json"));

                Context context = getContext();
                if (context != null) {
                    // One file per coordinate pair; for example, lat 40.7 and lon -74.0 give
                    // 40.7_-74.0.json inside the cache directory.
                    File jsonFile = new File(context.getCacheDir(), latString + "_" + lonString + ".json");
                    // Canonical-path containment check: a parameter such as ../x makes the name
                    // resolve above the cache directory, and such a URI is rejected before
                    // anything is fetched or written.
                    if (!isInDirectory(context.getCacheDir(), jsonFile)) {
                        throw new IllegalArgumentException("unsupported query for: " + uri);
                    }
                    try {
                        // The writer is given this provider and the target file. The code reads
                        // jsonFile only after execute() returns true, so it relies on the response
                        // having been stored there by then.
                        urlFetcher.reader = new WeatherGovFileWriter(this, jsonFile);
                        if (urlFetcher.execute()) {
                            try {
                                // The timing covers parsing only, not the download. It is divided
                                // by 1000. and logged in seconds with one decimal, so 1234 ms
                                // prints 1.2 sec; Locale.US keeps the decimal separator a dot.
                                long startTime = SystemClock.elapsedRealtime();
                                // The FileInputStream is closed by parseWeatherCursor when it
                                // closes its JsonReader, so no separate close is needed here.
                                cursor = parseWeatherCursor(new FileInputStream(jsonFile));
                                if (cursor == null) {
                                    Log.i("WeatherGovService", String.format(Locale.US,
                                            "%s failed in %.1f sec",
                                            jsonFile.getName(),
                                            (SystemClock.elapsedRealtime() - startTime) / 1000.));
                                } else {
                                    Log.i("WeatherGovService", String.format(Locale.US,
                                            "%s processed in %.1f sec",
                                            jsonFile.getName(),
                                            (SystemClock.elapsedRealtime() - startTime) / 1000.));
                                }
                            } catch (FileNotFoundException e) {
                                // A missing file is only logged; cursor stays null and query
                                // returns null.
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        // the downloaded file is only kept while it is parsed
                        jsonFile.delete();
                    }
                }
                break;
            default:
                // Codes 1 and 2 also land here, so only the server-query path is ever answered.
                throw new IllegalArgumentException("unsupported query for: " + uri);
        }

        Context context = getContext();
        if (context != null && cursor != null) {
            // The notification URI is the weather contract URI, not the query URI, so this cursor
            // is notified when a change is signalled on that contract URI.
            cursor.setNotificationUri(context.getContentResolver(), WeatherContract.WeatherColumns.CONTENT_URI);
        }

        return cursor;
    }

    /**
     * Both paths are canonicalized so that '..' segments and symbolic links are resolved before
     * the comparison. Appending the separator stops a sibling such as cache2 from passing as
     * inside cache. Any IOException counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams one JSON object and returns a one-row MatrixCursor, or null when the root is not an
     * object, none of the twelve fields is present, or an IOException (including
     * MalformedJsonException for bad syntax) occurs. Every other key, nested or not, is skipped
     * whole with skipValue. If a key repeats, the later value wins. A field value that is an
     * object or array makes nextString throw IllegalStateException, which is not caught here.
     */
    public final Cursor parseWeatherCursor(InputStream inputStream) {
        MatrixCursor weatherCursor = null;

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
            try {
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    // parse response root
                    reader.beginObject();

                    String time = null;
                    String localTime = null;
                    String temp = null;
                    String humidity = null;
                    String windSpeed = null;
                    String windDir = null;
                    String windGust = null;
                    String precipDescr = null;
                    String precipUrl = null;
                    String visibility = null;
                    String slp = null;
                    String windChill = null;
                    while (reader.hasNext()) {
                        String rootObjName = reader.nextName();
                        switch (rootObjName) {
                            case "creationDate":
                                // JSON null is skipped explicitly because nextString throws on a
                                // NULL token, and the variable then stays null. nextString also
                                // accepts number tokens and returns their text, so quoted and
                                // unquoted numbers are handled alike.
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    time = reader.nextString();
                                }
                                break;

                            case "creationDateLocal":
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    localTime = reader.nextString();
                                }
                                break;

                            case "currentobservation":
                                // A currentobservation that is null, an array or a scalar is
                                // skipped whole, leaving all ten observation fields null.
                                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                    // parse current observation
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String obsName = reader.nextName();
                                        switch (obsName) {
                                            case "Temp":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    temp = reader.nextString();
                                                }
                                                break;

                                            case "Relh":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    humidity = reader.nextString();
                                                }
                                                break;

                                            case "Winds":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    windSpeed = reader.nextString();
                                                }
                                                break;

                                            case "Windd":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    windDir = reader.nextString();
                                                }
                                                break;

                                            case "Gust":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    windGust = reader.nextString();
                                                }
                                                break;

                                            case "Weather":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    precipDescr = reader.nextString();
                                                }
                                                break;

                                            case "Weatherimage":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    precipUrl = reader.nextString();
                                                }
                                                break;

                                            case "Visibility":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    visibility = reader.nextString();
                                                }
                                                break;

                                            case "SLP":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    slp = reader.nextString();
                                                }
                                                break;

                                            case "WindChill":
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    windChill = reader.nextString();
                                                }
                                                break;

                                            // Unlisted observation keys are consumed with
                                            // skipValue so that the reader is positioned on the
                                            // next name.
                                            default:
                                                reader.skipValue();
                                                break;
                                        }
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                                break;

                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    // Consumes the root's closing brace; anything after it in the stream is never
                    // read.
                    reader.endObject();

                    // A row is emitted when at least one field was found, even if every later
                    // conversion fails and the row holds only NULLs. An empty root object yields a
                    // null cursor rather than an empty one.
                    if ((time != null) ||
                            (localTime != null) ||
                            (temp != null) ||
                            (humidity != null) ||
                            (windSpeed != null) ||
                            (windDir != null) ||
                            (windGust != null) ||
                            (precipDescr != null) ||
                            (precipUrl != null) ||
                            (visibility != null) ||
                            (slp != null) ||
                            (windChill != null)) {

                        // The time is parsed in the device's default time zone, since none is set
                        // on the formatter. parse(String) reads from the start and ignores
                        // trailing text, so seconds or an offset after the minutes are dropped
                        // rather than causing a failure. Text that does not match the pattern
                        // gives null.
                        Long weatherTime = null;
                        if (!TextUtils.isEmpty(time)) {
                            try {
                                SimpleDateFormat simpleDateFormat =
                                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                                weatherTime = simpleDateFormat.parse(time).getTime();
                            } catch (ParseException e) {
                                weatherTime = null;
                            }
                        }

                        // Takes the fifth space-separated token; fewer than five tokens leave the
                        // column null. For example, "a b c d e f" gives e. Consecutive spaces
                        // produce empty tokens that count toward the five.
                        String localHourOfDay = null;
                        if (!TextUtils.isEmpty(localTime)) {
                            String[] split = localTime.split(" ");
                            if ((split != null) && (split.length >= 5)) {
                                localHourOfDay = split[4];
                            }
                        }

                        // All seven numeric conversions follow this pattern: missing text, empty
                        // text, and text Double.parseDouble rejects (such as abc) all become null,
                        // so the column holds NULL rather than a default such as 0.
                        Double tempVal = null;
                        if (!TextUtils.isEmpty(temp)) {
                            try {
                                tempVal = Double.parseDouble(temp);
                            } catch (NumberFormatException e) {
                                tempVal = null;
                            }
                        }

                        Double humidityVal = null;
                        if (!TextUtils.isEmpty(humidity)) {
                            try {
                                humidityVal = Double.parseDouble(humidity);
                            } catch (NumberFormatException e) {
                                humidityVal = null;
                            }
                        }

                        Double windSpeedVal = null;
                        if (!TextUtils.isEmpty(windSpeed)) {
                            try {
                                windSpeedVal = Double.parseDouble(windSpeed);
                            } catch (NumberFormatException e) {
                                windSpeedVal = null;
                            }
                        }

                        Double windDirVal = null;
                        if (!TextUtils.isEmpty(windDir)) {
                            try {
                                windDirVal = Double.parseDouble(windDir);
                            } catch (NumberFormatException e) {
                                windDirVal = null;
                            }
                        }

                        Double windGustVal = null;
                        if (!TextUtils.isEmpty(windGust)) {
                            try {
                                windGustVal = Double.parseDouble(windGust);
                            } catch (NumberFormatException e) {
                                windGustVal = null;
                            }
                        }

                        Double visVal = null;
                        if (!TextUtils.isEmpty(visibility)) {
                            try {
                                visVal = Double.parseDouble(visibility);
                            } catch (NumberFormatException e) {
                                visVal = null;
                            }
                        }

                        Double slpVal = null;
                        if (!TextUtils.isEmpty(slp)) {
                            try {
                                slpVal = Double.parseDouble(slp);
                            } catch (NumberFormatException e) {
                                slpVal = null;
                            }
                        }

                        // Column order must match the order of the add calls below. The first
                        // column receives the epoch-millisecond time, the second the local-time
                        // token, and so on, ending with windChill in the last column.
                        String[] projection = new String[]{
                                "_data24",
                                "_data199",
                                "_data204",
                                "_data210",
                                "_data211",
                                "_data212",
                                "_data218",
                                "_data201",
                                "_data203",
                                "_data219",
                                "_data208",
                                "_data220"
                        };

                        weatherCursor = new MatrixCursor(projection);

                        MatrixCursor.RowBuilder rowBuilder = weatherCursor.newRow();

                        // windChill is added as its raw string with no numeric conversion. Null
                        // Long and Double values are stored as column NULLs.
                        rowBuilder
                                .add(weatherTime)
                                .add(localHourOfDay)
                                .add(tempVal)
                                .add(humidityVal)
                                .add(windSpeedVal)
                                .add(windDirVal)
                                .add(windGustVal)
                                .add(precipDescr)
                                .add(precipUrl)
                                .add(visVal)
                                .add(slpVal)
                                .add(windChill);
                    }
                }
            } finally {
                // Closing the JsonReader also closes the wrapped reader and file stream. A failure
                // here is only logged and does not discard a cursor that has already been built.
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // The cursor is only created after the whole object has been read, so any read or
            // syntax error caught here leaves the method returning null.
            e.printStackTrace();
        }
        return weatherCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not implemented: " + uri);
    }
}
