/*
 * Background worker that answers weather requests over a local broadcast. It handles five kinds of
 * request: the current observation at a point, weather for a placemark, weather for each
 * mile-marker cell along the active route, a georeferenced radar overlay, and clearing cached
 * results. Callers enqueue work through the static enqueue methods, and onHandleWork unpacks the
 * nested bundle and dispatches to a handler that replies on BROADCAST_WEATHERGOV_INTENT_SERVICE
 * with result extras. Point weather comes from a content provider query made by handleWeatherQuery
 * or fetchWeatherBundle, and both consult and update the single static observationCache first.
 * Placemark and route results live in static maps whose freshness isStale judges, while radar
 * images are kept as files in the app cache directory.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import app.util.IntentFactory;
import app.geo.math.GeoMath;

import app.billing.CrashHandler;
import app.billing.UrlFetcher;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.teltavex.WeatherContract;
import app.route.map.MapUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * All caches are static, so they outlive each service instance and are shared by every handler;
 * JobIntentService runs queued work one item at a time on its background thread.
 */
public class WeatherGovJobIntentService extends JobIntentService {

    /**
     * Age limit during which observationCache is reused for matching or nearby points and its
     * failure count is kept; once exceeded, the next fetch resets failureCount to zero.
     */
    public static final long cacheWindowMillis = TimeUnit.MINUTES.toMillis(30); // 30 min
    /**
     * Compared against the radar GIF's file modification time on the wall clock
     * (System.currentTimeMillis), not against elapsedRealtime like the other limits.
     */
    public static final long radarMaxAgeMillis = TimeUnit.MINUTES.toMillis(5); // 5 min
    /**
     * Upper bound on a cached weather bundle's age in isStale, measured from its last-queried
     * elapsedRealtime stamp.
     */
    public static final long observationMaxAgeMillis = cacheWindowMillis;
    /**
     * Shorter limit that isStale applies to bundles carrying no weather icon, so placeholders
     * written after failed or empty queries are retried after 5 minutes instead of 30.
     */
    public static final long emptyResultRetryMillis = TimeUnit.MINUTES.toMillis(5); // 5 min
    /**
     * Weather bundles keyed by Placemark.index; both clear actions empty it.
     */
    public static final SparseArray<Bundle> placemarkWeatherCache = new SparseArray<>();
    /**
     * Weather bundles for route cells keyed by the string form of each cell's center; only the
     * route-and-map clear action empties it.
     */
    public static final HashMap<String,Bundle> routeWeatherCache = new HashMap<>();
    /**
     * Single most recent provider result, shared by handleWeatherQuery and fetchWeatherBundle;
     * every provider query overwrites it, so a route pass leaves it at the last cell fetched.
     */
    public static final ObservationCache observationCache = new ObservationCache();
    /**
     * Route cells whose center is farther than this from the current position are not fetched;
     * 965604 is 600 × 1609.34 meters.
     */
    public static final double routeRadiusMeters = 965604.0; // 600 miles

    /**
     * Mutable record of the last provider query; the boxed fields stay null until the first query,
     * and the handlers check latitude, longitude and lastFetchedMillis for null before reading
     * them.
     */
    public static class ObservationCache {
        public Double latitude;
        public Double longitude;
        public Bundle observation;
        /**
         * elapsedRealtime of the last provider query, whether it succeeded or not.
         */
        public Long lastFetchedMillis;
        /**
         * Counts provider queries that returned a null cursor within the current cache window;
         * past a threshold the handlers answer with an empty result instead of querying again.
         */
        public Integer failureCount = 0;
    }

