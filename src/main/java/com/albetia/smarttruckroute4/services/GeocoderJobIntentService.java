/*
 * Resolves place text, coordinates, UTM strings, store numbers and map URIs into TeltaVex results
 * on a JobIntentService background queue, and reports each outcome through LocalBroadcastManager
 * under one broadcast action. The static enqueue methods pack their arguments into an Intent and
 * all use one job id. onHandleWork dispatches on the action to reverseGeocode,
 * geocodeLocationName, geocodeRoute or queryStoreAddresses, or to the inline URI and TeltaVex
 * handlers. Those paths turn android.location.Address lists into TeltaVex parcelables through
 * putAddressResults, which also sets the result count that receivers read back. Replies echo the
 * request code and the original inputs so a receiver can match each broadcast to the request that
 * caused it.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import app.teltavex.GeoBorderContract;
import app.teltavex.PoiContract;
import app.teltavex.RouteRepository;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.IntentFactory;
import geo.utm.convert.UtmConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A job intent service that geocodes location names, coordinates and map URIs
 * and broadcasts the results locally.
 */
public class GeocoderJobIntentService extends JobIntentService {
    /**
     * Matches text of at least six characters that ends in five digits, such as "Springfield, IL
     * 62701". putAddressResults uses it to avoid adding the postal code a second time when the
     * address built so far already ends in one.
     */
    public static final Pattern ZIP_PATTERN = Pattern.compile("^(?:.+)(\\d{5})$");
    /**
     * Matches text that starts with a house number and is optionally followed by whitespace and
     * more text. Group 1 holds the number, including hyphenated ranges: "12-14 Oak Ave" gives
     * "12-14", and "Oak Ave" does not match. Text such as "37.42, -122.08" or "18T ..." does not
     * match either, because a non-space character follows the first digits.
     */
    public static final Pattern STREET_NUMBER_PATTERN = Pattern.compile("^((?:\\d+)(?:-\\d+)*)(?:\\s+.*)?$");
    /**
     * Accepts "lat,lon" with optional signs and spaces around the comma. Latitude is limited to 0
     * through 89.x or exactly 90, and longitude to 0 through 179.x or exactly 180, so "37.42,
     * -122.08" matches and "91,0" does not. The captured groups contain only signs, digits and
     * dots, so Double.parseDouble can parse them.
     */
    public static final Pattern LAT_LNG_PATTERN = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))\\s*$", Pattern.DOTALL);
    /**
     * Splits "from A to B" without regard to case. Group 1 is lazy, so the split happens at the
     * first " to ": "from A to B to C" gives from "A" and to "B to C".
     */
    public static final Pattern FROM_TO_PATTERN = Pattern.compile("^(?i:\\s*from\\s+)(.+?)(?i:\\s+to\\s+)(.+)$");
    /**
     * The reversed form, "to X from Y". Callers take group 2 as the origin and group 1 as the
     * destination, and the split happens at the first " from ".
     */
    public static final Pattern TO_FROM_PATTERN = Pattern.compile("^(?i:\\s*to\\s+)(.+?)(?i:\\s+from\\s+)(.+)$");
    public static final Pattern UTM_COMPACT_PATTERN = Pattern.compile("^([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])(\\d+)$");
    /**
     * Zone and band followed by two space-separated decimal numbers, such as "18T 585000 4511000".
     * Both numbers must be unsigned.
     */
    public static final Pattern UTM_SPACED_PATTERN = Pattern.compile("^([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])\\s+([0-9]*\\.?[0-9]+)\\s+([0-9]*\\.?[0-9]+)$");
    /**
     * Two comma-separated unsigned decimals followed by zone and band, such as "585000, 4511000,
     * 18T". The two numbers go to UtmConverter.toLatLng in the same argument positions that the
     * spaced form uses for easting and northing.
     */
    public static final Pattern GEO_UTM_PATTERN = Pattern.compile("^([0-9]*\\.?[0-9]+)\\s*,\\s*([0-9]*\\.?[0-9]+)\\s*,\\s*([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])$");
    /**
     * Store-number query: a chain word with optional trailing text, then whitespace and "#"
     * followed by digits. Leading zeros are dropped from the digits, so "... #0123" captures
     * "123". Any text after the digits is allowed.
     */
    public static final Pattern WALMART_STORE_PATTERN = Pattern.compile("^\\s*(?:walmart(?:.+)?)\\s+(?:#(?:0*)(\\d+)(?:.*))$", Pattern.CASE_INSENSITIVE);

    /**
     * The five action strings select the branch in onHandleWork. An intent whose action matches
     * none of them is ignored and gets no broadcast.
     */
    public static final String ACTION_GET_FROM_LOCATION = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.action.get_from_location";
    public static final String ACTION_GET_FROM_LOCATION_NAME_WITH_BOUNDS = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_bounds";
    public static final String ACTION_GET_FROM_LOCATION_NAME = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name";
    public static final String ACTION_GET_FROM_LOCATION_NAME_WITH_TELTAVEX = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_teltavex";
    public static final String ACTION_GET_FROM_LOCATIONS_FOR_URI = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.action.get_from_locations_for_uri";

    /**
     * Request extras read back in onHandleWork. Missing doubles default to 0, max results to 5,
     * the request code to 0 and both flags to false.
     */
    public static final String EXTRA_PARAM_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_latitude";
    public static final String EXTRA_PARAM_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_longitude";
    public static final String EXTRA_PARAM_MAX_RESULTS = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_max_results";
    public static final String EXTRA_PARAM_LOWER_LEFT_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_lower_left_latitude";
    public static final String EXTRA_PARAM_LOWER_LEFT_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_lower_left_longitude";
    public static final String EXTRA_PARAM_UPPER_RIGHT_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_upper_right_latitude";
    public static final String EXTRA_PARAM_UPPER_RIGHT_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_upper_right_longitude";
    public static final String EXTRA_PARAM_NAME = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_name";
    public static final String EXTRA_PARAM_FOR_URI = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_for_uri";
    public static final String EXTRA_PARAM_LOCATION = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_location";
    public static final String EXTRA_PARAM_REQUEST_CODE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_request_code";
    /**
     * When set, a name that starts with a house number is queried with a "0" put in front of it.
     * Only the query text changes: the echoed name and the name passed to putAddressResults stay
     * as given.
     */
    public static final String EXTRA_PARAM_HACK = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_hack";
    /**
     * When set, every Geocoder call in this service is skipped. Any lookup that depends on the
     * Geocoder then has no addresses and takes its no-result path.
     */
    public static final String EXTRA_PARAM_USE_HTTP_ONLY = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra.param_use_http_only";

    /**
     * Every reply uses this single action. Receivers tell replies apart by EXTRA_REQUEST_CODE and
     * by which result extras are present.
     */
    public static final String BROADCAST_ACTION_STATUS = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service";

    /**
     * Carries the exception message when a lookup fails. The no-result case throws an IOException
     * with no message text, so this extra alone does not tell the two cases apart; the count extra
     * does.
     */
    public static final String EXTRA_STATUS_MSG = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_status_msg";
    public static final String EXTRA_REQUEST_CODE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_request_code";
    /**
     * The EXTRA_RESULT_ORIG_* keys echo the inputs of the request that produced a reply, so a
     * receiver can check a result against what it asked for.
     */
    public static final String EXTRA_RESULT_ORIG_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_latitude";
    public static final String EXTRA_RESULT_ORIG_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_longitude";
    public static final String EXTRA_RESULT_ORIG_LOWER_LEFT_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_latitude";
    public static final String EXTRA_RESULT_ORIG_LOWER_LEFT_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_longitude";
    public static final String EXTRA_RESULT_ORIG_UPPER_RIGHT_LATITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_upper_right_latitude";
    public static final String EXTRA_RESULT_ORIG_UPPER_RIGHT_LONGITUDE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_upper_right_longitude";
    public static final String EXTRA_RESULT_ORIG_LOCATION_NAME = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name";
    public static final String EXTRA_RESULT_ORIG_TELTAVEX = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_teltavex";
    public static final String EXTRA_RESULT_ORIG_CHAINID = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_chainid";
    public static final String EXTRA_RESULT_ORIG_STOREID = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_storeid";
    public static final String EXTRA_RESULT_ORIG_USE_HTTP_ONLY = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only";
    public static final String EXTRA_RESULT_ORIG_URI = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_uri";
    /**
     * Set only on URI replies whose path has a vehicle segment: a built Route, together with the
     * Vehicle chosen for it.
     */
    public static final String EXTRA_RESULT_ROUTE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_route";
    public static final String EXTRA_RESULT_VEHICLE = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_vehicle";
    /**
     * Set on URI replies whose path has fewer than two segments. It holds the resolved end place
     * in place of a route.
     */
    public static final String EXTRA_RESULT_DADDR = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_daddr";
    /**
     * Route queries ("from A to B") reply with one outer intent that nests the complete "from" and
     * "to" result intents under these two keys.
     */
    public static final String EXTRA_RESULTS_FROM = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_from";
    public static final String EXTRA_RESULTS_TO = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_to";
    /**
     * A Parcelable[] whose elements are TeltaVex objects, in geocoder order, possibly preceded by
     * an inserted entry for the searched coordinates.
     */
    public static final String EXTRA_RESULTS = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results";
    /**
     * -1 when the Geocoder threw, 0 when nothing usable was found, otherwise the number of entries
     * in EXTRA_RESULTS. It is absent on TeltaVex replies whose TeltaVex has no address text.
     */
    public static final String EXTRA_RESULTS_COUNT = "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_count";

    /**
     * Queues a reverse geocode of lat/lon. The reply carries the original coordinates plus up to
     * maxResults TeltaVex entries.
     */
    public static void enqueueGetFromLocation(final Context context,
                                              final double lat, final double lon,
                                              final int maxResults, final long requestCode,
                                              final boolean useHttpOnly) {
        // The application context is used for both the intent and the enqueue call, so the queued
        // work holds no reference to the caller's own context.
        final Context appContext = context.getApplicationContext();

        // Start the service
        Intent intent = IntentFactory.createIntent(appContext, GeocoderJobIntentService.class,
                ACTION_GET_FROM_LOCATION);
        intent.putExtra(EXTRA_PARAM_LATITUDE, lat);
        intent.putExtra(EXTRA_PARAM_LONGITUDE, lon);
        intent.putExtra(EXTRA_PARAM_MAX_RESULTS, maxResults);
        intent.putExtra(EXTRA_PARAM_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PARAM_USE_HTTP_ONLY, useHttpOnly);
        // All five enqueue methods pass the same job id, as JobIntentService requires for a single
        // service class. Requests therefore share one queue and run one after another.
        enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues a forward geocode of the TeltaVex's address text. The broadcast carries the original
     * TeltaVex back unchanged.
     */
    public static void enqueueGetFromLocationNameWithTeltaVex(final Context context,
                                                              final TeltaVex location, final long requestCode,
                                                              final boolean hack, final boolean useHttpOnly) {
        final Context appContext = context.getApplicationContext();

        // Start the service
        Intent intent = new Intent(appContext, GeocoderJobIntentService.class);
        intent.setAction(ACTION_GET_FROM_LOCATION_NAME_WITH_TELTAVEX);
        // The TeltaVex travels as a Parcelable extra. The handler reads it back with
        // getParcelableExtra and returns it unchanged under EXTRA_RESULT_ORIG_TELTAVEX.
        intent.putExtra(EXTRA_PARAM_LOCATION, location);
        intent.putExtra(EXTRA_PARAM_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PARAM_HACK, hack);
        intent.putExtra(EXTRA_PARAM_USE_HTTP_ONLY, useHttpOnly);
        enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues a forward geocode limited to a lat/lon box. The box is used only by the first
     * Geocoder attempt; if that attempt finds nothing, the handler falls back to the unbounded
     * geocodeLocationName path, which ignores the box.
     */
    public static void enqueueGetFromLocationNameWithBounds(final Context context,
                                                            final String locationName, final int maxResults,
                                                            final double lowerLeftLatitude, final double lowerLeftLongitude,
                                                            final double upperRightLatitude, final double upperRightLongitude,
                                                            final long requestCode,
                                                            final boolean hack, final boolean useHttpOnly) {
        final Context appContext = context.getApplicationContext();

        // Start the service
        Intent intent = IntentFactory.createIntent(appContext, GeocoderJobIntentService.class,
                ACTION_GET_FROM_LOCATION_NAME_WITH_BOUNDS,
                EXTRA_PARAM_NAME, locationName);
        intent.putExtra(EXTRA_PARAM_MAX_RESULTS, maxResults);
        intent.putExtra(EXTRA_PARAM_LOWER_LEFT_LATITUDE, lowerLeftLatitude);
        intent.putExtra(EXTRA_PARAM_LOWER_LEFT_LONGITUDE, lowerLeftLongitude);
        intent.putExtra(EXTRA_PARAM_UPPER_RIGHT_LATITUDE, upperRightLatitude);
        intent.putExtra(EXTRA_PARAM_UPPER_RIGHT_LONGITUDE, upperRightLongitude);
        intent.putExtra(EXTRA_PARAM_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PARAM_HACK, hack);
        intent.putExtra(EXTRA_PARAM_USE_HTTP_ONLY, useHttpOnly);
        enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues a lookup of free text. The handler sends the text through the same cascade as the
     * bounded variant (route split, coordinates, UTM, store number, free-form) but without a
     * bounding box.
     */
    public static void enqueueGetFromLocationName(final Context context,
                                                  final String locationName, final int maxResults,
                                                  final long requestCode,
                                                  final boolean hack, final boolean useHttpOnly) {
        final Context appContext = context.getApplicationContext();

        // Start the service
        Intent intent = IntentFactory.createIntent(appContext, GeocoderJobIntentService.class,
                ACTION_GET_FROM_LOCATION_NAME,
                EXTRA_PARAM_NAME, locationName);
        intent.putExtra(EXTRA_PARAM_MAX_RESULTS, maxResults);
        intent.putExtra(EXTRA_PARAM_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PARAM_HACK, hack);
        intent.putExtra(EXTRA_PARAM_USE_HTTP_ONLY, useHttpOnly);
        enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Starts this service to build a route from the given map URI. If
     * the service is already performing a task this action will be queued.
     */
    public static void enqueueGetFromLocationsForUri(final Context context,
                                                     final Uri uri, final Location currentLocation,
                                                     final long requestCode,
                                                     final boolean hack, final boolean useHttpOnly) {
        final Context appContext = context.getApplicationContext();

        // Start the service
        Intent intent = new Intent(appContext, GeocoderJobIntentService.class);
        intent.setAction(ACTION_GET_FROM_LOCATIONS_FOR_URI);
        // Both the URI and the current location must be present. The handler returns without any
        // broadcast if either one is null.
        intent.putExtra(EXTRA_PARAM_FOR_URI, uri);
        intent.putExtra(EXTRA_PARAM_LOCATION, currentLocation);
        intent.putExtra(EXTRA_PARAM_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PARAM_HACK, hack);
        intent.putExtra(EXTRA_PARAM_USE_HTTP_ONLY, useHttpOnly);
        enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Runs on the JobIntentService worker thread, one queued intent at a time, so the blocking
     * Geocoder and ContentResolver calls below do not run on the main thread.
     */
    @Override
    public void onHandleWork(final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_GET_FROM_LOCATION.equals(action)) {
            // Without an explicit lat/lon, the query falls back to the point 0,0 and does not
            // fail.
            final double lat = intent.getDoubleExtra(EXTRA_PARAM_LATITUDE, 0);
            final double lon = intent.getDoubleExtra(EXTRA_PARAM_LONGITUDE, 0);
            final int maxResults = intent.getIntExtra(EXTRA_PARAM_MAX_RESULTS, 5);
            final long requestCode = intent.getLongExtra(EXTRA_PARAM_REQUEST_CODE, 0);
            final boolean useHttpOnly = intent.getBooleanExtra(EXTRA_PARAM_USE_HTTP_ONLY, false);
            // Mode 0 with a null name: no user entry is prepended, and putAddressResults skips its
            // synthetic-entry step because it has no name.
            reverseGeocode(lat, lon, maxResults, requestCode, useHttpOnly, 0, null);
        } else if (ACTION_GET_FROM_LOCATION_NAME.equals(action)) {
            final String locationName = intent.getStringExtra(EXTRA_PARAM_NAME);
            final int maxResults = intent.getIntExtra(EXTRA_PARAM_MAX_RESULTS, 5);
            final long requestCode = intent.getLongExtra(EXTRA_PARAM_REQUEST_CODE, 0);
            final boolean hack = intent.getBooleanExtra(EXTRA_PARAM_HACK, false);
            final boolean useHttpOnly = intent.getBooleanExtra(EXTRA_PARAM_USE_HTTP_ONLY, false);
            // geocodeLocationName builds the Intent and sends the broadcast itself, so this branch
            // needs no further work.
            geocodeLocationName(locationName, maxResults, requestCode, hack, useHttpOnly);
        } else if (ACTION_GET_FROM_LOCATION_NAME_WITH_BOUNDS.equals(action)) {
            // The name extra must be present: the pattern matchers below are called on it
            // directly, and Pattern.matcher throws on null.
            final String locationName = intent.getStringExtra(EXTRA_PARAM_NAME);
            final int maxResults = intent.getIntExtra(EXTRA_PARAM_MAX_RESULTS, 5);
            final double lowerLeftLatitude = intent.getDoubleExtra(EXTRA_PARAM_LOWER_LEFT_LATITUDE, 0);
            final double lowerLeftLongitude = intent.getDoubleExtra(EXTRA_PARAM_LOWER_LEFT_LONGITUDE, 0);
            final double upperRightLatitude = intent.getDoubleExtra(EXTRA_PARAM_UPPER_RIGHT_LATITUDE, 0);
            final double upperRightLongitude = intent.getDoubleExtra(EXTRA_PARAM_UPPER_RIGHT_LONGITUDE, 0);
            final long requestCode = intent.getLongExtra(EXTRA_PARAM_REQUEST_CODE, 0);
            final boolean hack = intent.getBooleanExtra(EXTRA_PARAM_HACK, false);
            final boolean useHttpOnly = intent.getBooleanExtra(EXTRA_PARAM_USE_HTTP_ONLY, false);


            // See if it looks like a route.
            String fromLocationName = null;
            String toLocationName = null;
            // Route text is recognised before any coordinate test. "from 37.4,-122.1 to
            // Springfield" therefore becomes a two-ended route query and is not parsed as one
            // point.
            Matcher m = FROM_TO_PATTERN.matcher(locationName);
            if (m.matches()) {
                fromLocationName = m.group(1);
                toLocationName = m.group(2);
            } else {
                m = TO_FROM_PATTERN.matcher(locationName);
                if (m.matches()) {
                    fromLocationName = m.group(2);
                    toLocationName = m.group(1);
                }
            }
            // Both ends must be non-empty. The patterns already require at least one character for
            // each, so this check mainly keeps the non-route case on the single-place path.
            if (!TextUtils.isEmpty(fromLocationName) && !TextUtils.isEmpty(toLocationName)) {
                geocodeRoute(fromLocationName, toLocationName, maxResults, requestCode, hack, useHttpOnly);
            } else {

                // See if this could be lat/lon coordinates
                m = LAT_LNG_PATTERN.matcher(locationName);
                // Plain "lat,lon" text skips forward geocoding and goes straight to a reverse
                // lookup. The return below prevents a second broadcast from the free-form path.
                if (m.matches()) {
                    String latString = m.group(1);
                    String lonString = m.group(2);
                    if (latString != null && lonString != null) {
                        double locLat;
                        double locLon;
                        try {
                            locLat = Double.parseDouble(latString);
                            locLon = Double.parseDouble(lonString);
                            // Mode 1 makes reverseGeocode ask the Geocoder for maxResults - 1
                            // addresses and put the typed coordinates in front as their own entry.
                            // Example: with the default of 5, four geocoder hits plus the typed
                            // point make five results.
                            reverseGeocode(locLat, locLon, maxResults, requestCode, useHttpOnly, 1, locationName);
                            return;
                        } catch (NumberFormatException nfe) {
                            // Continue below..
                        }
                    }
                }

                // See if this could be a UTM Compact coordinate
                m = UTM_COMPACT_PATTERN.matcher(locationName);
                if (m.matches()) {
                    // Any failure here, whether a parse overflow, a missing group or a converter
                    // exception, is swallowed and the next pattern is tried.
                    try {
                        int zone = Integer.parseInt(Objects.requireNonNull(m.group(1)));
                        String nsflag = Objects.requireNonNull(m.group(2));
                        String easting = Objects.requireNonNull(m.group(3));
                        // The digit run is split at half its length, with the extra digit going to
                        // the northing. "123456789" gives easting 1234 and northing 56789. "5Q7"
                        // gives an empty easting, parseInt throws, and matching continues with the
                        // next pattern.
                        int e = easting.length() / 2;
                        int pe = Integer.parseInt(easting.substring(0, e));
                        int pn = Integer.parseInt(easting.substring(e));
                        double[] latLon = (new UtmConverter()).toLatLng(zone, nsflag, pe, pn);

                        reverseGeocode(latLon[0], latLon[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                        return;
                    } catch (Exception ee) {
                    }
                }

                // See if this could be a UTM Spaced coordinate
                m = UTM_SPACED_PATTERN.matcher(locationName);
                if (m.matches()) {
                    // The easting and northing are parsed as doubles here, unlike the compact
                    // form's integers, so a decimal part is kept.
                    try {
                        int zone = Integer.parseInt(Objects.requireNonNull(m.group(1)));
                        String nsflag = Objects.requireNonNull(m.group(2));
                        String eastingString = Objects.requireNonNull(m.group(3));
                        double easting = Double.parseDouble(eastingString);
                        String northingString = Objects.requireNonNull(m.group(4));
                        double northing = Double.parseDouble(northingString);
                        double[] latLon = (new UtmConverter()).toLatLng(zone, nsflag, easting, northing);

                        reverseGeocode(latLon[0], latLon[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                        return;
                    } catch (Exception ee) {
                    }
                }

                // See if this could be a geo-UTM coordinate
                m = GEO_UTM_PATTERN.matcher(locationName);
                if (m.matches()) {
                    // Same conversion and reply as the spaced UTM form, but the zone and band come
                    // after the two numbers.
                    try {
                        double lat = Double.parseDouble(Objects.requireNonNull(m.group(1)));
                        double lon = Double.parseDouble(Objects.requireNonNull(m.group(2)));
                        int zone = Integer.parseInt(Objects.requireNonNull(m.group(3)));
                        String hemisphere = Objects.requireNonNull(m.group(4));
                        double[] latLon = (new UtmConverter()).toLatLng(zone, hemisphere, lat, lon);

                        reverseGeocode(latLon[0], latLon[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                        return;
                    } catch (Exception ee) {
                    }
                }

                // Check for Walmart store locator queries.
                m = WALMART_STORE_PATTERN.matcher(locationName);
                // A store-number query goes to the POI content provider and not to the Geocoder.
                // queryStoreAddresses returns the finished reply intent, which is broadcast here.
                if (m.matches()) {
                    String storeId = m.group(1);
                    if (!TextUtils.isEmpty(storeId)) {
                        // A fixed chain id that queryStoreAddresses places in the provider URI
                        // path next to the store id.
                        final int chainId = 2704;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                queryStoreAddresses(chainId, storeId, maxResults, requestCode));
                        return;
                    }
                }

                // Otherwise, treat it like a free-form geo query.
                final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                // The original locationName is kept for echoing and for putAddressResults; only
                // the text sent to the Geocoder carries the inserted "0". Example: "120 Main St"
                // is queried as "0120 Main St".
                String hackedLinearAddress = locationName;
                if (hack) {
                    m = STREET_NUMBER_PATTERN.matcher(locationName);
                    if (m.matches()) {

                        // Hack: prepend a zero to addresses that start with a street number.
                        hackedLinearAddress = new StringBuffer(locationName).insert(0, "0").toString();
                    }
                }
                List<Address> addresses = null;

                // If we want to force HTTP only, we skip the local geocoder step.
                if (!useHttpOnly) {

                    // Try the local geocoder first.
                    try {
                        // Android's bounded getFromLocationName limits matches to the
                        // lower-left/upper-right box. An IOException is only logged, and the
                        // unbounded fallback below then gets its chance.
                        addresses = new Geocoder(this).getFromLocationName(hackedLinearAddress, maxResults,
                                lowerLeftLatitude, lowerLeftLongitude,
                                upperRightLatitude, upperRightLongitude);
                    } catch (final IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                // An empty list is turned into null so that a single null check covers no-hits, a
                // thrown exception and a skipped geocoder.
                if (addresses != null && addresses.size() == 0) {
                    addresses = null;
                }
                if (addresses == null) {
                    // Fallback without the box. geocodeLocationName runs the whole pattern cascade
                    // again and then an unbounded query, and it sends its own broadcast, so this
                    // branch sends none itself.
                    geocodeLocationName(locationName, maxResults, requestCode, hack, useHttpOnly);
                } else {
                    // Map the raw addresses into the broadcast Intent.
                    putAddressResults(i, addresses, locationName, 0)
                            .putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, locationName)
                            .putExtra(EXTRA_RESULT_ORIG_LOWER_LEFT_LATITUDE, lowerLeftLatitude)
                            .putExtra(EXTRA_RESULT_ORIG_LOWER_LEFT_LONGITUDE, lowerLeftLongitude)
                            .putExtra(EXTRA_RESULT_ORIG_UPPER_RIGHT_LATITUDE, upperRightLatitude)
                            .putExtra(EXTRA_RESULT_ORIG_UPPER_RIGHT_LONGITUDE, upperRightLongitude)
                            .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);

                    // Broadcast the results
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            }
        } else if (ACTION_GET_FROM_LOCATIONS_FOR_URI.equals(action)) {
            // Builds a route from a map-style URI: daddr is the destination, vaddr gives
            // waypoints, xaddr gives places to avoid, and query flags set tolls, tunnels and
            // verbosity. Every early return in this branch ends the request without a broadcast.
            final Uri uri = intent.getParcelableExtra(EXTRA_PARAM_FOR_URI);
            final Location currentLocation = intent.getParcelableExtra(EXTRA_PARAM_LOCATION);
            final long requestCode = intent.getLongExtra(EXTRA_PARAM_REQUEST_CODE, 0);
            final boolean hack = intent.getBooleanExtra(EXTRA_PARAM_HACK, false);
            final boolean useHttpOnly = intent.getBooleanExtra(EXTRA_PARAM_USE_HTTP_ONLY, false);
            TeltaVex endPlace;
            if (uri != null && currentLocation != null) {
                // Only the first daddr value is used; with no daddr parameter at all, nothing is
                // sent.
                List<String> endPoints = uri.getQueryParameters("daddr");
                if (endPoints.size() == 0) {
                    return;
                }
                String endAddress = endPoints.get(0);
                if (endAddress != null) {
                    // Any "+" in the value is turned into a space before parsing, so "12+Main+St"
                    // becomes "12 Main St".
                    endAddress = endAddress.replaceAll("\\+", " ");
                }
                // MapUtils.parseTeltaVex is tried first; the Geocoder runs only when it returns
                // null.
                endPlace = MapUtils.parseTeltaVex(endAddress);
                if (endPlace == null) {
                    // Geocode to find a TeltaVex for the end address.
                    if (endAddress == null || TextUtils.isEmpty(endAddress)) {
                        return;
                    }
                    List<Address> addresses = null;
                    String hackedLinearAddress = endAddress;
                    if (hack) {
                        Matcher m = STREET_NUMBER_PATTERN.matcher(endAddress);
                        if (m.matches()) {
                            // Hack: prepend a zero to addresses that start with a street number.
                            hackedLinearAddress = new StringBuffer(endAddress).insert(0, "0").toString();
                        }
                    }

                    // If we want to force HTTP only, we skip the local geocoder step.
                    if (!useHttpOnly) {

                        // Try the local geocoder first.
                        try {
                            // One result is enough because only the first converted place is used
                            // as the end point.
                            addresses = new Geocoder(this).getFromLocationName(hackedLinearAddress, 1);
                        } catch (final IOException ignore) {
                        }
                    }
                    if (addresses == null || addresses.size() == 0) {
                        addresses = null;
                    }
                    if (addresses == null) {
                        return;
                    }
                    final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                    // putAddressResults is used here only to turn the Address into a TeltaVex. The
                    // temporary intent is read back and never broadcast.
                    putAddressResults(i, addresses, endAddress, 0);
                    // The count can be 0 even with a non-empty address list, because addresses
                    // without coordinates are dropped. That also ends the request without a
                    // broadcast.
                    int resultCount = i.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                    if (resultCount == 0) {
                        return;
                    }
                    Parcelable[] locationExtras = i.getParcelableArrayExtra(EXTRA_RESULTS);
                    if (locationExtras == null) {
                        return;
                    }
                    endPlace = (TeltaVex) locationExtras[0];
                }
                Route.Builder builder = new Route.Builder();
                // The route always starts at the caller's current location, taken from the
                // Location passed in at enqueue time.
                builder.startPlace = new TeltaVex.Builder(currentLocation).build();

                // If the vehicle type is included, use that, as well as the vehicle config.
                List<String> pathSegments = uri.getPathSegments();
                // The vehicle segment is the second path segment: a path of /dir/truck gives the
                // segments [dir, truck]. With fewer than two segments, the request takes the
                // end-place-only reply in the else branch.
                if (pathSegments.size() > 1) {
                    String wayPath = pathSegments.get(1);
                    Vehicle vehicle;
                    // Maps the vehicle segment to a numeric route type: car 1, truck 8, rv 13, bus
                    // 16. Any other segment ends the request without a broadcast.
                    switch (wayPath) {
                        case "car":
                            builder.setType(1);
                            // Car routes ignore vehConfig and use Vehicle.createDefault(0).
                            vehicle = Vehicle.createDefault(0);
                            break;
                        case "bus":
                            builder.setType(16);
                            // For bus, truck and rv: the first vehConfig value is parsed if
                            // present, otherwise the vehicle selected in settings is used. A
                            // vehConfig value that fails to parse aborts the whole request.
                            List<String> vehConfigs = uri.getQueryParameters("vehConfig");
                            if (vehConfigs.size() == 0) {
                                vehicle = SettingsPrefs.getSelectedVehicle(this);
                            } else {
                                vehicle = MapUtils.parseVehicle(vehConfigs.get(0));
                                if (vehicle == null) {
                                    return;
                                }
                            }
                            break;
                        case "truck":
                            builder.setType(8);
                            vehConfigs = uri.getQueryParameters("vehConfig");
                            if (vehConfigs.size() == 0) {
                                vehicle = SettingsPrefs.getSelectedVehicle(this);
                            } else {
                                vehicle = MapUtils.parseVehicle(vehConfigs.get(0));
                                if (vehicle == null) {
                                    return;
                                }
                            }
                            break;
                        case "rv":
                            builder.setType(13);
                            vehConfigs = uri.getQueryParameters("vehConfig");
                            if (vehConfigs.size() == 0) {
                                vehicle = SettingsPrefs.getSelectedVehicle(this);
                            } else {
                                vehicle = MapUtils.parseVehicle(vehConfigs.get(0));
                                if (vehicle == null) {
                                    return;
                                }
                            }
                            break;
                        default:
                            return;
                    }

                    // Add the via locations, if available.
                    List<String> vias = uri.getQueryParameters("vaddr");
                    // Each vaddr value is parsed or geocoded in URI order, so the waypoint order
                    // in the route follows the order of the query parameters.
                    for (String via : vias) {
                        if (via != null) {
                            via = via.replaceAll("\\+", " ");
                        }
                        TeltaVex viaPlace = MapUtils.parseTeltaVex(via);
                        if (viaPlace != null) {
                            builder.viaPlaces.add(viaPlace);
                            // Each waypoint that resolves is also recorded through
                            // GeoPlacesJobIntentService.updateHistory, whether it was parsed
                            // directly or geocoded.
                            GeoPlacesJobIntentService.updateHistory(this, viaPlace, null);

                        } else if (via != null && !TextUtils.isEmpty(via)) {
                            // Geocode to find a TeltaVex for the via address.
                            List<Address> addresses = null;
                            String hackedLinearAddress = via;
                            if (hack) {
                                Matcher m = STREET_NUMBER_PATTERN.matcher(via);
                                if (m.matches()) {
                                    // Hack: prepend a zero to addresses that start with a street number.
                                    hackedLinearAddress = new StringBuffer(via).insert(0, "0").toString();
                                }
                            }

                            // If we want to force HTTP only, we skip the local geocoder step.
                            if (!useHttpOnly) {

                                // Try the local geocoder first.
                                try {
                                    addresses = new Geocoder(this).getFromLocationName(hackedLinearAddress, 1);
                                } catch (final IOException ignore) {
                                }
                            }
                            if (addresses == null || addresses.size() == 0) {
                                addresses = null;
                            }
                            // A waypoint the Geocoder cannot find aborts the whole route silently,
                            // while an empty value is just skipped.
                            if (addresses == null) {
                                return;
                            }
                            final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                            putAddressResults(i, addresses, via, 0);
                            int resultCount = i.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                            // A geocoded address without coordinates gives a count of 0; that
                            // waypoint is dropped and the loop continues.
                            if (resultCount > 0) {
                                Parcelable[] locationExtras = i.getParcelableArrayExtra(EXTRA_RESULTS);
                                if (locationExtras != null) {
                                    viaPlace = (TeltaVex) locationExtras[0];
                                    if (viaPlace != null) {
                                        builder.viaPlaces.add(viaPlace);
                                        GeoPlacesJobIntentService.updateHistory(this, viaPlace, null);
                                    }
                                }
                            }
                        }
                    }

                    // Add any locations to avoid, if available.
                    List<String> avoids = uri.getQueryParameters("xaddr");
                    // Avoid places follow the same parse-then-geocode rules as waypoints,
                    // including the silent abort when the Geocoder finds nothing.
                    for (String avoid : avoids) {
                        if (avoid != null) {
                            avoid = avoid.replaceAll("\\+", " ");
                        }
                        TeltaVex avoidPlace = MapUtils.parseTeltaVex(avoid);
                        if (avoidPlace != null) {
                            builder.avoidPlaces.add(avoidPlace);
                            GeoPlacesJobIntentService.updateHistory(this, avoidPlace, null);

                        } else if (avoid != null && !TextUtils.isEmpty(avoid)) {
                            // Geocode to find a TeltaVex for the address to avoid.
                            List<Address> addresses = null;
                            String hackedLinearAddress = avoid;
                            if (hack) {
                                Matcher m = STREET_NUMBER_PATTERN.matcher(avoid);
                                if (m.matches()) {
                                    // Hack: prepend a zero to addresses that start with a street number.
                                    hackedLinearAddress = new StringBuffer(avoid).insert(0, "0").toString();
                                }
                            }

                            // If we want to force HTTP only, we skip the local geocoder step.
                            if (!useHttpOnly) {

                                // Try the local geocoder first.
                                try {
                                    addresses = new Geocoder(this).getFromLocationName(hackedLinearAddress, 1);
                                } catch (final IOException ignore) {
                                }
                            }
                            if (addresses == null || addresses.size() == 0) {
                                addresses = null;
                            }
                            if (addresses == null) {
                                return;
                            }
                            final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                            putAddressResults(i, addresses, avoid, 0);
                            int resultCount = i.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                            if (resultCount > 0) {
                                Parcelable[] locationExtras = i.getParcelableArrayExtra(EXTRA_RESULTS);
                                if (locationExtras != null) {
                                    avoidPlace = (TeltaVex) locationExtras[0];
                                    if (avoidPlace != null) {
                                        builder.avoidPlaces.add(avoidPlace);
                                        GeoPlacesJobIntentService.updateHistory(this, avoidPlace, null);
                                    }
                                }
                            }
                        }
                    }

                    // Set the end place.
                    builder.endPlace = endPlace;
                    // The end place is written to history only here, after all waypoints and avoid
                    // places have resolved, so an aborted request does not record it.
                    GeoPlacesJobIntentService.updateHistory(this, endPlace, null);

                    // If the route should minimize toll roads, set that, too.
                    List<String> minDists = uri.getQueryParameters("minimizeTolls");
                    // A flag counts as on only when its first value is exactly "1". A missing
                    // parameter, "true" or "0" all give false.
                    builder.setMinimizeTolls(minDists.size() != 0 ?
                            "1".equals(minDists.get(0)) : false);
                    List<String> avoidTollsList = uri.getQueryParameters("avoidTolls");
                    boolean avoidTolls = avoidTollsList.size() != 0 ?
                            "1".equals(avoidTollsList.get(0)) : false;
                    builder.setAvoidTolls(avoidTolls);
                    // Avoiding tolls forces minimize-tolls on. Example: avoidTolls=1 with
                    // minimizeTolls=0 ends with both flags true.
                    if (avoidTolls) {
                        builder.setMinimizeTolls(true);
                    }

                    List<String> avoidTunnelsList = uri.getQueryParameters("avoidTunnels");
                    // Tunnels are avoided only when avoidTunnels=1.
                    builder.avoidTunnels = avoidTunnelsList.size() != 0 ?
                            "1".equals(avoidTunnelsList.get(0)) : false;

                    // Set the routing direction's verbosity.
                    List<String> verboseList = uri.getQueryParameters("verbose");
                    // Inverted flag: verbose=1 turns simplified instructions off. A missing
                    // parameter or any other value leaves them on.
                    builder.simplifiedInstructions = verboseList.size() != 0 ?
                            !"1".equals(verboseList.get(0)) : true;

                    final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                    // The reply carries the built Route, the chosen Vehicle and the original URI,
                    // so the receiver can start navigation without parsing the URI again.
                    i.putExtra(EXTRA_RESULT_ORIG_URI, uri)
                            .putExtra(EXTRA_RESULT_ROUTE, builder.build())
                            .putExtra(EXTRA_RESULT_VEHICLE, vehicle)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);

                    // Broadcast the results
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                } else {

                    // Without a vehicle segment no route is built and waypoints, avoid places and
                    // flags are not read. Only the resolved destination is returned.
                    final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                    i.putExtra(EXTRA_RESULT_ORIG_URI, uri)
                            .putExtra(EXTRA_RESULT_DADDR, endPlace)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);

                    // Broadcast the results
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                }
            }
        } else if (ACTION_GET_FROM_LOCATION_NAME_WITH_TELTAVEX.equals(action)) {
            // Forward-geocodes TeltaVex.address and replies with up to one converted place. A null
            // TeltaVex extra gets no reply.
            TeltaVex location = intent.getParcelableExtra(EXTRA_PARAM_LOCATION);
            if (location != null) {
                final long requestCode = intent.getLongExtra(EXTRA_PARAM_REQUEST_CODE, 0);
                final boolean hack = intent.getBooleanExtra(EXTRA_PARAM_HACK, false);
                final boolean useHttpOnly = intent.getBooleanExtra(EXTRA_PARAM_USE_HTTP_ONLY, false);
                final Intent i = new Intent(BROADCAST_ACTION_STATUS);
                final TeltaVex originalLocation = location;
                IOException geocodeException = null;
                List<Address> addresses = null;
                // A TeltaVex with no address text is never geocoded. It still gets a broadcast
                // with no results and no count.
                String locationName = originalLocation.address;
                try {
                    if (locationName != null && !TextUtils.isEmpty(locationName)) {
                        // Geocode to find a TeltaVex for the place's address.
                        String hackedLinearAddress = locationName;
                        if (hack) {
                            Matcher m = STREET_NUMBER_PATTERN.matcher(locationName);
                            if (m.matches()) {
                                // Hack: prepend a zero to addresses that start with a street number.
                                hackedLinearAddress = new StringBuffer(locationName).insert(0, "0").toString();
                            }
                        }

                        // If we want to force HTTP only, we skip the local geocoder step.
                        if (!useHttpOnly) {

                            // Try the local geocoder first.
                            try {
                                // Only one address is asked for, so at most one converted TeltaVex
                                // comes back for the given place.
                                addresses = new Geocoder(this).getFromLocationName(hackedLinearAddress, 1);
                            } catch (final IOException ioe) {
                                geocodeException = ioe;
                            }
                        }
                        if (addresses == null || addresses.size() == 0) {
                            addresses = null;
                        }
                        // Both failure cases go through the catch below. The count tells them
                        // apart: 0 when the Geocoder returned nothing or was skipped, -1 when it
                        // threw.
                        if (addresses == null) {
                            if (geocodeException == null) {
                                i.putExtra(EXTRA_RESULTS_COUNT, 0);
                                throw new IOException("");
                            } else {
                                i.putExtra(EXTRA_RESULTS_COUNT, -1);
                                throw geocodeException;
                            }
                        }

                        // Mode 0 with the address text as name: if that text is itself "lat,lon",
                        // putAddressResults may put a coordinate entry in front of the hit.
                        putAddressResults(i, addresses, locationName, 0);
                    }
                } catch (final IOException ioe) {
                    // Only the status message is added here; the count extra was set just before
                    // the throw.
                    i.putExtra(EXTRA_STATUS_MSG, ioe.getMessage());
                } finally {
                    // The broadcast is sent from the finally block, so every non-null TeltaVex
                    // request gets exactly one reply, success or failure.
                    i.putExtra(EXTRA_RESULT_ORIG_TELTAVEX, originalLocation)
                            .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Looks up store POIs by chain and store id through the POI content provider and returns a
     * finished reply Intent without sending it. The callers broadcast it or nest it in a route
     * reply. Exceptions from the main query are not caught here; the finally block only adds the
     * echo extras before they propagate.
     */
    public final Intent queryStoreAddresses(final int chainId, final String storeId,
                                            final int maxResults, final long requestCode) {
        // The chain id and the store id each become a path segment, with a literal "%" appended to
        // the store segment, and maxResults is passed as the PARAM_LIMIT query parameter.
        Uri uri = PoiContract.PoiColumns.POI_URI.buildUpon()
                .appendPath("storeid")
                .appendPath(Long.toString(chainId))
                .appendPath(storeId + "%")
                .appendQueryParameter("PARAM_LIMIT",
                        Integer.toString(maxResults))
                .build();
        // The column names are the ones cursorToAddress switches on. _data25 is included only for
        // the freshness check below; cursorToAddress does not map it.
        String[] projection = new String[]{
                "_data1",
                "_data2",
                "_data3",
                "_data6",
                "_data9",
                "_data10",
                "_data11",
                "_data13",
                "_data15",
                "_data25",
        };
        final Intent i = new Intent(BROADCAST_ACTION_STATUS);
        // The count starts at 0, so a null cursor or an empty result still yields a well-formed
        // no-result reply.
        i.putExtra(EXTRA_RESULTS_COUNT, 0);
        try {
            // Rows come back in ascending _data30 order, and that order is kept in EXTRA_RESULTS.
            Cursor c = getContentResolver().query(uri, projection, null, null,
                    "_data30 ASC");
            if (c != null) {
                try {
                    if (MapUtils.moveToFirstSafe(c)) {
                        // Looked up once before the loop, because getColumnIndexOrThrow stays the
                        // same for every row of this cursor.
                        final int columnIndexStamp = c.getColumnIndexOrThrow("_data25");
                        ArrayList<Address> serviceAddresses = new ArrayList<>();
                        do {
                            Address result = cursorToAddress(c);
                            // A row with a feature name is used as it is. A row without one is
                            // used only if the refresh below returns a named row; if its timestamp
                            // is still within MAX_AGE_MILLIS it is dropped without a refresh.
                            if (TextUtils.isEmpty(result.getFeatureName())) {
                                // See if we should requery
                                if (c.isNull(columnIndexStamp) ||
                                        (System.currentTimeMillis() - c.getLong(columnIndexStamp))
                                                > PoiContract.PoiColumns.MAX_AGE_MILLIS) {
                                    // Try querying the server.
                                    Bundle extras = result.getExtras();
                                    // The poiid needed for the refresh comes from the _data15
                                    // extras that cursorToAddress set. A row whose extras lack it
                                    // cannot be refreshed and is dropped.
                                    if (extras != null) {
                                        long poiid = extras.getLong("poiid", -1);
                                        if (poiid != -1) {
                                            // Per-row follow-up query on the "poiid_server" path
                                            // with the same projection, so the refreshed row maps
                                            // through cursorToAddress just like the first one.
                                            Uri queryServerUri = PoiContract.PoiColumns.POI_URI.buildUpon()
                                                    .appendPath("poiid_server")
                                                    .appendPath(Long.toString(poiid))
                                                    .build();
                                            Cursor c1 = getContentResolver().query(queryServerUri, projection, null, null, null);
                                            if (c1 != null) {
                                                try {
                                                    if (MapUtils.moveToFirstSafe(c1)) {
                                                        // Only the first refreshed row is used, and only if
                                                        // it now has a feature name.
                                                        result = cursorToAddress(c1);
                                                        if (!TextUtils.isEmpty(result.getFeatureName())) {
                                                            serviceAddresses.add(result);
                                                        }
                                                    }
                                                } finally {
                                                    c1.close();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                serviceAddresses.add(result);
                            }
                        } while (c.moveToNext());
                        // A null name means putAddressResults never inserts a coordinate entry in
                        // front of store results.
                        putAddressResults(i, serviceAddresses, null, 0);
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            // The echo extras are added in finally, so both success and no-result replies carry
            // the chain id, store id and request code.
            i.putExtra(EXTRA_RESULT_ORIG_CHAINID, chainId)
                    .putExtra(EXTRA_RESULT_ORIG_STOREID, storeId)
                    .putExtra(EXTRA_REQUEST_CODE, requestCode);
        }
        return i;
    }

    /**
     * Builds an Address from whichever known columns the cursor has, matched by name, so the
     * column order does not matter and unknown columns are ignored.
     */
    public final Address cursorToAddress(Cursor record) {
        // The locale is fixed to US and does not follow the device default used elsewhere in this
        // service.
        Address result = new Address(Locale.US);
        int cc = record.getColumnCount();
        for (int ix = 0; ix < cc; ++ix) {
            final String cn = record.getColumnName(ix);
            switch (cn) {
                case "_data1":
                    // The coordinates are set only when the column is non-null. A row without them
                    // therefore keeps hasLatitude() or hasLongitude() false, and putAddressResults
                    // drops it.
                    if (!record.isNull(ix)) {
                        result.setLatitude(record.getDouble(ix));
                    }
                    break;
                case "_data2":
                    if (!record.isNull(ix)) {
                        result.setLongitude(record.getDouble(ix));
                    }
                    break;
                case "_data3":
                    String fn = record.getString(ix);
                    result.setFeatureName(fn);
                    result.setAddressLine(0, fn);
                    break;
                case "_data6":
                    result.setAddressLine(1, record.getString(ix));
                    break;
                case "_data9":
                    result.setLocality(record.getString(ix));
                    break;
                case "_data10":
                    result.setAdminArea(record.getString(ix));
                    break;
                case "_data11":
                    result.setPostalCode(record.getString(ix));
                    break;
                case "_data13":
                    result.setPhone(record.getString(ix));
                    break;
                case "_data15":
                    // The POI id goes into a one-entry extras Bundle under "poiid".
                    // queryStoreAddresses uses it for refreshes, and putAddressResults copies it
                    // into TeltaVex.poiId.
                    Bundle extras = new Bundle(1);
                    extras.putLong("poiid", record.getLong(ix));
                    result.setExtras(extras);
                    break;
            }
        }
        StringBuilder addrBuffer = new StringBuilder();
        if (!TextUtils.isEmpty(result.getLocality())) {
            addrBuffer.append(result.getLocality());
        }
        if (!TextUtils.isEmpty(result.getAdminArea())) {
            if (addrBuffer.length() > 0) {
                addrBuffer.append(", ");
            }
            addrBuffer.append(result.getAdminArea());
        }
        if (!TextUtils.isEmpty(result.getPostalCode())) {
            if (addrBuffer.length() > 0) {
                addrBuffer.append(" ");
            }
            addrBuffer.append(result.getPostalCode());
        }
        if (addrBuffer.length() > 0) {
            result.setAddressLine(2, addrBuffer.toString());
        }
        return result;
    }

    /**
     * Converts addresses into TeltaVex extras and always sets the count extra. Addresses without
     * both coordinates are skipped, so the count can be lower than the list size. The results
     * extra is set only when at least one place survives. Mode 0 with a coordinate-like name may
     * insert a synthetic top entry.
     */
    public final Intent putAddressResults(final Intent i, final List<Address> addresses,
                                          final String locationName, final int queryMode) {
        // If we have addresses, map all of the ones that have coordinates into the bundle.
        int resultCount = addresses != null ? addresses.size() : 0;
        // The count starts as the list size but is recalculated after filtering, so a list whose
        // entries all lack coordinates ends with count 0 and no EXTRA_RESULTS.
        if (resultCount > 0) {
            ArrayList<TeltaVex> results = new ArrayList<TeltaVex>(resultCount);
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    TeltaVex.Builder builder = new TeltaVex.Builder();
                    int maxAddressLineIndex = address.getMaxAddressLineIndex();
                    int addrLines = maxAddressLineIndex + 1;
                    String addressLine0 = null;
                    if (addrLines > 0) {
                        addressLine0 = address.getAddressLine(0);
                    }
                    String featureName = address.getFeatureName(); // This might be null
                    if (featureName != null) {
                        Matcher m = STREET_NUMBER_PATTERN.matcher(featureName);
                        if (m.matches() && addressLine0 != null &&
                                (addressLine0.startsWith(featureName) ||
                                        addressLine0.endsWith(featureName))) {
                            builder.bldgNum = m.group(1);
                            builder.name = addressLine0;
                        } else {
                            builder.name = featureName;
                            if (addressLine0 != null) {
                                Matcher m1;
                                // Take the house number from the line after the feature name, if there is one.
                                if (addressLine0.equals(featureName) && addrLines > 1) {
                                    m1 = STREET_NUMBER_PATTERN.matcher(address.getAddressLine(1));
                                } else {
                                    m1 = STREET_NUMBER_PATTERN.matcher(addressLine0);
                                }
                                if (m1.matches()) {
                                    builder.bldgNum = m1.group(1);
                                }
                            }
                        }
                    }
                    Bundle viewportBundle;
                    Bundle extras = address.getExtras();
                    if (extras != null) {
                        // The place_id and the viewport bundle are read only when the Address has
                        // extras. Plain Geocoder results may have none, and then these TeltaVex
                        // fields stay unset.
                        if (extras.containsKey("place_id")) {
                            builder.placeId = extras.getString("place_id");
                        }
                        viewportBundle = extras.getBundle("viewport");
                        if (viewportBundle != null) {
                            Bundle bundlePair = viewportBundle.getBundle("northeast");
                            Bundle bundlePair1 = viewportBundle.getBundle("southwest");
                            // The viewport becomes TeltaVex.bounds only when both the northeast
                            // and southwest sub-bundles exist with coordinate keys. Both corners
                            // are added to a LatLonBounds builder.
                            if (bundlePair != null && bundlePair.containsKey("lat")
                                    && bundlePair.containsKey("lat") &&
                                    bundlePair1 != null && bundlePair1.containsKey("lat")
                                    && bundlePair1.containsKey("lng")) {
                                double lat2 = bundlePair1.getDouble("lat");
                                double lon2 = bundlePair1.getDouble("lng");
                                double lat3 = bundlePair.getDouble("lat");
                                double lon3 = bundlePair.getDouble("lng");
                                LatLonBounds.Builder llBoundsBuilder = new LatLonBounds.Builder();
                                llBoundsBuilder.includeCoordinates(lat2, lon2);
                                llBoundsBuilder.includeCoordinates(lat3, lon3);
                                builder.bounds = llBoundsBuilder.build();
                            }
                        }
                        if (extras.containsKey("poiid")) {
                            builder.poiId = Long.toString(extras.getLong("poiid"));
                        }
                    }
                    // The position always comes from the Address coordinates, which the
                    // hasLatitude/hasLongitude test above has already confirmed are set.
                    builder.position = new LatLon(address.getLatitude(), address.getLongitude());
                    int addressLineCount = address.getMaxAddressLineIndex() + 1;
                    String addrString = null;
                    if (addressLineCount > 0) {
                        StringBuilder addrBuff = new StringBuilder();
                        for (int ix = 0; ix < addressLineCount; ++ix) {
                            String addrLine = address.getAddressLine(ix);
                            if (addrBuff.length() > 0) {
                                if ("USA".equals(addrLine) && !TextUtils.isEmpty(address.getPostalCode()) &&
                                        !ZIP_PATTERN.matcher(addrBuff.toString()).matches()) {
                                    addrBuff.append(" ").append(address.getPostalCode());
                                }
                                addrBuff.append(", ");
                            }
                            if (ix != 0 || !addrLine.equals(address.getFeatureName())) {
                                addrBuff.append(addrLine);
                            }
                        }
                        addrString = addrBuff.toString().trim();
                    }
                    builder.address = addrString;
                    builder.street = address.getThoroughfare();
                    builder.subLocality = address.getSubLocality();
                    builder.locality = address.getLocality();
                    builder.region = address.getAdminArea();
                    builder.postalCode = address.getPostalCode();
                    builder.country = address.getCountryName();
                    builder.phone = address.getPhone();
                    builder.setUrl(address.getUrl());
                    results.add(builder.build());
                }
            }
            // From here on, resultCount is the number of kept places, not the number of addresses
            // passed in.
            resultCount = results.size();
            if (resultCount > 0) {
                Parcelable[] parcelables = new Parcelable[resultCount];
                for (int ix = 0; ix < resultCount; ++ix) {
                    parcelables[ix] = results.get(ix);
                }
                i.putExtra(EXTRA_RESULTS, parcelables);
            }
        }
        // Only mode 0 with a name and at least one kept place can insert an entry for the searched
        // coordinates. Mode 1 callers have already put the user entry first.
        if (queryMode == 0 && locationName != null && resultCount > 0) {
            // See if this could be lat/lon coordinates, so maybe we can add it as the current
            // location string if it really is the top result.

            String latString;
            String lonString;
            Matcher m = LAT_LNG_PATTERN.matcher(locationName);
            if (m.matches()) {
                latString = m.group(1);
                lonString = m.group(2);
                double locLat = Double.parseDouble(Objects.requireNonNull(latString));
                double locLon = Double.parseDouble(Objects.requireNonNull(lonString));

                // The array read here is the one just stored above. If it was never stored, the
                // count is 0 and this block was not entered.
                Parcelable[] locationExtras = i.getParcelableArrayExtra(EXTRA_RESULTS);
                if (locationExtras != null) {

                    // Check how far the first address is from the coordinates we searched for.
                    TeltaVex topLocation = (TeltaVex) locationExtras[0];
                    float distances[] = new float[1];
                    double topLat = topLocation.position.latitude;
                    double topLon = topLocation.position.longitude;
                    Location.distanceBetween(locLat, locLon, topLat, topLon, distances);
                    // distanceBetween gives metres. A top hit within 30 m counts as the searched
                    // point itself, and no entry is inserted.
                    if (distances[0] > 30) {

                        // The first address is > 30m away, so we insert the searched location as
                        // a top address, depending on the distance.
                        resultCount++;
                        Parcelable[] newLocations = new Parcelable[resultCount];
                        // resultCount was just incremented, so 2 means there was exactly one
                        // original hit. With one hit, or a top hit within 800 m, the inserted
                        // entry is named after the top hit's area; otherwise it gets plain
                        // coordinates.
                        if (resultCount == 2 || distances[0] <= 800) {

                            // Either there is only one other address, or the first address
                            // is within 800 m, so name the searched location after its area.
                            StringBuilder buf = new StringBuilder();
                            boolean prefixedComma = false;
                            // Builds "subLocality, locality, region" from the top hit, skipping
                            // empty parts and skipping locality when it equals subLocality.
                            // Example: Old Town, Springfield, IL gives "Old Town, Springfield,
                            // IL", while Springfield, Springfield, IL gives "Springfield, IL".
                            if (topLocation.hasText(topLocation.subLocality)) {
                                buf.append(topLocation.subLocality.trim());
                                prefixedComma = true;
                            }
                            if (topLocation.hasText(topLocation.locality) && !topLocation.locality.equals(topLocation.subLocality)) {
                                if (prefixedComma) {
                                    buf.append(", ").append(topLocation.locality.trim());

                                } else {
                                    buf.append(topLocation.locality.trim());
                                    prefixedComma = true;
                                }
                            }
                            if (topLocation.hasText(topLocation.region)) {
                                if (prefixedComma) {
                                    buf.append(", ").append(topLocation.region.trim());
                                } else {
                                    buf.append(topLocation.region.trim());
                                }
                            }
                            String buffStr = buf.toString().trim();
                            if (!TextUtils.isEmpty(buffStr)) {
                                TeltaVex.Builder builder = new TeltaVex.Builder();
                                builder.setLatLon(locLat, locLon);
                                builder.name = buffStr;
                                // The inserted entry copies the top hit's address and area fields
                                // but keeps the searched coordinates, and it gets no building
                                // number.
                                builder.address = topLocation.address;
                                builder.subLocality = topLocation.subLocality;
                                builder.locality = topLocation.locality;
                                builder.region = topLocation.region;
                                builder.country = topLocation.country;
                                builder.postalCode = topLocation.postalCode;
                                newLocations[0] = builder.build();

                            } else {
                                // If the top hit has no area text at all, the inserted entry is
                                // named with LatLon.toString of the searched point, as in the
                                // far-away case.
                                TeltaVex.Builder builder = new TeltaVex.Builder();
                                builder.setLatLon(locLat, locLon);
                                builder.name = new LatLon(locLat, locLon).toString();
                                newLocations[0] = builder.build();

                            }
                        } else {

                            // The first address is more than 800 m from the searched location,
                            // so the plain coordinates become the top result.
                            TeltaVex.Builder builder = new TeltaVex.Builder();
                            builder.setLatLon(locLat, locLon);
                            builder.name = new LatLon(locLat, locLon).toString();
                            newLocations[0] = builder.build();
                        }
                        // The original results move down one slot behind the inserted entry.
                        // Example: three hits and an entry 1200 m away give four results with the
                        // coordinate-named entry first.
                        System.arraycopy(locationExtras, 0, newLocations, 1, locationExtras.length);
                        i.putExtra(EXTRA_RESULTS, newLocations);
                    }
                }
            }
        }
        // The count is written last, so it always covers the final array, including any inserted
        // entry.
        return i.putExtra(EXTRA_RESULTS_COUNT, resultCount);
    }

    /**
     * Reverse-geocodes one point, fills in missing postal codes through the GeoBorder provider,
     * converts the addresses and broadcasts a single reply from the finally block. Mode 1 puts the
     * caller's typed text first as its own entry at the exact coordinates.
     */
    public final void reverseGeocode(final double lat, final double lon, final int maxResults, final long requestCode,
                                     final boolean useHttpOnly, final int queryMode, final String locationName) {
        final Intent i = new Intent(BROADCAST_ACTION_STATUS);
        IOException geocodeException = null;
        List<Address> addresses = null;
        try {

            // If we want to force HTTP only, we skip the local geocoder step.
            if (!useHttpOnly) {

                // Try the local geocoder first.
                try {
                    // In mode 1, one slot is kept for the user entry added below, so the total
                    // stays at maxResults. Example: maxResults 5 asks the Geocoder for 4.
                    addresses = (new Geocoder(this)).getFromLocation(lat, lon,
                            queryMode == 1 ? maxResults - 1 : maxResults);
                } catch (final IOException ioe) {
                    geocodeException = ioe;
                }
            }
            // An empty list counts as no result, so empty and null both reach the no-result branch
            // below.
            if (addresses != null && addresses.size() == 0) {
                addresses = null;
            }
            if (addresses == null) {
                if (geocodeException == null) {
                    i.putExtra(EXTRA_RESULTS_COUNT, 0);
                    throw new IOException("");
                } else {
                    i.putExtra(EXTRA_RESULTS_COUNT, -1);
                    throw geocodeException;
                }
            }
            // The user entry has coordinates and a feature name only. putAddressResults therefore
            // names it with the typed text and gives it no address string.
            Address userAddress = null;
            if (queryMode == 1) {
                userAddress = new Address(Locale.getDefault());
                userAddress.setLatitude(lat);
                userAddress.setLongitude(lon);
                userAddress.setFeatureName(locationName);
                ArrayList<Address> newAddresses =
                        new ArrayList<>(addresses);
                newAddresses.add(0, userAddress);
                addresses = newAddresses;
            }
            // Fill in missing ZIP codes from the server.
            for (Address address : addresses) {
                // Each non-user address without a postal code triggers one provider query, so a
                // list with several such addresses makes several queries.
                if (TextUtils.isEmpty(address.getPostalCode()) && !address.equals(userAddress)) {
                    // The lookup is keyed on the requested lat/lon, not on each address's own
                    // position, so every address filled here gets the same postal code for that
                    // point.
                    Uri uri = GeoBorderContract.GeoBorderColumns.CONTENT_URI.buildUpon()
                            .appendPath("query_zipcode_from_server")
                            .appendQueryParameter("PARAM_SERIAL",
                                    RouteRepository.getInstance2().getHashedSerial("ttt"))
                            .appendQueryParameter("PARAM_LATITUDE",
                                    Double.toString(lat))
                            .appendQueryParameter("PARAM_LONGITUDE",
                                    Double.toString(lon))
                            .build();
                    Cursor zcursor = getContentResolver().query(
                            uri,
                            null,
                            null,
                            null, null);
                    if (zcursor != null) {
                        try {
                            // Only the _data11 column of the first row is used. A null cursor or
                            // an empty result leaves the postal code unset.
                            if (MapUtils.moveToFirstSafe(zcursor)) {
                                String zip = zcursor.getString(
                                        zcursor.getColumnIndexOrThrow("_data11"));
                                address.setPostalCode(zip);
                            }
                        } finally {
                            zcursor.close();
                        }
                    }
                }
            }
            // Map the addresses into the broadcast Intent.
            putAddressResults(i, addresses, locationName, queryMode);
        } catch (final IOException ioe) {
            // The count was set before the throw, so only the message is added here.
            i.putExtra(EXTRA_STATUS_MSG, ioe.getMessage());
        } finally {
            // The reply is sent from finally, so it also goes out when a non-IO exception escapes,
            // before that exception propagates.
            if (locationName != null) {
                i.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, locationName);
            }
            i.putExtra(EXTRA_RESULT_ORIG_LATITUDE, lat)
                    .putExtra(EXTRA_RESULT_ORIG_LONGITUDE, lon)
                    .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                    .putExtra(EXTRA_REQUEST_CODE, requestCode);

            // Broadcast the results
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    /**
     * Single-text lookup that tries a route split, then coordinate, UTM and store-number forms,
     * and only then the free-form Geocoder query. Each earlier form that matches hands off to a
     * method that sends its own reply, and returns right away.
     */
    public final void geocodeLocationName(final String locationName, final int maxResults, final long requestCode,
                                          final boolean hack, final boolean useHttpOnly) {

        // See if this looks like a complete route. If so, geocode both ends
        // rather than the whole string as a single location.
        String fromLocationName = null;
        String toLocationName = null;
        // Same from/to detection as the bounded branch. Repeating it here covers direct callers
        // and the bounded branch's fallback alike.
        Matcher m = FROM_TO_PATTERN.matcher(locationName);
        if (m.matches()) {
            fromLocationName = m.group(1);
            toLocationName = m.group(2);
        } else {
            m = TO_FROM_PATTERN.matcher(locationName);
            if (m.matches()) {
                fromLocationName = m.group(2);
                toLocationName = m.group(1);
            }
        }

        if (!TextUtils.isEmpty(fromLocationName) && !TextUtils.isEmpty(toLocationName)) {
            geocodeRoute(fromLocationName, toLocationName, maxResults, requestCode, hack, useHttpOnly);
            return;
        }

        // See if this looks like lat/lon coordinates before we go searching.
        m = LAT_LNG_PATTERN.matcher(locationName);
        // No try is needed here: LAT_LNG_PATTERN only captures sign, digit and dot forms that
        // parseDouble accepts.
        if (m.matches()) {
            final String latString = m.group(1);
            final String lonString = m.group(2);
            double locLat = Double.parseDouble(Objects.requireNonNull(latString));
            double locLon = Double.parseDouble(Objects.requireNonNull(lonString));
            reverseGeocode(locLat, locLon, maxResults, requestCode, useHttpOnly, 1, locationName);
            return;
        }

        // See if this could be a UTM Compact coordinate
        m = UTM_COMPACT_PATTERN.matcher(locationName);
        if (m.matches()) {
            try {
                int zone = Integer.parseInt(Objects.requireNonNull(m.group(1)));
                String nsflag = Objects.requireNonNull(m.group(2));
                String easting = Objects.requireNonNull(m.group(3));
                // Same half-split as in the bounded branch: "123456789" gives 1234 and 56789, and
                // a single digit makes parseInt fail, so the next pattern is tried.
                int e = easting.length() / 2;
                int pe = Integer.parseInt(easting.substring(0, e));
                int pn = Integer.parseInt(easting.substring(e));
                double[] latLon = (new UtmConverter()).toLatLng(zone, nsflag, pe, pn);

                reverseGeocode(latLon[0], latLon[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                return;
            } catch (Exception ee) {
            }
        }

        // See if this could be a UTM Spaced coordinate
        m = UTM_SPACED_PATTERN.matcher(locationName);
        if (m.matches()) {
            try {
                int zone = Integer.parseInt(Objects.requireNonNull(m.group(1)));
                String nsflag = Objects.requireNonNull(m.group(2));
                String eastingString = Objects.requireNonNull(m.group(3));
                double easting = Double.parseDouble(eastingString);
                String northingString = Objects.requireNonNull(m.group(4));
                double northing = Double.parseDouble(northingString);
                double[] latLon = (new UtmConverter()).toLatLng(zone, nsflag, easting, northing);

                reverseGeocode(latLon[0], latLon[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                return;
            } catch (Exception ee) {
            }
        }

        // See if this could be a geo-UTM coordinate
        m = GEO_UTM_PATTERN.matcher(locationName);
        if (m.matches()) {
            try {
                double lat = Double.parseDouble(Objects.requireNonNull(m.group(1)));
                double lon = Double.parseDouble(Objects.requireNonNull(m.group(2)));
                int zone = Integer.parseInt(Objects.requireNonNull(m.group(3)));
                String hemisphere = Objects.requireNonNull(m.group(4));
                double[] latLon = (new UtmConverter()).toLatLng(zone, hemisphere, lat, lon);

                reverseGeocode(latLon[0], latLon[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                return;
            } catch (Exception ee) {
            }
        }

        // Check for Walmart store locator queries.
        m = WALMART_STORE_PATTERN.matcher(locationName);
        if (m.matches()) {
            String storeId = m.group(1);
            if (!TextUtils.isEmpty(storeId)) {
                // Store-number text never reaches the Geocoder; the provider reply is broadcast as
                // it is.
                final int chainId = 2704;
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        queryStoreAddresses(chainId, storeId, maxResults, requestCode));
                return;
            }
        }

        // From here on, one reply is sent from finally on success, no-result and Geocoder failure
        // alike.
        final Intent i = new Intent(BROADCAST_ACTION_STATUS);
        IOException geocodeException = null;
        List<Address> addresses = null;
        try {

            // Treat it like a free-form query.
            String hackedLinearAddress = locationName;
            // The free-form query may carry the inserted "0"; the name echoed and passed to
            // putAddressResults does not.
            if (hack) {
                m = STREET_NUMBER_PATTERN.matcher(locationName);
                if (m.matches()) {

                    // Hack: prepend a zero to addresses that start with a street number.
                    hackedLinearAddress = new StringBuffer(locationName).insert(0, "0").toString();
                }
            }

            // If we want to force HTTP only, we skip the local geocoder step.
            if (!useHttpOnly) {

                // Try the local geocoder first.
                try {
                    // Unbounded forward geocode limited to maxResults hits. With useHttpOnly set,
                    // this call is skipped and the reply has count 0.
                    addresses = (new Geocoder(this)).getFromLocationName(hackedLinearAddress, maxResults);
                } catch (final IOException ioe) {
                    geocodeException = ioe;
                }
            }
            // Turning empty into null sends "no hits" down the same path as a skipped Geocoder,
            // with count 0.
            if (addresses != null && addresses.size() == 0) {
                addresses = null;
            }
            if (addresses == null) {
                if (geocodeException == null) {
                    i.putExtra(EXTRA_RESULTS_COUNT, 0);
                    throw new IOException("");
                } else {
                    i.putExtra(EXTRA_RESULTS_COUNT, -1);
                    throw geocodeException;
                }
            }

            putAddressResults(i, addresses, locationName, 0);
        } catch (final IOException ioe) {
            i.putExtra(EXTRA_STATUS_MSG, ioe.getMessage());
        } finally {
            // Every reply from this path echoes the original text, not the text with the "0"
            // added.
            i.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, locationName)
                    .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                    .putExtra(EXTRA_REQUEST_CODE, requestCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    /**
     * Resolves both ends of a "from A to B" query. Each end tries coordinates, then store number,
     * then free-form text. Any failure for one end broadcasts that end's own reply and stops. Only
     * when both ends resolve is one combined reply sent, holding both result intents.
     */
    public final void geocodeRoute(final String fromLocationName, final String toLocationName,
                                   final int maxResults, final long requestCode,
                                   final boolean hack, final boolean useHttpOnly) {
        final Intent i = new Intent(BROADCAST_ACTION_STATUS);
        IOException geocodeException = null;
        List<Address> addresses = null;
        // fromIntent stays null until some method resolves the origin. Each later stage runs only
        // while it is still null, so the first success wins.
        Intent fromIntent = null;
        IOException fromException = null;
        int resultCount;


        // See if the "from" location could be lat/lon coordinates.
        Matcher m = LAT_LNG_PATTERN.matcher(fromLocationName);
        // A coordinate origin is reverse-geocoded with the typed text as the first entry, in the
        // same way as reverseGeocode mode 1.
        if (m.matches()) {
            final String latString = m.group(1);
            final String lonString = m.group(2);
            double locLat = Double.parseDouble(Objects.requireNonNull(latString));
            double locLon = Double.parseDouble(Objects.requireNonNull(lonString));
            try {

                // If we want to force HTTP only, we skip the local geocoder step.
                if (!useHttpOnly) {

                    // Try the local geocoder first.
                    try {
                        // maxResults - 1 leaves room for the user entry prepended below. Example:
                        // 5 asks for 4.
                        addresses = (new Geocoder(this)).getFromLocation(locLat, locLon, maxResults - 1);
                    } catch (final IOException ioe) {
                        geocodeException = ioe;
                    }
                }
                if (addresses != null && addresses.size() == 0) {
                    addresses = null;
                }
                if (addresses == null) {
                    if (geocodeException == null) {
                        i.putExtra(EXTRA_RESULTS_COUNT, 0);
                        throw new IOException("");
                    } else {
                        i.putExtra(EXTRA_RESULTS_COUNT, -1);
                        throw geocodeException;
                    }
                }
                // The user entry is checked by reference in the ZIP loop below, so it is never
                // sent to the postal-code provider.
                final Address userAddress = new Address(Locale.getDefault());
                userAddress.setLatitude(locLat);
                userAddress.setLongitude(locLon);
                userAddress.setFeatureName(fromLocationName);
                ArrayList<Address> newAddresses =
                        new ArrayList<>(addresses);
                newAddresses.add(0, userAddress);
                addresses = newAddresses;

                // Fill in missing ZIP codes from the server.
                for (Address address : addresses) {
                    // The postal-code query uses the origin coordinates, so all filled origin
                    // addresses share one postal code.
                    if (TextUtils.isEmpty(address.getPostalCode()) && !address.equals(userAddress)) {
                        Cursor zcursor = null;
                        Uri uri = GeoBorderContract.GeoBorderColumns.CONTENT_URI.buildUpon()
                                .appendPath("query_zipcode_from_server")
                                .appendQueryParameter("PARAM_SERIAL",
                                        RouteRepository.getInstance2().getHashedSerial("ttt"))
                                .appendQueryParameter("PARAM_LATITUDE",
                                        Double.toString(locLat))
                                .appendQueryParameter("PARAM_LONGITUDE",
                                        Double.toString(locLon))
                                .build();
                        zcursor = getContentResolver().query(
                                uri,
                                null,
                                null,
                                null, null);
                        if (zcursor != null) {
                            try {
                                if (MapUtils.moveToFirstSafe(zcursor)) {
                                    String zip = zcursor.getString(
                                            zcursor.getColumnIndexOrThrow("_data11"));
                                    address.setPostalCode(zip);
                                }
                            } finally {
                                zcursor.close();
                            }
                        }
                    }
                }
                // Map the addresses into the broadcast Intent as the "from" results.
                putAddressResults(i, addresses, fromLocationName, 1);

                // Mode 1 inserts nothing extra, so a count of 0 here means that even the user
                // entry was dropped.
                resultCount = i.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                if (resultCount == 0) {
                    // No usable hits; post the empty result so listeners know the search failed.
                    i.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, fromLocationName)
                            .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    return;
                }
                // Success: the intent becomes the "from" part of the combined reply and is not
                // broadcast alone.
                fromIntent = i;
            } catch (final IOException ioe) {
                // A coordinate origin that fails is reported right away. Unlike the free-form
                // path, it does not fall through to later attempts.
                i.putExtra(EXTRA_STATUS_MSG, ioe.getMessage());
                i.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, fromLocationName)
                        .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                        .putExtra(EXTRA_REQUEST_CODE, requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                return;
            }
        }

        // Store numbers are tried only when the origin is not coordinates, or when the coordinate
        // path set nothing.
        if (fromIntent == null) {
            m = WALMART_STORE_PATTERN.matcher(fromLocationName);
            if (m.matches()) {
                String storeId = m.group(1);
                if (!TextUtils.isEmpty(storeId)) {
                    final int chainId = 2704;
                    // The store reply intent itself becomes fromIntent. The combined reply
                    // therefore nests the store intent with its chain and store echoes.
                    fromIntent = queryStoreAddresses(chainId, storeId, maxResults, requestCode);
                    resultCount = fromIntent.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                    if (resultCount == 0) {
                        // No usable hits; post the empty result so listeners know the search failed.
                        fromIntent.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, fromLocationName)
                                .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                                .putExtra(EXTRA_REQUEST_CODE, requestCode);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(fromIntent);
                        return;
                    }
                }
            }
        }

        // The last attempt for the origin is the free-form Geocoder query; its failure is kept in
        // fromException and reported below.
        if (fromIntent == null) {
            try {
                // Treat it like a free-form query.
                String hackedLinearAddress = fromLocationName;
                if (hack) {
                    m = STREET_NUMBER_PATTERN.matcher(fromLocationName);
                    if (m.matches()) {

                        // Hack: prepend a zero to addresses that start with a street number.
                        hackedLinearAddress = new StringBuffer(fromLocationName).insert(0, "0").toString();
                    }
                }

                // If we want to force HTTP only, we skip the local geocoder step.
                if (!useHttpOnly) {

                    // Try the local geocoder first.
                    try {
                        // Free-form origins use the full maxResults because no user entry is
                        // added.
                        addresses = (new Geocoder(this)).getFromLocationName(hackedLinearAddress, maxResults);
                    } catch (final IOException ioe) {
                        geocodeException = ioe;
                    }
                }
                if (addresses != null && addresses.size() == 0) {
                    addresses = null;
                }
                if (addresses == null) {
                    if (geocodeException == null) {
                        i.putExtra(EXTRA_RESULTS_COUNT, 0);
                        throw new IOException("");
                    } else {
                        i.putExtra(EXTRA_RESULTS_COUNT, -1);
                        throw geocodeException;
                    }
                }

                // Map the addresses into the broadcast Intent as the "from" results.
                putAddressResults(i, addresses, fromLocationName, 0);
                resultCount = i.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                if (resultCount == 0) {
                    // No usable hits; post the empty result so listeners know the search failed.
                    i.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, fromLocationName)
                            .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    return;
                }
                // The "from" result stays in i. That is why the "to" end uses a separate toResults
                // intent below.
                fromIntent = i;
            } catch (final IOException ioe) {
                // This is an error that the caller may or may not decide to recover from.
                fromException = ioe;

            }
        }

        // Reached only when the free-form attempt threw, so fromException is set. The count of 0
        // or -1 was already put on i before the throw.
        if (fromIntent == null) {
            // We failed at all geocode attempts for a "from", and we have nothing to do
            // but to broadcast the geocode problem.
            i.putExtra(EXTRA_STATUS_MSG, fromException.getMessage());
            i.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, fromLocationName)
                    .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                    .putExtra(EXTRA_REQUEST_CODE, requestCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            return;
        }

        // Resetting stuff here for the "to" location.
        final Intent toResults = new Intent(BROADCAST_ACTION_STATUS);
        // A fresh intent for the destination keeps its results apart from the origin's, which the
        // combined reply nests separately.
        Intent toIntent = null;
        // addresses and geocodeException still hold the origin's values. Clearing them stops a
        // leftover list or exception from deciding the destination's outcome.
        addresses = null;
        geocodeException = null;
        // The destination follows the same order as the origin: coordinates, store number,
        // free-form. Any failure sends the destination's own reply and stops.
        m = LAT_LNG_PATTERN.matcher(toLocationName);
        if (m.matches()) {
            final String latString = m.group(1);
            final String lonString = m.group(2);
            double locLat = Double.parseDouble(Objects.requireNonNull(latString));
            double locLon = Double.parseDouble(Objects.requireNonNull(lonString));
            try {

                // If we want to force HTTP only, we skip the local geocoder step.
                if (!useHttpOnly) {

                    // Try the local geocoder first.
                    try {
                        addresses = (new Geocoder(this)).getFromLocation(locLat, locLon, maxResults - 1);
                    } catch (final IOException ioe) {
                        geocodeException = ioe;
                    }
                }
                if (addresses != null && addresses.size() == 0) {
                    addresses = null;
                }
                if (addresses == null) {
                    if (geocodeException == null) {
                        toResults.putExtra(EXTRA_RESULTS_COUNT, 0);
                        throw new IOException("");
                    } else {
                        toResults.putExtra(EXTRA_RESULTS_COUNT, -1);
                        throw geocodeException;
                    }
                }

                final Address userAddress = new Address(Locale.getDefault());
                userAddress.setLatitude(locLat);
                userAddress.setLongitude(locLon);
                userAddress.setFeatureName(toLocationName);
                ArrayList<Address> newAddresses =
                        new ArrayList<>(addresses);
                newAddresses.add(0, userAddress);
                addresses = newAddresses;

                // Fill in missing ZIP codes from the server.
                for (Address address : addresses) {
                    if (TextUtils.isEmpty(address.getPostalCode()) && !address.equals(userAddress)) {
                        Cursor zcursor = null;
                        Uri uri = GeoBorderContract.GeoBorderColumns.CONTENT_URI.buildUpon()
                                .appendPath("query_zipcode_from_server")
                                .appendQueryParameter("PARAM_SERIAL",
                                        RouteRepository.getInstance2().getHashedSerial("ttt"))
                                .appendQueryParameter("PARAM_LATITUDE",
                                        Double.toString(locLat))
                                .appendQueryParameter("PARAM_LONGITUDE",
                                        Double.toString(locLon))
                                .build();
                        zcursor = getContentResolver().query(
                                uri,
                                null,
                                null,
                                null, null);
                        if (zcursor != null) {
                            try {
                                if (MapUtils.moveToFirstSafe(zcursor)) {
                                    String zip = zcursor.getString(
                                            zcursor.getColumnIndexOrThrow("_data11"));
                                    address.setPostalCode(zip);
                                }
                            } finally {
                                zcursor.close();
                            }
                        }
                    }
                }
                // Map the addresses into the broadcast Intent as the "to" results.
                putAddressResults(toResults, addresses, toLocationName, 1);

                // A count of 0 means the destination is reported as failed on its own, even though
                // the origin had resolved; no combined reply is sent.
                resultCount = toResults.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                if (resultCount == 0) {
                    // No usable hits; post the empty result so listeners know the search failed.
                    toResults.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, toLocationName)
                            .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(toResults);
                    return;

                }
                toIntent = toResults;
            } catch (final IOException ioe) {
                toResults.putExtra(EXTRA_STATUS_MSG, ioe.getMessage());
                toResults.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, toLocationName)
                        .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                        .putExtra(EXTRA_REQUEST_CODE, requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(toResults);
                return;
            }
        }
        // Only reached when the destination is not coordinates, so the store lookup cannot
        // overwrite a coordinate result.
        if (toIntent == null) {
            m = WALMART_STORE_PATTERN.matcher(toLocationName);
            if (m.matches()) {
                String storeId = m.group(1);
                if (!TextUtils.isEmpty(storeId)) {
                    final int chainId = 2704;
                    Intent i2 = queryStoreAddresses(chainId, storeId, maxResults, requestCode);
                    resultCount = i2.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                    if (resultCount == 0) {
                        // No usable hits; post the empty result so listeners know the search failed.
                        i2.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, toLocationName)
                                .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                                .putExtra(EXTRA_REQUEST_CODE, requestCode);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i2);
                        return;

                    }
                    toIntent = i2;
                }
            }
        }
        // Free-form destination, written as if/else in place of the origin's throw-first style,
        // but with the same outcome: count 0 or -1, then the failure reply.
        if (toIntent == null) {
            try {
                String hackedLinearAddress = toLocationName;
                if (hack) {
                    m = STREET_NUMBER_PATTERN.matcher(toLocationName);
                    if (m.matches()) {

                        // Hack: prepend a zero to addresses that start with a street number.
                        hackedLinearAddress = new StringBuffer(toLocationName).insert(0, "0").toString();
                    }
                }

                // If we want to force HTTP only, we skip the local geocoder step.
                if (!useHttpOnly) {

                    // Try the local geocoder first.
                    try {
                        addresses = (new Geocoder(this)).getFromLocationName(hackedLinearAddress, maxResults);
                    } catch (final IOException ioe) {
                        geocodeException = ioe;
                    }
                }
                if (addresses != null && addresses.size() == 0) {
                    addresses = null;
                }
                // Unlike the origin, a free-form destination failure is broadcast right away and
                // not kept for later.
                if (addresses != null) {
                    // Map the addresses into the broadcast Intent as the "to" results.
                    putAddressResults(toResults, addresses, toLocationName, 0);
                    resultCount = toResults.getIntExtra(EXTRA_RESULTS_COUNT, 0);
                    if (resultCount == 0) {
                        // No usable hits; post the empty result so listeners know the search failed.
                        toResults.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, toLocationName)
                                .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                                .putExtra(EXTRA_REQUEST_CODE, requestCode);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(toResults);
                        return;

                    }
                    toIntent = toResults;

                } else {
                    if (geocodeException == null) {
                        toResults.putExtra(EXTRA_RESULTS_COUNT, 0);
                        throw new IOException("");
                    } else {
                        toResults.putExtra(EXTRA_RESULTS_COUNT, -1);
                        throw geocodeException;
                    }
                }
            } catch (final IOException ioe) {
                // The "to" location can't be geocoded; broadcast that failure.
                toResults.putExtra(EXTRA_STATUS_MSG, ioe.getMessage());
                toResults.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, toLocationName)
                        .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                        .putExtra(EXTRA_REQUEST_CODE, requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(toResults);
                return;
            }
        }

        // Each nested intent is tagged with its own original text, while the outer intent carries
        // the shared flag and request code. Receivers read EXTRA_RESULTS_FROM and EXTRA_RESULTS_TO
        // to get the two result sets.
        Intent j = new Intent(BROADCAST_ACTION_STATUS);
        fromIntent.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, fromLocationName);
        j.putExtra(EXTRA_RESULTS_FROM, fromIntent);
        toIntent.putExtra(EXTRA_RESULT_ORIG_LOCATION_NAME, toLocationName);
        j.putExtra(EXTRA_RESULTS_TO, toIntent)
                .putExtra(EXTRA_RESULT_ORIG_USE_HTTP_ONLY, useHttpOnly)
                .putExtra(EXTRA_REQUEST_CODE, requestCode);
        // Exactly one broadcast per route query reaches this point, because every failure above
        // returned after sending its own reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(j);
    }
}
