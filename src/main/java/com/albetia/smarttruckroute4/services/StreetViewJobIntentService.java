/*
 * Runs background jobs that look up Street View metadata for a place, optionally download a
 * preview image, store both in a local cache and return the outcome as a local broadcast. The
 * static enqueue methods package a request into an Intent for JobIntentService. onHandleWork turns
 * the request into a place to look up and hands it to buildResultIntent, which answers from the
 * cache provider when a fresh row exists and otherwise calls resolveStreetView. resolveStreetView
 * picks a lookup string through fetchMetadata, derives a camera heading, saves any image with
 * saveToCache and writes one row to the Street View cache content provider. Rows and image files
 * share one key from buildCacheKey, so the same place, size and heading always map to the same
 * cache entry, and loadCachedBitmap reads the image back by that key.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.UrlFetcher;
import app.geo.math.GeoMath;
import app.teltavex.TeltaVexContract;
import app.teltavex.Placemark;
import app.road.ref.ColumnChecker;
import app.util.IntentFactory;
import app.route.map.MapUtils;
import app.route.map.TimeConstants;
import app.settings.SettingsPrefs;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches Street View metadata and images for a {@link TeltaVex}, caches them and
 * broadcasts the result locally.
 */
public class StreetViewJobIntentService extends JobIntentService {

    /**
     * Used as the distance argument to MapUtils.offsetLatLng when building the search box for
     * forward geocoding in resolveStreetView; the double literal is narrowed to a float once, at
     * class load.
     */
    public static final float maxDistance = Double.valueOf(8046.7).floatValue();

    /**
     * Both enqueue methods pass this same id, as JobIntentService requires one job id for every
     * piece of work enqueued for a given service class.
     */
    private static final int JOB_ID = 2147479647;

    /**
     * Every action, extra and result key below is this prefix plus a suffix, so the keys cannot
     * collide with extras used by other components.
     */
    private static final String ACTION_PREFIX = "com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.";
    /**
     * The two actions differ in their input: this one carries a TeltaVex under EXTRA_TELTAVEX, the
     * placemark action carries a Placemark under EXTRA_PLACEMARK.
     */
    public static final String ACTION_GET_IMAGE = ACTION_PREFIX + "action.get_image";
    public static final String EXTRA_TELTAVEX = ACTION_PREFIX + "extra.param_teltavex";
    public static final String ACTION_GET_IMAGE_PLACEMARK = ACTION_PREFIX + "action.get_image_placemark";
    public static final String EXTRA_PLACEMARK = ACTION_PREFIX + "extra.param_placemark";
    public static final String EXTRA_WIDTH = ACTION_PREFIX + "extra.param_width";
    public static final String EXTRA_HEIGHT = ACTION_PREFIX + "extra.param_height";
    public static final String EXTRA_REFRESH_CACHE = ACTION_PREFIX + "extra.param_refresh_cache";
    public static final String EXTRA_GET_PREVIEW = ACTION_PREFIX + "extra.param_get_preview";
    public static final String EXTRA_REQUEST_CODE = ACTION_PREFIX + "extra.param_request_code";

    /**
     * Keys of the result broadcast: RESULT_FILE_ID holds the cache key, which also names the image
     * file, and the RESULT_ORIG_* and RESULT_REQUEST_CODE extras echo the request back so a
     * receiver can tell which request a result answers.
     */
    public static final String RESULT_FILE_ID = ACTION_PREFIX + "extra.result_file_id";
    public static final String RESULT_META_LOCATION = ACTION_PREFIX + "extra.result_meta_location";
    public static final String RESULT_META_PANO_ID = ACTION_PREFIX + "extra.result_meta_pano_id";
    public static final String RESULT_META_EX_BEARING = ACTION_PREFIX + "extra.result_meta_ex_bearing";
    public static final String RESULT_META_STATUS = ACTION_PREFIX + "extra.result_meta_status";
    public static final String RESULT_FROM_CACHE = ACTION_PREFIX + "extra.result_from_cache";
    public static final String RESULT_ORIG_PLACEMARK = ACTION_PREFIX + "extra.result_orig_placemark";
    public static final String RESULT_ORIG_TELTAVEX = ACTION_PREFIX + "extra.result_orig_teltavex";
    public static final String RESULT_ORIG_WIDTH = ACTION_PREFIX + "extra.result_orig_width";
    public static final String RESULT_ORIG_HEIGHT = ACTION_PREFIX + "extra.result_orig_height";
    public static final String RESULT_ORIG_GETPREVIEW = ACTION_PREFIX + "extra.result_orig_getpreview";
    public static final String RESULT_REQUEST_CODE = ACTION_PREFIX + "extra.result_request_code";

