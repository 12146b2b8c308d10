/*
 * Static helpers for the navigation map screen. They turn bearings, distances, durations and dates
 * into localized labels, build spannable status text with inline icons, move the GoogleMap camera,
 * draw highway shields as inline images, and convert between the app's coordinate types and the
 * map library's. Camera moves go through animateCameraTo, which reads and replaces the shared
 * activeCallback so a new move can continue from one still in flight; followLocation adds
 * speed-based zoom and keeps it in savedZoom. Instruction text flows from buildInstructionText
 * through buildHighlighted and buildHighlightedShields into buildShield, which falls back to
 * applyHighlights when it draws no shield. Tinted drawables, marker bitmaps and icon spans are
 * stored in static maps and fields that every caller shares.
 */
package app.route.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.billing.OutlinedTextSpan;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.road.ref.ColumnChecker;
import app.settings.GeneralPreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehiclePreferenceFragment;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import app.util.IntentFactory;
import com.google.maps.android.ui.IconGenerator;
import app.geo.math.GeoMath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members and static nested helper types. State kept in its static fields is
 * shared by every screen that calls these methods.
 */
public final class MapUtils {
    /**
     * Sixty, taken from TimeUnit. formatDuration uses it to choose between a minutes label and an
     * hours-and-minutes label, and to split a total into those two parts.
     */
    public static final int minutesPerHour = Long.valueOf(TimeUnit.HOURS.toMinutes(1L)).intValue();

    /**
     * Holds drawables that getTintedDrawableWithMode built with a color filter, keyed by resource
     * id, color and blend mode. A hit returns the same Drawable instance to every caller, so
     * bounds or state set by one caller are seen by the others. Untinted drawables are not stored
     * here.
     */
    public static final HashMap<String, Drawable> drawableCache;
    /**
     * Holds marker bitmaps built by getMarkerDescriptor, keyed by resource id, requested width and
     * height, and tint. The key uses the requested sizes before the dp-to-pixel step, so two calls
     * that ask for the same size on the same device share one entry.
     */
    public static final HashMap<String, BitmapDescriptor> markerIconCache;

    /**
     * Icon spans created lazily by the status text builders, one field per icon and color pair.
     * Each is built from the Context of its first caller with bounds set to the drawable's
     * intrinsic size, then reused as is. Later theme or density changes therefore do not rebuild
     * them unless the field is set back to null.
     */
    public static ImageSpan satelliteSpan;
    public static ImageSpan satelliteWhiteSpan;
    public static ImageSpan satelliteRedSpan;
    public static ImageSpan bullseyeSpan;
    public static ImageSpan bullseyeWhiteSpan;
    public static ImageSpan bullseyeRedSpan;
    public static ImageSpan terrainSpan;
    public static ImageSpan terrainWhiteSpan;
    public static ImageSpan terrainRedSpan;

    /**
     * poiDownloadSpan is the untinted POI icon and poiDownloadBlackSpan the black-tinted one.
     * searchSpan is untinted and searchWhiteSpan is white. Each is built on first use in the same
     * way as the spans above.
     */
    public static ImageSpan poiDownloadBlackSpan;
    public static ImageSpan poiDownloadSpan;
    public static ImageSpan searchSpan;
    public static ImageSpan searchWhiteSpan;

    /**
     * The CameraCallback most recently constructed. Its constructor sets this field, and its
     * onFinish and onCancel clear it only when it still points to that same callback.
     * animateCameraTo reads it to fill in values that a caller leaves null.
     */
    public static CameraCallback activeCallback;
    /**
     * The last zoom computed by followLocation. When a call does not recompute the zoom, this
     * value is used again so the camera keeps its speed-based level between adjustments.
     */
    public static Float savedZoom;

    static {
        Long.valueOf(TimeUnit.DAYS.toMinutes(1L)).intValue();
        // Both caches start empty. Entries are added on first use and nothing in this class
        // removes them.
        drawableCache = new HashMap<>();
        markerIconCache = new HashMap<>();
    }