    /**
     * Decides whether a cached weather bundle must be refetched, using the last-queried stamp
     * (same key string as EXTRA_RESULT_LAST_QUERIED) and the icon (same key as
     * EXTRA_RESULT_WEATHER_ICON). For example, a bundle queried 10 minutes ago is fresh if it has
     * an icon but stale without one, and at 31 minutes it is stale either way.
     */
    public static boolean isStale(Bundle bundle) {
        if (bundle == null)
            return true;

        long millis = bundle.getLong("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried");
        // A zero stamp means the key is absent, since getLong returns 0 by default.
        if (millis == 0)
            return true;
        if (SystemClock.elapsedRealtime() - millis > observationMaxAgeMillis)
            return true;
        String weatherIcon = bundle.getString("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
        // Only reached when the bundle is at most 30 minutes old, so this narrows the limit to 5
        // minutes for bundles lacking an icon.
        if (weatherIcon == null && (SystemClock.elapsedRealtime() - millis > emptyResultRetryMillis))
            return true;
        return false;
    }

    private static final String ACTION_QUERY_WEATHER =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_weather";
    private static final String ACTION_QUERY_RADAR =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_radar";
    private static final String ACTION_QUERY_WEATHER_FOR_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_weather_for_route";
    private static final String ACTION_QUERY_CLEAR_WEATHER_FOR_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route";
    private static final String ACTION_QUERY_CLEAR_WEATHER_FOR_ROUTE_AND_MAP =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map";
    private static final String ACTION_QUERY_WEATHER_ALONG_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.action.query_weather_along_the_route";

    /**
     * All request parameters travel inside one nested bundle under this key rather than as
     * top-level intent extras.
     */
    private static final String EXTRA_BUNDLE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.bundle";
    private static final String EXTRA_PARAM_LATITUDE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.param_latitude";
    private static final String EXTRA_PARAM_LONGITUDE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.param_longitude";
    private static final String EXTRA_PARAM_PLACEMARK =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.param_placemark";
    private static final String EXTRA_PARAM_FORCE_REFRESH =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.param_force_refresh";

    /**
     * The single broadcast action for every reply; receivers tell replies apart by which result
     * extra is present.
     */
    public static final String BROADCAST_WEATHERGOV_INTENT_SERVICE = "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service";
    /**
     * Holds the radar bounds and image path; an empty bundle under this key signals that no radar
     * could be produced.
     */
    public static final String EXTRA_RESULT_RADAR =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_radar";
    /**
     * Start and end flags bracket a route pass: start is sent before any per-cell weather bundle,
     * and end after the last one, together with the previously-empty flag.
     */
    public static final String EXTRA_RESULT_START_WEATHER_ALONG_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_start_weather_along_route";
    public static final String EXTRA_RESULT_END_WEATHER_ALONG_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_end_weather_along_route";
    public static final String EXTRA_RESULT_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_previously_empty_weather_along_route";
    public static final String EXTRA_RESULT_WEATHER_ALONG_ROUTE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_along_route";
    public static final String EXTRA_RESULT_WEATHER_FOR_PLACEMARK =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark";
    public static final String EXTRA_RESULT_ORIG_PLACEMARK =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_orig_placemark";
    public static final String EXTRA_RESULT_CLEAR_WEATHER_FOR_ROUTE_AND_MAP =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_clear_weather_for_route_and_map";
    public static final String EXTRA_RESULT_NORTH = 
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_north";
    public static final String EXTRA_RESULT_EAST = 
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_east";
    public static final String EXTRA_RESULT_SOUTH = 
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_south";
    public static final String EXTRA_RESULT_WEST = 
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_west";
    public static final String EXTRA_RESULT_BITMAP = 
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_bitmap";
    public static final String EXTRA_RESULT_CURRENT_OBSERVATION =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation";
    /**
     * Keys inside weather bundles; each value key is present only when the matching provider
     * column was non-null.
     */
    public static final String EXTRA_RESULT_LATITUDE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_latitude";
    public static final String EXTRA_RESULT_LONGITUDE =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_longitude";
    public static final String EXTRA_RESULT_DT =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_dt";
    public static final String EXTRA_RESULT_TZ =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_tz";
    public static final String EXTRA_RESULT_TEMP =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_temp";
    public static final String EXTRA_RESULT_HUMIDITY =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_humidity";
    public static final String EXTRA_RESULT_WIND_SPD =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd";
    public static final String EXTRA_RESULT_WIND_DIR =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir";
    public static final String EXTRA_RESULT_WIND_GUST =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust";
    public static final String EXTRA_RESULT_WEATHER_MAIN =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_main";
    public static final String EXTRA_RESULT_WEATHER_ICON =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon";
    public static final String EXTRA_RESULT_VISIBILITY =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_visibility";
    public static final String EXTRA_RESULT_PRESSURE_SEA =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea";
    public static final String EXTRA_RESULT_WINDCHILL =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_windchill";
    /**
     * elapsedRealtime stamp of the query that produced a bundle; isStale reads it.
     */
    public static final String EXTRA_RESULT_LAST_QUERIED =
            "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_last_queried";

    /**
     * Requests the current observation at a point. Every enqueue method uses the application
     * context and the same job id, so all work lands in one queue for this service.
     */
    public static void enqueueWeatherQuery(Context context,
                                           double latitude,
                                           double longitude) {
        Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.createIntent(appContext, WeatherGovJobIntentService.class,
                ACTION_QUERY_WEATHER);
        Bundle bundle = MapUtils.bundleOf(
                new String[] {EXTRA_PARAM_LATITUDE, EXTRA_PARAM_LONGITUDE},
                latitude, longitude);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        enqueueWork(appContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * force makes every cell refetch regardless of isStale and marks the pass as previously empty.
     */
    public static void enqueueRouteWeatherQuery(Context context,
                                                double latitude, double longitude, boolean force) {
        Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.createIntent(appContext, WeatherGovJobIntentService.class,
                ACTION_QUERY_WEATHER_ALONG_ROUTE);
        Bundle bundle = MapUtils.bundleOf(
                new String[] {EXTRA_PARAM_LATITUDE, EXTRA_PARAM_LONGITUDE, EXTRA_PARAM_FORCE_REFRESH},
                latitude, longitude, force);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        enqueueWork(appContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * Radar requests carry no parameters; the handler works from files in the cache directory.
     */
    public static void enqueueRadarQuery(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.createIntent(appContext, WeatherGovJobIntentService.class,
                ACTION_QUERY_RADAR);
        enqueueWork(appContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * Enqueued under ACTION_QUERY_WEATHER_FOR_ROUTE, which onHandleWork routes to
     * handlePlacemarkWeatherQuery; the placemark goes into the bundle as a Parcelable and is read
     * back with Placemark's class loader.
     */
    public static void enqueuePlacemarkWeatherQuery(Context context,
                                                    Placemark placemark) {
        Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.createIntent(appContext, WeatherGovJobIntentService.class,
                ACTION_QUERY_WEATHER_FOR_ROUTE);
        Bundle bundle = MapUtils.newBundle(
                EXTRA_PARAM_PLACEMARK, placemark);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        enqueueWork(appContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * Clears both weather maps and then notifies receivers; the observation cache and radar files
     * are left as they are.
     */
    public static void enqueueClearRouteAndMap(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.createIntent(appContext, WeatherGovJobIntentService.class,
                ACTION_QUERY_CLEAR_WEATHER_FOR_ROUTE_AND_MAP);
        enqueueWork(appContext, WeatherGovJobIntentService.class, 2147478647, intent);
    }

    /**
     * Dispatches on the intent action; unknown actions and missing bundles do nothing. A
     * BadParcelableException while reading extras is written to a crash log, and no reply is
     * broadcast.
     */
    @Override
    public void onHandleWork(Intent intent) {
        try {
            // Extras are unmarshalled with this class's loader so app Parcelables such as
            // Placemark can be rebuilt; the loader is reset to null after handling.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            final String action = intent.getAction();
            if (ACTION_QUERY_WEATHER.equals(action)) {
                final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    // Integer.MAX_VALUE serves as a missing-value sentinel that lies outside any
                    // valid coordinate, so a request lacking either coordinate is dropped.
                    double latitude = bundle.getDouble(EXTRA_PARAM_LATITUDE, Integer.MAX_VALUE);
                    double longitude = bundle.getDouble(EXTRA_PARAM_LONGITUDE, Integer.MAX_VALUE);
                    if (latitude != Integer.MAX_VALUE && longitude != Integer.MAX_VALUE) {
                        handleWeatherQuery(latitude, longitude);
                    }
                }
            } else if (ACTION_QUERY_RADAR.equals(action)) {
                long start = SystemClock.elapsedRealtime();
                handleRadarQuery();
                String.format(Locale.US, "handleActionQueryRadar() took %.1f",
                        (SystemClock.elapsedRealtime() - start) / 1000.0);
            } else if (ACTION_QUERY_WEATHER_FOR_ROUTE.equals(action)) {
                final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    // The nested bundle needs Placemark's loader too, because getParcelable
                    // unmarshals with the bundle's own loader.
                    bundle.setClassLoader(Placemark.class.getClassLoader());
                    Parcelable obj = bundle.getParcelable(EXTRA_PARAM_PLACEMARK);
                    // instanceof also rejects null, so a missing placemark is ignored.
                    if (obj instanceof  Placemark) {
                        handlePlacemarkWeatherQuery((Placemark)obj);
                    }
                }
            } else if (ACTION_QUERY_WEATHER_ALONG_ROUTE.equals(action)) {
                final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    double latitude = bundle.getDouble(EXTRA_PARAM_LATITUDE, Integer.MAX_VALUE);
                    double longitude = bundle.getDouble(EXTRA_PARAM_LONGITUDE, Integer.MAX_VALUE);
                    if (latitude != Integer.MAX_VALUE && longitude != Integer.MAX_VALUE) {
                        // An absent flag defaults to a normal pass that respects the cache.
                        boolean force = bundle.getBoolean(EXTRA_PARAM_FORCE_REFRESH, false);
                        handleRouteWeatherQuery(latitude, longitude, force);
                    }
                }
            } else if (ACTION_QUERY_CLEAR_WEATHER_FOR_ROUTE.equals(action)) {
                // This action only clears placemark results and sends no reply.
                placemarkWeatherCache.clear();
            } else if (ACTION_QUERY_CLEAR_WEATHER_FOR_ROUTE_AND_MAP.equals(action)) {
                // Replies with a true flag so receivers can drop what they display.
                placemarkWeatherCache.clear();
                routeWeatherCache.clear();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                        .putExtra(EXTRA_RESULT_CLEAR_WEATHER_FOR_ROUTE_AND_MAP, true));
            }
            intent.setExtrasClassLoader(null);
        } catch (BadParcelableException e) {
            CrashHandler crashHandler = new CrashHandler(this);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(e, true);
        }
    }

    /**
     * Keeps the radar GIF and its world file (.gfw) current in the cache directory, derives a PNG
     * with black made transparent, and broadcasts the image path with its geographic bounds.
     */
    public final void handleRadarQuery() {
        final File gifFile = new File(getCacheDir(), "latest_radar.gif");
        final File gfwFile = new File(getCacheDir(), "latest_radar.gfw");
        final File pngFile = new File(getCacheDir(), "latest_radar.png");
        boolean hasGif = gifFile.exists();
        boolean hasGfw = gfwFile.exists();
        boolean hasPng = pngFile.exists();
        // The GIF is refetched when it is missing or older than 5 minutes by file time, and the
        // world file is fetched with it because both describe the same image.
        if (!hasGif || (System.currentTimeMillis() - gifFile.lastModified()) > radarMaxAgeMillis) {
            hasGif = downloadRadarFile("latest_radar.gif");
            hasGfw = downloadRadarFile("latest_radar.gfw");
            // A PNG left from the previous GIF no longer matches the new one, so it is deleted to
            // force reconversion below.
            if (hasGif && hasGfw && hasPng) {
                pngFile.delete();
                hasPng = false;
            }
        } else if (!hasGfw) {
            hasGfw = downloadRadarFile("latest_radar.gfw");
            if (hasGfw && hasPng) {
                pngFile.delete();
                hasPng = false;
            }
        }

        if (hasGif && hasGfw) {
            try {
                FileInputStream inputStream = new FileInputStream(gifFile);
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap rawBitmap;
                    // With a PNG already made, only the GIF's dimensions are read and no pixels
                    // are decoded; otherwise the GIF is decoded at 1/8 size into a mutable bitmap
                    // that can be recolored.
                    if (hasPng) {
                        bitmapOptions.inJustDecodeBounds = true;
                    } else {
                        bitmapOptions.inSampleSize = 8;
                        bitmapOptions.inMutable = true;
                    }
                    rawBitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                    // outWidth of a sampled decode is the reduced size, so it is multiplied back
                    // by the sample size to approximate the full image size that the world file
                    // scale refers to; for example, a decoded width of 425 gives 3400.
                    int width = bitmapOptions.outWidth * (hasPng ? 1 : bitmapOptions.inSampleSize);
                    int height = bitmapOptions.outHeight * (hasPng ? 1 : bitmapOptions.inSampleSize);
                    // A zero size means the GIF could not be read, and the method falls through to
                    // the empty reply.
                    if (width != 0 && height != 0) {
                        String bitmapPath;
                        if (hasPng) {
                            bitmapPath = pngFile.getPath();
                        } else {
                            // If decoding failed, the raw GIF path is reported instead of a PNG.
                            if (rawBitmap == null) {
                                bitmapPath = gifFile.getPath();
                            } else {
                                rawBitmap.setHasAlpha(true);
                                // Black pixels become transparent so the overlay shows the map
                                // beneath; setHasAlpha comes first so the transparent color is
                                // kept.
                                MapUtils.replaceColor2(rawBitmap, Color.BLACK, Color.TRANSPARENT);

                                FileOutputStream outputStream;
                                try {
                                    outputStream = new FileOutputStream(pngFile);
                                    try {
                                        // PNG is lossless, so the quality argument 0 has no
                                        // effect.
                                        rawBitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                                        outputStream.flush();
                                        bitmapPath = pngFile.getPath();
                                    } finally {
                                        try {
                                            outputStream.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                } catch (FileNotFoundException ignore) {
                                    // If the PNG cannot be opened for writing, the GIF path is
                                    // reported instead.
                                    bitmapPath = gifFile.getPath();
                                }
                                // Frees the bitmap's pixel memory at once, since it can be large
                                // even at 1/8 size.
                                rawBitmap.recycle();
                                System.gc();
                            }
                        }
                        FileInputStream fileInputStream = new FileInputStream(gfwFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                        try {
                            // World file lines follow the usual layout: x pixel size, two rotation
                            // terms, y pixel size, then the x and y of the top-left pixel.
                            String gfwWidth = reader.readLine();
                            // lines 2 and 3 are not used
                            reader.readLine();
                            reader.readLine();
                            String gfwHeight = reader.readLine();
                            String gfwLon = reader.readLine();
                            String gfwLat = reader.readLine();
                            // A world file with fewer than six lines leaves some of these null and
                            // yields the empty reply.
                            if (gfwWidth != null && gfwHeight != null && gfwLon != null && gfwLat != null) {
                                try {
                                    double left = Double.parseDouble(gfwLon);
                                    double top  = Double.parseDouble(gfwLat);
                                    // Bounds extend from the top-left corner by pixel size times
                                    // pixel count; for example, left -120 with 0.01 per pixel over
                                    // 1000 pixels gives right -110, and a negative y size likewise
                                    // puts bottom below top.
                                    double right  = Double.parseDouble(gfwWidth) * width + left;
                                    double bottom = Double.parseDouble(gfwHeight) * height + top;

                                    Bundle bundle = new Bundle();

                                    bundle.putDouble(EXTRA_RESULT_NORTH, top);
                                    bundle.putDouble(EXTRA_RESULT_EAST, right);
                                    bundle.putDouble(EXTRA_RESULT_SOUTH, bottom);
                                    bundle.putDouble(EXTRA_RESULT_WEST, left);
                                    bundle.putString(EXTRA_RESULT_BITMAP, bitmapPath);

                                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                                            .putExtra(EXTRA_RESULT_RADAR, bundle));
                                    // Returns so that the empty reply at the end is not also sent.
                                    return;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        } finally {
                            reader.close();
                        }
                    }
                } finally {
                    inputStream.close();
                }
            } catch (IOException ignore) {
            }
        }

        // Reached on each failure path handled here: missing or zero-size files, a short or
        // unparsable world file, or an IOException.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                .putExtra(EXTRA_RESULT_RADAR, new Bundle()));
    }

    /**
     * Broadcasts the current observation at a point, reusing observationCache within its 30-minute
     * window. An exact coordinate match or a point within 2 miles gets the cached bundle, and
     * repeated null-cursor failures get an empty bundle instead of another query.
     */
    public final void handleWeatherQuery(double latitude, double longitude) {
        if (observationCache.lastFetchedMillis != null && observationCache.latitude != null && observationCache.longitude != null) {
            if ((SystemClock.elapsedRealtime() - observationCache.lastFetchedMillis) < cacheWindowMillis) {
                // latitude is a primitive, so the Double fields are unboxed and compared
                // numerically.
                if (latitude == observationCache.latitude && longitude == observationCache.longitude) {
                    if (observationCache.observation != null) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                                .putExtra(EXTRA_RESULT_CURRENT_OBSERVATION, new Bundle(observationCache.observation)));
                        return;
                    } else if (observationCache.failureCount > 2) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                                .putExtra(EXTRA_RESULT_CURRENT_OBSERVATION, new Bundle()));
                        return;
                    }
                } else {
                    float distanceMeters[] = new float[1];
                    Location.distanceBetween(observationCache.latitude, observationCache.longitude, latitude, longitude, distanceMeters);
                    // 2 × 1609.34 meters, about 3219 m, is 2 miles.
                    if (distanceMeters[0] <= 2 * 1609.34) {
                        if (observationCache.observation != null) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                                    .putExtra(EXTRA_RESULT_CURRENT_OBSERVATION, new Bundle(observationCache.observation)));
                            return;
                        } else if (observationCache.failureCount > 3) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                                    .putExtra(EXTRA_RESULT_CURRENT_OBSERVATION, new Bundle()));
                            return;
                        }
                    }
                }
            } else {
                // An expired window starts failure counting over.
                observationCache.failureCount = 0;
            }
        }

        // Weather comes through the app's content provider, with the coordinates passed as query
        // parameters on the path.
        Uri uri = WeatherContract.WeatherColumns.CONTENT_URI.buildUpon()
                .appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(latitude))
                .appendQueryParameter("PARAM_LON", Double.toString(longitude))
                .build();
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        long now = SystemClock.elapsedRealtime();
        // A null cursor counts as a failure and still stamps the cache, so the thresholds above
        // apply to the next request at or near this point.
        if (cursor == null) {
            observationCache.observation = null;
            observationCache.latitude = latitude;
            observationCache.longitude = longitude;
            observationCache.lastFetchedMillis = now;
            observationCache.failureCount += 1;

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                    .putExtra(EXTRA_RESULT_CURRENT_OBSERVATION, new Bundle()));
            return;
        }
        try {
            // An empty cursor sends no reply and leaves the cached observation untouched; only
            // failureCount is reset below.
            if (MapUtils.moveToFirstSafe(cursor)) {
                Bundle bundle = new Bundle(12);
                bundle.putDouble(EXTRA_RESULT_LATITUDE, latitude);
                bundle.putDouble(EXTRA_RESULT_LONGITUDE, longitude);
                // Each column is copied only when non-null, so a missing key in the reply means no
                // value; getColumnIndexOrThrow throws IllegalArgumentException if the provider
                // omits a column.
                int index = cursor.getColumnIndexOrThrow("_data24");
                if (!cursor.isNull(index)) {
                    bundle.putLong(EXTRA_RESULT_DT, cursor.getLong(index));
                }
                index = cursor.getColumnIndexOrThrow("_data199");
                if (!cursor.isNull(index))
                    bundle.putString(EXTRA_RESULT_TZ, cursor.getString(index));
                index = cursor.getColumnIndexOrThrow("_data204");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_TEMP, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data210");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_HUMIDITY, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data211");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_WIND_SPD, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data212");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_WIND_DIR, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data218");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_WIND_GUST, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data201");
                if (!cursor.isNull(index))
                    bundle.putString(EXTRA_RESULT_WEATHER_MAIN, cursor.getString(index));
                index = cursor.getColumnIndexOrThrow("_data203");
                if (!cursor.isNull(index))
                    bundle.putString(EXTRA_RESULT_WEATHER_ICON, cursor.getString(index));
                index = cursor.getColumnIndexOrThrow("_data219");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_VISIBILITY, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data208");
                if (!cursor.isNull(index))
                    bundle.putDouble(EXTRA_RESULT_PRESSURE_SEA, cursor.getDouble(index));
                index = cursor.getColumnIndexOrThrow("_data220");
                if (!cursor.isNull(index))
                    bundle.putString(EXTRA_RESULT_WINDCHILL, cursor.getString(index));
                // The stamp lets isStale judge this bundle if it ends up in a cache.
                bundle.putLong(EXTRA_RESULT_LAST_QUERIED, now);
                // The cache keeps its own copy, separate from the broadcast bundle.
                observationCache.observation = new Bundle(bundle);
                observationCache.latitude = latitude;
                observationCache.longitude = longitude;
                observationCache.lastFetchedMillis = now;
                observationCache.failureCount = 0;
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                        .putExtra(EXTRA_RESULT_CURRENT_OBSERVATION, bundle));
            }
        } finally {
            cursor.close();
        }
        // Reached after a non-null cursor, whether or not it had a row.
        observationCache.failureCount = 0;
    }

    /**
     * Walks the active route's mile-marker cells from the one containing the given position to the
     * end. It refreshes stale cells near the position and broadcasts each cell that has weather,
     * between the start and end replies.
     */
    public final void handleRouteWeatherQuery(double latitude, double longitude, boolean force) {
        RouteRepository routeMap = RouteRepository.getInstance2();
        // Without a route nothing is broadcast, not even the start reply.
        if (!routeMap.hasRoute())
            return;

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                .putExtra(EXTRA_RESULT_START_WEATHER_ALONG_ROUTE, true));
        // Computed before the pass so the end reply tells receivers whether the cache was empty,
        // or the pass forced, at the start.
        boolean previouslyEmpty = routeWeatherCache.isEmpty() || force;
        int idx = 0;
        LatLon position = new LatLon(latitude, longitude);
        // If no cell contains the position, idx never leaves 0 and every cell is skipped, so only
        // the start and end replies are sent.
        for (LatLonBounds bounds : routeMap.getMileMarkerBounds()) {
            // skip cells until the one containing the current position
            if (idx == 0 && !bounds.contains(position))
                continue;
            LatLon center = bounds.center();
            // The key relies on LatLon.toString producing the same text for the same center on
            // each pass.
            String key = center.toString();
            Bundle bundle = routeWeatherCache.get(key);
            // A cell is refetched when forced, or when isStale finds its bundle missing, too old,
            // or an icon-less placeholder older than 5 minutes.
            if (force || isStale(bundle)) {
                // A sentinel position fetches every stale cell regardless of distance.
                if (latitude == Integer.MAX_VALUE || longitude == Integer.MAX_VALUE) {
                    // 15 is the radius in miles within which fetchWeatherBundle may answer from
                    // observationCache instead of querying.
                    bundle = fetchWeatherBundle(center.latitude, center.longitude, 15);
                    routeWeatherCache.put(key, bundle);
                } else if (GeoMath.distance(latitude, longitude, center.latitude, center.longitude) < routeRadiusMeters) {
                    bundle = fetchWeatherBundle(center.latitude, center.longitude, 15);
                    routeWeatherCache.put(key, bundle);
                } else if (bundle != null) {
                    routeWeatherCache.remove(key);
                    bundle = null;
                }
            }
            // Fresh cached bundles are broadcast too, so each pass reports every cell from the
            // position onward that has weather.
            if (bundle != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                        .putExtra(EXTRA_RESULT_WEATHER_ALONG_ROUTE, bundle));
            }
            // From the first processed cell on, later cells are no longer subject to the
            // containment skip.
            idx = 1;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                .putExtra(EXTRA_RESULT_END_WEATHER_ALONG_ROUTE, true)
                .putExtra(EXTRA_RESULT_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE, previouslyEmpty)
        );
    }

    /**
     * Answers one placemark from placemarkWeatherCache and fetches when isStale says so; the reply
     * includes the placemark so receivers can match it to the request.
     */
    public final void handlePlacemarkWeatherQuery(final Placemark placemark) {
        Bundle bundle = placemarkWeatherCache.get(placemark.index);
        if (isStale(bundle)) {
            // 2 is the radius in miles within which fetchWeatherBundle may reuse observationCache.
            bundle = fetchWeatherBundle(placemark.position.latitude, placemark.position.longitude, 2);
            placemarkWeatherCache.put(placemark.index, bundle);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_WEATHERGOV_INTENT_SERVICE)
                .putExtra(EXTRA_RESULT_WEATHER_FOR_PLACEMARK, bundle)
                .putExtra(EXTRA_RESULT_ORIG_PLACEMARK, placemark));
    }

    /**
     * Streams one radar file into the cache directory under the same name and returns
     * UrlFetcher.execute's result, which the radar handler treats as whether the file is
     * available.
     */
    public final boolean downloadRadarFile(final String filename) {
        UrlFetcher urlFetcher = new UrlFetcher();
        urlFetcher.addUrl("https://radar-host.example/scripts/images/weather-radar/" + filename);
        urlFetcher.post = false;
        urlFetcher.connectTimeout = 500;
        urlFetcher.readTimeout = 60000;
        urlFetcher.doInput = true;
        final File cacheFile = new File(getCacheDir(), filename);
        urlFetcher.reader = new UrlFetcher.ResponseReader() {
            @Override
            public void read(InputStream inputStream) throws IOException {
                long start = SystemClock.elapsedRealtime();
                // Copies in 16 KB chunks; the loop ends when read returns 0 or -1.
                final int BUFFER_SIZE = 16384;
                byte[] buffer = new byte[BUFFER_SIZE];
                int numBytesRead;
                int soFar = 0;
                OutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    while ((numBytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, numBytesRead);
                        soFar += numBytesRead;
                    }
                    // The byte count is used only for this log line.
                    String fmt = String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec",
                            cacheFile.getName(), soFar/1024.0,
                            (SystemClock.elapsedRealtime() - start) / 1000.0);
                    Log.i("WeatherGovService", fmt);
                } finally {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        urlFetcher.validator = new UrlFetcher.ResponseValidator() {
            @Override
            public boolean validate(int responseCode, String responseMessage) {
                // Any 2xx status is accepted, and the division test already covers HTTP_OK.
                return responseCode == HttpURLConnection.HTTP_OK || responseCode / 100 == 2;
            }
        };
        return urlFetcher.execute();
    }

    /**
     * Returns a weather bundle for a point, sharing observationCache with handleWeatherQuery but
     * returning the result instead of broadcasting it. Within the cache window, the cached
     * observation answers an exact match or a point within radiusMiles; after repeated failures it
     * returns a three-key placeholder instead of querying.
     */
    public final Bundle fetchWeatherBundle(double latitude, double longitude, int radiusMiles) {
        if (observationCache.lastFetchedMillis != null && observationCache.latitude != null && observationCache.longitude != null) {
            if ((SystemClock.elapsedRealtime() - observationCache.lastFetchedMillis) < cacheWindowMillis) {
                if (latitude == observationCache.latitude && longitude == observationCache.longitude) {
                    if (observationCache.observation != null) {
                        // The cached instance itself is returned, so callers that store it share
                        // one Bundle with observationCache.
                        return observationCache.observation;
                    } else if (observationCache.failureCount > 3) {
                        // The placeholder has coordinates and a stamp but no icon, so isStale
                        // retries it after 5 minutes.
                        Bundle bundle = new Bundle(3);
                        bundle.putDouble(EXTRA_RESULT_LATITUDE, latitude);
                        bundle.putDouble(EXTRA_RESULT_LONGITUDE, longitude);
                        bundle.putLong(EXTRA_RESULT_LAST_QUERIED, SystemClock.elapsedRealtime());
                        return bundle;
                    }
                } else {
                    float distanceMeters[] = new float[1];
                    Location.distanceBetween(observationCache.latitude, observationCache.longitude, latitude, longitude, distanceMeters);
                    // radiusMiles is converted to meters, so 15 miles is 24140.1 m.
                    if (distanceMeters[0] <= radiusMiles * 1609.34) {
                        if (observationCache.observation != null) {
                            return observationCache.observation;
                        } else if (observationCache.failureCount > 2) {
                            Bundle bundle = new Bundle(3);
                            bundle.putDouble(EXTRA_RESULT_LATITUDE, latitude);
                            bundle.putDouble(EXTRA_RESULT_LONGITUDE, longitude);
                            bundle.putLong(EXTRA_RESULT_LAST_QUERIED, SystemClock.elapsedRealtime());
                            return bundle;
                        }
                    }
                }
            } else {
                observationCache.failureCount = 0;
            }
        }

        Uri uri = WeatherContract.WeatherColumns.CONTENT_URI.buildUpon()
                .appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(latitude))
                .appendQueryParameter("PARAM_LON", Double.toString(longitude))
                .build();
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // Stamped before the result is checked, so failures and empty results also open a new
        // cache window.
        observationCache.lastFetchedMillis = SystemClock.elapsedRealtime();
        // A null cursor records a failure at this point and leaves observation null, and the
        // placeholder below is returned.
        if (cursor == null) {
            observationCache.observation = null;
            observationCache.latitude = latitude;
            observationCache.longitude = longitude;
            observationCache.failureCount += 1;
        } else {
            try {
                if (MapUtils.moveToFirstSafe(cursor)) {
                    Bundle bundle = new Bundle(12);
                    bundle.putDouble(EXTRA_RESULT_LATITUDE, latitude);
                    bundle.putDouble(EXTRA_RESULT_LONGITUDE, longitude);
                    int index = cursor.getColumnIndexOrThrow("_data24");
                    if (!cursor.isNull(index))
                        bundle.putLong(EXTRA_RESULT_DT, cursor.getLong(index));
                    index = cursor.getColumnIndexOrThrow("_data199");
                    if (!cursor.isNull(index))
                        bundle.putString(EXTRA_RESULT_TZ, cursor.getString(index));
                    index = cursor.getColumnIndexOrThrow("_data204");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_TEMP, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data210");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_HUMIDITY, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data211");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_WIND_SPD, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data212");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_WIND_DIR, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data218");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_WIND_GUST, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data201");
                    if (!cursor.isNull(index))
                        bundle.putString(EXTRA_RESULT_WEATHER_MAIN, cursor.getString(index));
                    index = cursor.getColumnIndexOrThrow("_data203");
                    if (!cursor.isNull(index))
                        bundle.putString(EXTRA_RESULT_WEATHER_ICON, cursor.getString(index));
                    index = cursor.getColumnIndexOrThrow("_data219");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_VISIBILITY, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data208");
                    if (!cursor.isNull(index))
                        bundle.putDouble(EXTRA_RESULT_PRESSURE_SEA, cursor.getDouble(index));
                    index = cursor.getColumnIndexOrThrow("_data220");
                    if (!cursor.isNull(index))
                        bundle.putString(EXTRA_RESULT_WINDCHILL, cursor.getString(index));
                    bundle.putLong(EXTRA_RESULT_LAST_QUERIED, SystemClock.elapsedRealtime());
                    observationCache.observation = new Bundle(bundle);
                    observationCache.latitude = latitude;
                    observationCache.longitude = longitude;
                    // The success path returns inside the try, and the finally still closes the
                    // cursor.
                    return observationCache.observation;
                }
            } finally {
                cursor.close();
            }
            // Only reached when the cursor had no row.
            observationCache.failureCount = 0;
        }

        // Placeholder for a failed or empty query; its stamp equals the fetch time and it lacks an
        // icon, so isStale treats it as stale after 5 minutes.
        Bundle bundle = new Bundle(3);
        bundle.putDouble(EXTRA_RESULT_LATITUDE, latitude);
        bundle.putDouble(EXTRA_RESULT_LONGITUDE, longitude);
        bundle.putLong(EXTRA_RESULT_LAST_QUERIED, observationCache.lastFetchedMillis);
        return bundle;
    }
}