    /**
     * Matches a leading house-number range, capturing the dash and second number; for "100-120
     * Main St", group 1 is "-120", which fetchMetadata then deletes to leave "100 Main St".
     */
    public static final Pattern addressRangePattern = Pattern.compile(
            "^\\d+(-\\d+)\\s+.*$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an address made of words, a comma, a two-character field, a comma and a country
     * word, such as "Springfield, IL, USA"; resolveStreetView only tries reverse geocoding for
     * addresses of this shape.
     */
    public static final Pattern usAddressPattern = Pattern.compile(
            "^\\s*\\S+(?:\\s+\\S+)*\\s*,\\s*\\S{2}\\s*,\\s*(?:USA|US|United States)\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a country word at the end, after a comma or whitespace, so "12 Main St, Springfield,
     * IL, USA" loses its ", USA" in fetchMetadata.
     */
    public static final Pattern countrySuffixPattern = Pattern.compile(
            "(?:(?:(?:,\\s*)|(?:\\s+))(?:USA|US|United States))\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Immutable, parcelable holder of a panorama id, its location and a heading, so the three
     * values can travel together in an Intent or Bundle.
     */
    public static class StreetViewPosition implements Parcelable {
        public final String panoId;
        public final LatLng location;
        public final float heading;

        public StreetViewPosition(String panoId, LatLng location, float heading) {
            this.panoId = panoId;
            this.location = location;
            this.heading = heading;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.panoId);
            out.writeParcelable(this.location, flags);
            out.writeFloat(this.heading);
        }

        /**
         * Required by the Parcelable contract; createFromParcel delegates to the Parcel
         * constructor below.
         */
        public static final Creator<StreetViewPosition> CREATOR = new Creator<StreetViewPosition>() {
            @Override
            public StreetViewPosition createFromParcel(final Parcel source) {
                return new StreetViewPosition(source);
            }

            @Override
            public StreetViewPosition[] newArray(final int size) {
                return new StreetViewPosition[size];
            }
        };

        /**
         * Reads the fields in the same order writeToParcel wrote them; LatLng's class loader is
         * passed so the nested parcelable can be recreated.
         */
        public StreetViewPosition(final Parcel source) {
            this.panoId = source.readString();
            this.location = source.readParcelable(LatLng.class.getClassLoader());
            this.heading = source.readFloat();
        }
    }

    /**
     * Mutable result of one metadata lookup: fields mirror the JSON keys that fetchMetadata
     * parses, address is the cleaned lookup string, and status holds the service status or one of
     * the local markers "ERR EXCEPTION", "ERR BMP" or "ERR DB".
     */
    public static class StreetViewMetadata {
        public String copyright;
        public String date;
        public String panoId;
        public String status;
        public LatLng location;
        public Float heading;
        public String address;
    }

    /**
     * Enqueues the action {@link #ACTION_GET_IMAGE} to fetch the Street View image of the
     * given place.
     */
    public static void enqueue(final Context context, final TeltaVex teltaVex,
                               final int width, final int height,
                               final boolean refreshCache, final boolean getPreview, final long requestCode) {
        // The application context goes into the Intent, so the queued work does not keep the
        // caller's Activity alive.
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, StreetViewJobIntentService.class)
                .setAction(ACTION_GET_IMAGE)
                .putExtra(EXTRA_TELTAVEX, teltaVex)
                .putExtra(EXTRA_WIDTH, width)
                .putExtra(EXTRA_HEIGHT, height)
                .putExtra(EXTRA_REFRESH_CACHE, refreshCache)
                .putExtra(EXTRA_GET_PREVIEW, getPreview)
                .putExtra(EXTRA_REQUEST_CODE, requestCode);
        // Work runs later on the service's background thread; the caller learns the result only
        // through the local broadcast sent from onHandleWork.
        enqueueWork(appContext, StreetViewJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues the action {@link #ACTION_GET_IMAGE_PLACEMARK} to fetch the Street View image
     * of the given placemark.
     */
    public static void enqueuePlacemarkImage(final Context context, final Placemark placemark,
                                             final int width, final int height,
                                             final boolean refreshCache, final boolean getPreview,
                                             final long requestCode) {
        // Same packaging as enqueue, but the Placemark is later converted into a TeltaVex placed
        // beside it before the lookup.
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, StreetViewJobIntentService.class)
                .setAction(ACTION_GET_IMAGE_PLACEMARK)
                .putExtra(EXTRA_PLACEMARK, placemark)
                .putExtra(EXTRA_WIDTH, width)
                .putExtra(EXTRA_HEIGHT, height)
                .putExtra(EXTRA_REFRESH_CACHE, refreshCache)
                .putExtra(EXTRA_GET_PREVIEW, getPreview)
                .putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(appContext, StreetViewJobIntentService.class, JOB_ID, intent);
    }

    /**
     * The key concatenates the full description, position string, width, height and heading, with
     * "-1" standing for no heading, and hashes it with ColumnChecker.md5Hex; for example a 160 by
     * 90 request without heading appends "16090-1". It names both the provider row and the image
     * file, so callers must use the same width, height and heading to find the same entry.
     */
    public static String buildCacheKey(final TeltaVex teltaVex, final int width, final int height, final Float heading) {
        final StringBuilder cacheKey = new StringBuilder()
                .append(teltaVex.getDescription(true))
                .append(teltaVex.position.toString())
                .append(width)
                .append(height)
                .append(heading == null ? "-1" : heading.toString());
        return ColumnChecker.md5Hex(cacheKey.toString());
    }

    @Override
    public void onHandleWork(final Intent intent) {
        // Intents with any other action are ignored and produce no broadcast.
        final String action = intent.getAction();
        if (ACTION_GET_IMAGE.equals(action)) {
            // A missing width or height defaults to -1 and is used as is in the cache key and
            // image size.
            final int width = intent.getIntExtra(EXTRA_WIDTH, -1);
            final int height = intent.getIntExtra(EXTRA_HEIGHT, -1);
            final boolean refreshCache = intent.getBooleanExtra(EXTRA_REFRESH_CACHE, false);
            final boolean getPreview = intent.getBooleanExtra(EXTRA_GET_PREVIEW, false);
            final long requestCode = intent.getLongExtra(EXTRA_REQUEST_CODE, 0);

            // The TeltaVex is looked up as is; its description and position drive the lookup.
            final TeltaVex origTeltaVex = (TeltaVex) IntentFactory.getParcelable(TeltaVex.class, intent, EXTRA_TELTAVEX);
            final TeltaVex tmpTeltaVex = origTeltaVex;
            // buildResultIntent may block on network and geocoder calls, which is acceptable here
            // because onHandleWork runs off the main thread.
            final Intent localIntent = buildResultIntent(tmpTeltaVex, width, height, null,
                    refreshCache, getPreview)
                    .putExtra(RESULT_ORIG_TELTAVEX, origTeltaVex)
                    .putExtra(RESULT_ORIG_WIDTH, width)
                    .putExtra(RESULT_ORIG_HEIGHT, height)
                    .putExtra(RESULT_ORIG_GETPREVIEW, getPreview)
                    .putExtra(RESULT_REQUEST_CODE, requestCode);

            // notify in background
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        } else if (ACTION_GET_IMAGE_PLACEMARK.equals(action)) {
            // Without a placemark nothing is looked up and no broadcast is sent, so a receiver
            // waiting on this request code gets no answer.
            final Placemark origPlacemark = (Placemark) IntentFactory.getParcelable(Placemark.class, intent, EXTRA_PLACEMARK);
            if (origPlacemark != null) {
                final int width = intent.getIntExtra(EXTRA_WIDTH, -1);
                final int height = intent.getIntExtra(EXTRA_HEIGHT, -1);
                final boolean refreshCache = intent.getBooleanExtra(EXTRA_REFRESH_CACHE, false);
                final boolean getPreview = intent.getBooleanExtra(EXTRA_GET_PREVIEW, false);
                final long requestCode = intent.getLongExtra(EXTRA_REQUEST_CODE, 0);

                // Receives the computed point as latitude at index 0 and longitude at index 1,
                // read back by setLatLon below.
                final double[] streetPosition = new double[2];
                // Moves 25 along the bearing opposite the placemark's initial heading, for example
                // a heading of 90 gives a bearing of -90, so the new point lies behind the
                // placemark relative to its heading.
                GeoMath.destinationPoint(
                        origPlacemark.position.latitude, origPlacemark.position.longitude,
                        origPlacemark.initialHeading - 180.0f, 25.0f, null, streetPosition);

                final TeltaVex.Builder streetPosGeoBuilder = new TeltaVex.Builder();
                // The instruction text for the placemark, built with the user's road-name and
                // shield settings, becomes the address of the new TeltaVex, so fetchMetadata looks
                // up by this text first.
                final CharSequence streetName = MapUtils.buildInstructionText(this,
                        origPlacemark,
                        SettingsPrefs.isAlternateRoadNames(this),
                        SettingsPrefs.isShowBigHighwayShields(this));
                streetPosGeoBuilder.address = streetName.toString();
                streetPosGeoBuilder.setLatLon(streetPosition[0], streetPosition[1]);
                final TeltaVex streetPosGeo = streetPosGeoBuilder.build();

                // Passing the placemark's initial heading makes the cache key heading-specific and
                // suppresses the computed heading in resolveStreetView, since the camera direction
                // is already known; the derived TeltaVex is echoed as RESULT_ORIG_TELTAVEX.
                final Intent localIntent = buildResultIntent(streetPosGeo, width, height,
                        origPlacemark.initialHeading, refreshCache, getPreview)
                        .putExtra(RESULT_ORIG_PLACEMARK, origPlacemark)
                        .putExtra(RESULT_ORIG_TELTAVEX, streetPosGeo)
                        .putExtra(RESULT_ORIG_WIDTH, width)
                        .putExtra(RESULT_ORIG_HEIGHT, height)
                        .putExtra(RESULT_ORIG_GETPREVIEW, getPreview)
                        .putExtra(RESULT_REQUEST_CODE, requestCode);

                // notify in background
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            }
        }
    }

    /**
     * Reads the cached Street View metadata or fetches it, and builds the result broadcast intent.
     */
    public final Intent buildResultIntent(final TeltaVex teltaVex,
                                          final int width, final int height, final Float heading,
                                          final boolean refreshCache, final boolean getPreview) {
        // don't fetch again if the result has been cached and is available
        final String cacheId = buildCacheKey(teltaVex, width, height, heading);

        // Receivers register for this action string; the cache key is added before any lookup so
        // even failed results carry it.
        final Intent localIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service")
                .putExtra(RESULT_FILE_ID, cacheId);

        // With refreshCache set the provider is not read at all and a new lookup always runs.
        if (!refreshCache) {
            final Cursor cacheCursor = getContentResolver().query(TeltaVexContract.TeltaVexColumns.STREET_VIEW_CACHE_URI,
                    new String[]{"_svcdata4", "_svcdata5", "_svcdata6", "_svcdata7", "_data21"},
                    String.format("%s = ?", "_svcdata1"),
                    new String[]{cacheId}, null);
            if (cacheCursor != null) {
                try {
                    // Only the first matching row is used, taken when MapUtils.moveToFirstSafe
                    // reports one.
                    if (MapUtils.moveToFirstSafe(cacheCursor)) {
                        final String panoId = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("_svcdata6"));
                        final String status;
                        LatLng location = null;
                        Float heading2 = null;
                        // An empty panorama id marks a cached negative result: resolveStreetView
                        // writes rows without location or pano columns when the status is not OK,
                        // and such rows are reported as ZERO_RESULTS.
                        if (!TextUtils.isEmpty(panoId)) {
                            status = "OK";
                            location = new LatLng(
                                    cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_svcdata4")),
                                    cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_svcdata5")));
                            final int headingIndex = cacheCursor.getColumnIndexOrThrow("_svcdata7");
                            if (!cacheCursor.isNull(headingIndex)) {
                                heading2 = cacheCursor.getFloat(headingIndex);
                            }
                        } else {
                            status = "ZERO_RESULTS";
                        }

                        // A heading of -1 means none is known; real headings are normalized
                        // through GeoMath.normalizeBearing. These extras stay in place even if the
                        // row turns out stale, as the fallback below relies on them.
                        localIntent
                                .putExtra(RESULT_META_LOCATION, location)
                                .putExtra(RESULT_META_PANO_ID, panoId)
                                .putExtra(RESULT_META_EX_BEARING, heading2 == null ? -1.0f : GeoMath.normalizeBearing(heading2))
                                .putExtra(RESULT_META_STATUS, status)
                                .putExtra(RESULT_FROM_CACHE, true);

                        // return the cached result unless it is stale
                        final long date = cacheCursor.getLong(cacheCursor.getColumnIndexOrThrow("_data21"));
                        // The stored timestamp must be younger than
                        // TimeConstants.THIRTY_TWO_DAYS_MILLIS; an older row falls through to a
                        // new lookup, with its values already copied into the intent.
                        if (System.currentTimeMillis() - date < TimeConstants.THIRTY_TWO_DAYS_MILLIS) {
                            return localIntent;
                        }
                    }
                } finally {
                    // The cursor is closed on every path, including the early return of a fresh
                    // row.
                    cacheCursor.close();
                }
            }
        }

        // Runs when the cache was skipped, empty or stale; it also writes the new row and, with
        // getPreview, the image file.
        final StreetViewMetadata metadata = resolveStreetView(this, teltaVex, width, height, heading,
                getString(R.string.street_view_key), getString(R.string.street_view_sign_key), getPreview);
        // keep the stale cached result if the request failed
        if ("ERR EXCEPTION".equals(metadata.status) && localIntent.hasExtra(RESULT_FROM_CACHE)) {
            // Reached only when the lookup threw and a stale cached row already filled the extras,
            // so the receiver gets old data marked as cached instead of an error.
            return localIntent;
        }
        // add metadata with request broadcast intent
        localIntent
                .putExtra(RESULT_META_LOCATION, metadata.location)
                .putExtra(RESULT_META_PANO_ID, metadata.panoId)
                .putExtra(RESULT_META_EX_BEARING, metadata.heading == null ? -1.0f : GeoMath.normalizeBearing(metadata.heading))
                .putExtra(RESULT_META_STATUS, metadata.status)
                .putExtra(RESULT_FROM_CACHE, false);
        // Here the fresh result replaces any stale values and RESULT_FROM_CACHE is false; a status
        // such as "ERR EXCEPTION" without a cached row is delivered as is.
        return localIntent;
    }

    @Nullable
    public static LatLon getStreetViewLocation(final @NonNull Context context, final @NonNull TeltaVex teltaVex) {
        // Uses a fixed 160 by 90 size and no heading, so it shares cache rows only with requests
        // made with exactly those values.
        final String cacheId = buildCacheKey(teltaVex, 160, 90, null);
        // use the cached location unless it is stale
        LatLon streetViewLocation = null;
        final Cursor cacheCursor = context.getContentResolver().query(TeltaVexContract.TeltaVexColumns.STREET_VIEW_CACHE_URI,
                new String[]{
                        "_svcdata4", "_svcdata5", "_svcdata6",
                        "_data21"
                },
                String.format("%s = ?", "_svcdata1"),
                new String[]{cacheId}, null);
        // A fresh row returns its location, or null when the row records that no panorama was
        // found.
        if (cacheCursor != null) {
            try {
                if (MapUtils.moveToFirstSafe(cacheCursor)) {
                    final String panoId = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("_svcdata6"));
                    // Rows without a panorama id leave the location null, which is still returned
                    // while the row is fresh.
                    if (!TextUtils.isEmpty(panoId)) {
                        final LatLng latLng = new LatLng(
                                cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_svcdata4")),
                                cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_svcdata5")));
                        streetViewLocation = new LatLon(latLng.latitude, latLng.longitude);
                    }

                    // A stale row keeps its location in streetViewLocation as a fallback and goes
                    // on to a new lookup.
                    final long date = cacheCursor.getLong(cacheCursor.getColumnIndexOrThrow("_data21"));
                    if (System.currentTimeMillis() - date < TimeConstants.THIRTY_TWO_DAYS_MILLIS) {
                        return streetViewLocation;
                    }
                }
            } finally {
                cacheCursor.close();
            }
        }

        // No image is requested; the call still writes a new cache row for this key unless it
        // fails with an exception.
        final StreetViewMetadata metadata = resolveStreetView(context, teltaVex, 160, 90, null,
                context.getString(R.string.street_view_key), context.getString(R.string.street_view_sign_key), false);
        // Any non-OK status, including network failure, falls back to the stale cached location,
        // which may be null.
        if ("OK".equals(metadata.status)) {
            return MapUtils.toLatLon(metadata.location);
        } else {
            return streetViewLocation;
        }
    }

    /**
     * Returns metadata for the place after trying, in order, the address or a reverse-geocoded
     * version of it and then the raw position, and stores the outcome in the cache unless the last
     * lookup threw. The heading argument is part of the cache key and, when non-null, stops the
     * heading from being computed.
     */
    public static StreetViewMetadata resolveStreetView(final @NonNull Context context,
                                                       final @NonNull TeltaVex teltaVex,
                                                       final int width, final int height, final Float heading,
                                                       final String androidKey, final String signKey,
                                                       final boolean getPreview) {
        StreetViewMetadata metadata;
        // The short description is the lookup string, while buildCacheKey uses the full one.
        final String teltaVexAddress = teltaVex.getDescription(false);
        // Without an address the position string is the only query and no heading is computed.
        if (TextUtils.isEmpty(teltaVexAddress)) {
            // no address; look up by position
            metadata = fetchMetadata(teltaVex.position.toString(), androidKey, signKey);
        } else {

            // for a bare "..., state, US" address, try the reverse geocoded address
            if (usAddressPattern.matcher(teltaVexAddress).matches()) {
                // The geocoder is blocking and may throw IOException; that case falls back to the
                // given address.
                try {
                    final Geocoder geocoder = new Geocoder(context);
                    final List<Address> addressMatches = geocoder.getFromLocation(
                            teltaVex.position.latitude, teltaVex.position.longitude, 1);

                    // Only the first, best reverse-geocoded match is used.
                    if (addressMatches != null && addressMatches.size() != 0) {
                        final Address addr = addressMatches.get(0);
                        final String streetAddress;
                        final int lines = addr.getMaxAddressLineIndex() + 1;
                        if (lines > 0) {
                            // build a complete address from geocoder
                            final StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < lines; i++) {
                                final String line = addr.getAddressLine(i);
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                // skip the first line if it is just the feature name
                                if (i != 0 || !line.equals(addr.getFeatureName())) {
                                    // The first line is dropped when it only repeats the feature
                                    // name; the comma check above means no leading separator is
                                    // left behind in that case.
                                    sb.append(line);
                                }
                            }
                            // Trimming removes stray whitespace; an empty result is treated like
                            // no result below.
                            streetAddress = sb.toString().trim();

                        } else {
                            streetAddress = null;
                        }

                        // An empty reverse-geocoded address falls back to the original address
                        // string.
                        if (streetAddress != null && streetAddress.length() > 0) {
                            // use reverse geocoded address when resolving metadata location
                            metadata = fetchMetadata(streetAddress, androidKey, signKey);

                        } else {
                            // just use existing address string
                            metadata = fetchMetadata(teltaVexAddress, androidKey, signKey);
                        }
                    } else {
                        // no results, use the normal address string
                        metadata = fetchMetadata(teltaVexAddress, androidKey, signKey);
                    }
                } catch (final IOException ex) {
                    // just use existing address string
                    //noinspection CallToPrintStackTrace
                    ex.printStackTrace();
                    // The stack trace is printed and the lookup continues with the original
                    // address, so a geocoder failure never stops the request.
                    metadata = fetchMetadata(teltaVexAddress, androidKey, signKey);
                }
            } else {
                // use the address string as is
                metadata = fetchMetadata(teltaVexAddress, androidKey, signKey);
            }

            // On OK the pano's distance and direction are checked; on any other status except a
            // thrown exception, the lookup is repeated by position, and an exception status is
            // kept so it is not cached.
            if ("OK".equals(metadata.status)) {
                final float[] results = new float[2];
                // With a two-element array, results[0] receives the distance in meters and
                // results[1] the initial bearing in degrees.
                Location.distanceBetween(
                        teltaVex.position.latitude, teltaVex.position.longitude,
                        metadata.location.latitude, metadata.location.longitude, results);

                // A pano more than 300 meters from the place is treated as the wrong match and
                // replaced by a position lookup; that new result gets no computed heading.
                if (results[0] > 300) {
                    // if the pano is too far, search by position instead of address string
                    metadata = fetchMetadata(teltaVex.position.toString(), androidKey, signKey);

                } else if (heading == null) {
                    // no explicit heading: point the camera towards the place
                    if (!TextUtils.isEmpty(teltaVex.name)) {
                        // named place: head towards the address geocoded near the position;
                        // geocoder errors are ignored
                        final LatLng position = MapUtils.toLatLng(teltaVex.position);
                        // A box around the position, corners offset by maxDistance toward 225 and
                        // 45 degrees, limits forward geocoding to matches near the place.
                        final LatLngBounds bounds = new LatLngBounds(
                                MapUtils.offsetLatLng(position, 225.0f, maxDistance),
                                MapUtils.offsetLatLng(position, 45.0f, maxDistance));
                        List<Address> addressMatches;
                        try {
                            final Geocoder geocoder = new Geocoder(context);
                            addressMatches = geocoder.getFromLocationName(teltaVexAddress, 1,
                                    bounds.southwest.latitude, bounds.southwest.longitude,
                                    bounds.northeast.latitude, bounds.northeast.longitude);
                        } catch (final IOException ex) {
                            addressMatches = null;
                        }
                        // A found address gives the bearing from the pano to it; none found, or an
                        // IOException, leaves the heading to the fallback below.
                        if (addressMatches != null && addressMatches.size() > 0) {
                            final Address addr = addressMatches.get(0);
                            Location.distanceBetween(
                                    metadata.location.latitude, metadata.location.longitude,
                                    addr.getLatitude(), addr.getLongitude(), results);
                            // results[1] holds the initial bearing from the pano to the geocoded
                            // address, normalized before use as the camera heading.
                            metadata.heading = GeoMath.normalizeBearing(results[1]);
                        }
                    }
                    // Also covers unnamed places, which skip the geocoder entirely.
                    if (metadata.heading == null) {
                        // fall back to the direction from the pano to the place position
                        Location.distanceBetween(
                                metadata.location.latitude, metadata.location.longitude,
                                teltaVex.position.latitude, teltaVex.position.longitude, results);
                        // The bearing from the pano to the place's own position becomes the
                        // heading.
                        metadata.heading = GeoMath.normalizeBearing(results[1]);
                    }
                }
            } else if (!"ERR EXCEPTION".equals(metadata.status)) {
                // if no results, fallback to normal position string
                metadata = fetchMetadata(teltaVex.position.toString(), androidKey, signKey);
            }
        }

        // cache the result unless the request failed with an exception
        if (!"ERR EXCEPTION".equals(metadata.status)) {
            // A caller heading fills in only when no heading was computed, which also covers
            // position lookups after a distant match.
            if (metadata.heading == null && heading != null) {
                metadata.heading = GeoMath.normalizeBearing(heading);
            }

            // Every non-exception outcome is stored, so negative results are cached too and are
            // read back as ZERO_RESULTS.
            ContentValues values = new ContentValues();
            final String cacheId = buildCacheKey(teltaVex, width, height, heading);
            values.put("_svcdata1", cacheId);
            // The heading column is left empty when none is known; readers then report -1.
            if (metadata.heading != null) {
                values.put("_svcdata7", metadata.heading);
            }

            // Stays false unless the preview was downloaded and fully written to the cache file.
            boolean hasBmp = false;
            if ("OK".equals(metadata.status)) {
                // Without getPreview no image is fetched and the status stays OK.
                if (getPreview) {
                    // download image
                    if ("OK".equals(metadata.status)) {
                        try {
                            // The image is requested for the cleaned address stored by
                            // fetchMetadata, at the requested width and height.
                            final Uri.Builder uriBuilder = Uri.parse("https://maps.googleapis.com/maps/api/streetview").buildUpon()
                                    .appendQueryParameter("location", metadata.address)
                                    .appendQueryParameter("size", String.format(Locale.US, "%dx%d", width, height))
                                    .appendQueryParameter("key", androidKey);
                            // Only a caller heading is sent with the image request; a computed
                            // heading is kept in the metadata alone.
                            if (heading != null) {
                                uriBuilder.appendQueryParameter("startHeading", heading.toString());
                            }
                            // The request URL passes through MapUtils.signUrl with the signing key
                            // and then UrlFetcher.toServer before being opened.
                            final String signedUri = MapUtils.signUrl(uriBuilder.build(), signKey);
                            // getContent is cast to InputStream, so the response body is read as
                            // raw bytes.
                            final InputStream in = (InputStream) new URL(UrlFetcher.toServer(signedUri)).getContent();
                            if (in != null) {
                                final boolean saved;
                                try {
                                    // write to cache
                                    saved = saveToCache(context, in, cacheId);
                                } finally {
                                    // The stream is closed whether or not saving succeeded.
                                    in.close();
                                }
                                // A null stream or a failed save leaves hasBmp false.
                                hasBmp = saved;
                            }
                        } catch (final IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!hasBmp) {
                        // The status changes but the pano columns are still written below, so a
                        // later cache read reports OK from the stored panorama id.
                        metadata.status = "ERR BMP";
                    }
                }

                // Pano columns are written only for OK results; a non-OK row holds the key and
                // maybe a heading, which is how readers detect a negative result.
                values.put("_svcdata2", metadata.copyright);
                values.put("_svcdata3", metadata.date);
                values.put("_svcdata4", metadata.location.latitude);
                values.put("_svcdata5", metadata.location.longitude);
                values.put("_svcdata6", metadata.panoId);
            }

            // store the metadata in the cache provider
            long svcCacheId = -1;
            // The provider is expected to return a URI whose last segment is the new row id.
            final Uri uri = context.getContentResolver().insert(
                    TeltaVexContract.TeltaVexColumns.STREET_VIEW_CACHE_URI, values);
            if (uri != null) {
                try {
                    // A URI without a last segment makes requireNonNull throw, which is caught and
                    // leaves the id at -1.
                    svcCacheId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                } catch (final NullPointerException ex) {
                    //noinspection CallToPrintStackTrace
                    ex.printStackTrace();
                }
            }
            // A failed insert is reported as "ERR DB", replacing whatever status the lookup had.
            if (svcCacheId == -1) {
                metadata.status = "ERR DB";
            }
        }
        // The returned status is the service status, or one of "ERR EXCEPTION", "ERR BMP" and "ERR
        // DB".
        return metadata;
    }

    /**
     * Cleans the address, queries the metadata endpoint and parses the JSON reply into a new
     * StreetViewMetadata; any field missing from the reply stays null.
     */
    public static StreetViewMetadata fetchMetadata(final String address, final String androidKey, final String signKey) {
        final StreetViewMetadata metadata = new StreetViewMetadata();
        // A trailing country word is removed first, so "12 Main St, Springfield, IL, USA" is
        // queried as "12 Main St, Springfield, IL".
        String addr = countrySuffixPattern.matcher(address).replaceAll("").trim();
        final Matcher matcher = addressRangePattern.matcher(addr);
        // A range such as "100-120 Main St" matches and its "-120" part is removed, leaving one
        // house number.
        if (matcher.matches()) {
            // ignore address range
            addr = addr.replaceFirst(Objects.requireNonNull(matcher.group(1)), "");
        }
        // The cleaned string is kept so resolveStreetView can request the image with the same
        // query.
        metadata.address = addr;

        try {
            // The cleaned address and the key are added as query parameters, which Uri.Builder
            // encodes.
            final Uri uri = Uri.parse("https://maps.googleapis.com/maps/api/streetview/metadata").buildUpon()
                    .appendQueryParameter("location", metadata.address)
                    .appendQueryParameter("key", androidKey).build();
            final String signedUri = MapUtils.signUrl(uri, signKey);
            // Network errors surface as IOException and end up as "ERR EXCEPTION".
            final InputStream in = (InputStream) new URL(UrlFetcher.toServer(signedUri)).getContent();
            // A null stream leaves every field, including status, null.
            if (in != null) {
                JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // The reply must be a JSON object; a different shape throws from JsonReader and is
                // caught below.
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    switch (key) {
                        case "status":
                            metadata.status = reader.nextString();
                            break;
                        case "copyright":
                            metadata.copyright = reader.nextString();
                            break;
                        case "date":
                            metadata.date = reader.nextString();
                            break;
                        case "location":
                            // lat and lng are read as strings, which JsonReader allows for numeric
                            // values, and parsed afterwards.
                            reader.beginObject();
                            String latStr = null;
                            String lngStr = null;
                            while (reader.hasNext()) {
                                final String locKey = reader.nextName();
                                switch (locKey) {
                                    case "lat":
                                        latStr = reader.nextString();
                                        break;
                                    case "lng":
                                        lngStr = reader.nextString();
                                        break;
                                    default:
                                        // skip
                                        reader.skipValue();
                                        break;
                                }
                            }
                            reader.endObject();
                            // A location is set only when both values are present and parse;
                            // otherwise it stays null while other fields may be set.
                            if (latStr != null && !TextUtils.isEmpty(latStr) && lngStr != null && !TextUtils.isEmpty(lngStr)) {
                                try {
                                    metadata.location = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
                                } catch (final NumberFormatException ex) {
                                    //noinspection CallToPrintStackTrace
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        // Unknown keys are skipped, so new fields in the reply do not break
                        // parsing.
                        case "pano_id":
                            metadata.panoId = reader.nextString();
                            break;
                        default:
                            // skip
                            reader.skipValue();
                            break;
                    }
                }
                reader.close();
            }
        } catch (final IOException | AssertionError ex) {
            //noinspection CallToPrintStackTrace
            ex.printStackTrace();
            // Both failures map to the single marker that callers check to avoid caching and to
            // keep stale data.
            metadata.status = "ERR EXCEPTION";
        }

        return metadata;
    }

    /**
     * Copies the stream into a file named by id under the cache directory's streetviewcache
     * folder, creating both as needed; an existing file is overwritten. Returns true only after
     * every byte was written, and false when the folder or file cannot be created or an
     * IOException occurs.
     */
    public static boolean saveToCache(final Context context, final InputStream in, final String id) {
        try {
            final File file = new File(context.getCacheDir(), "streetviewcache");
            // exists or mkdirs lets an existing folder pass without being recreated.
            if (file.exists() || file.mkdirs()) {
                final File imageFile = new File(file, id);
                if (imageFile.exists() || imageFile.createNewFile()) {
                    final FileOutputStream fos = new FileOutputStream(imageFile);
                    try {
                        byte[] buffer = new byte[4096];
                        // Copies in 4096-byte chunks until read returns -1 at end of stream.
                        for (int count; (count = in.read(buffer)) != -1; ) {
                            fos.write(buffer, 0, count);
                        }
                        // The finally block still closes the output stream before this true is
                        // returned.
                        return true;
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (final IOException ex) {
            //noinspection CallToPrintStackTrace
            ex.printStackTrace();
        }
        // Reached when the folder or file could not be created or writing failed.
        return false;
    }

    /**
     * Reads the image that saveToCache stored under the same id; returns null when the file is
     * missing, unreadable or, as BitmapFactory.decodeStream does, not decodable.
     */
    @Nullable
    public static Bitmap loadCachedBitmap(final @NonNull Context context, final String id) {
        Bitmap bitmap = null;
        try {
            final File file = new File(context.getCacheDir(), "streetviewcache");
            // Creates the cache folder if missing, so a first call simply finds no image.
            if (file.exists() || file.mkdirs()) {
                final File imageFile = new File(file, id);
                if (imageFile.exists()) {
                    final FileInputStream fis = new FileInputStream(imageFile);
                    try {
                        // Decodes the full image at its stored size.
                        bitmap = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }
                }
            }
        } catch (final IOException ex) {
            //noinspection CallToPrintStackTrace
            ex.printStackTrace();
        }
        // Null here means no usable image, not an error the caller must handle.
        return bitmap;
    }
}