    /**
     * Returns the default SharedPreferences. Any failure reaches the caller as a
     * ClassCastException: one that is already a ClassCastException is rethrown as is, and any
     * other exception is rethrown as a new ClassCastException carrying only its message. Code that
     * catches ClassCastException therefore sees every failure here.
     */
    public static SharedPreferences getAppPreferences(final Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context);
        } catch (final Exception exception) {
            if (exception instanceof ClassCastException) {
                throw exception;
            } else {
                throw new ClassCastException(exception.getMessage());
            }
        }
    }

    /**
     * Maps a bearing in degrees to one of eight 45-degree sectors, each centered on its direction,
     * with lower bounds inclusive. For example, 22.5 gives northeast, 90 gives east and 350 gives
     * north. The bearing is not normalized first, so negative values, values of 360 or more, and
     * NaN all fall through to north.
     */
    public static String getCardinalLabel(final Context context, final double bearing) {
        if (bearing >= 22.5 && bearing < 67.5) {
            return context.getString(R.string.label_cardinal_northeast);
        } else if (bearing >= 67.5 && bearing < 112.5) {
            return context.getString(R.string.label_cardinal_east);
        } else if (bearing >= 112.5 && bearing < 157.5) {
            return context.getString(R.string.label_cardinal_southeast);
        } else if (bearing >= 157.5 && bearing < 202.5) {
            return context.getString(R.string.label_cardinal_south);
        } else if (bearing >= 202.5 && bearing < 247.5) {
            return context.getString(R.string.label_cardinal_southwest);
        } else if (bearing >= 247.5 && bearing < 292.5) {
            return context.getString(R.string.label_cardinal_west);
        } else if (bearing >= 292.5 && bearing < 337.5) {
            return context.getString(R.string.label_cardinal_northwest);
        } else {
            // Reached for [0, 22.5) and [337.5, 360), and also for any value outside the tested
            // ranges.
            return context.getString(R.string.label_cardinal_north);
        }
    }

    /**
     * Like getCardinalLabel, but with sixteen 22.5-degree sectors. For example, 30 gives
     * north-northeast and 200 gives south-southwest. Values outside every range fall through to
     * north.
     */
    public static String getDetailedCardinalLabel(final Context context, final double bearing) {
        // 999 is a sentinel for a direction that varies. It is tested by exact equality before any
        // range.
        if (bearing == 999.0) {
            return context.getString(R.string.label_cardinal_variable);
        } else if (bearing >= 11.25 && bearing < 33.75) {
            return context.getString(R.string.label_cardinal_north_northeast);
        } else if (bearing >= 33.75 && bearing < 56.25) {
            return context.getString(R.string.label_cardinal_northeast);
        } else if (bearing >= 56.25 && bearing < 78.75) {
            return context.getString(R.string.label_cardinal_east_northeast);
        } else if (bearing >= 78.75 && bearing < 101.25) {
            return context.getString(R.string.label_cardinal_east);
        } else if (bearing >= 101.25 && bearing < 123.75) {
            return context.getString(R.string.label_cardinal_east_southeast);
        } else if (bearing >= 123.75 && bearing < 146.25) {
            return context.getString(R.string.label_cardinal_southeast);
        } else if (bearing >= 146.25 && bearing < 168.75) {
            return context.getString(R.string.label_cardinal_south_southeast);
        } else if (bearing >= 168.75 && bearing < 191.25) {
            return context.getString(R.string.label_cardinal_south);
        } else if (bearing >= 191.25 && bearing < 213.75) {
            return context.getString(R.string.label_cardinal_south_southwest);
        } else if (bearing >= 213.75 && bearing < 236.25) {
            return context.getString(R.string.label_cardinal_southwest);
        } else if (bearing >= 236.25 && bearing < 258.75) {
            return context.getString(R.string.label_cardinal_west_southwest);
        } else if (bearing >= 258.75 && bearing < 281.25) {
            return context.getString(R.string.label_cardinal_west);
        } else if (bearing >= 281.25 && bearing < 303.75) {
            return context.getString(R.string.label_cardinal_west_northwest);
        } else if (bearing >= 303.75 && bearing < 326.25) {
            return context.getString(R.string.label_cardinal_northwest);
        } else if (bearing >= 326.25 && bearing < 348.75) {
            return context.getString(R.string.label_cardinal_north_northwest);
        } else {
            return context.getString(R.string.label_cardinal_north);
        }
    }

    /**
     * Returns a direction symbol for eight sectors. Here the lower bound is exclusive and the
     * upper bound inclusive, the reverse of getCardinalLabel, so 22.5 gives the north symbol but
     * the northeast label there, and 67.5 gives northeast here but east there.
     */
    public static String getDirectionSymbol(final Context context, final double bearing) {
        // -1 is a sentinel for no bearing and gives an empty string. Any other value outside the
        // tested ranges gives the north symbol.
        if (bearing == -1.0) {
            return "";
        }

        if (bearing > 22.5 && bearing <= 67.5) {
            return context.getString(R.string.label_symbol_north_east);
        } else if (bearing > 67.5 && bearing <= 112.5) {
            return context.getString(R.string.label_symbol_east);
        } else if (bearing > 112.5 && bearing <= 157.5) {
            return context.getString(R.string.label_symbol_south_east);
        } else if (bearing > 157.5 && bearing <= 202.5) {
            return context.getString(R.string.label_symbol_south);
        } else if (bearing > 202.5 && bearing <= 247.5) {
            return context.getString(R.string.label_symbol_south_west);
        } else if (bearing > 247.5 && bearing <= 292.5) {
            return context.getString(R.string.label_symbol_west);
        } else if (bearing > 292.5 && bearing <= 337.5) {
            return context.getString(R.string.label_symbol_north_west);
        } else {
            return context.getString(R.string.label_symbol_north);
        }
    }

    /**
     * Chooses one of four pattern resources from the system 24-hour setting and the timezone flag.
     * It returns a new formatter on each call; SimpleDateFormat is not thread-safe, so callers
     * must not share one instance across threads.
     */
    public static DateFormat getTimeFormat(final Context context, final boolean includeTimeZone) {
        return new SimpleDateFormat(
                android.text.format.DateFormat.is24HourFormat(context) ?
                        context.getString(includeTimeZone ?
                                R.string.format_time_24_hour_timezone :
                                R.string.format_time_24_hour) :
                        context.getString(includeTimeZone ?
                                R.string.format_time_12_hour_timezone :
                                R.string.format_time_12_hour),
                Locale.getDefault());
    }

    /**
     * Builds the GPS status text: with a fix, three lines in the order altitude, satellites used,
     * accuracy; without a fix, only the satellite line. Each line is a translated string whose
     * icon argument is a placeholder token, later covered by a cached ImageSpan. An icon turns red
     * when fewer than 5 satellites are used, when accuracy exceeds 15.24 m, or when the fix has no
     * altitude. In night mode the non-red icons are white and the whole text is colored white.
     */
    public static CharSequence buildSatelliteInfo(
            final Context context,
            final int satellitesUsedInFix,
            final Location lastFix,
            final boolean nightModeEnabled) {
        // Only one of the three satellite spans is created per call, and only if its field is
        // still null. A red span made for a weak fix stays cached and is reused later.
        final ImageSpan satelliteIcon;
        // The threshold is strict: 4 satellites gives the red icon and 5 gives the normal one.
        if (satellitesUsedInFix < 5) {
            if (MapUtils.satelliteRedSpan == null) {
                final Drawable satIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_satellite_variant, ContextCompat.getColor(context, R.color.colorRed));
                satIcon.setBounds(0, 0, satIcon.getIntrinsicWidth(), satIcon.getIntrinsicHeight());
                MapUtils.satelliteRedSpan = new ImageSpan(satIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            satelliteIcon = MapUtils.satelliteRedSpan;
        } else if (nightModeEnabled) {
            if (MapUtils.satelliteWhiteSpan == null) {
                final Drawable satIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_satellite_variant, ContextCompat.getColor(context, R.color.colorWhite));
                satIcon.setBounds(0, 0, satIcon.getIntrinsicWidth(), satIcon.getIntrinsicHeight());
                MapUtils.satelliteWhiteSpan = new ImageSpan(satIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            satelliteIcon = MapUtils.satelliteWhiteSpan;
        } else {
            if (MapUtils.satelliteSpan == null) {
                Drawable satIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_satellite_variant, null);
                satIcon.setBounds(0, 0, satIcon.getIntrinsicWidth(), satIcon.getIntrinsicHeight());
                MapUtils.satelliteSpan = new ImageSpan(satIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            satelliteIcon = MapUtils.satelliteSpan;
        }

        // The icon argument is a placeholder token, so its position in whatever translation the
        // resource gives can be found afterwards. The token stays in the text, but it is drawn as
        // the image that covers it. The satellite count is formatted through an integer format
        // resource so that digits follow the locale.
        String label = context.getString(
                R.string.map_action_sat_info,
                "!@PLACEHOLDER@!",
                context.getString(R.string.format_number_integer, satellitesUsedInFix));
        // A trailing asterisk marks that location is not forced to come from the GPS provider.
        if (!SettingsPrefs.isForceGpsProvider(context)) {
            label = String.format("%s*", label);
        }

        // map_action_sat_info must include its first argument in the text. If it does not, the
        // index is -1 and setSpan rejects the range.
        final int labelPlaceHolderIndex = TextUtils.indexOf(label, "!@PLACEHOLDER@!");
        SpannableString labelSpannable = new SpannableString(label);
        labelSpannable.setSpan(
                satelliteIcon,
                labelPlaceHolderIndex,
                labelPlaceHolderIndex + "!@PLACEHOLDER@!".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A LowPrecisionSatelliteSpan is laid over exactly the range of the icon. The range is
        // read back from the icon span itself, so both spans stay in step even if the placeholder
        // moves in a translation.
        labelSpannable.setSpan(
                new LowPrecisionSatelliteSpan(context),
                labelSpannable.getSpanStart(satelliteIcon),
                labelSpannable.getSpanEnd(satelliteIcon),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without a fix there is nothing to report for accuracy or altitude, so the result is the
        // single satellite line.
        if (lastFix != null) {
            final ImageSpan locationAccuracyIcon;
            // Red only when an accuracy is present and above 15.24 m. For example, 20 m gives red
            // and 10 m does not. A fix with no accuracy at all gets the normal or white icon, and
            // its label shows "---".
            if (lastFix.hasAccuracy() && lastFix.getAccuracy() > 15.24f) {
                if (MapUtils.bullseyeRedSpan == null) {
                    final Drawable bullseyeIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_bullseye, ContextCompat.getColor(context, R.color.colorRed));
                    bullseyeIcon.setBounds(0, 0, bullseyeIcon.getIntrinsicWidth(), bullseyeIcon.getIntrinsicHeight());
                    MapUtils.bullseyeRedSpan = new ImageSpan(bullseyeIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                }

                locationAccuracyIcon = MapUtils.bullseyeRedSpan;
            } else if (nightModeEnabled) {
                if (MapUtils.bullseyeWhiteSpan == null) {
                    final Drawable bullseyeIcon = MapUtils.getTintedDrawable(
                            context, R.drawable.vec_ic_bullseye, ContextCompat.getColor(context, R.color.colorWhite));
                    bullseyeIcon.setBounds(0, 0, bullseyeIcon.getIntrinsicWidth(), bullseyeIcon.getIntrinsicHeight());
                    MapUtils.bullseyeWhiteSpan = new ImageSpan(bullseyeIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                }

                locationAccuracyIcon = MapUtils.bullseyeWhiteSpan;
            } else {
                if (MapUtils.bullseyeSpan == null) {
                    final Drawable bullseyeIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_bullseye, null);
                    bullseyeIcon.setBounds(0, 0, bullseyeIcon.getIntrinsicWidth(), bullseyeIcon.getIntrinsicHeight());
                    MapUtils.bullseyeSpan = new ImageSpan(bullseyeIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                }

                locationAccuracyIcon = MapUtils.bullseyeSpan;
            }

            String locationAccuracyLabel;
            // The accuracy uses the user's unit setting through formatDistanceStyled with no
            // highlight spans. For example, 8 m in imperial units falls in the feet branch and
            // shows as 26 ft.
            if (lastFix.hasAccuracy()) {
                locationAccuracyLabel = context.getString(
                        R.string.map_action_sat_info,
                        "!@PLACEHOLDER@!",
                        formatDistanceStyled(context, lastFix.getAccuracy(), SettingsPrefs.isUseMetric(context), false));
            } else {
                locationAccuracyLabel = context.getString(
                        R.string.map_action_sat_info,
                        "!@PLACEHOLDER@!",
                        "---");
            }

            final int accuracyPlaceholderIndex = TextUtils.indexOf(locationAccuracyLabel, "!@PLACEHOLDER@!");
            SpannableString accuracySpannable = new SpannableString(locationAccuracyLabel);
            accuracySpannable.setSpan(
                    locationAccuracyIcon,
                    accuracyPlaceholderIndex,
                    accuracyPlaceholderIndex + "!@PLACEHOLDER@!".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // TextUtils.concat keeps the spans of both pieces, and the SpannableString copy keeps
            // the same span objects. getSpanStart on the accuracy icon therefore finds the icon's
            // new offset in the joined text, which is where the second LowPrecisionSatelliteSpan
            // is placed.
            labelSpannable =
                    new SpannableString(TextUtils.concat(labelSpannable, "\n", accuracySpannable));
            labelSpannable.setSpan(
                    new LowPrecisionSatelliteSpan(context),
                    labelSpannable.getSpanStart(locationAccuracyIcon),
                    labelSpannable.getSpanEnd(locationAccuracyIcon),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Red when the fix has no altitude. Otherwise the icon follows night mode, as for the
            // other two lines.
            final ImageSpan altitudeIcon;
            if (!lastFix.hasAltitude()) {
                if (MapUtils.terrainRedSpan == null) {
                    final Drawable terrainIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_terrain, ContextCompat.getColor(context, R.color.colorRed));
                    terrainIcon.setBounds(0, 0, terrainIcon.getIntrinsicWidth(), terrainIcon.getIntrinsicHeight());
                    MapUtils.terrainRedSpan = new ImageSpan(terrainIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                }

                altitudeIcon = MapUtils.terrainRedSpan;
            } else if (nightModeEnabled) {
                if (MapUtils.terrainWhiteSpan == null) {
                    final Drawable terrainIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_terrain, ContextCompat.getColor(context, R.color.colorWhite));
                    terrainIcon.setBounds(0, 0, terrainIcon.getIntrinsicWidth(), terrainIcon.getIntrinsicHeight());
                    MapUtils.terrainWhiteSpan = new ImageSpan(terrainIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                }

                altitudeIcon = MapUtils.terrainWhiteSpan;
            } else {
                if (MapUtils.terrainSpan == null) {
                    final Drawable terrainIcon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_terrain, null);
                    terrainIcon.setBounds(0, 0, terrainIcon.getIntrinsicWidth(), terrainIcon.getIntrinsicHeight());
                    MapUtils.terrainSpan = new ImageSpan(terrainIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                }

                altitudeIcon = MapUtils.terrainSpan;
            }

            String altLabel;
            // A missing altitude and a negative altitude both show "---". Only altitudes of 0 or
            // more are printed.
            if (!lastFix.hasAltitude()) {
                altLabel = context.getString(
                        R.string.map_action_sat_info,
                        "!@PLACEHOLDER@!",
                        "---");
            } else if (lastFix.getAltitude() < 0d) {
                altLabel = context.getString(
                        R.string.map_action_sat_info,
                        "!@PLACEHOLDER@!",
                        "---");
            } else if (SettingsPrefs.isUseMetric(context)) {
                // Metric altitude is rounded to the nearest meter with rint, which rounds a half
                // to the even neighbor. For example, 100.4 gives 100 m and 100.5 also gives 100 m.
                altLabel = context.getString(
                        R.string.map_action_sat_info,
                        "!@PLACEHOLDER@!",
                        context.getString(R.string.label_unit_meters,
                                context.getString(
                                        R.string.format_number_integer,
                                        Double.valueOf(Math.rint(lastFix.getAltitude())).longValue())));
            } else {
                // Meters are converted with 3.28084 feet per meter before rounding. For example,
                // 100 m becomes 328.084 and shows as 328 ft.
                altLabel = context.getString(
                        R.string.map_action_sat_info,
                        "!@PLACEHOLDER@!",
                        context.getString(R.string.label_unit_feet,
                                context.getString(
                                        R.string.format_number_integer,
                                        Double.valueOf(Math.rint(lastFix.getAltitude() * 3.28084)).longValue())));

            }

            final int altitudePlaceholderIndex = TextUtils.indexOf(altLabel, "!@PLACEHOLDER@!");
            SpannableString altitudeSpannable = new SpannableString(altLabel);
            altitudeSpannable.setSpan(
                    altitudeIcon,
                    altitudePlaceholderIndex,
                    altitudePlaceholderIndex + "!@PLACEHOLDER@!".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The altitude line is put before the satellite and accuracy lines, so it is the top
            // line of the final text.
            labelSpannable =
                    new SpannableString(TextUtils.concat(altitudeSpannable, "\n", labelSpannable));
        }

        // One span covering the full length overrides the default text color in night mode,
        // including the "---" placeholders and the asterisk.
        if (nightModeEnabled) {
            labelSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWhite)), 0, labelSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return labelSpannable;
    }

    /**
     * focusedView must not be null, because its window token is read even though the token is only
     * used to name the window whose keyboard is closed. If the input method service is not
     * available, the call does nothing.
     */
    public static void hideKeyboard(final Context context, final View focusedView) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Formats a byte count with powers of 1024. The exponent is the whole part of log base 1024,
     * and it picks a prefix letter from "kMGTPE". For example, 1536 gives exponent 1 and "1.5 kB",
     * and 5 MiB gives exponent 2 and "5.0 MB".
     */
    public static String formatFileSize(long size) {
        // Sizes under 1024, including negative ones, are printed as whole bytes with no decimals,
        // such as "512 B" or "-3 B".
        if (size < 1024) {
            return size + " B";
        }

        final int exponent = (int) (Math.log(size) / Math.log(1024));
        // exponent is at least 1 on this path, so exponent - 1 is a valid index. The largest long
        // gives exponent 6, which selects the last letter.
        final String unitPrefix = IntentFactory.newBuilder("").append("kMGTPE".charAt(exponent - 1)).toString();
        // The number uses the default locale, so the decimal separator can be a comma, for example
        // "1,5 kB".
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1024, exponent), unitPrefix);
    }

    /**
     * A null activity counts as finished, so callers can pass a reference that may already be gone
     * without checking it first.
     */
    public static boolean isActivityFinished(final Activity activity) {
        return (activity == null || activity.isFinishing() || activity.isDestroyed());
    }

    /**
     * Starts from offline and only clears that when a network is found. A missing
     * ConnectivityManager, or no active network, leaves the result as offline.
     */
    public static boolean isOffline(final Context context) {
        boolean offline = true;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Below API 23 the deprecated NetworkInfo path is used. A network that is still
            // connecting already counts as online.
            if (Build.VERSION.SDK_INT < 23) {
                //noinspection deprecation
                final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                offline = !(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
            } else {
                // From API 23 the active network must report NET_CAPABILITY_INTERNET. Missing
                // capabilities count as offline. This capability only says the network claims
                // internet access; it does not test that access works.
                final Network currentNetwork = connectivityManager.getActiveNetwork();
                if (currentNetwork != null) {
                    final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(currentNetwork);
                    offline = (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                }
            }
        }

        return offline;
    }

    /**
     * Reports whether location services are switched off, using the API that is available on the
     * running platform.
     */
    public static boolean isLocationDisabled(final Context context) {
        // Before API 28 the secure LOCATION_MODE setting is read. If that setting cannot be found,
        // the mode stays LOCATION_MODE_OFF, so the result is disabled.
        if (Build.VERSION.SDK_INT < 28) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (final Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode == Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // From API 28 LocationManager.isLocationEnabled is used. A missing LocationManager
            // counts as disabled.
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return !(locationManager != null && locationManager.isLocationEnabled());
        }
    }

    /**
     * Whether or not a string is prefixed with another given string.
     *
     * @param stringToTest              The string to test.
     * @param prefix                    The prefix string to look for.
     * @param caseInsensitive           Whether or not to match case insensitively.
     * @param requiredMatchedPercentage The percentage of the prefix that needs to
     *                                  match to consider it a match.
     * @return Whether or not the first string is prefixed by the second.
     */
    public static boolean isPrefixMatch(final String stringToTest, final String prefix, final boolean caseInsensitive, final float requiredMatchedPercentage) {
        // Exactly one null argument means no match. Both null counts as a match.
        if ((stringToTest == null && prefix != null) ||
                (stringToTest != null && prefix == null)) {
            return false;
        } else if (stringToTest == null) {
            // Reached only when both are null, since the test above already caught the cases with
            // exactly one null.
            return true;
        } else {
            // Compares one character at a time up to the shorter length. The percentage is
            // measured against the prefix length, not the length of the tested string.
            final int maxStringLength = stringToTest.length();
            final int prefixLength = prefix.length();
            // If the tested string runs out before a mismatch, the loop ends and the method
            // returns true whatever the required percentage. For example, "tr" against the prefix
            // "truck" matches. An empty prefix also always matches.
            for (int index = 0; index < maxStringLength && index < prefixLength; index++) {
                if (caseInsensitive) {
                    if (prefix.substring(index, index + 1).compareToIgnoreCase(
                            stringToTest.substring(index, index + 1)) != 0) {
                        // index is the number of characters that matched before the first
                        // mismatch. For example, "trunk" against the prefix "truck" fails at index
                        // 3, giving 3/5 = 60%, which passes a 50 requirement and fails an 80
                        // requirement.
                        return (((float) index / (float) prefixLength)) * 100f >= requiredMatchedPercentage;
                    }
                } else {
                    if (!prefix.substring(index, index + 1).equals(
                            stringToTest.substring(index, index + 1))) {
                        return (((float) index / (float) prefixLength)) * 100f >= requiredMatchedPercentage;
                    }
                }
            }
        }

        return true;
    }

    public static void openUri(final Context context, final Uri uri, final int errorResId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (final ActivityNotFoundException e) {
            // Only ActivityNotFoundException is handled, by showing errorResId as a long toast.
            // Other failures from startActivity reach the caller.
            Toast.makeText(context, errorResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uri.parse does not check the string, so a malformed URL only fails later, when no activity
     * can handle it.
     */
    public static void openUrl(final Context context, final String url, final int errorResId) {
        MapUtils.openUri(context, Uri.parse(url), errorResId);
    }

    /**
     * Locks an activity to its current orientation, or unlocks it.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public static void setOrientationLocked(final Activity activity, final boolean locked) {
        if (activity == null) return;
        // Locking keeps the current family of orientations. The USER_ variants still let the user
        // setting flip between normal and reverse within that family.
        if (locked) {
            // Any orientation that is not portrait, including an undefined one, is locked to
            // landscape.
            if (Configuration.ORIENTATION_PORTRAIT ==
                    activity.getResources().getConfiguration().orientation) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
        } else {
            // Unlocking hands the orientation back to the user's system setting.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Shorthand for animateCameraTo with a duration of 1000 ms, split in two when a slow
     * adjustment is needed.
     */
    public static void moveCamera(
            final GoogleMap googleMap,
            final Double latitude,
            final Double longitude,
            final Float bearing,
            final Float tilt,
            final Float zoom,
            final boolean slowAdjust,
            final boolean animate) {
        MapUtils.animateCameraTo(googleMap, latitude, longitude, bearing, tilt, zoom, slowAdjust, animate, 1000);
    }

    /**
     * Builds the target camera position from the arguments, with nulls filled in from the move
     * still in flight and then from the current camera. It then moves the camera in one of three
     * ways: two animated phases, one animation, or an instant jump. Zoom also accepts the
     * sentinels -1 and -2. Every animated move constructs a CameraCallback, which records itself
     * as activeCallback.
     */
    public static void animateCameraTo(
            final GoogleMap googleMap,
            final Double latitude,
            final Double longitude,
            final Float bearing,
            final Float tilt,
            final Float passedZoom,
            final boolean slowAdjust,
            final boolean animate,
            final int duration) {
        // Copies of the arguments, because null arguments are replaced step by step below.
        Double useLatitude = latitude;
        Double useLongitude = longitude;
        Float useBearing = bearing;
        Float useTilt = tilt;
        Float zoom = passedZoom;

        // A slow adjustment only applies when animating; with animate false the camera always
        // jumps at once.
        final boolean slowAdjustActual = animate && slowAdjust;

        // Values not given continue from the animation still in progress
        if (MapUtils.activeCallback != null && MapUtils.activeCallback.active) {
            // With no endPosition the active callback is a single animation, or the second phase
            // of one, so its startPosition is where the camera is heading. With an endPosition it
            // is the first phase, and endPosition holds the final target. In both cases the gaps
            // are filled from the destination, not from the camera's current position mid-move.
            if (MapUtils.activeCallback.endPosition == null) {
                if (useLatitude == null) {
                    useLatitude = MapUtils.activeCallback.startPosition.target.latitude;
                }

                if (useLongitude == null) {
                    useLongitude = MapUtils.activeCallback.startPosition.target.longitude;
                }

                if (useBearing == null) {
                    useBearing = MapUtils.activeCallback.startPosition.bearing;
                }

                if (useTilt == null) {
                    useTilt = MapUtils.activeCallback.startPosition.tilt;
                }

                if (zoom == null) {
                    zoom = MapUtils.activeCallback.startPosition.zoom;
                }
            } else {
                // Taken from the final target of a two-phase move, so the eventual position is
                // kept and not the turn-in-place step.
                if (useLatitude == null) {
                    useLatitude = MapUtils.activeCallback.endPosition.target.latitude;
                }

                if (useLongitude == null) {
                    useLongitude = MapUtils.activeCallback.endPosition.target.longitude;
                }

                if (useBearing == null) {
                    useBearing = MapUtils.activeCallback.endPosition.bearing;
                }

                if (useTilt == null) {
                    useTilt = MapUtils.activeCallback.endPosition.tilt;
                }

                if (zoom == null) {
                    zoom = MapUtils.activeCallback.endPosition.zoom;
                }
            }
        }

        // Read after the in-flight values are applied, so it only fills values that are still
        // null.
        final CameraPosition cameraPosition = googleMap.getCameraPosition();
        // Zoom taken from an active callback is a real zoom level, so the sentinels below only
        // apply to values the caller passed.
        if (zoom == null) {
            zoom = cameraPosition.zoom;
        } else if (zoom == -1) {
            // -1 always means zoom level 16.
            zoom = 16f;
        } else if (zoom == -2) {
            // -2 means at least 16: it zooms in to 16 from further out and keeps a closer zoom.
            // For example, 12 becomes 16 and 18 stays 18.
            if (cameraPosition.zoom < 16f) {
                zoom = 16f;
            } else {
                zoom = cameraPosition.zoom;
            }
        }

        // The target changes only when both latitude and longitude are known. With only one of
        // them the current target is kept and the other value is ignored.
        final CameraPosition finalCameraPosition = new CameraPosition.Builder()
                .target(
                        useLatitude != null && useLongitude != null ?
                                new LatLng(useLatitude, useLongitude) :
                                cameraPosition.target)
                .bearing(useBearing == null ? cameraPosition.bearing : useBearing)
                .tilt(useTilt == null ? cameraPosition.tilt : useTilt)
                .zoom(zoom).build();
        // Compares floats exactly, so any change of bearing or tilt at all triggers the two-phase
        // path.
        if (slowAdjustActual && (
                finalCameraPosition.bearing != cameraPosition.bearing ||
                        finalCameraPosition.tilt != cameraPosition.tilt)) {
            // The first phase only turns and tilts in place, keeping the current target and zoom.
            // The move to the new place follows in CameraCallback.onFinish, so the map turns
            // before it travels.
            final CameraPosition intermediaryCameraPosition = new CameraPosition.Builder()
                    .target(cameraPosition.target)
                    .bearing(finalCameraPosition.bearing)
                    .tilt(finalCameraPosition.tilt)
                    .zoom(cameraPosition.zoom)
                    .build();
            // Each phase gets half the duration: 1000 ms gives 500 ms here and 500 ms for the
            // second phase. The callback is constructed as an argument, so activeCallback already
            // points to it before the map runs anything. If the map cancels the previous
            // animation, that callback's onCancel therefore leaves the new one in place.
            googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(intermediaryCameraPosition),
                    duration / 2,
                    new CameraCallback(googleMap, intermediaryCameraPosition, finalCameraPosition, duration));
        } else if (animate) {
            // A single animation. The callback has no endPosition, so onFinish only clears
            // activeCallback.
            googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(finalCameraPosition),
                    duration,
                    new CameraCallback(googleMap, finalCameraPosition, null, duration));
        } else {
            // An instant move creates no callback, and activeCallback is left as it is.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(finalCameraPosition));
        }
    }


    /**
     * Animator listener that sets a view's visibility when the animation ends. fadeIn and fadeOut
     * use it to apply VISIBLE or GONE after the fade.
     */
    public static class VisibilityListener extends AnimatorListenerAdapter {
        /**
         * Set to null after the first end, so the listener stops holding the view once it has
         * acted.
         */
        public View view;
        public final int visibility;

        public VisibilityListener(final View view, final int visibility) {
            super();

            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            super.onAnimationEnd(animation);

            // The visibility is applied only at the end, so during a fade-out the view stays
            // VISIBLE and keeps taking part in layout until the fade completes.
            this.view.setVisibility(this.visibility);
            this.view = null;
        }
    }

    /**
     * Moves a cursor to its first row. On API 28 and later, an SQLiteCursor first gets a new
     * window of 16777216 bytes (16 MiB), which allows more row data to be loaded per window than
     * the platform default.
     */
    public static boolean moveToFirstSafe(final Cursor cursor) {
        // The window must be replaced before the first move, since moveToFirst is what fills it.
        // Other Cursor types are moved unchanged.
        if (Build.VERSION.SDK_INT >= 28 && cursor instanceof SQLiteCursor) {
            ((SQLiteCursor) cursor).setWindow(
                    new CursorWindow(null, 16777216L));
        }

        return cursor.moveToFirst();
    }

    /**
     * Animates the camera to follow a fix. It derives a zoom from speed and driving context at
     * most once per MapDefaults.zoomAdjustInterval, reusing savedZoom otherwise. Tilt is derived
     * from that zoom unless the map is north-up or in route overview. The move is animated only
     * when slowChange applies, and it lasts 1100 ms.
     */
    public static void followLocation(
            final GoogleMap googleMap,
            final Location lastFix,
            final boolean slowChange,
            final boolean zoomForInitialFix,
            final long lastCameraUpdateTime,
            final boolean adjustZoom,
            final boolean stayed,
            final boolean mostlyStraight,
            final boolean northUp,
            final boolean cityBlocked,
            final boolean routeOverviewMode) {
        // A null bearing lets animateCameraTo keep the bearing of the move in flight, or the
        // current one.
        Float bearing = lastFix.hasBearing() ? lastFix.getBearing() : null;

        boolean useSlowChange = slowChange;
        boolean useAdjustZoom = adjustZoom;
        boolean useStayed = stayed;
        boolean useMostlyStraight = mostlyStraight;
        // Route overview overrides four flags: stayed is forced on, zoom adjustment on, slow
        // change off and mostly-straight off. An overview move is therefore instant and uses the
        // lower stayed zoom.
        if (routeOverviewMode) {
            useStayed = true;
            useSlowChange = false;
            useAdjustZoom = true;
            useMostlyStraight = false;
        }

        Float zoom = null;
        // lastCameraUpdateTime must come from SystemClock.elapsedRealtime. The zoom is recomputed
        // only when more than the interval has passed since then; otherwise savedZoom is used.
        if (useAdjustZoom && (SystemClock.elapsedRealtime() - lastCameraUpdateTime) > MapDefaults.zoomAdjustInterval) {
            // The top zoom is the map's maximum, or 1.5 levels less in route overview. For
            // example, a maximum of 21 gives 19.5 in overview.
            final float maxZoom = googleMap.getMaxZoomLevel() - (routeOverviewMode ? 1.5f : 0f);
            // In city-blocked mode speed is ignored and the zoom is fixed at three levels below
            // the top. With a top of 21 that is 18.
            if (cityBlocked) {
                zoom = maxZoom - 3.0f;
            } else {
                // The offset starts at 2.25 and drops by 1.25 for an initial fix and by 3 when
                // stayed. For example, a first fix while stayed gives 2.25 - 1.25 - 3 = -2.
                final float baseZoom = 2.25f - (zoomForInitialFix ? 1.25f : 0f) - (useStayed ? 3.0f : 0f);
                // Driving mostly straight adds one zoom level, but only in the speed bands below
                // 17.8816 m/s.
                final float straightZoom = useMostlyStraight ? 1.0f : 0f;

                // getSpeed is in meters per second. The thresholds below are 10-mph steps
                // converted to m/s, as the inline comments note.
                final double speed = lastFix.getSpeed();
                // Below 13.4112 m/s the first three bands give the same result: top minus 5 plus
                // offsets. For example, a top of 21, offset 2.25 and a speed of 5 m/s gives 18.25.
                if (speed < 4.47040 /* 10 mph */) {
                    zoom = maxZoom - 5 + baseZoom + straightZoom;
                } else if (speed < 8.9408 /* 20 mph */) {
                    zoom = maxZoom - 5 + baseZoom + straightZoom;
                } else if (speed < 13.4112 /* 30 mph */) {
                    zoom = maxZoom - 5 + baseZoom + straightZoom;
                } else if (speed < 17.8816 /* 40 mph */) {
                    // 13.4112 up to 17.8816 m/s is one level further out than the bands below.
                    zoom = maxZoom - 6 + baseZoom + straightZoom;
                } else if (speed < 22.3520 /* 50 mph */) {
                    // From 17.8816 m/s the straight bonus no longer applies. This band is top
                    // minus 7; from 22.352 m/s on, every band is top minus 9. For example, a top
                    // of 21 at 25 m/s with offset 2.25 gives 14.25.
                    zoom = maxZoom - 7 + baseZoom;
                } else if (speed < 26.8224 /* 60 mph */) {
                    zoom = maxZoom - 9 + baseZoom;
                } else if (speed < 31.2928 /* 70 mph */) {
                    zoom = maxZoom - 9 + baseZoom;
                } else if (speed < 35.7632 /* 80 mph */) {
                    zoom = maxZoom - 9 + baseZoom;
                } else {
                    zoom = maxZoom - 9 + baseZoom;
                }
            }

            // Stored even in city-blocked mode, so later calls that skip the recompute keep the
            // same zoom.
            MapUtils.savedZoom = zoom;
        }

        // If zoom was not recomputed and nothing has been stored yet, zoom stays null and
        // animateCameraTo keeps the zoom in flight or the current zoom.
        if (zoom == null && MapUtils.savedZoom != null) {
            zoom = MapUtils.savedZoom;
        }

        // Tilt is 0 for north-up and for route overview; only the normal follow mode tilts.
        float tilt = 0f;

        // North-up fixes the bearing at 0 and keeps the tilt at 0.
        if (northUp) {
            bearing = 0f;
        } else if (!routeOverviewMode) {
            // Maximum tilt rises with zoom along a ramp with no jumps: 30 below zoom 10, then 3.75
            // per level to 45 at zoom 14, then 15 per level to 67.5 at zoom 15.5, and 67.5 above
            // that.
            final float maxTilt;
            final float currentZoom = zoom != null ? zoom : googleMap.getCameraPosition().zoom;
            // When no zoom is known, the camera's current zoom decides the tilt.
            if (currentZoom < 10f) {
                maxTilt = Math.min(30f, 67.5f);
            } else if (currentZoom >= 10f && currentZoom < 14f) {
                // For example, zoom 12 gives 12 × 3.75 - 7.5 = 37.5.
                maxTilt = Math.min((currentZoom * 3.75f) - 7.5f, 67.5f);
            } else if (currentZoom >= 14f && currentZoom < 15.5f) {
                // For example, zoom 15 gives 15 × 15 - 165 = 60.
                maxTilt = Math.min((currentZoom * 15f) - 165f, 67.5f);
            } else {
                maxTilt = 67.5f;
            }

            // The applied tilt is always 10 degrees below the maximum. For example, zoom 18.25
            // gives 67.5 - 10 = 57.5.
            tilt = maxTilt - 10.0f;
        }

        // slowAdjust is passed as false and animate as useSlowChange, so followLocation never
        // takes the two-phase path, and it jumps instantly when slow change is off.
        MapUtils.animateCameraTo(
                googleMap,
                lastFix.getLatitude(),
                lastFix.getLongitude(),
                bearing,
                tilt,
                zoom,
                false,
                useSlowChange,
                1100);
    }

    /**
     * Builds the "updating corridor" message with a search icon over its placeholder. includeLabel
     * selects a white icon and white text; otherwise the icon is untinted and the text keeps its
     * default color.
     */
    public static CharSequence buildUpdatingCorridorText(
            final Context context,
            final boolean includeLabel) {
        final ImageSpan searchIcon;
        if (includeLabel) {
            if (MapUtils.searchWhiteSpan == null) {
                final Drawable icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_search, ContextCompat.getColor(context, R.color.colorWhite));
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                MapUtils.searchWhiteSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            searchIcon = MapUtils.searchWhiteSpan;
        } else {
            if (MapUtils.searchSpan == null) {
                final Drawable icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_search, null);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                MapUtils.searchSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            searchIcon = MapUtils.searchSpan;
        }

        // The resource's single argument is the placeholder token, later covered by the icon span.
        final String message = context.getString(R.string.map_action_updating_corridor, "!@PLACEHOLDER@!");
        final SpannableString messageSpannable = new SpannableString(message);
        final int placeHolderIndex = TextUtils.indexOf(message, "!@PLACEHOLDER@!");
        // If a translation leaves out the placeholder, no icon is placed and the text is returned
        // without it instead of failing.
        if (placeHolderIndex != -1) {
            messageSpannable.setSpan(
                    searchIcon,
                    placeHolderIndex,
                    placeHolderIndex + "!@PLACEHOLDER@!".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (includeLabel) {
            messageSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWhite)), 0, messageSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return messageSpannable;
    }

    /**
     * Builds a POI download status message from a category type code and a progress value. The
     * type codes are turned into category labels, and unknown codes are shown as the number
     * itself. Progress values -1, -2 and -3 and 100 select special messages, and any other value
     * is shown as a percentage.
     */
    public static CharSequence buildPoiUpdateText(
            final Context context,
            final int type,
            final int progress,
            final boolean includeLabel) {
        final ImageSpan poiIcon;
        // The colors are the reverse of buildUpdatingCorridorText: includeLabel uses the untinted
        // icon with white text, and otherwise the icon is tinted black.
        if (includeLabel) {
            if (MapUtils.poiDownloadSpan == null) {
                final Drawable icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_poi_download, null);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                MapUtils.poiDownloadSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            poiIcon = MapUtils.poiDownloadSpan;
        } else {
            if (MapUtils.poiDownloadBlackSpan == null) {
                final Drawable icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_poi_download, ContextCompat.getColor(context, R.color.colorBlack));
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                MapUtils.poiDownloadBlackSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
            }

            poiIcon = MapUtils.poiDownloadBlackSpan;
        }

        final String poiName;
        // The same type codes are used for POI categories in getPoiIconRes.
        switch (type) {
            case 9522:
                poiName = context.getString(R.string.explore_poi_truck_stops);
                break;
            case 5540:
                poiName = context.getString(R.string.explore_poi_gas_stations);
                break;
            case 7897:
                poiName = context.getString(R.string.explore_poi_rest_areas);
                break;
            case 9710:
                poiName = context.getString(R.string.explore_poi_weigh_stations);
                break;
            case 9719:
                poiName = context.getString(R.string.explore_poi_truck_dealerships);
                break;
            case 9720:
                poiName = context.getString(R.string.explore_poi_truck_parking);
                break;
            case 424990:
                poiName = context.getString(R.string.explore_poi_distribution_centers);
                break;
            case 721211:
                poiName = context.getString(R.string.explore_poi_rv_campgrounds);
                break;
            case 10000001:
                poiName = context.getString(R.string.explore_poi_mile_markers);
                break;
            case 10000002:
                poiName = context.getString(R.string.explore_poi_cat_scales);
                break;
            case 10000003:
                poiName = context.getString(R.string.explore_poi_truck_washes);
                break;
            case 10000010:
                poiName = context.getString(R.string.explore_poi_retail_outlets);
                break;
            case 10000007:
                poiName = context.getString(R.string.explore_poi_verified_truck_lots);
                break;
            case 10000009:
                poiName = context.getString(R.string.explore_poi_red_light_cameras);
                break;
            case 10000005:
                poiName = context.getString(R.string.explore_poi_speed_cameras);
                break;
            default:
                // An unrecognized type is shown as its decimal code, so the message still appears
                // without a category name.
                poiName = Integer.toString(type);
                break;
        }

        final String message;
        // -1 means an update has started, -2 that it completed, -3 that it did not complete, 100
        // that it completed with an icon, and any other value is passed as the progress number.
        switch (progress) {
            case -1:
                message = context.getString(R.string.map_action_updating_poi, "!@PLACEHOLDER@!", poiName);
                break;
            case -2:
                // The completed message gets an empty string instead of the placeholder, so no
                // icon is placed. trim removes the space left where the icon would have been.
                message = context.getString(
                        R.string.map_action_updating_poi_complete, "", poiName).trim();
                break;
            case -3:
                // The incomplete message takes only the POI name, so it carries no icon.
                message = context.getString(
                        R.string.map_action_updating_poi_incomplete, poiName).trim();
                break;
            case 100:
                message = context.getString(R.string.map_action_updating_poi_complete, "!@PLACEHOLDER@!", poiName);
                break;
            default:
                // For example, progress 42 with type 5540 formats the progress resource with the
                // gas stations label and "42".
                message = context.getString(R.string.map_action_updating_poi_progress, "!@PLACEHOLDER@!", poiName, Integer.toString(progress));
                break;
        }

        // An icon span is added only when the chosen message contains the placeholder, which the
        // -2 and -3 messages do not.
        final SpannableString messageSpannable = new SpannableString(message);
        final int placeHolderIndex = TextUtils.indexOf(message, "!@PLACEHOLDER@!");
        if (placeHolderIndex != -1) {
            messageSpannable.setSpan(
                    poiIcon,
                    placeHolderIndex,
                    placeHolderIndex + "!@PLACEHOLDER@!".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (includeLabel) {
            messageSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWhite)), 0, messageSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return messageSpannable;
    }


    /**
     * Camera callback that records itself as the move in progress and, for two-phase moves, starts
     * the second phase when the first ends. startPosition is the target of the animation this
     * callback was given; endPosition, when set, is the final target that still has to be reached.
     */
    public static class CameraCallback implements GoogleMap.CancelableCallback {
        /**
         * Set to true in the constructor and never changed in this class. Whether a move is in
         * progress is shown by activeCallback pointing at this instance.
         */
        public final boolean active;
        public final GoogleMap googleMap;
        public final CameraPosition startPosition;
        public final CameraPosition endPosition;
        public final int duration;

        public CameraCallback(
                final GoogleMap googleMap,
                final CameraPosition startPosition,
                final CameraPosition endPosition,
                final int duration) {
            super();

            // Registers itself as soon as it is constructed, before the map has started the
            // animation. animateCameraTo depends on this order to fill in missing values from the
            // newest move.
            MapUtils.activeCallback = this;
            this.active = true;
            this.googleMap = googleMap;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            this.duration = duration;
        }

        @Override
        public void onFinish() {
            // At the end of the first phase it animates to the final target for half of the
            // original duration. The new callback takes endPosition as its start and has no end,
            // so the chain stops after two phases.
            if (this.endPosition != null) {
                this.googleMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(this.endPosition),
                        this.duration / 2,
                        new CameraCallback(this.googleMap, this.endPosition, null, this.duration));
            } else if (MapUtils.activeCallback == this) {
                // Cleared only when still the newest callback, so a late finish from an older move
                // never erases a newer one.
                MapUtils.activeCallback = null;
            }
        }

        @Override
        public void onCancel() {
            // A cancelled first phase never starts its second phase, and the camera stays wherever
            // the cancellation left it.
            if (MapUtils.activeCallback == this) {
                MapUtils.activeCallback = null;
            }
        }
    }

    /**
     * Single-entry form of putTypedValue; it throws IllegalArgumentException for the same
     * unsupported value types.
     */
    public static Bundle newBundle(String key, Object value) {
        final Bundle bundle = new Bundle();
        MapUtils.putTypedValue(bundle, key, value);
        return bundle;
    }

    /**
     * keys and values are matched by position. A repeated key keeps the later value, because
     * Bundle puts overwrite.
     */
    public static Bundle bundleOf(final String[] keys, final Object... values) {
        final int keyCount = keys.length;
        final int valueCount = values.length;
        // Zero values is rejected even when keys is also empty, so there must be at least one
        // pair.
        if (valueCount == 0 || keyCount != valueCount) {
            throw new IllegalArgumentException("Count of keys and values do not match!");
        } else {
            final Bundle bundle = new Bundle();
            for (int index = 0; index < keyCount; index++) {
                MapUtils.putTypedValue(bundle, keys[index], values[index]);
            }
            return bundle;
        }
    }

    /**
     * Stores a value under the Bundle method that matches its runtime type and returns the same
     * bundle so calls can be chained. The instanceof chain is checked in order, so the app's own
     * Parcelable types are tested before the general Parcelable case; every one of them ends up in
     * putParcelable.
     */
    public static Bundle putTypedValue(final Bundle bundle, final String key, final Object value) {
        if (value == null) {
            // A null value is stored as a null String, so the key exists afterwards and
            // containsKey returns true.
            bundle.putString(key, null);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof TeltaVex) {
            // TeltaVex, Placemark, LatLon and LatLonBounds are stored through putParcelable, so
            // they are Parcelable.
            bundle.putParcelable(key, (TeltaVex) value);
        } else if (value instanceof Placemark) {
            bundle.putParcelable(key, (Placemark) value);
        } else if (value instanceof LatLon) {
            bundle.putParcelable(key, (LatLon) value);
        } else if (value instanceof LatLonBounds) {
            bundle.putParcelable(key, (LatLonBounds) value);
        } else if (value instanceof Parcelable) {
            // int[] is the only array type accepted. Other arrays, such as String[] or long[],
            // reach the final else and throw.
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof int[]) {
            bundle.putIntArray(key, (int[]) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof ArrayList<?>) {
            // Only ArrayList is accepted; any other List implementation throws.
            final ArrayList<?> valueList = (ArrayList<?>) value;
            // An empty list is not stored at all, so the key is missing afterwards, unlike a null
            // value, which is stored.
            if (valueList.isEmpty()) {
                // NOP
            } else if (valueList.get(0) instanceof Parcelable) {
                // Only the first element is checked; the list is then stored as a whole as a
                // Parcelable list.
                bundle.putParcelableArrayList(key, (ArrayList<? extends Parcelable>) value);
            } else {
                throw new IllegalArgumentException("Unknown array value type found!");
            }
        } else {
            throw new IllegalArgumentException("Unknown value type found!");
        }

        // Returns the bundle that was passed in, so calls can be chained.
        return bundle;
    }

    /**
     * Replaces every pixel that exactly equals fromColor with toColor, in place. The bitmap must
     * be mutable, because setPixels throws on an immutable bitmap. Colors are full ARGB ints, so a
     * pixel that differs only in alpha is not replaced.
     */
    public static void replaceColor2(
            final Bitmap image,
            final int fromColor,
            final int toColor) {
        final long start = SystemClock.elapsedRealtimeNanos();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int imgHeight = height;
        final int imgWidth = width;
        final int imgSize = imgWidth * imgHeight;

        // Holds one int per pixel, width × height in all. For example, a 100 × 50 bitmap needs
        // 5000 entries.
        final int[] pixelArray = new int[imgSize];

        // The stride is the width, so the array is filled row by row with no padding between rows.
        image.getPixels(pixelArray, 0, width, 0, 0, width, height);

        for (int index = 0; index < imgSize; index++) {
            if (pixelArray[index] == fromColor) {
                pixelArray[index] = toColor;
            }
        }

        image.setPixels(pixelArray, 0, width, 0, 0, width, height);

        final long duration = SystemClock.elapsedRealtimeNanos() - start;
        String.format(Locale.US, "replaceColor() took %.1f seconds", (double) duration / 1000000000.0d);
    }

    /**
     * Sets the current-position marker icon, either the user's chosen avatar or the default arrow.
     * The default arrow lies flat on the map and turns with the last fix's bearing; a custom
     * avatar stands upright with no rotation.
     */
    public static void updateMarkerIcon(
            final Context context,
            final Marker positionMarker,
            final boolean fetchIcon) {
        // Nothing is done when no marker exists yet.
        if (positionMarker == null) return;

        int markerIcon;
        // The avatar preference is only read when fetchIcon is true and the map is not north-up;
        // otherwise the default arrow is used.
        if (fetchIcon && !SettingsPrefs.isNorthUp(context)) {
            final int id = GeneralPreferencesFragment.DEFAULT_COUNT;
            final Resources resources;
            // The preference holds a resource name, not an id, so it is resolved at run time.
            final String iconResourceId = MapUtils.getAppPreferences(context).getString("PREFS_MAP_AVATAR", null);
            if (iconResourceId != null) {
                resources = context.getResources();
                // Passing null for type and package means the name must be fully qualified, in the
                // form "package:type/entry". getIdentifier returns 0 for an unknown name.
                markerIcon = resources.getIdentifier(iconResourceId, null, null);
                // An avatar name that no longer resolves falls back to the default arrow instead
                // of failing.
                if (markerIcon == 0) {
                    markerIcon = R.drawable.ic_marker_current_position;
                }
            } else {
                markerIcon = R.drawable.ic_marker_current_position;
            }
        } else {
            markerIcon = R.drawable.ic_marker_current_position;
        }

        // Drawn at intrinsic size with no tint, through the marker bitmap cache.
        positionMarker.setIcon(
                MapUtils.getMarkerDescriptor(context, markerIcon, 0, 0, null));
        // The icon chosen, not the preference, decides the marker style, so an avatar that fell
        // back to the default also gets flat, rotating behavior.
        if (markerIcon == R.drawable.ic_marker_current_position) {
            positionMarker.setFlat(true);

            // The bearing comes from the application's last known location, not from the marker.
            // Without a bearing the marker keeps its previous rotation.
            final Location lastFix = Application.getLastLocation();
            if (lastFix != null && lastFix.hasBearing()) {
                positionMarker.setRotation(lastFix.getBearing());
            }
        } else {
            positionMarker.setFlat(false);
            positionMarker.setRotation(0f);
        }
    }

    /**
     * Applies a color state list as a tint and returns the wrapped drawable.
     */
    public static Drawable tintDrawable(final Context context, final Drawable drawable, final int colorId) {
        final ColorStateList tint = ContextCompat.getColorStateList(context, colorId);
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        final Drawable tintedDrawable = DrawableCompat.wrap(drawable.mutate());
        tintedDrawable.setTintList(tint);
        return tintedDrawable;
    }

    /**
     * Appends an HMAC-SHA1 signature to a URL. The signed text is the encoded path, "?", and the
     * encoded query; the result is the same URI with a "signature" parameter added. key must be
     * valid URL-safe Base64, because decoding errors are not caught here.
     */
    public static String signUrl(final Uri uri, final String key) {
        try {
            // The encoded forms are signed, so the signature covers the exact characters that are
            // sent.
            final String requestToSign = uri.getEncodedPath() + "?" + uri.getEncodedQuery();

            final byte[] binaryKey = key.getBytes(StandardCharsets.UTF_8);
            // The key text is decoded from URL-safe Base64 to get the raw HMAC key bytes.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(
                    Base64.decode(binaryKey, Base64.URL_SAFE), "HmacSHA1");

            final Mac sha1_HMAC = Mac.getInstance("HmacSHA1");
            sha1_HMAC.init(secretKeySpec);

            final byte[] signatureBytes = sha1_HMAC.doFinal(
                    requestToSign.getBytes(StandardCharsets.UTF_8));
            // URL-safe Base64 with no line wrapping, so the signature can go into a query
            // parameter as is.
            final String signature = Base64.encodeToString(signatureBytes, Base64.URL_SAFE | Base64.NO_WRAP);

            // appendQueryParameter encodes the value and adds it as the last parameter, after the
            // part that was signed.
            return uri.buildUpon().appendQueryParameter("signature", signature).build().toString();
        } catch (final InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If the algorithm or key is rejected, the URL is returned unsigned.
            return uri.toString();
        }
    }

    /**
     * ReplacementSpan that passes drawing and measuring to another span. A Spannable keeps one
     * range per span object, so setting one instance at a second range moves it. Wrapping gives
     * each highlighted range its own object while the look comes from the shared span.
     */
    public static class ReplacementSpanWrapper extends ReplacementSpan {
        /**
         * The shared span that does the drawing and measuring. Every wrapper made from it shows
         * the same result.
         */
        public final ReplacementSpan span;

        public ReplacementSpanWrapper(final ReplacementSpan span) {

            this.span = span;
        }

        @Override
        public void draw(
                final Canvas canvas,
                final CharSequence text,
                final int start,
                final int end,
                final float x,
                final int top,
                final int y,
                final int bottom,
                final Paint paint) {
            // Draws with the wrapped span's own arguments, so all wrappers draw the same way.
            this.span.draw(canvas, text, start, end, x, top, y, bottom, paint);
        }

        @Override
        public int getSize(
                final Paint paint,
                final CharSequence text,
                final int start,
                final int end,
                final Paint.FontMetricsInt fontMetricsInt) {
            // The wrapped span also decides the size and may change the line metrics.
            return this.span.getSize(paint, text, start, end, fontMetricsInt);
        }
    }

    /**
     * Image span that is vertically centered on the surrounding text.
     */
    public static class CenteredDrawableSpan extends ImageSpan {
        /**
         * The drawable must already have bounds; draw and getSize both read them, and getSize
         * returns bounds.right as the width.
         */
        public CenteredDrawableSpan(final Drawable drawable) {
            super(drawable);
        }

        @Override
        public void draw(
                final Canvas canvas,
                final CharSequence text,
                final int start,
                final int end,
                final float x,
                final int top,
                final int y,
                final int bottom,
                final Paint paint) {
            // Centers the drawable on the middle of the text instead of sitting it on the
            // baseline.
            final Drawable drawable = getDrawable();
            // save and restore keep the translation from affecting later drawing on the same
            // canvas.
            canvas.save();
            final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            final int descent = fontMetricsInt.descent;
            // y is the baseline. y + descent is the bottom of the text, and subtracting half the
            // text height gives its center; subtracting half the drawable height then gives the
            // drawable's top. For example, ascent -28, descent 7 and height 40 give y + 7 - 17 -
            // 20 = y - 30, using integer division.
            canvas.translate(
                    x,
                    y + descent - (descent - fontMetricsInt.ascent) / 2
                            - (drawable.getBounds().bottom - drawable.getBounds().top) / 2);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(
                final Paint paint,
                final CharSequence text,
                final int start,
                final int end,
                final Paint.FontMetricsInt fontMetricsInt) {
            // Width is bounds.right, so bounds are expected to start at 0. The bounds set in
            // buildShield start at 0.
            final Rect bounds = getDrawable().getBounds();
            // fontMetricsInt is null when only the width is asked for; then the line metrics are
            // left alone.
            if (fontMetricsInt != null) {
                final Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
                final int descent = paintMetrics.descent;
                final int ascent = paintMetrics.ascent;
                final int drawableHeight = bounds.bottom - bounds.top;
                // The middle of the text measured from the baseline. For example, ascent -28 and
                // descent 7 give 17 - 28 = -11.
                final int centerY = (descent - ascent) / 2 + ascent;
                final int halfHeight = drawableHeight / 2;
                // Top and ascent are set together, and descent and bottom below, so the line grows
                // to fit the drawable around that middle. For example, height 40 gives -31 and 9,
                // which is taller than the text's own -28 and 7.
                fontMetricsInt.top = fontMetricsInt.ascent = centerY - halfHeight;
                fontMetricsInt.descent = fontMetricsInt.bottom = centerY + halfHeight;
            }

            return bounds.right;
        }
    }

    /**
     * Highlights the first occurrence of one substring across the whole text. A null text or
     * highlight returns the text unchanged.
     */
    public static CharSequence highlightText(
            final CharSequence text,
            final CharSequence highlightText,
            final CharacterStyle... highlightSpans) {
        if (text == null || highlightText == null) {
            return text;
        } else {
            return MapUtils.applyHighlights(
                    text,
                    new CharSequence[]{ highlightText },
                    0,
                    text.length(),
                    highlightSpans);
        }
    }

    /**
     * Highlights several substrings in array order across the whole text, with the same null
     * handling as highlightText.
     */
    public static CharSequence highlightAllText(
            final CharSequence text,
            final CharSequence[] highlightTexts,
            final CharacterStyle... highlightSpans) {
        if (text == null || highlightTexts == null) {
            return text;
        } else {
            return MapUtils.applyHighlights(text, highlightTexts, 0, text.length(), highlightSpans);
        }
    }

    /**
     * Finds each highlight in turn within [start, end) and applies every given style to every
     * match. Each search starts after the end of the previous match, so entries must appear in the
     * text in array order. start and end only limit the search: the returned text is the whole
     * input. highlightTexts must not be null.
     */
    public static CharSequence applyHighlights(
            final CharSequence text,
            final CharSequence[] highlightTexts,
            final int start,
            final int end,
            final CharacterStyle... highlightSpans) {
        // A null style array or an invalid range returns the text unchanged, with no copy made.
        if (highlightSpans == null
                || start < 0
                || end < 0
                || end < start) {
            return text;
        }

        final int highlightCount = highlightTexts.length;
        if (highlightCount == 0) {
            return text;
        }

        // Starts at start and moves past each match. Null or unfound entries do not move it.
        int lastIndex = start;
        final int[] startIndexes = new int[highlightCount];
        final int[] endIndexes = new int[highlightCount];
        for (int index = 0; index < highlightCount; index++) {
            final CharSequence highlight = highlightTexts[index];
            // A null entry is skipped without stopping the later entries.
            if (highlight == null) {
                startIndexes[index] = -1;
                endIndexes[index] = -1;
            } else {
                // For example, "1 h 1 min" with {"1", "1"} finds the first "1" at 0 and then,
                // searching from 1, the second at 4. Without moving the start both would land on
                // 0.
                startIndexes[index] = TextUtils.indexOf(text, highlight, lastIndex, end);
                if (startIndexes[index] == -1) {
                    endIndexes[index] = -1;
                } else {
                    endIndexes[index] = startIndexes[index] + highlight.length();
                    // The next search begins right after this match, so matches never overlap.
                    lastIndex = endIndexes[index];
                }
            }
        }

        // Copies the text with its existing spans, so the highlights are added on top of any
        // existing styling.
        final SpannableString spannableString = new SpannableString(text);
        for (final CharacterStyle span : highlightSpans) {
            for (int index = 0; index < highlightCount; index++) {
                if (startIndexes[index] != -1) {
                    // Each match gets a new wrapper, so one style instance can cover several
                    // ranges. OutlinedTextSpan, which this code treats as a ReplacementSpan, is
                    // wrapped in ReplacementSpanWrapper; others go through CharacterStyle.wrap.
                    spannableString.setSpan(
                            span instanceof OutlinedTextSpan ?
                                    new ReplacementSpanWrapper((OutlinedTextSpan) span) :
                                    CharacterStyle.wrap(span),
                            startIndexes[index],
                            endIndexes[index],
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Always a new SpannableString once the checks have passed, even when nothing matched or
        // no styles were given.
        return spannableString;
    }

    /**
     * Case-insensitive form of applyHighlights. Both the text and each highlight are lowercased,
     * and the match positions found there are used on the original text. The text and the array
     * may be null, which returns the text, but every array entry must be non-null.
     */
    public static CharSequence highlightIgnoringSpans(
            final CharSequence text,
            final CharSequence[] highlightTexts,
            final int start,
            final int end,
            final CharacterStyle... highlightSpans) {
        if (text == null
                || highlightTexts == null
                || start < 0
                || end < 0
                || end < start) {
            return text;
        }

        final int highlightCount = highlightTexts.length;
        if (highlightCount == 0) {
            return text;
        }

        // Lowercases with the default locale and keeps the spans, so the offsets can be used on
        // the original text.
        final CharSequence lowerCaseText = MapUtils.toLowerCaseSpanned(text);
        int lastIndex = start;
        final int[] startIndexes = new int[highlightCount];
        final int[] endIndexes = new int[highlightCount];
        for (int index = 0; index < highlightCount; index++) {
            // Each entry is lowercased the same way, so a match does not depend on case in either
            // string.
            final CharSequence lowerCaseHighlightText = MapUtils.toLowerCaseSpanned(
                    highlightTexts[index]);
            // As in applyHighlights, each search starts after the previous match.
            startIndexes[index] =
                    TextUtils.indexOf(lowerCaseText, lowerCaseHighlightText, lastIndex, end);
            if (startIndexes[index] == -1) {
                endIndexes[index] = -1;
            } else {
                // The cast is valid because toLowerCaseSpanned always returns a SpannableString.
                endIndexes[index] =
                        startIndexes[index] + ((SpannableString) lowerCaseHighlightText).length();
                lastIndex = endIndexes[index];
            }
        }

        // The styles go onto a copy of the original text, not the lowercased one, so the returned
        // text keeps its case.
        final SpannableString spannableString = new SpannableString(text);
        //noinspection ForLoopReplaceableByForEach
        for (int spanIndex = 0; spanIndex < highlightSpans.length; spanIndex++) {
            final CharacterStyle span = highlightSpans[spanIndex];
            for (int index = 0; index < highlightCount; index++) {
                if (startIndexes[index] != -1) {
                    spannableString.setSpan(
                            span instanceof OutlinedTextSpan ?
                                    new ReplacementSpanWrapper((OutlinedTextSpan) span) :
                                    CharacterStyle.wrap(span),
                            startIndexes[index],
                            endIndexes[index],
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return spannableString;
    }

    /**
     * Returns a lowercased copy that keeps every span of the input at the same offsets, with span
     * flags reset to 0. Uses the default locale.
     */
    public static CharSequence toLowerCaseSpanned(final CharSequence text) {
        final SpannableString spannable = new SpannableString(text);
        // Object.class collects spans of every type.
        final Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
        final SpannableString lowerCaseSpannable = new SpannableString(text.toString().toLowerCase());
        for (final Object span : spans) {
            // Offsets are read from the original copy, since the lowercased string starts without
            // spans.
            lowerCaseSpannable.setSpan(span, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
        }

        return lowerCaseSpannable;
    }

    /**
     * Sets the app's font scale and the scaled density that goes with it, and reports true only
     * when an activity was recreated. The Configuration and DisplayMetrics held by the resources
     * are changed in place.
     */
    public static boolean applyFontScale(final Context context, final float fontScale, final boolean relativeToSystem) {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final float previousFontScale = configuration.fontScale;
        // Stored as given when the scale is absolute; the branch below replaces it when the scale
        // is relative to the system.
        configuration.fontScale = fontScale;
        // Relative mode multiplies by the system FONT_SCALE setting, or by 1.0 if that setting is
        // missing. For example, a system scale of 1.15 and a factor of 1.2 give 1.38.
        if (relativeToSystem) {
            configuration.fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f)
                    * fontScale;
        }

        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final float previousScaledDensity = displayMetrics.scaledDensity;
        final float newFontScale = configuration.fontScale;
        // Scaled density is the density times the font scale. For example, density 2.0 and scale
        // 1.38 give 2.76.
        final float newScaledDensity = displayMetrics.scaledDensity = displayMetrics.density * newFontScale;
        // Resources are updated only on a change, so applying the same scale twice does not
        // recreate the activity again.
        if (previousFontScale != newFontScale || previousScaledDensity != newScaledDensity) {
            resources.updateConfiguration(configuration, displayMetrics);
            // Only an Activity is recreated so the new scale takes effect in its views. Other
            // contexts get the updated resources and the method returns false.
            if (context instanceof Activity) {
                ((Activity) context).recreate();
                return true;
            }
        }

        // false means either that nothing changed or that the context was not an Activity.
        return false;
    }

    /**
     * Builds the spoken-style instruction text for a route placemark based on placemark.type. Some
     * types return a plain string at once. The rest build a sentence containing the target name
     * and pass it to buildHighlighted, which splits the target names on " / " and turns each into
     * a highway shield or a highlight.
     */
    public static CharSequence buildInstructionText(
            final Context context,
            final Placemark placemark,
            final boolean nightModeEnabled,
            final boolean includeShieldSpans,
            final CharacterStyle... highlightSpans) {
        // A null target becomes an empty string. Outside night mode only the part before the first
        // "/" is kept, through getFirstPart; night mode keeps the full name.
        String targetName = placemark.targetName;
        if (targetName == null) {
            targetName = "";
        } else if (!nightModeEnabled) {
            // For example, "Main St / US 1" becomes "Main St" in day mode, so the later split
            // finds only that one name.
            targetName = MapUtils.getFirstPart(targetName);
        }

        CharSequence instructionsText;

        // Types that return directly get no shields or highlights. Types that break fall through
        // to buildHighlighted at the end.
        switch (placemark.type) {
            // A via point shows the place name unless that name matches
            // ColumnChecker.latLngPattern, which gives the generic via text. A via with no
            // TeltaVex also gives the generic text.
            case 12: {
                final TeltaVex teltaVex = placemark.teltaVex;
                if (teltaVex != null) {
                    final String placeName = teltaVex.getName();
                    if (!ColumnChecker.latLngPattern.matcher(placeName).matches()) {
                        return context.getString(R.string.route_instr_dir12_via_label, placeName);
                    }
                }
                return context.getString(R.string.route_instr_dir12_via);
            }
            // Road-condition warnings take no target name, so buildHighlighted only highlights the
            // target name if it appears in the warning text.
            case 1000:
                instructionsText = context.getString(R.string.route_instr_dir7005_continue_low_height);
                break;
            case 80000:
                instructionsText = "";
                break;
            // Types 240000 and 260000 use fixed English text from String.format, not a string
            // resource.
            case 240000:
                instructionsText = String.format("Turn left for %s", targetName);
                break;
            case 260000:
                instructionsText = String.format("Turn right for %s", targetName);
                break;
            case 500:
                instructionsText = context.getString(R.string.route_instr_dir20001_tunnel);
                break;
            case 501:
                // An empty target gives the unnamed toll booth text.
                if (!TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir20000_toll_booth, targetName);
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir20000_toll_booth_unnamed);
                }
                break;
            // Types are paired so that two codes give the same sentence, for example 1 and 24 both
            // turn left.
            case 1:
            case 24:
                instructionsText = context.getString(R.string.route_instr_dir01_turn_left, targetName);
                break;
            case 2:
            case 25:
                instructionsText = context.getString(R.string.route_instr_dir02_slight_left, targetName);
                break;
            case 3:
            case 26:
                instructionsText = context.getString(R.string.route_instr_dir03_turn_right, targetName);
                break;
            case 4:
            case 27:
                instructionsText = context.getString(R.string.route_instr_dir04_slight_right, targetName);
                break;
            // For exits, the exit name is always shown. With no target, the exit name alone
            // becomes the highlight; with a target, exit and target are combined through
            // route_instr_target_names so both can be split out and highlighted.
            case 5:
                if (TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir05_exit_unnamed, placemark.exitName);
                    targetName = placemark.exitName;
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir05_exit, placemark.exitName, targetName);
                    targetName = context.getString(R.string.route_instr_target_names, placemark.exitName, targetName);
                }
                break;
            case 6:
                if (!TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir06_merge, targetName);
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir6000_merge_unamed);
                }
                break;
            case 7:
                instructionsText = context.getString(R.string.route_instr_dir07_continue, targetName);
                break;
            case 8:
                instructionsText = context.getString(R.string.route_instr_dir08_turn_start, targetName);
                break;
            // The end-of-route instruction carries no names.
            case 9:
                return context.getString(R.string.route_instr_dir09_turn_end);
            case 15:
                if (!TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir17_ramp, targetName);
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir17002_ramp);
                }
                break;
            case 16:
                if (!TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir17000_ramp, targetName);
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir17003_ramp);
                }
                break;
            case 17:
                if (!TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir17001_ramp, targetName);
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir17004_ramp);
                }
                break;
            case 18:
                instructionsText = context.getString(R.string.route_instr_dir7000_continue_unamed);
                break;
            case 19:
                instructionsText = context.getString(R.string.route_instr_dir05_exit_unnamed, targetName);
                break;
            case 23:
                instructionsText = context.getString(R.string.route_instr_dir17002_ramp);
                break;
            case 28:
                return context.getString(R.string.route_instr_dir1000_turn_left_unnamed);
            case 29:
                return context.getString(R.string.route_instr_dir2000_slight_left_unnamed);
            case 30:
                return context.getString(R.string.route_instr_dir3000_turn_right_unnamed);
            case 31:
                return context.getString(R.string.route_instr_dir4000_slight_right_unnamed);
            case 32:
                if (TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir32_exit_left_unnamed, placemark.exitName);
                    targetName = placemark.exitName;
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir32_exit_left, placemark.exitName, targetName);
                    targetName = context.getString(R.string.route_instr_target_names, placemark.exitName, targetName);
                }
                break;
            case 33:
                if (TextUtils.isEmpty(targetName)) {
                    instructionsText = context.getString(R.string.route_instr_dir33_exit_right_unnamed, placemark.exitName);
                    targetName = placemark.exitName;
                } else {
                    instructionsText = context.getString(R.string.route_instr_dir33_exit_right, placemark.exitName, targetName);
                    targetName = context.getString(R.string.route_instr_target_names, placemark.exitName, targetName);
                }
                break;
            // Roundabouts. The ordinal comes from the R.array.ordinals entry at exitOrdinal and is
            // uppercased. 100 is left and 102 is its unnamed form, and the ordinal is highlighted
            // directly.
            case 100:
            case 102: {
                String ordinal;
                // A null exitOrdinal gives an empty ordinal, so the sentence has nothing to
                // highlight.
                if (placemark.exitOrdinal == null) {
                    ordinal = "";
                } else {
                    try {
                        // A negative or too large index throws ArrayIndexOutOfBoundsException, a
                        // subclass of IndexOutOfBoundsException, which the catch turns into the
                        // uppercased "far" label.
                        ordinal = context.getResources().getStringArray(R.array.ordinals)[placemark.exitOrdinal].toUpperCase(Locale.getDefault());
                    } catch (final IndexOutOfBoundsException e) {
                        ordinal = context.getString(R.string.label_ordinal_far).toUpperCase(Locale.getDefault());
                    }
                }

                // Type 102, or an empty target, takes the unnamed branch below and returns at once
                // with only the ordinal highlighted.
                if (102 != placemark.type && !TextUtils.isEmpty(targetName)) {
                    instructionsText = MapUtils.highlightText(
                            context.getString(
                                    R.string.route_instr_dir1001_turn_left_traffic_circle,
                                    ordinal,
                                    targetName),
                            ordinal,
                            highlightSpans);
                    // The literal "!#ordinal#!" goes into the highlight list in place of the
                    // ordinal, so the later split does not pick up the ordinal again as a road
                    // name.
                    targetName = context.getString(R.string.route_instr_target_names, "!#ordinal#!", targetName);
                } else {
                    return MapUtils.highlightText(
                            context.getString(
                                    R.string.route_instr_dir1001_turn_left_traffic_circle_unnamed,
                                    ordinal),
                            ordinal,
                            highlightSpans);
                }
            }
            break;
            case 101:
            case 103: {
                String ordinal;
                if (placemark.exitOrdinal == null) {
                    ordinal = "";
                } else {
                    try {
                        ordinal = context.getResources().getStringArray(R.array.ordinals)[placemark.exitOrdinal].toUpperCase(Locale.getDefault());
                    } catch (final IndexOutOfBoundsException e) {
                        ordinal = context.getString(R.string.label_ordinal_far).toUpperCase(Locale.getDefault());
                    }
                }

                if (103 != placemark.type && !TextUtils.isEmpty(targetName)) {
                    instructionsText = MapUtils.highlightText(
                            context.getString(
                                    R.string.route_instr_dir3001_turn_right_traffic_circle,
                                    ordinal,
                                    targetName),
                            ordinal,
                            highlightSpans);
                    targetName = context.getString(R.string.route_instr_target_names, "!#ordinal#!", targetName);
                } else {
                    return MapUtils.highlightText(
                            context.getString(
                                    R.string.route_instr_dir3001_turn_right_traffic_circle_unnamed,
                                    ordinal),
                            ordinal,
                            highlightSpans);
                }
            }
            break;
            case 104:
                instructionsText = context.getString(R.string.route_instr_dir3004_turn_right_to_stay, targetName);
                break;
            case 105:
                instructionsText = context.getString(R.string.route_instr_dir1004_turn_left_to_stay, targetName);
                break;
            case 106:
                instructionsText = context.getString(R.string.route_instr_dir4001_keep_right_to_stay, targetName);
                break;
            case 107:
                instructionsText = context.getString(R.string.route_instr_dir2001_keep_left_to_stay, targetName);
                break;
            case 1003:
                instructionsText = context.getString(R.string.route_instr_dir7001_continue_rr_xing);
                break;
            case 1004:
                instructionsText = context.getString(R.string.route_instr_dir7002_continue_narrow);
                break;
            case 1005:
            case 1007:
                instructionsText = context.getString(R.string.route_instr_dir7003_continue_steep_hill_up);
                break;
            case 1006:
            case 1008:
                instructionsText = context.getString(R.string.route_instr_dir7004_continue_steep_hill_down);
                break;
            case 90000:
            case 90003:
            case 90006:
                return context.getString(R.string.route_instr_dir90000_turn_end_left);
            case 90001:
            case 90004:
            case 90007:
                return context.getString(R.string.route_instr_dir90001_turn_end_right);
            case 90002:
            case 90005:
                return context.getString(R.string.route_instr_dir09_turn_end);
            case 90008:
                return context.getString(R.string.route_instr_dir90008_turn_end_polygon);
            case 90009:
                return context.getString(R.string.route_instr_dir90009_turn_end_left_polygon);
            case 90010:
                return context.getString(R.string.route_instr_dir90010_turn_end_right_polygon);
            case 130000:
                return context.getString(R.string.route_instr_dir8008_turn_start_n_unnamed);
            case 130001:
                return context.getString(R.string.route_instr_dir8009_turn_start_ne_unnamed);
            case 130002:
                return context.getString(R.string.route_instr_dir8010_turn_start_e_unnamed);
            case 130003:
                return context.getString(R.string.route_instr_dir8011_turn_start_se_unnamed);
            case 130004:
                return context.getString(R.string.route_instr_dir8012_turn_start_s_unnamed);
            case 130005:
                return context.getString(R.string.route_instr_dir8013_turn_start_sw_unnamed);
            case 130006:
                return context.getString(R.string.route_instr_dir8014_turn_start_w_unnamed);
            case 130007:
                return context.getString(R.string.route_instr_dir8015_turn_start_nw_unnamed);
            case 140000:
                instructionsText = context.getString(R.string.route_instr_dir8000_turn_start_n, targetName);
                break;
            case 140001:
                instructionsText = context.getString(R.string.route_instr_dir8001_turn_start_ne, targetName);
                break;
            case 140002:
                instructionsText = context.getString(R.string.route_instr_dir8002_turn_start_e, targetName);
                break;
            case 140003:
                instructionsText = context.getString(R.string.route_instr_dir8003_turn_start_se, targetName);
                break;
            case 140004:
                instructionsText = context.getString(R.string.route_instr_dir8004_turn_start_s, targetName);
                break;
            case 140005:
                instructionsText = context.getString(R.string.route_instr_dir8005_turn_start_sw, targetName);
                break;
            case 140006:
                instructionsText = context.getString(R.string.route_instr_dir8006_turn_start_w, targetName);
                break;
            case 140007:
                instructionsText = context.getString(R.string.route_instr_dir8007_turn_start_nw, targetName);
                break;
            default:
                // Unknown types show "#", the type code, "# " and the target, so gaps in the
                // mapping stay visible.
                instructionsText = "#" + placemark.type + "# " + targetName;
                break;
        }

        // includeShieldSpans is passed into buildHighlighted's fifth argument, whose parameter is
        // named nightModeEnabled but which is handed on as buildHighlightedShields'
        // includeShieldSpans. The split always returns at least one element, and targetName is
        // never null by this point.
        return MapUtils.buildHighlighted(
                context,
                instructionsText,
                targetName == null ? new String[]{ "" } : targetName.split(" / "),
                placemark,
                includeShieldSpans,
                highlightSpans);
    }

    /**
     * Forwards to buildHighlightedShields with no desired shield height, so shields keep their
     * intrinsic size.
     */
    public static CharSequence buildHighlighted(
            final Context context,
            final CharSequence text,
            final CharSequence[] highlightTexts,
            final Placemark placemark,
            final boolean nightModeEnabled,
            final CharacterStyle... highlightSpans) {
        return MapUtils.buildHighlightedShields(
                context,
                text,
                highlightTexts,
                placemark,
                nightModeEnabled,
                null,
                highlightSpans);
    }

    /**
     * Groups the hashed serial from RouteRepository into blocks of four characters. Serials whose
     * length is not a multiple of four are returned unchanged.
     */
    public static String getFormattedCode() {
        String serial = RouteRepository.getInstance2().getHashedSerial("ttt");
        // For example, a 24-character serial becomes six blocks. The joiner before the fifth
        // block, at index 16, is a plain hyphen and the others are non-breaking:
        // AAAA‑BBBB‑CCCC‑DDDD-EEEE‑FFFF. The plain hyphen is the only place where text wrapping
        // can split the code.
        if (serial.length() % 4 == 0) {
            final StringBuilder termBuilder = new StringBuilder();
            for (int index = 0; index < serial.length(); index += 4) {
                if (termBuilder.length() > 0) {
                    if (index == 16) {
                        termBuilder.append("-");
                    } else {
                        termBuilder.append("\u2011"); // Non-breaking hyphen
                    }
                }

                // Appends characters index to index + 4. The length check above makes sure the
                // last block is complete.
                termBuilder.append(serial, index, index + 4);
            }

            serial = termBuilder.toString();
        }

        return serial;
    }

    /**
     * Chooses a POI icon resource: first by POI id, then by category, and -1 when neither is
     * known. The id takes precedence over the category.
     */
    public static int getPoiIconRes(final int id, final int category) {
        switch (id) {
            case 33:
                return R.drawable.poi_5540_0033;
            case 154:
                return R.drawable.poi_5540_0154;
            case 147:
                return R.drawable.poi_5540_0147;
            case 138:
                return R.drawable.poi_9522_0138;
            case 152:
                return R.drawable.poi_5540_0152;
            case 12:
            case 512:
                return R.drawable.poi_5540_0512;
            case 127:
                return R.drawable.poi_5540_0127;
            case 737:
            case 4785:
                return R.drawable.poi_5540_0737;
            case 128:
                return R.drawable.poi_5540_0128;
            case 8:
                return R.drawable.poi_5540_0008;
            case 573:
                return R.drawable.poi_9522_0573;
            case 143:
                return R.drawable.poi_5540_0143;
            case 13:
                return R.drawable.poi_5540_0013;
            case 5001:
                return R.drawable.poi_9522_5001;
            case 5002:
                return R.drawable.poi_9522_5002;
            case 21:
                return R.drawable.poi_9522_0021;
            case 616:
                return R.drawable.poi_5540_0616;
            case 4798:
                return R.drawable.poi_9522_4798;
            case 10:
                return R.drawable.poi_5540_0010;
            case 732:
                return R.drawable.poi_5540_0732;
            case 731:
                return R.drawable.poi_5540_0731;
            case 530:
                return R.drawable.poi_5540_0530;
            case 140:
                return R.drawable.poi_5540_0140;
            case 525:
                return R.drawable.poi_5540_0525;
            case 112:
                return R.drawable.poi_5540_0112;
            case 11:
                return R.drawable.poi_5540_0011;
            case 425:
                return R.drawable.poi_5540_0425;
            case 8295:
                return R.drawable.poi_5540_8295;
            case 136:
                return R.drawable.poi_5540_0136;
            case 83:
                return R.drawable.poi_5540_0083;
            case 515:
                return R.drawable.poi_5540_0515;
            // Id 2704 has two icons: category 9720 selects one and any other category the other.
            case 2704:
                if (category == 9720) {
                    return R.drawable.poi_9720_2704;
                } else {
                    return R.drawable.poi_10000010_2704;
                }
            case 131:
                return R.drawable.poi_5540_0131;
            case 653:
                return R.drawable.poi_5540_0653;
            case 925:
                return R.drawable.poi_5540_0925;
            case 9900000:
                return R.drawable.poi_9522_9900000;
            case 2682:
                return R.drawable.poi_10000010_2682;
            case 3690:
                return R.drawable.poi_10000010_3690;
            case 572:
                return R.drawable.poi_5540_0572;
            case 9900001:
                return R.drawable.poi_10000003_9900001;
            case 9900002:
                return R.drawable.poi_10000003_9900002;
            case 1059:
                return R.drawable.poi_5540_1059;
            case 123:
                return R.drawable.poi_5540_0123;
            case 7:
                return R.drawable.poi_5540_0007;
            case 151:
                return R.drawable.poi_5540_0151;
        }

        // Reached only for ids with no icon of their own; the category's generic icon is used.
        switch (category) {
            case 10000002:
                return R.drawable.poi_10000002;
            case 424990:
                return R.drawable.poi_424990;
            case 5540:
                return R.drawable.poi_5540;
            case 10000001:
                return R.drawable.poi_10000001;
            case 7897:
                return R.drawable.poi_7897;
            case 9719:
                return R.drawable.poi_9719;
            case 9720:
                return R.drawable.poi_9720;
            case 9522:
                return R.drawable.poi_9522;
            case 10000003:
                return R.drawable.poi_10000003;
            case 10000010:
                return R.drawable.poi_10000010;
            case 721211:
                return R.drawable.poi_721211;
            case 10000009:
                return R.drawable.poi_10000009;
            case 10000005:
                return R.drawable.poi_10000005;
            case 10000007:
                return R.drawable.poi_10000007;
            case 9710:
                return R.drawable.poi_9710;
        }

        // -1 is not a valid resource id, so callers must check for it before loading.
        return -1;
    }

    /**
     * Returns a cached marker bitmap for a drawable resource, size and tint, or null if the
     * drawable cannot be loaded or has no size. A width or height of 0 means the drawable's
     * intrinsic pixel size; a positive value is in dp.
     */
    public static BitmapDescriptor getMarkerDescriptor(
            final Context context,
            final int drawableResId,
            final int width,
            final int height,
            final Integer tintColor) {
        // Negative sizes count as 0, meaning intrinsic size.
        int useWidth = width >= 0 ? width : 0;
        int useHeight = height >= 0 ? height : 0;
        // For example, resource R, width 24, height 0 and no tint give the key "R_24_0_", with an
        // empty tint part.
        final String serializedMarkerIconImages = drawableResId + "_" + useWidth + "_" + useHeight + "_" + (tintColor == null ? "" : tintColor.toString());
        // A hit skips loading and drawing entirely.
        BitmapDescriptor descriptor = MapUtils.markerIconCache.get(serializedMarkerIconImages);
        if (descriptor == null) {
            // With a tint this may be the shared instance from drawableCache, whose bounds are
            // changed below.
            final Drawable drawable = MapUtils.getTintedDrawable(context, drawableResId, tintColor);
            // Failures return null without caching, so the next call tries again.
            if (drawable == null) {
                return null;
            }

            boolean scaleWidth = false;
            // An intrinsic size of -1, which drawables such as a plain color use, returns null.
            if (useWidth == 0) {
                useWidth = drawable.getIntrinsicWidth();
                if (useWidth <= 0) {
                    return null;
                }
            } else {
                scaleWidth = true;
            }

            boolean scaleHeight = false;
            if (useHeight == 0) {
                useHeight = drawable.getIntrinsicHeight();
                if (useHeight <= 0) {
                    return null;
                }
            } else {
                scaleHeight = true;
            }

            // Explicit sizes are given in dp
            if (scaleWidth || scaleHeight) {
                final float displayDensity = context.getResources().getDisplayMetrics().density;
                if (scaleWidth) {
                    // For example, 24 dp at density 3.0 gives 72 px. The conversion truncates, so
                    // 24 at 2.625 gives 63.
                    useWidth = Float.valueOf((float) useWidth * displayDensity).intValue();
                }

                if (scaleHeight) {
                    useHeight = Float.valueOf((float) useHeight * displayDensity).intValue();
                }
            }

            // ARGB_8888 keeps the alpha channel for transparent marker edges.
            final Bitmap bitmap = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // The drawable is stretched to fill the bitmap, so giving only one size can distort
            // its aspect ratio.
            drawable.setBounds(0, 0, useWidth, useHeight);
            drawable.draw(canvas);
            // The descriptor is cached under the key computed from the requested sizes.
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            MapUtils.markerIconCache.put(serializedMarkerIconImages, descriptor);
        }

        return descriptor;
    }

    /**
     * Parses a vehicle from comma-separated fields: an optional unit prefix, then height, load,
     * width, gross weight, one hazmat digit, axle count, trailer count and a 0 or 1 fifth-wheel
     * flag. For example, "m,411,0,259,36000,0,5,1,1" gives a metric vehicle. It returns null when
     * the text does not match or the builder rejects a value.
     */
    public static Vehicle parseVehicle(final String vehicleDimensionsString) {
        // Axle count must be 2 to 33, trailer count 0 to 3, and the hazmat class a single digit.
        // There must be no spaces anywhere.
        final Matcher matcher = Pattern.compile("^(?:(us|m),)?(\\d+),(\\d+),(\\d+),(\\d+),(\\d),((?:3[0-3])|(?:[1-2]\\d)|[2-9]),([0-3]),([01])$").matcher(vehicleDimensionsString);
        if (matcher.matches()) {
            final String unitSystemString = matcher.group(1);
            // Only "m" selects metric. "us" and a missing prefix both select US defaults.
            final boolean metric = unitSystemString != null && !"us".equals(unitSystemString);

            final Vehicle vehicle;
            if (metric) {
                vehicle = VehiclePreferenceFragment.defaultMetricVehicle();
            } else {
                vehicle = VehiclePreferenceFragment.defaultUsVehicle();
            }
            try {
                final Vehicle.Builder builder;
                // The defaults decide the builder type: unit system 1 uses the metric builder and
                // 2 the SAE builder. Any other value throws and returns null.
                switch (vehicle.getUnitSystem()) {
                    case 1:
                        builder = new MetricVehicle.Builder((MetricVehicle) vehicle);
                        break;
                    case 2:
                        builder = new SAEVehicle.Builder((SAEVehicle) vehicle);
                        break;
                    default:
                        throw new IllegalArgumentException("wrong unit system");
                }

                // Digit runs too long for an int make parseInt throw NumberFormatException, a
                // subclass of IllegalArgumentException, so such input returns null instead of
                // crashing.
                builder.setHeight(Integer.parseInt(matcher.group(2)));
                builder.setLoad(Integer.parseInt(matcher.group(3)));
                builder.setWidth(Integer.parseInt(matcher.group(4)));
                builder.setGrossWeight(Integer.parseInt(matcher.group(5)));
                builder.setHazMatClass(Integer.parseInt(matcher.group(6)));
                builder.setAxleCount(Integer.parseInt(matcher.group(7)));
                builder.setTrailerCount(Integer.parseInt(matcher.group(8)));
                // Only "1" sets the fifth wheel; the pattern allows only 0 or 1.
                builder.setHave5thWheel("1".equals(matcher.group(9)));
                return builder.build();
            } catch (final IllegalArgumentException e) {
                // Builder rejections are printed and turned into a null result.
                e.printStackTrace();
            }
        }

        return null;
    }

    public static TeltaVex parseTeltaVex(final String text) {
        // DOTALL lets the name contain line breaks. The coordinate part must match exactly after
        // the last "@", so earlier "@" characters stay part of the name.
        final Matcher matcher = Pattern.compile("^(?:(.+?)@)?([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$",
                Pattern.DOTALL).matcher(text);
        if (matcher.matches()) {
            final String name = matcher.group(1);
            final String latitudeText = matcher.group(2);
            // The latitude and longitude groups are not optional, so on a match these are never
            // null.
            Objects.requireNonNull(latitudeText);
            final double latitude = Double.parseDouble(latitudeText);
            final String longitudeText = matcher.group(3);
            Objects.requireNonNull(longitudeText);
            final double longitude = Double.parseDouble(longitudeText);
            final LatLon latLon = new LatLon(latitude, longitude);
            // With no name, the coordinates formatted by LatLon.toCompactString in the default
            // locale become the name.
            final String placeName = name == null ? latLon.toCompactString(Locale.getDefault()) : name;
            final TeltaVex.Builder builder = new TeltaVex.Builder();
            builder.position = latLon;
            builder.name = placeName;
            return builder.build();
        }

        return null;
    }

    /**
     * Returns the total length of a file, or of a directory and everything beneath it, found by
     * recursion. A null or missing file gives 0.
     */
    public static long getDirectorySize(final File file) {
        if (file != null && file.exists()) {
            // A directory's own length is counted as well, as File.length reports it.
            long length = file.length();
            // listFiles returns null for a plain file or an unreadable directory, so then only the
            // file's own length is counted.
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File child : files) {
                    // Subdirectories are measured by recursion and files by their length.
                    length = (child.isDirectory() ? MapUtils.getDirectorySize(child) : child.length()) + length;
                }
            }

            return length;
        }

        return 0L;
    }

    /**
     * Converts in order into a list sized up front; the input must not be null.
     */
    public static List<LatLng> toLatLngList(final List<LatLon> latLonList) {
        final ArrayList<LatLng> latLngList = new ArrayList<>(latLonList.size());
        for (final LatLon latLon : latLonList) {
            latLngList.add(MapUtils.toLatLng(latLon));
        }

        return latLngList;
    }

    /**
     * Copies latitude and longitude field by field; the bounds conversions below use these helpers
     * for both corners.
     */
    public static LatLng toLatLng(final LatLon latlon) {
        return new LatLng(latlon.latitude, latlon.longitude);
    }

    public static LatLon toLatLon(final LatLng latlng) {
        return new LatLon(latlng.latitude, latlng.longitude);
    }

    /**
     * LatLngBounds is built from the southwest and northeast corners.
     */
    public static LatLngBounds toLatLngBounds(final LatLonBounds latLonBounds) {
        return new LatLngBounds(
                MapUtils.toLatLng(latLonBounds.southwest),
                MapUtils.toLatLng(latLonBounds.northeast));
    }

    public static LatLonBounds toLatLonBounds(final LatLngBounds latLngBounds) {
        return new LatLonBounds(
                MapUtils.toLatLon(latLngBounds.southwest),
                MapUtils.toLatLon(latLngBounds.northeast));
    }

    /**
     * Returns the point reached from latLng after the given distance along the given bearing, both
     * passed straight to GeoMath.destinationPoint.
     */
    public static LatLng offsetLatLng(
            final LatLng latLng,
            final float distance,
            final float bearing) {
        // destinationPoint writes latitude to index 0 and longitude to index 1.
        final double[] output = new double[2];
        GeoMath.destinationPoint(
                latLng.latitude,
                latLng.longitude,
                distance,
                bearing,
                null,
                output);
        return new LatLng(output[0], output[1]);
    }

    /**
     * Below API 23 the overlay permission is granted at install time, so it counts as allowed;
     * from API 23 the runtime setting decides.
     */
    public static boolean canDrawOverlays(final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Fades a hidden view in, sliding it back to translation 0. A view that is already VISIBLE is
     * left alone, which includes one that is in the middle of fading out.
     */
    public static void fadeIn(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // Alpha is set to 0 before the view becomes visible, so it does not flash at full
            // opacity before the animation starts.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new MapUtils.VisibilityListener(view, View.VISIBLE));
        }
    }

    /**
     * Slides a visible view down by its height while fading it, then sets it to GONE when the
     * animation ends. Alpha and translation are left at the faded values, and fadeIn restores
     * them.
     */
    public static void fadeOut(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            // Using the view's height means a view not yet measured, with height 0, only fades
            // without sliding.
            view.animate()
                    .translationY(view.getHeight())
                    .alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new MapUtils.VisibilityListener(view, View.GONE));
        }
    }

    /**
     * Returns the installed versionName followed by ":bus". A failed lookup of the app's own
     * package is rethrown as RuntimeException.
     */
    public static String getAppVersionLabel(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ":bus";
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Lowercases only the first character with the default locale. Null and empty strings are
     * returned as they are.
     */
    public static String decapitalize(final String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // For example, "Turn left" becomes "turn left".
        return text.substring(0, 1).toLowerCase() + text.substring(1);
    }

    /**
     * Turns a UTC timestamp of the form "yyyy-MM-dd HH:mm:ss" into a medium-style date in the
     * device's time zone and locale. Text that does not parse is returned unchanged.
     */
    public static String formatDate(final String date) {
        String newDate = date;
        try {
            // The input pattern is parsed with Locale.US, so the digits and format do not depend
            // on the device language.
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The input is read as UTC and written in the device zone, so the shown date can
            // differ by a day from the stored one near midnight.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            final java.text.DateFormat formatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
            // parse accepts text that begins with a valid timestamp and ignores anything after it.
            final Date fullDate = parser.parse(newDate);
            if (fullDate != null) {
                newDate = formatter.format(fullDate);
            }
        } catch (final ParseException ignored) {
        }

        return newDate;
    }

    /**
     * Same input handling as formatDate, but the output is a short-style time in the device's time
     * zone.
     */
    public static String formatTime(final String date) {
        String newDate = date;
        try {
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            final java.text.DateFormat formatter = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
            final Date fullDate = parser.parse(newDate);
            if (fullDate != null) {
                newDate = formatter.format(fullDate);
            }
        } catch (final ParseException ignored) {
        }

        return newDate;
    }

    /**
     * Formats a distance in meters as a localized label in metric or imperial units and highlights
     * the number with the given styles. The absolute value picks the unit band and the rounding;
     * the sign is added back to the number.
     */
    public static CharSequence formatDistance(
            final Context context,
            final double meters,
            final boolean metric,
            final boolean preciseLongDistances,
            final boolean alwaysShowDecimal,
            final CharacterStyle... highlightSpans) {
        // Bands are chosen by the absolute value, so -250 and 250 fall in the same band.
        final boolean negative = meters < 0.0;
        double distance = meters;
        if (negative) {
            distance = Math.abs(distance);
        }

        final String formattedNumber;
        final String formattedLabel;
        if (metric) {
            // Below 100 m, whole meters. For example, 57.6 gives 58 m. Values from 99.5 up to 100
            // round to 100 and are still shown in meters.
            if (distance < 100.0) {
                final int roundedMeters = Double.valueOf(Math.rint(distance)).intValue();
                // Anything that rounds to 0 shows the less-than label with 1, or with -1 when the
                // value was negative.
                if (roundedMeters == 0) {
                    formattedNumber = context.getString(R.string.format_number_integer, Integer.valueOf(negative ? -1 : 1));
                    formattedLabel = context.getString(R.string.label_unit_meters_less_than, formattedNumber);
                } else {
                    formattedNumber = context.getString(R.string.format_number_integer,
                            Integer.valueOf(negative ? roundedMeters * -1 : roundedMeters));
                    formattedLabel = context.getString(R.string.label_unit_meters, formattedNumber);
                }
            } else if (!preciseLongDistances && !(distance < 10000.0)) {
                // From 10 km on, without precise long distances, whole kilometers. For example,
                // 12345 m gives 12 km.
                formattedNumber = context.getString(R.string.format_number_integer, Long.valueOf(Math.round(distance / 1000.0)));
                formattedLabel = context.getString(R.string.label_unit_kilometers, formattedNumber);
            } else {
                // Tenths of a kilometer. For example, 2345 m gives 23.45, rounded to 23, then 2.3.
                final double kilometers = Math.round(distance / 100.0) / 10.0;
                // A whole result drops the decimal unless alwaysShowDecimal is set. For example,
                // 2000 m gives 2 km, or 2.0 km with the flag.
                if (!alwaysShowDecimal && kilometers == Math.rint(kilometers)) {
                    formattedNumber = context.getString(R.string.format_number_integer,
                            Long.valueOf(Double.valueOf(negative ? kilometers * -1.0 : kilometers).longValue()));
                } else {
                    formattedNumber = context.getString(R.string.format_number_decimal_tenths,
                            Double.valueOf(negative ? kilometers * -1.0 : kilometers));
                }
                formattedLabel = context.getString(R.string.label_unit_kilometers, formattedNumber);
            }
        } else {
            // 0.000621371 miles per meter.
            final double miles = 0.000621371 * distance;
            // Below 0.18958 miles, which is about 1000 ft, whole feet. For example, 200 m gives
            // 656 ft.
            if (miles < 0.18958) {
                final long feet = Double.valueOf(Math.rint(distance * 3.28084)).longValue();
                // As in meters, a result that rounds to 0 ft shows the less-than label with 1 or
                // -1.
                if (feet == 0L) {
                    formattedNumber = context.getString(R.string.format_number_integer, Integer.valueOf(negative ? -1 : 1));
                    formattedLabel = context.getString(R.string.label_unit_feet_less_than, formattedNumber);
                } else {
                    formattedNumber = context.getString(R.string.format_number_integer,
                            Long.valueOf(negative ? feet * -1L : feet));
                    formattedLabel = context.getString(R.string.label_unit_feet, formattedNumber);
                }
            } else if (!preciseLongDistances && !(miles < 10.0)) {
                // From 10 miles on, without precise long distances, whole miles. For example,
                // 20000 m is about 12.4 mi and shows as 12 mi.
                formattedNumber = context.getString(R.string.format_number_integer,
                        Long.valueOf(Math.round(negative ? miles * -1.0 : miles)));
                formattedLabel = context.getString(R.string.label_unit_miles, formattedNumber);
            } else {
                // Tenths of a mile. For example, 500 m is 0.3107 mi and shows as 0.3 mi; 1609 m
                // rounds to 1.0 and shows as 1 mi unless alwaysShowDecimal is set.
                final double roundedMiles = Math.round(miles * 10.0) / 10.0;
                if (!alwaysShowDecimal && roundedMiles == Math.rint(roundedMiles)) {
                    formattedNumber = context.getString(R.string.format_number_integer,
                            Long.valueOf(Double.valueOf(negative ? roundedMiles * -1.0 : roundedMiles).longValue()));
                } else {
                    formattedNumber = context.getString(R.string.format_number_decimal_tenths,
                            Double.valueOf(negative ? roundedMiles * -1.0 : roundedMiles));
                }
                formattedLabel = context.getString(R.string.label_unit_miles, formattedNumber);
            }
        }

        // Only the number is highlighted, because it is the formatted text passed to
        // highlightText.
        return MapUtils.highlightText(formattedLabel, formattedNumber, highlightSpans);
    }

    /**
     * formatDistance with decimals hidden for whole values.
     */
    public static CharSequence formatDistanceStyled(
            final Context context,
            final double meters,
            final boolean metric,
            final boolean preciseLongDistances,
            final CharacterStyle... highlightSpans) {
        return MapUtils.formatDistance(context, meters, metric, preciseLongDistances, false, highlightSpans);
    }

    /**
     * Formats a duration in minutes as a minutes label or an hours-and-minutes label, highlighting
     * the numbers. Rounding to whole minutes happens first and decides the label.
     */
    public static CharSequence formatDuration(
            final Context context,
            final double minutes,
            final boolean shortFormat,
            final CharacterStyle... highlightSpans) {
        // Math.round rounds a half up. For example, 59.5 gives 60 and therefore the hours label.
        final int minutesRounded = Long.valueOf(Math.round(minutes)).intValue();
        // Under one minute, including negative values: the short format shows "0" and the long
        // format shows the less-than label with 1.
        if (minutesRounded < 1) {
            if (shortFormat) {
                return MapUtils.highlightText(
                        context.getString(R.string.label_time_minutes, "0"),
                        "0",
                        highlightSpans);
            } else {
                final String formattedMinutes = context.getString(R.string.format_number_integer, 1);
                return MapUtils.highlightText(
                        context.getString(R.string.label_time_minutes_less_than, formattedMinutes),
                        formattedMinutes,
                        highlightSpans);
            }
        } else if (minutesRounded < MapUtils.minutesPerHour) {
            // 1 to 59 minutes use the minutes label only.
            final String formattedMinutes = context.getString(R.string.format_number_integer, minutesRounded);

            return MapUtils.highlightText(
                    context.getString(R.string.label_time_minutes, formattedMinutes),
                    formattedMinutes,
                    highlightSpans);
        } else {
            // For example, 125.4 rounds to 125, giving 2 h and 5 min.
            final String formattedHours = context.getString(
                    R.string.format_number_integer,
                    minutesRounded / MapUtils.minutesPerHour);
            final String formattedMinutes = context.getString(
                    R.string.format_number_integer,
                    minutesRounded % MapUtils.minutesPerHour);

            // Hours and minutes are highlighted in order. The second search starts after the hours
            // match, so "1 h 1 min" highlights both numbers.
            return MapUtils.highlightAllText(
                    context.getString(R.string.label_time_hours_minutes, formattedHours, formattedMinutes),
                    new String[]{ formattedHours, formattedMinutes },
                    highlightSpans);
        }
    }

    /**
     * Draws a US highway shield and puts it over the first occurrence of shieldText in text that
     * is not already covered by an ImageSpan. The shield class selects a family of layouts: 0
     * interstate, 1 US, 2 state, 3 exit and 4 county, each adjusted by state code and affixes.
     * When no layout applies, the same occurrence is highlighted instead. Text with no usable
     * occurrence is returned unchanged.
     */
    public static CharSequence buildShield(
            final Context context,
            final CharSequence text,
            final CharSequence shieldText,
            final Integer shieldClass,
            final String routeNumberText,
            final String leftRouteNumberText,
            final String rightRouteNumberText,
            final String countryCode,
            final String stateCode,
            final boolean includeShieldSpans,
            final Integer desiredHeightPx,
            final CharacterStyle... highlightSpans) {
        // Working copies, because the Texas rule and the cases below change the class, the number
        // and the affixes.
        String rightAffix = rightRouteNumberText;
        Integer useShieldClass = shieldClass;
        String routeNumber = routeNumberText;

        if ("US".equals(countryCode)) {
            if ("TX".equals(stateCode)) {
                final String shieldTextString = shieldText.toString();
                // Applied before the class check, so these names get a state shield whatever class
                // was passed, with the whole shield text as the route number.
                if ("NASA RD 1".equals(shieldTextString)
                        || "RANCH ROAD 1".equals(shieldTextString)
                        || shieldTextString.matches(ColumnChecker.txRoutePattern.pattern())
                        || shieldTextString.matches(ColumnChecker.farmToMarketPattern.pattern())) {
                    // These Texas roads are drawn with state shields
                    useShieldClass = 2;
                    routeNumber = shieldText.toString();
                }
            }
        }

        // The text drawn inside the shield. It starts as the route number and may be padded, cut
        // or replaced by a styled CharSequence below.
        CharSequence routeNumberInner = routeNumber;

        // A shield is only drawn for US roads with a non-empty shield text and a known class.
        // routeNumber must then be non-null, because its length is read right away.
        if (!TextUtils.isEmpty(shieldText) && useShieldClass != null && "US".equals(countryCode)) {
            int resId;
            final int annotationResId;
            String leftAffix = leftRouteNumberText;
            String secondAffix = null;
            String expressAffix = null;
            String secondaryText = null;

            // Route numbers longer than two characters use the alternate font so they fit, except
            // on exit shields (class 3). Some state cases turn it on for other reasons.
            boolean alternateHighwayFont = routeNumber.length() > 2 && useShieldClass != 3;
            // In the state and county cases stateCode must not be null, since switching on a null
            // String throws.
            switch (useShieldClass) {
                case 0:
                    annotationResId = R.id.hwy_shield_aux;
                    // The BL and BR interstate variants have the marking built into the layout, so
                    // the right affix is dropped instead of being shown a second time.
                    if ("BL".equals(rightRouteNumberText)) {
                        resId = R.layout.hwy_shield_interstate_bl;
                        rightAffix = null;
                    } else if ("BR".equals(rightRouteNumberText)) {
                        resId = R.layout.hwy_shield_interstate_br;
                        rightAffix = null;
                    } else if ("CA".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_ca;
                    } else if ("IA".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_ia;
                    } else if ("KS".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_ks;
                    } else if ("NV".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_nv;
                    } else if ("NM".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_nm;
                    } else if ("OK".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_ok;
                    } else if ("TX".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_tx;
                    } else if ("WV".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_wv;
                    } else if ("WY".equals(stateCode)) {
                        resId = R.layout.hwy_shield_interstate_wy;
                    } else {
                        // Outside the listed states, an EXPRESS right affix is moved to the third
                        // aux slot, which is the express slot.
                        if ("EXPRESS".equals(rightRouteNumberText)) {
                            expressAffix = rightAffix;
                            rightAffix = null;
                        }
                        resId = R.layout.hwy_shield_interstate;
                    }

                    // Non-breaking spaces on both sides widen the interstate number inside its
                    // shield.
                    routeNumberInner = String.format("\u00A0%s\u00A0", routeNumberInner);
                    break;
                case 1:
                    annotationResId = R.id.hwy_shield_aux;
                    if ("MD".equals(stateCode) && "BR".equals(rightRouteNumberText)) {
                        resId = R.layout.hwy_shield_us_bus;
                        rightAffix = null;
                    } else if ("NH".equals(stateCode) && "BYP".equals(rightRouteNumberText)) {
                        resId = R.layout.hwy_shield_us_byp;
                        rightAffix = null;
                    } else {
                        if ("CA".equals(stateCode)) {
                            resId = R.layout.hwy_shield_us_ca;
                        } else {
                            resId = R.layout.hwy_shield_us;
                        }
                    }

                    // Single-digit US routes are padded the same way; longer numbers are left as
                    // they are.
                    if (routeNumber.length() == 1) {
                        routeNumberInner = String.format("\u00A0%s\u00A0", routeNumberInner);
                    }
                    break;
                case 2:
                    annotationResId = R.id.hwy_shield_aux;
                    switch (stateCode) {
                        case "AK":
                            resId = R.layout.hwy_shield_state_ak;
                            break;
                        case "AL":
                            resId = R.layout.hwy_shield_state_al;
                            break;
                        case "AR":
                            // Arkansas numbers longer than one character get a trailing
                            // non-breaking space and the alternate font.
                            if (routeNumber.length() > 1) {
                                routeNumberInner = String.format("%s\u00A0", routeNumberInner);
                                alternateHighwayFont = true;
                            }
                            resId = R.layout.hwy_shield_state_ar;
                            break;
                        case "AZ":
                            // LOOP has its own layout. BL becomes the BUS affix on the normal
                            // layout.
                            if ("LOOP".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_az_loop;
                                rightAffix = null;
                            } else {
                                if ("BL".equals(rightRouteNumberText)) {
                                    rightAffix = "BUS";
                                }
                                resId = R.layout.hwy_shield_state_az;
                            }
                            break;
                        case "CA":
                            resId = R.layout.hwy_shield_state_ca;
                            break;
                        case "CO":
                            resId = R.layout.hwy_shield_state_co;
                            break;
                        case "CT":
                            resId = R.layout.hwy_shield_state_ct;
                            break;
                        case "DC":
                            // Washington DC has a layout only for 295. Any other number gets resId
                            // 0, so no shield is drawn and the text is highlighted instead.
                            if ("295".equals(routeNumberInner)) {
                                resId = R.layout.hwy_shield_state_dc;
                            } else {
                                resId = 0;
                            }
                            break;
                        case "DE":
                            resId = R.layout.hwy_shield_state_de;
                            break;
                        case "FL":
                            // The toll layout shows the toll marking itself, so the right affix is
                            // dropped.
                            if ("TOLL".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_fl_toll;
                                rightAffix = null;
                            } else {
                                resId = R.layout.hwy_shield_state_fl;
                            }
                            break;
                        case "GA":
                            resId = R.layout.hwy_shield_state_ga;
                            break;
                        case "IA":
                            resId = R.layout.hwy_shield_state_ia;
                            break;
                        case "ID":
                            resId = R.layout.hwy_shield_state_id;
                            break;
                        case "IL":
                            resId = R.layout.hwy_shield_state_il;
                            break;
                        case "IN":
                            resId = R.layout.hwy_shield_state_in;
                            break;
                        case "KS":
                            resId = R.layout.hwy_shield_state_ks;
                            break;
                        case "KY":
                            resId = R.layout.hwy_shield_state_ky;
                            break;
                        case "LA":
                            resId = R.layout.hwy_shield_state_la;
                            break;
                        case "MA":
                            resId = R.layout.hwy_shield_state_ma;
                            break;
                        case "MD":
                            resId = R.layout.hwy_shield_state_md;
                            break;
                        case "ME":
                            resId = R.layout.hwy_shield_state_me;
                            break;
                        case "MI":
                            resId = R.layout.hwy_shield_state_mi;
                            break;
                        case "MN":
                            if ("BR".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_mn_bus;
                                rightAffix = null;
                            } else {
                                resId = R.layout.hwy_shield_state_mn;
                            }
                            break;
                        case "MO":
                            // A shield text made only of non-digits, such as a lettered road, uses
                            // the secondary layout.
                            if (!TextUtils.isEmpty(shieldText) && shieldText.toString().trim().matches("^\\D+$")) {
                                resId = R.layout.hwy_shield_state_mo_secondary;
                            } else {
                                resId = R.layout.hwy_shield_state_mo;
                            }
                            break;
                        case "MS":
                            resId = R.layout.hwy_shield_state_ms;
                            break;
                        case "MT":
                            // Montana numbers above 200 use the secondary layout, except 287. A
                            // non-numeric number uses the primary layout.
                            try {
                                final int intRouteNumber = Integer.parseInt(routeNumber);
                                if (intRouteNumber > 200 && intRouteNumber != 287) {
                                    resId = R.layout.hwy_shield_state_mt_secondary;
                                } else {
                                    resId = R.layout.hwy_shield_state_mt;
                                }
                            } catch (final NumberFormatException e) {
                                e.printStackTrace();
                                resId = R.layout.hwy_shield_state_mt;
                            }
                            break;
                        case "NC":
                            resId = R.layout.hwy_shield_state_nc;
                            break;
                        case "ND":
                            resId = R.layout.hwy_shield_state_nd;
                            break;
                        // Uses the groups of ColumnChecker.linkPattern: group 1 is shown with
                        // group 2 drawn at 70% size, and group 3 selects the LINK or SPUR layout.
                        // Any match turns on the alternate font.
                        case "NE": {
                            resId = R.layout.hwy_shield_state_ne;
                            final Matcher neMatcher = ColumnChecker.linkPattern.matcher(routeNumberInner);
                            if (neMatcher.matches()) {
                                routeNumberInner = MapUtils.highlightText(neMatcher.group(1), neMatcher.group(2), new RelativeSizeSpan(0.7f));
                                final String suffix = neMatcher.group(3);
                                if (suffix != null) {
                                    if ("LINK".equals(suffix)) {
                                        resId = R.layout.hwy_shield_state_ne_link;
                                    } else if ("SPUR".equals(suffix)) {
                                        resId = R.layout.hwy_shield_state_ne_spur;
                                    }
                                }

                                alternateHighwayFont = true;
                            }
                            break;
                        }
                        case "NH":
                            if ("BYP".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_nh_byp;
                                rightAffix = null;
                            } else {
                                resId = R.layout.hwy_shield_state_nh;
                            }

                            // Numbers longer than two characters that match
                            // ColumnChecker.exitNumberPattern are split, with group 1 as the main
                            // text and group 2 as the second line on the aux layout.
                            if (routeNumber.length() > 2) {
                                final Matcher nhMatcher = ColumnChecker.exitNumberPattern.matcher(routeNumberInner);
                                if (nhMatcher.matches()) {
                                    routeNumberInner = nhMatcher.group(1);
                                    secondaryText = nhMatcher.group(2);
                                    resId = R.layout.hwy_shield_state_nh_aux;
                                }
                            }
                            break;
                        case "NV":
                            resId = R.layout.hwy_shield_state_nv;
                            break;
                        case "NY":
                            resId = R.layout.hwy_shield_state_ny;
                            break;
                        case "OH":
                            resId = R.layout.hwy_shield_state_oh;
                            break;
                        case "OK": {
                            // When ColumnChecker.numberLetterPattern matches, group 2 is drawn at
                            // 70% size inside the full number.
                            final Matcher okMatcher = ColumnChecker.numberLetterPattern.matcher(routeNumberInner);
                            if (okMatcher.matches()) {
                                routeNumberInner = MapUtils.highlightText(routeNumberInner, okMatcher.group(2), new RelativeSizeSpan(0.7f));
                            }
                            resId = R.layout.hwy_shield_state_ok;
                            break;
                        }
                        case "OR":
                            resId = R.layout.hwy_shield_state_or;
                            break;
                        case "NJ":
                            resId = R.layout.hwy_shield_state_nj;
                            break;
                        case "NM":
                            resId = R.layout.hwy_shield_state_nm;
                            break;
                        case "PA":
                            if ("TPKE".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_pa_tpke;
                                rightAffix = null;
                            } else {
                                resId = R.layout.hwy_shield_state_pa;
                            }
                            break;
                        case "RI":
                            resId = R.layout.hwy_shield_state_ri;
                            break;
                        case "SC":
                            resId = R.layout.hwy_shield_state_sc;
                            break;
                        case "SD":
                            resId = R.layout.hwy_shield_state_sd;
                            break;
                        case "TN":
                            resId = R.layout.hwy_shield_state_tn;
                            break;
                        case "TX":
                            resId = R.layout.hwy_shield_state_tx;
                            // Toll roads with these route numbers get one of two dedicated toll
                            // layouts, which show the toll marking themselves. Other toll roads
                            // keep the plain state layout and the TOLL affix.
                            if ("TOLL".equals(rightRouteNumberText)) {
                                // routeNumber must not be null here, since switching on a null
                                // String throws.
                                switch (routeNumber) {
                                    case "1":
                                    case "45":
                                    case "49":
                                    case "99":
                                    case "130":
                                    case "255":
                                    case "550":
                                        resId = R.layout.hwy_shield_state_tx_toll_cttp;
                                        rightAffix = null;
                                        break;
                                    case "71":
                                    case "183A":
                                    case "290":
                                        resId = R.layout.hwy_shield_state_tx_toll_ctrma;
                                        rightAffix = null;
                                        break;
                                    default:
                                        // NOP
                                        break;
                                }
                            } else if ("LOOP".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_tx_loop;
                                rightAffix = null;
                            } else if ("SPUR".equals(rightRouteNumberText)) {
                                resId = R.layout.hwy_shield_state_tx_spur;
                                rightAffix = null;
                            } else {
                                // A number starting with "P" followed by digits is a park road;
                                // the "P" is removed from the shown text. For example, "P12" shows
                                // as 12.
                                if (routeNumber.matches("^P\\d+\\D?$")) {
                                    routeNumberInner = routeNumber.replaceFirst("^P", "");
                                    resId = R.layout.hwy_shield_state_tx_park_road;
                                } else if (routeNumber.matches("^\\d+-LOOP$")) {
                                    // "5-LOOP" shows as 5 on the loop layout; "-BELTWAY" numbers
                                    // are handled the same way on the beltway layout.
                                    routeNumberInner = routeNumber.replace("-LOOP", "");
                                    resId = R.layout.hwy_shield_state_tx_loop;
                                } else if (routeNumber.matches("^\\d+-BELTWAY$")) {
                                    routeNumberInner = routeNumber.replace("-BELTWAY", "");
                                    resId = R.layout.hwy_shield_state_tx_beltway;
                                } else if ("NASA RD 1".equals(routeNumberInner)) {
                                    // The two named roads that were switched to state class at the
                                    // top get layouts of their own.
                                    resId = R.layout.hwy_shield_state_tx_nasa_rd_1;
                                } else if ("RANCH ROAD 1".equals(routeNumberInner)) {
                                    resId = R.layout.hwy_shield_state_tx_ranch_rd_1;
                                } else {
                                    // For the two ColumnChecker patterns, group 1 is shown after
                                    // two leading spaces on its own layout. If the matcher fails,
                                    // the plain state layout is kept.
                                    if (routeNumber.matches(ColumnChecker.txRoutePattern.pattern())) {
                                        final Matcher rMatcher = ColumnChecker.txRoutePattern.matcher(routeNumberInner);
                                        if (rMatcher.matches()) {
                                            routeNumberInner = String.format("  %s", rMatcher.group(1));
                                            resId = R.layout.hwy_shield_state_tx_r;
                                        }
                                    } else if (routeNumber.matches(ColumnChecker.farmToMarketPattern.pattern())) {
                                        final Matcher fmMatcher = ColumnChecker.farmToMarketPattern.matcher(routeNumberInner);
                                        if (fmMatcher.matches()) {
                                            routeNumberInner = String.format("  %s", fmMatcher.group(1));
                                            resId = R.layout.hwy_shield_state_tx_fm;
                                        }
                                    }
                                }
                            }
                            break;
                        case "UT":
                            resId = R.layout.hwy_shield_state_ut;
                            break;
                        case "VA":
                            resId = R.layout.hwy_shield_state_va;
                            break;
                        case "VT":
                            // These route numbers use the town layout, and every other Vermont
                            // number uses the normal one.
                            switch (routeNumber) {
                                case "23":
                                case "35":
                                case "53":
                                case "8A":
                                case "121":
                                case "139":
                                case "143":
                                case "144":
                                case "153":
                                case "215":
                                case "225":
                                case "235":
                                case "315":
                                case "F5":
                                case "127":
                                    resId = R.layout.hwy_shield_state_vt_town;
                                    break;
                                default:
                                    resId = R.layout.hwy_shield_state_vt;
                                    break;
                            }

                            // "F5" is shown as "F-5" with the 5 drawn at 70% size.
                            if ("F5".equals(routeNumberInner)) {
                                routeNumberInner = MapUtils.highlightText("F-5", "5", new RelativeSizeSpan(0.7f));
                            } else if (routeNumber.length() > 2) {
                                // Longer numbers that match ColumnChecker.numberSuffixPattern have
                                // group 2 drawn at 70% size.
                                final Matcher vtMatcher = ColumnChecker.numberSuffixPattern.matcher(routeNumberInner);
                                if (vtMatcher.matches()) {
                                    routeNumberInner = MapUtils.highlightText(routeNumberInner, vtMatcher.group(2), new RelativeSizeSpan(0.7f));
                                }
                            }
                            break;
                        case "WA":
                            resId = R.layout.hwy_shield_state_wa;
                            break;
                        case "WI":
                            resId = R.layout.hwy_shield_state_wi;
                            break;
                        case "WV":
                            resId = R.layout.hwy_shield_state_wv;
                            break;
                        case "WY":
                            resId = R.layout.hwy_shield_state_wy;

                            // "12 BYP" becomes 12 in the shield. BYP goes into the left affix if
                            // that is empty, otherwise into the right affix if that is empty; if
                            // both are taken it is dropped.
                            if (routeNumber.matches("\\d+ BYP")) {
                                if (TextUtils.isEmpty(leftRouteNumberText)) {
                                    leftAffix = "BYP";
                                } else if (TextUtils.isEmpty(rightRouteNumberText)) {
                                    rightAffix = "BYP";
                                }

                                routeNumberInner = routeNumber.split(" ")[0];
                            }
                            break;
                        default:
                            resId = 0;
                    }
                    break;
                case 3:
                    // Exit shields are padded with non-breaking spaces and have no aux slots, so
                    // annotationResId is 0 and the affix code below is skipped.
                    routeNumberInner = String.format("\u00A0%s\u00A0", routeNumberInner);
                    resId = R.layout.hwy_shield_exit;
                    annotationResId = 0;
                    break;
                case 4:
                    annotationResId = R.id.hwy_shield_aux;
                    switch (stateCode) {
                        case "WI":
                            resId = R.layout.hwy_shield_county_wi;
                            break;
                        case "WV":
                            // A number such as "12/3" uses the dual layout, with the slash turned
                            // into a line break to give two lines.
                            if (routeNumber.matches("\\d+/\\d+")) {
                                resId = R.layout.hwy_shield_county_wv_dual;
                                routeNumberInner = routeNumber.replace("/", "\n");
                            } else {
                                resId = R.layout.hwy_shield_county_wv;
                            }
                            break;
                        default:
                            resId = R.layout.hwy_shield_county;
                            break;
                    }
                    break;
                // An unknown class sets resId to 0, so the text is highlighted instead of shown as
                // a shield.
                default:
                    annotationResId = R.id.hwy_shield_aux;
                    resId = 0;
                    break;
            }

            // Shortened forms are expanded for display. This runs after the layout choice, so only
            // affixes still present are changed. For example, a remaining BYP is shown as BY-P.
            if ("BR".equals(rightAffix)) {
                rightAffix = "BUS";
            } else if ("BYP".equals(rightAffix)) {
                rightAffix = "BY-P";
            }

            // The first free aux slot receives the right affix
            if (TextUtils.isEmpty(leftAffix)) {
                // For example, left "ALT" and right "BR" put ALT in the first slot and BUS in the
                // second; an empty left moves BUS to the first slot.
                leftAffix = rightAffix;
            } else {
                secondAffix = rightAffix;
            }

            // resId 0 means no layout applies, and control goes to the highlight fallback at the
            // end.
            if (resId != 0) {
                final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (layoutInflater != null) {
                    // A throwaway parent lets inflate use the root's layout attributes without
                    // adding the view to any parent.
                    final LinearLayout parentViewGroup = new LinearLayout(context);
                    final View view = layoutInflater.inflate(
                            resId,
                            parentViewGroup,
                            false);
                    // Exit shields skip this block; every other layout is expected to have the aux
                    // and aux2 views, which are used without null checks.
                    if (annotationResId != 0) {
                        if (leftAffix != null && !TextUtils.isEmpty(leftAffix)) {
                            final TextView leftAffixTextView =
                                    view.findViewById(R.id.hwy_shield_aux_text);
                            // The affix is looked up lowercased in TextToSpeechService's
                            // abbreviations. A non-empty result replaces the affix, and the shown
                            // text is uppercased and padded with non-breaking spaces.
                            final String translated =
                                    TextToSpeechService.lookupAbbreviation(context, leftAffix.toLowerCase());
                            leftAffixTextView.setText(
                                    String.format("\u00A0%s\u00A0",
                                            (!TextUtils.isEmpty(translated) ?
                                                    translated :
                                                    leftAffix).toUpperCase()));
                        } else {
                            // Empty slots are set to GONE so they take no space in the shield.
                            view.findViewById(annotationResId).setVisibility(View.GONE);
                        }

                        if (secondAffix != null && !TextUtils.isEmpty(secondAffix)) {
                            final TextView secondAffixTextView =
                                    view.findViewById(R.id.hwy_shield_aux2_text);
                            final String translated =
                                    TextToSpeechService.lookupAbbreviation(context, secondAffix.toLowerCase());
                            secondAffixTextView.setText(
                                    String.format("\u00A0%s\u00A0",
                                            (!TextUtils.isEmpty(translated) ?
                                                    translated :
                                                    secondAffix).toUpperCase()));
                        } else {
                            view.findViewById(R.id.hwy_shield_aux2).setVisibility(View.GONE);
                        }

                        // The express slot exists only in some layouts, so both of its views are
                        // checked for null.
                        if (expressAffix != null && !TextUtils.isEmpty(expressAffix)) {
                            final TextView expressAffixTextView =
                                    view.findViewById(R.id.hwy_shield_aux3_text);
                            if (expressAffixTextView != null) {
                                final String translated =
                                        TextToSpeechService.lookupAbbreviation(context, expressAffix.toLowerCase());
                                expressAffixTextView.setText(
                                        (!TextUtils.isEmpty(translated) ?
                                                translated :
                                                expressAffix).toUpperCase());
                            }
                        } else {
                            final View aux3 = view.findViewById(R.id.hwy_shield_aux3);
                            if (aux3 != null) {
                                aux3.setVisibility(View.GONE);
                            }
                        }
                    }

                    final TextView textView =
                            view.findViewById(R.id.hwy_shield_text);
                    // The alternate font is set before the text, so the first measurement uses the
                    // narrower font.
                    if (alternateHighwayFont) {
                        textView.setTypeface(
                                ResourcesCompat.getFont(context, R.font.hwygnrrw));
                    }

                    // Set as a CharSequence, so 70% size spans made above stay in effect.
                    textView.setText(routeNumberInner);

                    // An optional second TextView draws the same text as a 10 px stroke outline,
                    // with the same font so the outline lines up.
                    final TextView textViewStroke =
                            view.findViewById(R.id.hwy_shield_text_outline);
                    if (textViewStroke != null) {
                        textViewStroke.getPaint().setStrokeWidth(10f);
                        textViewStroke.getPaint().setStyle(Paint.Style.STROKE);
                        if (alternateHighwayFont) {
                            textViewStroke.setTypeface(
                                    ResourcesCompat.getFont(context, R.font.hwygnrrw));
                        }
                        textViewStroke.setText(routeNumberInner);
                    }

                    // Only the New Hampshire aux layout fills the second line, and it always uses
                    // the alternate font.
                    if (!TextUtils.isEmpty(secondaryText)) {
                        final TextView text2View = view.findViewById(R.id.hwy_shield_text2);
                        text2View.setTypeface(
                                ResourcesCompat.getFont(context, R.font.hwygnrrw));
                        text2View.setText(secondaryText);
                    }

                    // IconGenerator measures the view and renders it to a bitmap. The transparent
                    // background leaves only the shield's own shape.
                    final IconGenerator iconGenerator = new IconGenerator(context);
                    iconGenerator.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    iconGenerator.setContentView(view);
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(
                            context.getResources(),
                            iconGenerator.makeIcon());
                    // Target density sets the drawable's intrinsic size as the bitmap size scaled
                    // by target density over bitmap density. For example, a 300 px bitmap at 480
                    // dpi measures 150 px with DENSITY_HIGH and 100 px with DENSITY_DEFAULT.
                    bitmapDrawable.setTargetDensity(includeShieldSpans ? DisplayMetrics.DENSITY_HIGH : DisplayMetrics.DENSITY_DEFAULT);

                    // A desired height keeps the aspect ratio. For example, an intrinsic size of
                    // 100 × 50 with a desired height of 40 gives bounds of 80 × 40.
                    if (desiredHeightPx != null) {
                        final int desiredWidthPx = Math.round(((float) bitmapDrawable.getIntrinsicWidth() / (float) bitmapDrawable.getIntrinsicHeight()) * desiredHeightPx);
                        bitmapDrawable.setBounds(0, 0, desiredWidthPx, desiredHeightPx);
                    } else {
                        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
                    }

                    final SpannableString shieldTextSpannable = new SpannableString(text);
                    // Searches for the first occurrence not already covered by an ImageSpan, so
                    // when several names are turned into shields one after another, each claims a
                    // separate occurrence.
                    int index = TextUtils.indexOf(shieldTextSpannable, shieldText);
                    if (index != -1) {
                        int lastMatchedIndex;
                        while (index != -1) {
                            lastMatchedIndex = index + shieldText.length();
                            final ImageSpan[] spans = shieldTextSpannable.getSpans(index, lastMatchedIndex, ImageSpan.class);
                            if (spans != null && spans.length != 0) {
                                // The next search starts one character past the end of this
                                // occurrence, so occurrences that touch or overlap it are skipped.
                                index = TextUtils.indexOf(shieldTextSpannable, shieldText, lastMatchedIndex + 1);
                            } else {
                                // One shield span covers the whole occurrence, which is then drawn
                                // as the image instead of its characters.
                                shieldTextSpannable.setSpan(
                                        new CenteredDrawableSpan(bitmapDrawable),
                                        index,
                                        lastMatchedIndex,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            }
                        }

                        // Returned once any occurrence was found, even if all were already covered
                        // and no span was added.
                        return shieldTextSpannable;
                    }
                }
            }
        }

        // Fallback when no shield was drawn: the first uncovered occurrence is highlighted.
        final SpannableString shieldTextSpannable = new SpannableString(text);
        int index = TextUtils.indexOf(shieldTextSpannable, shieldText);
        if (index != -1) {
            int lastMatchedIndex;
            while (index != -1) {
                lastMatchedIndex = index + shieldText.length();
                final ImageSpan[] spans = shieldTextSpannable.getSpans(
                        index,
                        lastMatchedIndex,
                        ImageSpan.class);
                if (spans == null || spans.length == 0) {
                    // The search range is limited to this occurrence, so applyHighlights styles it
                    // and not an earlier copy of the same name.
                    return MapUtils.applyHighlights(
                            shieldTextSpannable,
                            new CharSequence[]{ shieldText },
                            index,
                            lastMatchedIndex,
                            highlightSpans);
                }

                index = TextUtils.indexOf(shieldTextSpannable, shieldText, lastMatchedIndex + 1);
            }
        }

        // Occurrences that are missing or all covered return the input itself, not a copy.
        return text;
    }

    /**
     * With highway shields enabled, turns each highlight text into a shield or a highlight, in
     * order. The first three use the placemark's shield fields 1 to 3 positionally: type, route
     * number, heading as left affix and aux as right affix. Later entries are classified by
     * ColumnChecker patterns. With shields disabled, every text is only highlighted.
     */
    public static CharSequence buildHighlightedShields(
            final Context context,
            final CharSequence text,
            final CharSequence[] highlightTexts,
            final Placemark placemark,
            final boolean includeShieldSpans,
            final Integer desiredHeightPx,
            final CharacterStyle... highlightSpans) {
        // The setting is read on every call, so a change applies to the next text built.
        if (SettingsPrefs.isShowHighwayShields(context)) {
            SpannableString spannableText = new SpannableString(text);
            // Each pass wraps the result in a new SpannableString, which keeps the shield spans
            // already placed. buildShield then skips those ranges, and names in later passes do
            // not land on earlier shields.
            if (highlightTexts.length > 0) {
                spannableText = new SpannableString(MapUtils.buildShield(
                        context,
                        spannableText,
                        highlightTexts[0].toString().trim(),
                        placemark.hwyShieldType1,
                        placemark.hwyShieldRtNum1,
                        placemark.hwyShieldHeading1,
                        placemark.hwyShieldAux1,
                        placemark.country,
                        placemark.region,
                        includeShieldSpans,
                        desiredHeightPx,
                        highlightSpans));
            }

            // The second and third entries use fields 2 and 3 of the placemark and are only
            // reached when that many names exist.
            if (highlightTexts.length > 1) {
                spannableText = new SpannableString(MapUtils.buildShield(
                        context,
                        spannableText,
                        highlightTexts[1].toString().trim(),
                        placemark.hwyShieldType2,
                        placemark.hwyShieldRtNum2,
                        placemark.hwyShieldHeading2,
                        placemark.hwyShieldAux2,
                        placemark.country,
                        placemark.region,
                        includeShieldSpans,
                        desiredHeightPx,
                        highlightSpans));
            }

            if (highlightTexts.length > 2) {
                spannableText = new SpannableString(MapUtils.buildShield(
                        context,
                        spannableText,
                        highlightTexts[2].toString().trim(),
                        placemark.hwyShieldType3,
                        placemark.hwyShieldRtNum3,
                        placemark.hwyShieldHeading3,
                        placemark.hwyShieldAux3,
                        placemark.country,
                        placemark.region,
                        includeShieldSpans,
                        desiredHeightPx,
                        highlightSpans));
            }

            // Entries from the fourth on are tried against the interstate, US, county and state
            // patterns in that order, then the exit pattern, and each match takes the matching
            // shield class. An entry that matches none is only highlighted.
            if (highlightTexts.length > 3) {
                final CharSequence[] remainingCharSequences = Arrays.copyOfRange(highlightTexts, 3, highlightTexts.length);
                for (final CharSequence remainingCharSequence : remainingCharSequences) {
                    final String remainingCharSequenceText = remainingCharSequence.toString().trim();
                    final Matcher interstateMatcher = ColumnChecker.interstatePattern.matcher(remainingCharSequenceText);
                    if (interstateMatcher.matches()) {
                        // For the interstate pattern, group 1 is the number and group 4 the left
                        // affix. The right affix is group 3, or group 2 when group 3 is empty.
                        spannableText = new SpannableString(MapUtils.buildShield(
                                context,
                                spannableText,
                                remainingCharSequenceText,
                                0,
                                interstateMatcher.group(1),
                                interstateMatcher.group(4),
                                TextUtils.isEmpty(interstateMatcher.group(3)) ? interstateMatcher.group(2) : interstateMatcher.group(3),
                                placemark.country,
                                placemark.region,
                                includeShieldSpans,
                                desiredHeightPx,
                                highlightSpans));
                    } else {
                        // For the US, county and state patterns, group 1 is the number, group 3
                        // the left affix and group 2 the right affix.
                        final Matcher usRouteMatcher = ColumnChecker.usRoutePattern.matcher(remainingCharSequenceText);
                        if (usRouteMatcher.matches()) {
                            spannableText = new SpannableString(MapUtils.buildShield(
                                    context,
                                    spannableText,
                                    remainingCharSequenceText,
                                    1,
                                    usRouteMatcher.group(1),
                                    usRouteMatcher.group(3),
                                    usRouteMatcher.group(2),
                                    placemark.country,
                                    placemark.region,
                                    includeShieldSpans,
                                    desiredHeightPx,
                                    highlightSpans));
                        } else {
                            final Matcher countyMatcher = ColumnChecker.countyRoutePattern.matcher(remainingCharSequenceText);
                            if (countyMatcher.matches()) {
                                spannableText = new SpannableString(MapUtils.buildShield(
                                        context,
                                        spannableText,
                                        remainingCharSequenceText,
                                        4,
                                        countyMatcher.group(1),
                                        countyMatcher.group(3),
                                        countyMatcher.group(2),
                                        placemark.country,
                                        placemark.region,
                                        includeShieldSpans,
                                        desiredHeightPx,
                                        highlightSpans));
                            } else {
                                final Matcher stateMatcher = ColumnChecker.stateRoutePattern.matcher(remainingCharSequenceText);
                                if (stateMatcher.matches()) {
                                    spannableText = new SpannableString(MapUtils.buildShield(
                                            context,
                                            spannableText,
                                            remainingCharSequenceText,
                                            2,
                                            stateMatcher.group(1),
                                            stateMatcher.group(3),
                                            stateMatcher.group(2),
                                            placemark.country,
                                            placemark.region,
                                            includeShieldSpans,
                                            desiredHeightPx,
                                            highlightSpans));
                                } else if (ColumnChecker.exitPattern.matcher(remainingCharSequenceText).matches()) {
                                    // An exit uses the entire entry as its number, with no
                                    // affixes.
                                    spannableText = new SpannableString(MapUtils.buildShield(
                                            context,
                                            spannableText,
                                            remainingCharSequenceText,
                                            3,
                                            remainingCharSequenceText,
                                            null,
                                            null,
                                            placemark.country,
                                            placemark.region,
                                            includeShieldSpans,
                                            desiredHeightPx,
                                            highlightSpans));
                                } else {
                                    // highlightText searches the whole text, so the first
                                    // occurrence is styled even if a shield already covers it.
                                    spannableText = new SpannableString(MapUtils.highlightText(
                                            spannableText,
                                            remainingCharSequenceText,
                                            highlightSpans));
                                }
                            }
                        }
                    }
                }
            }

            return spannableText;
        } else {
            // With shields off, all entries are highlighted in array order.
            return MapUtils.highlightAllText(
                    text,
                    highlightTexts,
                    highlightSpans);
        }
    }

    /**
     * Returns the date field order as a string of 'd', 'M' and 'y', such as "Mdy". If the platform
     * call fails, the order is worked out from the locale's short date pattern, and "Mdy" is the
     * last fallback.
     */
    public static String getDateFormatOrder(final Context context) {
        try {
            // The platform returns the three characters in display order.
            final char[] formatOrder = android.text.format.DateFormat.getDateFormatOrder(context);
            return new String(formatOrder);
        } catch (final IllegalArgumentException ignored) {
            ignored.printStackTrace();
            final java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);

            // Only a SimpleDateFormat exposes a pattern to scan; any other DateFormat gives "Mdy".
            if (dateFormat instanceof SimpleDateFormat) {
                final String pattern = ((SimpleDateFormat) dateFormat).toPattern();
                final char[] result = new char[3];
                int position = 0;
                boolean yearWasSet = false;
                boolean monthWasSet = false;
                boolean dayWasSet = false;

                for (int i = 0; i < pattern.length(); i++) {
                    final char letter = pattern.charAt(i);
                    // Among letters, only d, L, M and y count. Everything else, including the
                    // other pattern letters, is skipped unless it starts quoted text.
                    if (letter != 'd' && letter != 'L' && letter != 'M' && letter != 'y') {
                        if (letter != 'G' && (letter < 'a' || letter > 'z') && (letter < 'A' || letter > 'Z') && letter == '\'') {
                            // Skip quoted text; a doubled quote is a literal quote
                            if (i < pattern.length() - 1 && pattern.charAt(i + 1) == '\'') {
                                i++;
                                continue;
                            }

                            i++;
                            final int quoteEndIndex = pattern.indexOf('\'', i);
                            if (quoteEndIndex != -1) {
                                i = quoteEndIndex + 1;
                            }
                        }
                    } else if (letter == 'd' && !dayWasSet) {
                        // Only the first occurrence of each field counts. For example, "M/d/yy"
                        // gives "Mdy" because the second y is ignored.
                        result[position] = 'd';
                        position++;
                        dayWasSet = true;
                    } else if ((letter == 'L' || letter == 'M') && !monthWasSet) {
                        result[position] = 'M';
                        position++;
                        monthWasSet = true;
                    } else if (letter == 'y' && !yearWasSet) {
                        result[position] = 'y';
                        position++;
                        yearWasSet = true;
                    }
                }

                // Built from the first occurrence of each field in the pattern.
                return new String(result);
            }

            return "Mdy";
        }
    }

    /**
     * Joins the locale's default date pattern and the 24-hour or 12-hour time pattern with "  -
     * ", and returns a new formatter on each call.
     */
    public static DateFormat getDateTimeFormat(final Context context, final boolean includeTimeZone) {
        return new SimpleDateFormat(
                ((SimpleDateFormat) DateFormat.getDateInstance()).toLocalizedPattern() + "  -  " +
                        (android.text.format.DateFormat.is24HourFormat(context) ?
                                context.getString(includeTimeZone ?
                                        R.string.format_time_24_hour_timezone :
                                        R.string.format_time_24_hour) :
                                context.getString(includeTimeZone ?
                                        R.string.format_time_12_hour_timezone :
                                        R.string.format_time_12_hour)),
                Locale.getDefault());
    }

    /**
     * Chooses the styled time pattern from the system 24-hour setting and returns a new formatter
     * on each call.
     */
    public static DateFormat getStyledTimeFormat(final Context context) {
        return new SimpleDateFormat(
                context.getString(android.text.format.DateFormat.is24HourFormat(context) ?
                        R.string.format_time_24_hour_styled :
                        R.string.format_time_12_hour_styled),
                Locale.getDefault());
    }

    /**
     * The scale factor from dp to pixels, for example 3.0 on a screen three times the baseline
     * density.
     */
    public static float getDisplayDensity(final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the trimmed text before the first "/", or the text unchanged when there is no "/"
     * with at least one character on each side. Null gives an empty string.
     */
    public static String getFirstPart(final String nameTokens) {
        if (nameTokens == null) {
            return "";
        }

        // The lazy first group stops at the first slash. For example, "A / B / C" gives "A".
        final Pattern firstNameStemPattern = Pattern.compile("^(.+?)(?:/)(.+)$");
        final Matcher firstNameStemPatternMatcher = firstNameStemPattern.matcher(nameTokens);
        // A text that starts or ends with "/", such as "/x", does not match and is returned as it
        // is.
        if (firstNameStemPatternMatcher.matches()) {
            final String namePart = firstNameStemPatternMatcher.group(1);
            return namePart != null ? namePart.trim() : "";
        } else {
            return nameTokens;
        }
    }

    /**
     * Loads a drawable with a SRC_ATOP color filter, so opaque pixels take the color and
     * transparent ones stay clear. A null color returns a new untinted drawable.
     */
    public static Drawable getTintedDrawable(
            final Context context,
            int id,
            final Integer trafficCongestionColor) {
        return getTintedDrawableWithMode(
                context,
                id,
                trafficCongestionColor,
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Uses the theme's turn-arrow fill color as the color.
     */
    public static Drawable getDefaultTurnDrawable(
            final Context context,
            final Placemark placemark) {
        return getTurnArrowDrawable(context, placemark, ContextCompat.getColor(context, R.color.colorTurnArrowFill));
    }

    /**
     * Chooses the maneuver icon for a placemark type. Start, end, via and road-warning icons keep
     * their own colors. Turn, exit, merge and roundabout arrows are tinted with defaultColor using
     * MULTIPLY, which keeps the arrow's shading. An unknown type returns null.
     */
    public static Drawable getTurnArrowDrawable(
            final Context context,
            final Placemark placemark,
            final Integer defaultColor) {
        switch (placemark.type) {
            case 8:
            case 130000:
            case 130001:
            case 130002:
            case 130003:
            case 130004:
            case 130005:
            case 130006:
            case 130007:
            case 140000:
            case 140001:
            case 140002:
            case 140003:
            case 140004:
            case 140005:
            case 140006:
            case 140007:
                // Start icons cover the plain start type and every directional start type.
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_start, (Integer) null);
            case 9:
            case 90002:
            case 90005:
            case 90008:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_end, (Integer) null);
            case 12:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_via, (Integer) null);
            case 1:
            case 24:
            case 28:
            case 105:
            case 240000:
                // MULTIPLY darkens each pixel by the color, so white parts take the color and dark
                // outlines stay dark.
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_left, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 3:
            case 26:
            case 30:
            case 104:
            case 260000:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_right, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 2:
            case 16:
            case 25:
            case 29:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_slight_left, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 4:
            case 17:
            case 27:
            case 31:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_slight_right, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 90000:
            case 90003:
            case 90006:
            case 90009:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_end_left, (Integer) null);
            case 90001:
            case 90004:
            case 90007:
            case 90010:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_end_right, (Integer) null);
            case 5:
            case 7:
            case 15:
            case 18:
            case 19:
            case 23:
            case 106:
            case 107:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_continue, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 500:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_tunnel, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 501:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_toll, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 6:
            case 36:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_merge_left, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 37:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_merge_right, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 100:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_circle_left, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 101:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_circle_right, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 32:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_exit_left, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 33:
                return getTintedDrawableWithMode(context, R.drawable.vec_turn_arrow_exit_right, defaultColor, PorterDuff.Mode.MULTIPLY);
            case 1000:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_low_height, (Integer) null);
            case 1003:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_rr_xing, (Integer) null);
            case 1004:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_narrow, (Integer) null);
            case 1005:
            case 1007:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_incline, (Integer) null);
            case 1006:
            case 1008:
                return getTintedDrawable(context, R.drawable.vec_turn_arrow_decline, (Integer) null);
            // Callers must handle null for types with no icon.
            default:
                return null;
        }
    }

    /**
     * Loads a drawable, trying it as a compat vector first and then through the Context. A null
     * color returns a new, unfiltered drawable each time. A non-null color returns a mutated
     * drawable with a color filter, kept in drawableCache and shared by every caller that asks for
     * the same resource, color and mode.
     */
    public static Drawable getTintedDrawableWithMode(
            final Context context,
            final int resId,
            final Integer color,
            final PorterDuff.Mode mode) {
        // Untinted results are not cached, so each caller gets its own instance and can change its
        // bounds freely.
        if (color == null) {
            Drawable bitmapDrawable;
            try {
                // VectorDrawableCompat.create returns null for resources that are not vectors,
                // which sends the lookup to context.getDrawable.
                bitmapDrawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
                if (bitmapDrawable != null) {
                    return bitmapDrawable;
                }
            } catch (final Resources.NotFoundException ignored) {
            }

            // getDrawable throws Resources.NotFoundException for an unknown id. Only the vector
            // attempt above catches it.
            bitmapDrawable = context.getDrawable(resId);

            return bitmapDrawable;
        } else {
            // The key joins the resource id, the color as a decimal int and the mode's name. For
            // example, resource R with opaque red and SRC_ATOP gives "R_-65536SRC_ATOP".
            final String key = resId + "_" + color.toString() + mode;
            // A cached drawable is returned as is, including any bounds set on it by earlier
            // callers.
            Drawable drawable = MapUtils.drawableCache.get(key);
            if (drawable == null) {
                try {
                    drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
                } catch (final Resources.NotFoundException ignored) {
                }

                // Falls back to getDrawable when the vector path gave nothing or threw.
                if (drawable == null) {
                    drawable = context.getDrawable(resId);
                }
                if (drawable != null) {
                    // mutate gives the drawable its own state, so the filter does not change other
                    // drawables from the same resource.
                    drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, mode));
                    // Stored only after the filter is applied, so every later hit is already
                    // tinted.
                    MapUtils.drawableCache.put(key, drawable);
                }
            }
            return drawable;
        }
    }

    /**
     * Returns the maximum speed limit setting, negated when metric units are on, or 0 when the
     * speed limit display is off. For example, a setting of 5 gives 5 in imperial and -5 in
     * metric.
     */
    public static int getSignedOffset(Context context) {
        int offset;
        if (SettingsPrefs.isShowSpeedLimit(context)) {
            final boolean metric = SettingsPrefs.isUseMetric(context);
            offset = SettingsPrefs.getMaxSpeedLimit(context);
            // The sign alone carries the unit system, so callers must read a negative value as
            // metric, not as a lower limit.
            if (metric) {
                offset *= -1;
            }
        } else {
            offset = 0;
        }

        return offset;
    }
}
