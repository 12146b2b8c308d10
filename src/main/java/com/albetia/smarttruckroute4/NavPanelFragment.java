/*
 * Draws the turn-by-turn navigation panel over the map: the next instruction with its arrow, lane
 * guidance and distance, and a bottom bar with speed, speed limit, heading, time, distance and ETA
 * to the destination and a via point, odometers, and a slide-out row of nearby places. The host
 * pushes each RouteStep into updateNavState, which compares it with the step last drawn in
 * navState and redraws only what changed. One BroadcastReceiver brings odometer totals,
 * place-query progress and results, satellite data and clock changes from services. Settings are
 * read in onCreate and again in every onResume. Clicks either toggle a display mode here and save
 * it, or go to the host through NavPanelFragmentListener.
 */
package com.albetia.smarttruckroute4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.IntentFactory;
import app.geo.math.GeoMath;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.ui.PoiAdapter;
import app.route.map.MapUtils;
import app.route.map.TimeConstants;
import app.settings.PoiSettingsFragment;
import app.settings.SettingsPrefs;

import com.skyfishjy.library.RippleBackground;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is the click, long-click, place-list and sensor listener for its own views.
 * onCreateView registers this on each control, and onClick routes by view id. Ids it does not
 * handle fall to the default branch and go to the host.
 */
public class NavPanelFragment extends Fragment implements View.OnClickListener,
                                                          PoiAdapter.PoiClickListener,
                                                          View.OnLongClickListener,
                                                          SensorEventListener {


    /**
     * Splits a zero-padded, one-decimal odometer string so the receiver can fade the padding and
     * enlarge the digits that matter. For "000012.3" the groups are "0000", "12" and ".3". For
     * "000000.0" the greedy zeros give back one digit, so the groups are "00000", "0" and ".0".
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("^(0*)(\\d+|0)(\\.\\d)$");
    /**
     * How long a tracked place more than 750 away waits before updateNavState measures its
     * distance again. Places nearer than 750 are measured on every step.
     */
    public static final long REFRESH_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);


    public boolean abbreviateStreets;
    public boolean alwaysShowSpeedLimit;
    /**
     * The large or small speed-limit container, chosen by PREFS_SHOW_SMALL_SPEED_LIMIT.
     * updateNavState shows or hides only this one; the other stays GONE.
     */
    public View activeSpeedLimitView;
    public BottomLayoutListener bottomLayoutListener;
    public View bottomPanel;
    public TextView currentStreetText;
    /**
     * updateNavState does nothing while this is null. clearNavPanel refills it from
     * RouteRepository when a route is stored there.
     */
    public Route currentRoute;
    public boolean compactInstructions;
    public boolean colorSpeedLimits;
    public View dummyView;
    /**
     * True while the instruction image shows the end-of-route arrow instead of the turn arrow.
     * updateNavState uses it to swap the drawable only when the state flips, not on every step.
     */
    public boolean arrowEndShown;
    public ImageView headingImage;
    public TextView headingText;
    public View tripOdometerContainer;
    public TextView tripOdometerText;
    public View stateOdometerContainer;
    public TextView stateOdometerLabel;
    public TextView stateOdometerText;
    public View fullLayout;
    public View instructionOverlay;
    public View instructionView;
    public ImageView instructionImage;
    public TextView instructionText;
    public TextView instructionDistance;
    public ForegroundColorSpan blackColorSpan;
    public ForegroundColorSpan whiteColorSpan;
    public TextView distText;
    public TextView distViaText;
    public TextView etaText;
    public TextView etaViaText;
    public ForegroundColorSpan fadedColorSpan;
    public boolean ttsEnabled;
    public ProgressBar incidentProgress;
    public View incidentProgressContainer;
    public View satelliteToggleContainer;
    public ImageView satelliteToggle;
    public TextView mailText;
    public View mailContainer;
    public View mileMarkerContainer;
    public TextView mileMarkerDecimal;
    public TextView mileMarkerText;
    public View nextContainer;
    public ImageView nextImage;
    public TextView nextText;
    public View nearbyPoisContainer;
    public RippleBackground poiRipple;
    public ImageView poiGripper;
    public RecyclerView nearbyPoisList;
    public View zoomContainer;
    public View zoomView;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public TextView timeText;
    public TextView timeViaText;
    public CardView laneAssistCard;
    /**
     * Six lane slots, filled from the left by updateLaneAssist. A step that reports more lanes
     * than there are slots gets no lane guidance at all.
     */
    public ImageView[] laneImages;
    public NavPanelFragmentListener listener;
    public long lastReportClickTime = 0L; //used to prevent multiple concurrent reports
    public TextView messageText;
    public View messageContainer;
    public View reportIncidentContainer;
    public ImageView reportIncidentIcon;
    public View rerouteNowContainer;
    public ImageView rerouteNowButton;
    /**
     * Distance to the next instruction below which the lane card may show. It is 2000 in metric
     * mode and TimeConstants.RADIUS_ONE_MILE otherwise, and is compared with RouteStep.distToNext.
     */
    public double laneAssistDistance;
    public boolean useMetric;
    /**
     * The step last drawn by updateNavState. Each block there compares the new step with this one
     * to skip views that did not change. Null, as set by clearNavPanel, makes every block redraw.
     */
    public RouteStep navState;
    /**
     * Shown in place of a value that is unknown: speed or heading of -1, or a speed limit when
     * neither a posted nor a user limit exists.
     */
    public String noValueLabel;
    public TextView speedText;
    public TextView speedText2;
    public boolean showTimezone;
    public boolean showLocalTimezone;
    public boolean showCurrentTarget;
    public boolean useRawStreetNames;
    public boolean showStateOdometer;
    public boolean showBothOdometers;
    public View removeDestContainer;
    public View removeViaContainer;
    public RemoveViaLayoutListener removeViaLayoutListener;
    public RemoveDestLayoutListener removeDestLayoutListener;
    /**
     * Width of the remove-via card plus its left and right margins, measured by
     * RemoveViaLayoutListener on every layout pass.
     */
    public int removeViaWidth;
    /**
     * Width of the remove-destination card plus its horizontal margins, measured by
     * RemoveDestLayoutListener on every layout pass.
     */
    public int removeDestWidth;
    /**
     * Height of the bottom panel in pixels, set by BottomLayoutListener. It stays 0 until the
     * first layout, and the remove-card listeners report it only once it is non-zero.
     */
    public int panelHeight;
    public boolean speedWarningOn;
    /**
     * How far over the posted limit, in the displayed unit, a speed still gets the milder warning:
     * orange background, black text, no speech. A speed at or beyond limit plus tolerance gets red
     * and may be spoken.
     */
    public int speedTolerance;
    /**
     * The user's own maximum speed in the displayed unit. A value of 0 or less turns off every
     * user-limit check in buildSpeedTexts and pickSpeedBackground.
     */
    public int userSpeedLimit;
    /**
     * elapsedRealtime of the last spoken over-speed warning. Resetting it to 0 lets the next
     * over-limit step speak at once.
     */
    public long lastSpeedWarningTime;
    /**
     * Minimum gap between spoken over-speed warnings, converted from the interval setting in
     * seconds; for example, 45 becomes 45000.
     */
    public long speechIntervalMillis;
    public ImageView muteSpeedLimitButton;
    public ImageView muteSmallSpeedLimitButton;
    public View speedLimitContainer;
    public TextView speedLimitText;
    public View smallSpeedLimitContainer;
    public TextView smallSpeedLimitText;
    /**
     * Arrow color setting passed to MapUtils.getTurnArrowDrawable for both the instruction image
     * and the next-turn image.
     */
    public int turnIconStyle;
    public TextView sysInfoText;
    public TextView satInfoText;
    public PoiAdapter poiAdapter;
    public View viaContainer;
    /**
     * A single Date that formatEta reuses, moving it to the arrival instant before each format.
     */
    public Date now;
    public boolean useDarkText;
    /**
     * Each status-line builder in navReceiver receives this OR-ed with useDarkText.
     * setSatelliteView changes it.
     */
    public boolean satelliteMode;
    /**
     * Set when the weigh station warning or survey participation is on. It adds category 9710 to
     * the place query in updateNavState. That is the only type navReceiver stores in poiBundles.
     */
    public boolean showTruckStopPois;
    public boolean warnTruckStopsNearby;
    public boolean warnGasStationsNearby;
    public boolean warnCatScalesNearby;
    public boolean warnTruckParkingNearby;
    public boolean warnRestAreasNearby;
    public boolean warnTruckWashesNearby;
    public boolean warnSpeedCamerasNearby;
    public boolean warnVerifiedTruckLotsNearby;
    public boolean warnRedLightCamerasNearby;
    public boolean warnBorderCrossing;
    public ImageView removeViaButton;
    /**
     * A shared 1.33x size span that enlarges the key part of most panel texts: numbers, names and
     * odometer digits.
     */
    public RelativeSizeSpan sizeSpan;
    public StyleSpan boldSpan;
    public ForegroundColorSpan userLimitColorSpan;
    public View volumeContainer;
    public ImageView volumeIcon;
    /**
     * The last trip odometer string drawn. A new total is formatted and compared with it so that
     * unchanged totals skip the span work.
     */
    public String lastTripDistance;
    /**
     * The last state odometer string drawn, compared the same way as lastTripDistance.
     */
    public String lastDistanceText;
    /**
     * The last state name shown on the odometer label. It is also the "old" name used when
     * announcing a border crossing.
     */
    public String lastStateOdometer;
    /**
     * The last country code seen. A change from a non-null value triggers the country-crossing
     * announcement.
     */
    public String lastCountry;
    public SensorManager sensorManager;
    /**
     * The linear acceleration sensor, or null when the device has none. onResume registers for it
     * only when PREFS_RECORD_ACCELEROMETER is set, and onPause always unregisters.
     */
    public Sensor accelerometer;


    /**
     * {@link SparseArray} of {@link TeltaVex} {@link Bundle}'s that are currently near routeLine
     */
    public final SparseArray<Bundle> poiBundles = new SparseArray<>();

    /**
     * Bound to the main looper, so the delayed runnables below touch views on the UI thread. It
     * carries only the message and place-list auto-hide callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by showMessage after each message. It hides the card and clears the stacked text, so
     * the next message starts fresh instead of being appended.
     */
    public final Runnable hideMessageRunnable = new Runnable() {

        @Override
        public void run() {
            // The delayed run can fire after the activity has finished, so it returns without
            // touching views then.
            if (MapUtils.isActivityFinished(getActivity())) return;
            if (messageContainer != null) {
                messageContainer.setVisibility(View.GONE);
                messageText.setText(null);
            }
        }

    };

    /**
     * Posted 30000 ms after the place list is revealed. It slides the list away and keeps the
     * gripper rippling while places remain, so a later tap can reopen it.
     */
    public final Runnable hidePoisRunnable = new Runnable() {

        @Override
        public void run() {
            if (MapUtils.isActivityFinished(getActivity())) return;
            if (nearbyPoisList != null) {
                hideSlide(nearbyPoisList, poiGripper, nearbyPoisContainer);
                if (poiAdapter.getItemCount() > 0) {
                    poiRipple.startRippleAnimation();
                } else {
                    poiRipple.stopRippleAnimation();
                }
            } else {
                poiRipple.stopRippleAnimation();
            }
        }

    };

    /**
     * Receives clock changes, odometer totals, place-query progress and results, and GPS events.
     * It is registered both with the context and with LocalBroadcastManager in onCreateView, and
     * removed from both in onDestroyView.
     */
    public final BroadcastReceiver navReceiver = new BroadcastReceiver() {

        // Kept between broadcasts because satellite-status and location events arrive separately,
        // but the info line needs the fix count and the last location together.
        private Location lastLocation;
        private int satsFix;
        private int satsSignal;


        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) return;

            final String action = intent.getAction();
            // A broadcast without an action cannot match any case, so it is dropped early.
            if (action == null) return;

            switch (action) {
                // This tick arrives once a minute. Each ETA is the current clock plus the
                // remaining minutes, so it must be redrawn even when no new step arrives.
                case Intent.ACTION_TIME_TICK: {
                    // update timed text views
                    if (navState != null) {
                        etaText.setText(formatEta(navState.timeToDest, navState.prevPlacemark));
                        etaViaText.setText(formatEta(navState.timeToNextVia, navState.viaPlacemark));
                    }
                    break;
                }
                // A manual clock or time zone change shifts the arrival clock time too, so both
                // ETAs are rebuilt the same way.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED: {
                    // update timed text views
                    if (navState != null) {
                        etaText.setText(formatEta(navState.timeToDest, navState.prevPlacemark));
                        etaViaText.setText(formatEta(navState.timeToNextVia, navState.viaPlacemark));
                    }
                    break;
                }
                // One message per odometer total. Region and country both equal to "_TRIP" mark
                // the trip odometer; real names mark the odometer of the current state.
                case "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service": {
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_dist_sum")) {
                        double resp = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_dist_sum", 0);
                        final String text;
                        // "%08.1f" zero-pads to eight characters with one decimal. A sum of 20000
                        // gives "000020.0" in metric (divided by 1000), or "000012.4" in miles
                        // (times 0.000621371, so 12.427 rounded).
                        if (useMetric) {
                            text = String.format(Locale.US, "%08.1f", (resp / 1000));
                        } else {
                            text = String.format(Locale.US, "%08.1f", (resp * 0.000621371));
                        }
                        final String region = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_region");
                        final String country = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_country");
                        if ("_TRIP".equals(region) &&
                            "_TRIP".equals(country)) {
                            // The trip text is redrawn only when the formatted string changes, so
                            // moves of less than a tenth cost nothing.
                            if (TextUtils.isEmpty(lastTripDistance) || !lastTripDistance.equals(text)) {
                                lastTripDistance = text;
                                final Matcher matcher = NUMBER_PATTERN.matcher(text);
                                // A total too wide for the padding still matches, with an empty
                                // zero group. A string that does not match, such as a negative
                                // total, is shown whole at the larger size.
                                if (matcher.matches()) {
                                    final String smallText = matcher.group(1);
                                    final String largeText = matcher.group(2);
                                    final String smallerText = matcher.group(3);
                                    final CharSequence small;
                                    if (!TextUtils.isEmpty(smallText)) {
                                        // The padding zeros get both the size and the faded color.
                                        // The significant digits get only the size, and the tenth
                                        // is appended unstyled.
                                        small = MapUtils.highlightText(smallText, smallText, sizeSpan, fadedColorSpan);
                                    } else {
                                        small = "";
                                    }
                                    final CharSequence large = MapUtils.highlightText(largeText, largeText, sizeSpan);
                                    tripOdometerText.setText(TextUtils.concat(small, large, smallerText));
                                } else {
                                    tripOdometerText.setText(MapUtils.highlightText(lastTripDistance, lastTripDistance, sizeSpan));
                                }
                            }
                        } else {
                            // The names are copied into locals because the nav state may replace
                            // them below, while the reported values must stay intact.
                            String stateOdo = region;
                            String countryCode = country;
                            if (TextUtils.isEmpty(lastDistanceText) || !lastDistanceText.equals(text)) {
                                lastDistanceText = text;
                                final Matcher matcher = NUMBER_PATTERN.matcher(text);
                                if (matcher.matches()) {
                                    final String smallText = matcher.group(1);
                                    final String largeText = matcher.group(2);
                                    final String smallerText = matcher.group(3);
                                    final CharSequence small;
                                    if (!TextUtils.isEmpty(smallText)) {
                                        small = MapUtils.highlightText(smallText, smallText, sizeSpan, fadedColorSpan);
                                    } else {
                                        small = "";
                                    }
                                    final CharSequence large = MapUtils.highlightText(largeText, largeText, sizeSpan);
                                    stateOdometerText.setText(TextUtils.concat(small, large, smallerText));
                                } else {
                                    stateOdometerText.setText(MapUtils.highlightText(lastDistanceText, lastDistanceText, sizeSpan));
                                }
                            }
                            // use the nav state's names when they are fresh or the reported ones are unknown
                            if (navState != null) {
                                final long currentTime = SystemClock.elapsedRealtime();
                                // Example: a step stamped 4 s ago and 80 from its previous
                                // placemark wins over the reported names. A step stamped 12 s ago
                                // wins only when a reported name is "???". Either way, both
                                // exitName and roadName must be non-empty.
                                if ((((currentTime - navState.timestamp) < 10000) && (navState.distToPrev <= 150)) ||
                                    "???".equals(stateOdo) ||
                                    "???".equals(countryCode)) {
                                    if (!TextUtils.isEmpty(navState.exitName) && !TextUtils.isEmpty(navState.roadName)) {
                                        stateOdo = navState.exitName;
                                        countryCode = navState.roadName;
                                    }
                                }
                            }
                            // A change counts only when a previous name existed. The first report
                            // after start therefore sets the label without announcing a crossing.
                            // oldStateOdometer stays null when the state name did not change in
                            // this message.
                            String oldStateOdometer = null;
                            boolean stateChanged = false;
                            if (TextUtils.isEmpty(lastStateOdometer) || !lastStateOdometer.equals(stateOdo)) {
                                oldStateOdometer = lastStateOdometer;
                                stateChanged = oldStateOdometer != null;
                                lastStateOdometer = stateOdo;
                                stateOdometerLabel.setText(activity.getString(R.string.label_odo_state, stateOdo));
                            }
                            String oldCountry = null;
                            boolean countryChanged = false;
                            if (TextUtils.isEmpty(lastCountry) || !lastCountry.equals(countryCode)) {
                                oldCountry = lastCountry;
                                countryChanged = oldCountry != null;
                                lastCountry = countryCode;
                            }
                            // A country change takes precedence over a state change. When the
                            // state name did not change in this message, the text names only the
                            // old country. Otherwise it names the old state and country. Any null
                            // entry from toSpokenNames falls back to the raw name.
                            if (warnBorderCrossing) {
                                if (countryChanged) {
                                    final String warningText;
                                    final String[] nw = TextToSpeechService.toSpokenNames(lastStateOdometer, lastCountry);
                                    if (oldStateOdometer == null) {
                                        final String[] old = TextToSpeechService.toSpokenNames(oldCountry, null);
                                        warningText = activity.getString(R.string.warning_leaving_and_entering_new2,
                                                                         old[0] == null ? oldCountry : old[0],
                                                                         nw[0] == null ? lastStateOdometer : nw[0],
                                                                         nw[1] == null ? lastCountry : nw[1]);
                                    } else {
                                        final String[] old = TextToSpeechService.toSpokenNames(oldStateOdometer, oldCountry);
                                        warningText = activity.getString(R.string.warning_leaving2_and_entering_new2,
                                                                         old[0] == null ? oldStateOdometer : old[0],
                                                                         old[1] == null ? oldCountry : old[1],
                                                                         nw[0] == null ? lastStateOdometer : nw[0],
                                                                         nw[1] == null ? lastCountry : nw[1]);
                                    }
                                    // QUEUE_ADD lets the warning wait behind speech already
                                    // playing. The same text also shows as an 8000 ms panel
                                    // message.
                                    TextToSpeechService.speak(context, warningText, TextToSpeech.QUEUE_ADD);
                                    showMessage(warningText, 8000);
                                } else if (stateChanged) {
                                    final String warningText;
                                    final String[] nw = TextToSpeechService.toSpokenNames(lastStateOdometer, null);
                                    final String[] old = TextToSpeechService.toSpokenNames(oldStateOdometer, null);
                                    warningText = activity.getString(R.string.warning_leaving_and_entering_new,
                                                                     old[0] == null ? oldStateOdometer : old[0],
                                                                     nw[0] == null ? lastStateOdometer : nw[0]);
                                    TextToSpeechService.speak(context, warningText, TextToSpeech.QUEUE_ADD);
                                    showMessage(warningText, 8000);
                                }
                            }
                        }
                    }
                    break;
                }
                // Messages from the place-query service carry one of four extras, tested in this
                // order: category progress, corridor start, corridor done, and places found on the
                // route.
                case "com.albetia.smartbusroute4.services.broadcast.pois_intent_service": {
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update")) {
                        final int catId = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update", 0);
                        // The -2 default and the range test clear the status line when the
                        // category id is 0, progress is missing or negative, or progress has
                        // reached 100. Only values 0 to 99 show text.
                        final int progress = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress", -2);
                        final CharSequence text;
                        if ((catId == 0) || (progress < 0) || (progress >= 100)) {
                            text = null;
                        } else {
                            text = MapUtils.buildPoiUpdateText(activity, catId, progress, useDarkText || satelliteMode);
                        }
                        sysInfoText.setText(text);
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
                        sysInfoText.setText(MapUtils.buildUpdatingCorridorText(activity, useDarkText || satelliteMode));
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor")) {
                        // The corridor result clears the status text that corridor start put up.
                        sysInfoText.setText(null);
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route")) {
                        final ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route");
                        if (bundles != null) {
                            for (Bundle bundle : bundles) {
                                final int type = bundle.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type", -1);
                                // Only results of type 9710 are tracked for proximity here. Every
                                // other type in the list is ignored.
                                if (9710 == type) {
                                    final TeltaVex place = bundle.getParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                                    if (place == null) continue;
                                    try {
                                        // Place ids are numeric strings used as SparseArray keys.
                                        // An id that does not parse is logged and skipped, and the
                                        // loop continues with the next bundle.
                                        final int id = Integer.parseInt(place.id);
                                        if (poiBundles.get(id) == null) { //don't overwrite bundle if it's already in the list
                                            // The new bundle copies only the place, type, heading
                                            // and chain id. With no distance or last-checked value
                                            // yet, updateNavState measures it on the next step.
                                            final Bundle newBundle = new Bundle();
                                            newBundle.putParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex", place);
                                            newBundle.putInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type", 9710);
                                            newBundle.putFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading", bundle.getFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading", -1F));
                                            newBundle.putInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_chain_id", bundle.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_chain_id", -1));
                                            poiBundles.put(id, newBundle);
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case "com.albetia.smartbusroute4.services.broadcast.location_update_service": {
                    // The -1 default matches neither event code, so a message without an event
                    // does nothing.
                    final int event = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", -1);
                    switch (event) {
                        case 21: {
                            // satellite status update
                            satsFix = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", 0);
                            satsSignal = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", 0);
                            satInfoText.setText(MapUtils.buildSatelliteInfo(activity, satsFix, lastLocation, useDarkText || satelliteMode));
                            // LinkMovementMethod makes any links in the built info text respond to
                            // taps.
                            satInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                            break;
                        }
                        case 18: {
                            // location update
                            lastLocation = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_location");
                            // A fix with neither accuracy nor altitude is stored for later
                            // satellite updates but leaves the current info line as it is.
                            if ((lastLocation != null) && (lastLocation.hasAccuracy() || lastLocation.hasAltitude())) {
                                satInfoText.setText(MapUtils.buildSatelliteInfo(activity, satsFix, lastLocation, useDarkText || satelliteMode));
                                satInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }

    };


    /**
     * Hides the card and empties every lane slot. updateLaneAssist calls this first, so a step
     * with fewer lanes does not leave images from an earlier one.
     */
    public final void clearLaneAssist() {
        laneAssistCard.setVisibility(View.GONE);
        for (ImageView imageView : laneImages) {
            imageView.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Acts only when the container is not already visible, so repeated calls do not restart the
     * animation. It slides the second view back to translation 0 and fades the first in over 500
     * ms. Callers pass the list as container and its outer holder as the sliding view.
     */
    public static void revealView(final View container, final View sliding) {
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
            sliding.animate()
                    .setDuration(500)
                    .translationX(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityEndListener(container, View.VISIBLE));
            container.animate()
                    .setDuration(500)
                    .alpha(1F)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Slides the third view right by its width minus the handle's width, so only the handle stays
     * on screen; for example, widths 600 and 48 give a translation of 552. It fades the container
     * out and sets it INVISIBLE, not GONE, when the slide ends, so the layout keeps its space.
     */
    public static void hideSlide(final View container, final View handle, final View sliding) {
        if (container.getVisibility() == View.VISIBLE) {
            sliding
                    .animate()
                    .setDuration(500)
                    .translationX(sliding.getWidth() - handle.getWidth())
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityEndListener(container, View.INVISIBLE));
            container
                    .animate()
                    .setDuration(500)
                    .alpha(0F)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Applies the final visibility only when the animation ends, so a view stays drawn while it
     * fades or slides. The target reference is dropped afterwards, and each animation gets its own
     * new listener.
     */
    public static class VisibilityEndListener extends AnimatorListenerAdapter {

        public View target;
        public final int endVisibility;

        public VisibilityEndListener(final View container, int endState) {
            target = container;
            endVisibility = endState;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            target.setVisibility(endVisibility);
            target = null;
        }

    }

    /**
     * Only stores the flag and swaps the toggle icon. A tap on the toggle is passed to the host
     * through the default branch of onClick.
     */
    public void setSatelliteView(boolean enabled) {
        satelliteMode = enabled;
        if (satelliteMode) {
            satelliteToggle.setImageResource(R.mipmap.ic_map_default);
        } else {
            satelliteToggle.setImageResource(R.mipmap.ic_map_sat);
        }
    }

    /**
     * Stores the mode in Application.deviceRegistered, which onResume passes back here on API 26
     * and up. Sizes come from dummyView, messageText and nextText, so compact and full modes
     * follow those views' dimensions.
     */
    public void setCompactMode(boolean compact) {
        Application.deviceRegistered = compact;
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dummyView.getLayoutParams();
        if (compact) {
            fullLayout.setVisibility(View.GONE);
            instructionOverlay.setVisibility(View.GONE);
            // Compact text is the message size divided by 1.75, on one line; a 42 px message size
            // gives 24 px. The image becomes a square as wide as dummyView, with dummyView's start
            // margin on both sides of the text.
            instructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageText.getTextSize() / 1.75f);
            instructionText.setSingleLine(true);
            final LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) instructionText.getLayoutParams();
            final int margin = layoutParams.getMarginStart();
            parms.setMarginStart(margin);
            parms.setMarginEnd(margin);
            instructionText.setLayoutParams(parms);
            final LinearLayout.LayoutParams imageParas = (LinearLayout.LayoutParams) instructionImage.getLayoutParams();
            imageParas.width = layoutParams.width;
            imageParas.height = layoutParams.width;
            instructionImage.setLayoutParams(imageParas);
            instructionDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextText.getTextSize() / 1.75f);
        } else {
            fullLayout.setVisibility(View.VISIBLE);
            instructionOverlay.setVisibility(View.VISIBLE);
            // Full mode restores the message text size and multi-line text. It uses dummyView's
            // end margin on both sides and a square image as tall as dummyView.
            instructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageText.getTextSize());
            instructionText.setSingleLine(false);
            final LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) instructionText.getLayoutParams();
            final int margin = layoutParams.getMarginEnd();
            parms.setMarginStart(margin);
            parms.setMarginEnd(margin);
            instructionText.setLayoutParams(parms);
            final LinearLayout.LayoutParams imageParas = (LinearLayout.LayoutParams) instructionImage.getLayoutParams();
            imageParas.height = imageParas.width = layoutParams.height;
            instructionImage.setLayoutParams(imageParas);
            instructionDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextText.getTextSize());
        }
    }

    public void toggleVolume(Context context) {
        // XOR with true flips the flag. The icon is retinted with the panel text color, and the
        // new value is saved under PREFS_USE_TTS.
        ttsEnabled ^= true;
        volumeIcon.setImageDrawable(MapUtils.getTintedDrawable(context,
                                                                      ttsEnabled ? R.drawable.vec_ic_volume_up : R.drawable.vec_ic_volume_off,
                                                                      SettingsPrefs.getNavPanelTextColor(context)));
        if (ttsEnabled) {
            // Turning sound on while tracking queues an announcement of the current step, so
            // speech does not wait for the next instruction.
            if ((navState != null) && Application.isTrackingEnabled()) {
                AnalyzeJobIntentService.enqueueAnnounce(context, navState);
            }
        } else {
            // Speaking silence with QUEUE_FLUSH drops whatever speech is queued or playing.
            TextToSpeechService.speakSilence(context, 0L, TextToSpeech.QUEUE_FLUSH);
        }
        IntentFactory.putBoolean(context, "PREFS_USE_TTS", ttsEnabled);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        String.format(Locale.US, "onAccuracyChanged()\n%s\nAccuracy: %d", sensor.toString(), accuracy);
    }

    /**
     * The attaching context must implement NavPanelFragmentListener. Otherwise the
     * ClassCastException is rethrown with a message naming the interface, so the failure happens
     * at attach time rather than at the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NavPanelFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavPanelFragment.NavPanelFragmentListener");
        }
    }

    /**
     * Java matches case labels wherever they sit, so the odometer cases after default still match
     * their ids. Only the volume case falls into default.
     */
    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        final int id = v.getId();
        switch (id) {
            case R.id.nav_bottom_eta:
            case R.id.nav_bottom_eta_via: {
                // cycle: none -> time zone -> time zone + local time zone -> local time zone -> none
                if (!showLocalTimezone && !showTimezone) {
                    showTimezone = true;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_TIMEZONE", true);
                } else if (!showLocalTimezone) {
                    showLocalTimezone = true;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_LOCAL_TIMEZONE", true);
                } else if (showTimezone) {
                    showTimezone = false;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_TIMEZONE", false);
                } else {
                    showLocalTimezone = false;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_LOCAL_TIMEZONE", false);
                }
                // Redraws both ETAs at once in the new format instead of waiting for the next
                // minute tick.
                if (navState != null) {
                    etaText.setText(formatEta(navState.timeToDest, navState.prevPlacemark));
                    etaViaText.setText(formatEta(navState.timeToNextVia, navState.viaPlacemark));
                }
                break;
            }
            case R.id.nav_bottom_speed_limit_container:
            case R.id.nav_bottom_small_speed_limit_container: {
                // The toggle is saved, then the field is read back through SettingsPrefs, so it
                // holds whatever that getter reports.
                speedWarningOn = !speedWarningOn;
                MapUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_OVER_SPEED", speedWarningOn).apply();
                speedWarningOn = SettingsPrefs.isWarnOverSpeed(context);
                if (speedWarningOn) {
                    muteSpeedLimitButton.setVisibility(View.GONE);
                    muteSmallSpeedLimitButton.setVisibility(View.GONE);
                    if (navState != null) {
                        // Clearing the last warning time lets an over-limit step speak at once.
                        // The texts built here are discarded; the call is made for its over-speed
                        // check.
                        lastSpeedWarningTime = 0L;
                        buildSpeedTexts(navState);
                        final Drawable dr = pickSpeedBackground(navState);
                        speedLimitText.setBackground(dr);
                        smallSpeedLimitText.setBackground(dr);
                    }
                } else {
                    muteSpeedLimitButton.setVisibility(View.VISIBLE);
                    muteSmallSpeedLimitButton.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.nav_report_incident_container: {
                if ((System.currentTimeMillis() - lastReportClickTime) >= 5000) { //don't allow reports within 5 seconds of  previous report
                    lastReportClickTime = System.currentTimeMillis();
                    listener.onNavPanelClick(v);
                }
                break;
            }
            case R.id.nav_volume_container: {
                toggleVolume(context);
                // falls through to notify the listener as well
            }
            default: {
                listener.onNavPanelClick(v);
                break;
            }
            case R.id.odometer_controls_trip_image:
            case R.id.odometer_controls_trip:
            case R.id.odometer_controls_state_label:
            case R.id.odometer_controls_state: {
                // this control manages the visibility of the odometer controls
                if (showStateOdometer) {
                    if (showBothOdometers) {
                        showBothOdometers = false;
                        SettingsPrefs.setShowBothOdometers(context, false);
                        // hide state
                        showStateOdometer = false;
                        IntentFactory.putBoolean(context, "PREFS_SHOW_STATE_ODOMETER", showStateOdometer);
                    } else {
                        // show both
                        showBothOdometers = true;
                        SettingsPrefs.setShowBothOdometers(context, true);
                    }
                } else {
                    showBothOdometers = false;
                    SettingsPrefs.setShowBothOdometers(context, false);
                    // show state
                    showStateOdometer = true;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_STATE_ODOMETER", showStateOdometer);
                }
                // The state odometer shows whenever its flag is on, and the trip odometer joins it
                // only when both are on. With the state flag off, only the trip odometer shows.
                if (showStateOdometer) {
                    tripOdometerContainer.setVisibility(showBothOdometers ? View.VISIBLE : View.GONE);
                    stateOdometerContainer.setVisibility(View.VISIBLE);
                } else {
                    tripOdometerContainer.setVisibility(View.VISIBLE);
                    stateOdometerContainer.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Reads the settings that must exist before the views do. onResume reads most of them again.
     * Without a context it returns before any field is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        if (context == null) return;
        noValueLabel = getString(R.string.label_symbol_no_value);
        showTimezone = SettingsPrefs.isShowTimezone(context);
        showLocalTimezone = SettingsPrefs.isShowLocalTimezone(context);
        compactInstructions = SettingsPrefs.isShowHighwayShields(context);
        abbreviateStreets = SettingsPrefs.isShowBigHighwayShields(context);
        showCurrentTarget = false;
        // SharedPreferences.getBoolean throws ClassCastException when the key holds another type.
        // Catching it keeps the default assigned just before, and the same pattern repeats for
        // every direct preference read below.
        try {
            showCurrentTarget = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_CURRENT_TARGET", false);
        } catch (ClassCastException ignored) {
        }
        now = new Date();
        // The spans are built once and reused by every text that this fragment styles.
        sizeSpan = new RelativeSizeSpan(1.33f);
        fadedColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorTextFaded));
        whiteColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWhite));
        blackColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorBlack));
        userLimitColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWhite));
        boldSpan = new StyleSpan(Typeface.BOLD);
        useMetric = SettingsPrefs.isUseMetric(context);
        colorSpeedLimits = SettingsPrefs.isShowSpeedLimit(context);
        alwaysShowSpeedLimit = true;
        try {
            alwaysShowSpeedLimit = MapUtils.getAppPreferences(context).getBoolean("PREFS_ALWAYS_SHOW_SPEED_LIMIT", true);
        } catch (ClassCastException ignored) {
        }
        userSpeedLimit = SettingsPrefs.getMaxSpeedLimit(context);
        speedWarningOn = SettingsPrefs.isWarnOverSpeed(context);
        speedTolerance = SettingsPrefs.getOverSpeedThreshold(context);
        speechIntervalMillis = TimeUnit.SECONDS.toMillis(SettingsPrefs.getOverSpeedInterval(context));
        useRawStreetNames = SettingsPrefs.isAlternateRoadNames(context);
        // Lane guidance may appear from 2000 out in metric mode, or from
        // TimeConstants.RADIUS_ONE_MILE out otherwise.
        laneAssistDistance = useMetric ? 2000.0 : TimeConstants.RADIUS_ONE_MILE;
        turnIconStyle = SettingsPrefs.getNavPanelArrowColor(context);

        // The sensor service or the linear acceleration sensor may be absent. The null checks here
        // and in onResume then skip recording.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_nav_panel, container, false);
        final Context context = view.getContext();

        dummyView = view.findViewById(R.id.nav_dummy);
        fullLayout = view.findViewById(R.id.nav_full_layout);
        instructionOverlay = view.findViewById(R.id.nav_instruction_overlay);
        instructionView = view.findViewById(R.id.nav_instruction);
        instructionView.setOnClickListener(this);
        instructionImage = view.findViewById(R.id.nav_instruction_image);
        instructionText = view.findViewById(R.id.nav_instruction_text);
        instructionDistance = view.findViewById(R.id.nav_instruction_distance);

        mileMarkerContainer = view.findViewById(R.id.nav_mile_marker);
        mileMarkerContainer.setOnClickListener(this);
        mileMarkerText = view.findViewById(R.id.nav_mile_marker_text);
        mileMarkerDecimal = view.findViewById(R.id.nav_mile_marker_decimal_text);

        nextContainer = view.findViewById(R.id.nav_next);
        nextText = view.findViewById(R.id.nav_next_text);
        nextImage = view.findViewById(R.id.nav_next_image);
        nextContainer.setOnClickListener(this);

        laneAssistCard = view.findViewById(R.id.nav_lane_assist_container);
        // Exactly six slots, so updateLaneAssist accepts lane counts of 1 to 6.
        laneImages = new ImageView[6];
        laneImages[0] = view.findViewById(R.id.nav_lane_assist_lane_1);
        laneImages[1] = view.findViewById(R.id.nav_lane_assist_lane_2);
        laneImages[2] = view.findViewById(R.id.nav_lane_assist_lane_3);
        laneImages[3] = view.findViewById(R.id.nav_lane_assist_lane_4);
        laneImages[4] = view.findViewById(R.id.nav_lane_assist_lane_5);
        laneImages[5] = view.findViewById(R.id.nav_lane_assist_lane_6);
        laneAssistCard.setOnClickListener(this);

        volumeContainer = view.findViewById(R.id.nav_volume_container);
        volumeIcon = view.findViewById(R.id.nav_volume);

        mailContainer = view.findViewById(R.id.nav_mail_container);
        mailText = view.findViewById(R.id.nav_mail);
        final Drawable mailDr = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_message_text_outline, ContextCompat.getColor(context, R.color.colorRed));
        // The red-tinted icon is set only when the drawable could be built; otherwise the mail
        // text has no icon.
        if (mailDr != null) {
            mailText.setCompoundDrawablesWithIntrinsicBounds(mailDr, null, null, null);
        }
        satelliteToggleContainer = view.findViewById(R.id.nav_satellite_toggle_container);
        satelliteToggle = view.findViewById(R.id.nav_satellite_toggle);
        zoomContainer = view.findViewById(R.id.nav_zoom_container);
        zoomView = view.findViewById(R.id.nav_zoom);
        zoomInButton = view.findViewById(R.id.nav_zoom_in);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = view.findViewById(R.id.nav_zoom_out);
        zoomOutButton.setOnClickListener(this);

        messageContainer = view.findViewById(R.id.nav_message_container);
        messageText = view.findViewById(R.id.nav_message);

        rerouteNowContainer = view.findViewById(R.id.nav_reroute_now_container);
        rerouteNowButton = view.findViewById(R.id.nav_reroute_now);
        rerouteNowButton.setOnClickListener(this);


        incidentProgressContainer = view.findViewById(R.id.nav_report_incident_progress_container);
        incidentProgress = view.findViewById(R.id.nav_report_incident_progress);
        // With a maximum of 100, setIncidentProgress can pass a percentage straight through.
        incidentProgress.setMax(100);
        reportIncidentContainer = view.findViewById(R.id.nav_report_incident_container);
        reportIncidentContainer.setOnClickListener(this);
        reportIncidentIcon = view.findViewById(R.id.nav_report_incident);
        removeViaContainer = view.findViewById(R.id.nav_remove_via_container);
        removeViaContainer.setOnClickListener(this);
        // Global layout listeners re-measure the remove cards and the bottom panel after every
        // layout pass. onDestroyView removes them.
        removeViaLayoutListener = new RemoveViaLayoutListener();
        removeViaContainer.getViewTreeObserver().addOnGlobalLayoutListener(removeViaLayoutListener);
        removeViaButton = view.findViewById(R.id.nav_remove_via);
        removeViaButton.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_via_delete, null));
        // A null tag marks the normal via-delete icon. updateNavState sets it to true while the
        // alternate icon is shown, so it swaps drawables only on a change.
        removeViaButton.setTag(null);
        removeDestContainer = view.findViewById(R.id.nav_remove_dest_container);
        removeDestContainer.setOnClickListener(this);
        removeDestLayoutListener = new RemoveDestLayoutListener();
        removeDestContainer.getViewTreeObserver().addOnGlobalLayoutListener(removeDestLayoutListener);

        bottomPanel = view.findViewById(R.id.nav_bottom);
        bottomPanel.setOnClickListener(this);
        bottomLayoutListener = new BottomLayoutListener();
        bottomPanel.getViewTreeObserver().addOnGlobalLayoutListener(bottomLayoutListener);
        currentStreetText = view.findViewById(R.id.nav_bottom_current_street);
        headingImage = view.findViewById(R.id.nav_bottom_heading_image);
        headingText = view.findViewById(R.id.nav_bottom_heading);
        tripOdometerContainer = view.findViewById(R.id.odometer_controls_trip_container);
        final View tripOdometerImage = view.findViewById(R.id.odometer_controls_trip_image);
        tripOdometerText = view.findViewById(R.id.odometer_controls_trip);
        stateOdometerContainer = view.findViewById(R.id.odometer_controls_state_container);
        stateOdometerLabel = view.findViewById(R.id.odometer_controls_state_label);
        stateOdometerText = view.findViewById(R.id.odometer_controls_state);

        speedText = view.findViewById(R.id.nav_bottom_speed);
        speedText2 = view.findViewById(R.id.nav_bottom_speed2);
        volumeContainer.setOnClickListener(this);
        mailContainer.setOnClickListener(this);
        satelliteToggleContainer.setOnClickListener(this);

        tripOdometerImage.setOnClickListener(this);
        tripOdometerText.setOnClickListener(this);
        // Long clicks on the odometers are handled by the host through onLongClick.
        tripOdometerImage.setOnLongClickListener(this);
        tripOdometerText.setOnLongClickListener(this);
        stateOdometerLabel.setOnClickListener(this);
        stateOdometerText.setOnClickListener(this);
        stateOdometerLabel.setOnLongClickListener(this);
        stateOdometerText.setOnLongClickListener(this);

        view.findViewById(R.id.nav_bottom_dest).setOnClickListener(this);
        timeText = view.findViewById(R.id.nav_bottom_time);
        distText = view.findViewById(R.id.nav_bottom_dist);
        etaText = view.findViewById(R.id.nav_bottom_eta);
        etaText.setOnClickListener(this);
        viaContainer = view.findViewById(R.id.nav_bottom_via);
        timeViaText = view.findViewById(R.id.nav_bottom_time_via);
        distViaText = view.findViewById(R.id.nav_bottom_dist_via);
        etaViaText = view.findViewById(R.id.nav_bottom_eta_via);
        etaViaText.setOnClickListener(this);
        speedLimitContainer = view.findViewById(R.id.nav_bottom_speed_limit_container);
        speedLimitText = view.findViewById(R.id.nav_bottom_speed_limit);
        muteSpeedLimitButton = view.findViewById(R.id.nav_bottom_mute_speed_limit);
        smallSpeedLimitContainer = view.findViewById(R.id.nav_bottom_small_speed_limit_container);
        smallSpeedLimitText = view.findViewById(R.id.nav_bottom_small_speed_limit);
        muteSmallSpeedLimitButton = view.findViewById(R.id.nav_bottom_mute_small_speed_limit);
        // Only one speed-limit container is used. The other is hidden and never shown by
        // updateNavState.
        boolean showSmallSpeedLimit = true;
        try {
            showSmallSpeedLimit = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SMALL_SPEED_LIMIT", true);
        } catch (ClassCastException ignored) {
        }
        if (showSmallSpeedLimit) {
            speedLimitContainer.setVisibility(View.GONE);
            activeSpeedLimitView = smallSpeedLimitContainer;
        } else {
            smallSpeedLimitContainer.setVisibility(View.GONE);
            activeSpeedLimitView = speedLimitContainer;
        }
        speedLimitContainer.setOnClickListener(this);
        smallSpeedLimitContainer.setOnClickListener(this);
        // The mute markers are visible only while spoken over-speed warnings are off.
        if (speedWarningOn) {
            muteSpeedLimitButton.setVisibility(View.GONE);
            muteSmallSpeedLimitButton.setVisibility(View.GONE);
        } else {
            muteSpeedLimitButton.setVisibility(View.VISIBLE);
            muteSmallSpeedLimitButton.setVisibility(View.VISIBLE);
        }
        sysInfoText = view.findViewById(R.id.nav_sys_info);
        satInfoText = view.findViewById(R.id.nav_sat_info);
        nearbyPoisList = view.findViewById(R.id.nav_nearby_pois);
        final LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        nearbyPoisList.setLayoutManager(llm);
        poiAdapter = new PoiAdapter(this);
        final int paddingHalfMargin = getResources().getDimensionPixelOffset(R.dimen.padding_half_margin);
        // Adds spacing of half the padding_half_margin dimension between place cards in the
        // horizontal list.
        nearbyPoisList.addItemDecoration(new PoiAdapter.PoiItemDecoration(0, 0, paddingHalfMargin / 2, 0));
        nearbyPoisList.setAdapter(poiAdapter);
        nearbyPoisContainer = view.findViewById(R.id.nav_nearby_pois_container);
        poiRipple = view.findViewById(R.id.nav_nearby_pois_gripper_ripple);
        poiGripper = view.findViewById(R.id.nav_nearby_pois_gripper);
        poiGripper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels any pending auto-hide first, so it cannot hide a list the user just
                // reopened.
                handler.removeCallbacks(hidePoisRunnable);
                if (nearbyPoisList.getVisibility() == View.VISIBLE) {
                    hideSlide(nearbyPoisList, poiGripper, nearbyPoisContainer);
                    if (poiAdapter.getItemCount() > 0) {
                        poiRipple.startRippleAnimation();
                    } else {
                        poiRipple.stopRippleAnimation();
                    }
                } else {
                    // With no places, a tap on the hidden list does nothing, so an empty list
                    // never slides out.
                    if (poiAdapter.getItemCount() > 0) {
                        poiRipple.stopRippleAnimation();
                        revealView(nearbyPoisList, nearbyPoisContainer);
                        handler.postDelayed(hidePoisRunnable, 30000);
                    }
                }
            }

        });
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.location_update_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // On API 26 and up the receiver is registered not exported. ACTION_TIME_TICK reaches only
        // receivers registered at runtime, which is why the clock actions are here rather than in
        // a manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(navReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(navReceiver, filter);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // The same receiver and filter are also registered locally, so service broadcasts arrive
        // whichever way they are sent.
        broadcastManager.registerReceiver(navReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        final Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(navReceiver);
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            broadcastManager.unregisterReceiver(navReceiver);
        }

        if ((removeViaContainer != null) && (removeViaLayoutListener != null)) {
            removeViaContainer.getViewTreeObserver().removeOnGlobalLayoutListener(removeViaLayoutListener);
            removeViaLayoutListener = null;
        }
        if ((removeDestContainer != null) && (removeDestLayoutListener != null)) {
            removeDestContainer.getViewTreeObserver().removeOnGlobalLayoutListener(removeDestLayoutListener);
            removeDestLayoutListener = null;
        }

        if ((bottomPanel != null) && (bottomLayoutListener != null)) {
            bottomPanel.getViewTreeObserver().removeOnGlobalLayoutListener(bottomLayoutListener);
            bottomLayoutListener = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return listener.onNavPanelLongClick(v);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the panel always uses full mode. From 26 on, it restores the mode saved
            // by setCompactMode.
            setCompactMode(Application.deviceRegistered);
        } else {
            setCompactMode(false);
        }
        // update
        final int color1 = SettingsPrefs.getNavPanelColor1(activity);
        final int color2 = SettingsPrefs.getNavPanelColor2(activity);
        final int textColor = SettingsPrefs.getNavPanelTextColor(activity);
        turnIconStyle = SettingsPrefs.getNavPanelArrowColor(activity);
        int laneAssistBgColor;
        try {
            // A stored value of the wrong type falls back to the card-view color.
            laneAssistBgColor = MapUtils.getAppPreferences(activity).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST", ContextCompat.getColor(activity, R.color.colorCardView));
        } catch (ClassCastException e) {
            laneAssistBgColor = ContextCompat.getColor(activity, R.color.colorCardView);
        }

        laneAssistCard.setCardBackgroundColor(laneAssistBgColor);

        // The instruction card fades from color1 to color2, top to bottom. The bottom panel and
        // the place cards use the reverse order.
        instructionView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2}));
        instructionDistance.setTextColor(textColor);
        instructionText.setTextColor(textColor);
        // The gripper ripples only when places are waiting and the list is hidden.
        if ((poiAdapter.getItemCount() == 0) || (nearbyPoisList.getVisibility() == View.VISIBLE)) {
            poiRipple.stopRippleAnimation();
        } else {
            if (!poiRipple.isRippleAnimationRunning()) poiRipple.startRippleAnimation();
        }
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_drag_vertical, poiGripper);
        poiAdapter.background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
        poiAdapter.textColor = textColor;
        // Colors changed, so every place card is redrawn.
        poiAdapter.notifyDataSetChanged();

        ((CardView) nextContainer).setCardBackgroundColor(color2);
        nextText.setTextColor(textColor);
        ((CardView) removeDestContainer).setCardBackgroundColor(color2);
        ((CardView) removeViaContainer).setCardBackgroundColor(color2);
        ((CardView) messageContainer).setCardBackgroundColor(color2);
        messageText.setTextColor(textColor);
        ((CardView) reportIncidentContainer).setCardBackgroundColor(color2);
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_report_problem, reportIncidentIcon);
        ((CardView) rerouteNowContainer).setCardBackgroundColor(color2);
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_replay, rerouteNowButton);
        ((CardView) zoomView).setCardBackgroundColor(color2);
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_zoom_in, zoomInButton);
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_zoom_out, zoomOutButton);
        ((CardView) volumeContainer).setCardBackgroundColor(color2);
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_volume_up, volumeIcon);
        ((CardView) mailContainer).setCardBackgroundColor(color2);
        mailText.setTextColor(textColor);
        bottomPanel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1}));
        currentStreetText.setTextColor(textColor);
        IntentFactory.setTintedImage(textColor, activity, R.drawable.vec_ic_compass, headingImage);
        headingText.setTextColor(textColor);
        speedText.setTextColor(textColor);
        if (speedText2 != null) {
            speedText2.setTextColor(textColor);
        }
        timeViaText.setTextColor(textColor);
        distViaText.setTextColor(textColor);
        etaViaText.setTextColor(textColor);
        timeText.setTextColor(textColor);
        distText.setTextColor(textColor);
        etaText.setTextColor(textColor);
        final float density = MapUtils.getDisplayDensity(activity);
        // A 1dp stroke, truncated to whole pixels, and 6dp corners; density 2.75 gives a 2 px
        // stroke and 16.5 px radius. Both odometer containers share this one drawable.
        final int strokeWidth = Float.valueOf(1F * density).intValue();
        final GradientDrawable gradient = new GradientDrawable();
        gradient.setCornerRadius(6F * density);
        gradient.setStroke(strokeWidth, textColor);
        gradient.setColor(color2);
        tripOdometerContainer.setBackground(gradient);
        stateOdometerContainer.setBackground(gradient);
        tripOdometerText.setTextColor(textColor);
        stateOdometerLabel.setTextColor(textColor);
        stateOdometerText.setTextColor(textColor);
        ttsEnabled = SettingsPrefs.isTtsEnabled(activity);
        // Reflects the stored speech setting, replacing the volume-up icon tinted above.
        IntentFactory.setTintedImage(textColor, activity, ttsEnabled ? R.drawable.vec_ic_volume_up : R.drawable.vec_ic_volume_off, volumeIcon);

        boolean showMute = false;
        try {
            showMute = MapUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_MUTE", false);
        } catch (ClassCastException ignored) {
        }
        // The mute button appears only with PREFS_SHOW_MUTE.
        volumeContainer.setVisibility(showMute ? View.VISIBLE : View.GONE);
        showTimezone = SettingsPrefs.isShowTimezone(activity);
        showLocalTimezone = SettingsPrefs.isShowLocalTimezone(activity);
        compactInstructions = SettingsPrefs.isShowHighwayShields(activity);
        abbreviateStreets = SettingsPrefs.isShowBigHighwayShields(activity);
        showCurrentTarget = false;
        try {
            showCurrentTarget = MapUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_CURRENT_TARGET", false);
        } catch (ClassCastException ignored) {
        }
        if (showCurrentTarget) {
            // Without a nav state or a timeZoneId, the text shows the no-target label.
            if ((navState == null) || TextUtils.isEmpty(navState.timeZoneId)) {
                currentStreetText.setText(R.string.route_panel_no_target);
            } else {
                currentStreetText.setText(useRawStreetNames ? navState.timeZoneId : MapUtils.getFirstPart(navState.timeZoneId));
            }
            currentStreetText.setVisibility(View.VISIBLE);
        } else {
            currentStreetText.setVisibility(View.GONE);
            currentStreetText.setText(null);
        }
        useMetric = SettingsPrefs.isUseMetric(activity);
        colorSpeedLimits = SettingsPrefs.isShowSpeedLimit(activity);
        alwaysShowSpeedLimit = true;
        try {
            alwaysShowSpeedLimit = MapUtils.getAppPreferences(activity).getBoolean("PREFS_ALWAYS_SHOW_SPEED_LIMIT", true);
        } catch (ClassCastException ignored) {
        }
        userSpeedLimit = SettingsPrefs.getMaxSpeedLimit(activity);
        speedWarningOn = SettingsPrefs.isWarnOverSpeed(activity);
        // Resetting here lets the first over-limit step after resuming speak at once.
        lastSpeedWarningTime = 0L;
        speedTolerance = SettingsPrefs.getOverSpeedThreshold(activity);
        speechIntervalMillis = TimeUnit.SECONDS.toMillis(SettingsPrefs.getOverSpeedInterval(activity));
        useRawStreetNames = SettingsPrefs.isAlternateRoadNames(activity);
        warnTruckStopsNearby = false;
        // Each nearby warning needs its category enabled in the place settings and its own
        // preference. This first one defaults to true, and the others below default to false.
        if (PoiSettingsFragment.isPoiEnabled(activity, 9522, null)) {
            warnTruckStopsNearby = true;
            try {
                warnTruckStopsNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_TRUCKSTOP_NEARBY", true);
            } catch (ClassCastException ignored) {
            }
        }
        // Unlike the warnings below, this one does not depend on a place category setting.
        showTruckStopPois = (SettingsPrefs.isWeighStationWarningEnabled(activity) || SettingsPrefs.isSurveyParticipation(activity));
        warnGasStationsNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 5540, null)) {
            try {
                warnGasStationsNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_GAS_STATIONS_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnCatScalesNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 10000002, null)) {
            try {
                warnCatScalesNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_CAT_SCALES_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnTruckParkingNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 9720, null)) {
            try {
                warnTruckParkingNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_TRUCK_PARKING_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnRestAreasNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 7897, null)) {
            try {
                warnRestAreasNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_REST_AREAS_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnTruckWashesNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 10000003, null)) {
            try {
                warnTruckWashesNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_TRUCK_WASHES_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnSpeedCamerasNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 10000005, null)) {
            try {
                warnSpeedCamerasNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_SPEED_CAMERAS_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnVerifiedTruckLotsNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 10000007, null)) {
            try {
                warnVerifiedTruckLotsNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_VERIFIED_TRUCK_LOTS_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        warnRedLightCamerasNearby = false;
        if (PoiSettingsFragment.isPoiEnabled(activity, 10000009, null)) {
            try {
                warnRedLightCamerasNearby = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false);
            } catch (ClassCastException ignored) {
            }
        }
        // Border crossing announcements are on unless the preference says otherwise.
        warnBorderCrossing = true;
        try {
            warnBorderCrossing = MapUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_BORDER_CROSSING", true);
        } catch (ClassCastException ignored) {
        }
        laneAssistDistance = useMetric ? 2000.0 : TimeConstants.RADIUS_ONE_MILE;
        showStateOdometer = false;
        try {
            showStateOdometer = MapUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_STATE_ODOMETER", false);
        } catch (ClassCastException ignored) {
        }
        showBothOdometers = false;
        try {
            showBothOdometers = MapUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_BOTH_ODOMETERS", false);
        } catch (ClassCastException ignored) {
        }
        zoomContainer.setVisibility(SettingsPrefs.isZoomControlsEnabled(activity) ? View.VISIBLE : View.GONE);
        boolean showSmallSpeedLimit = true;
        try {
            showSmallSpeedLimit = MapUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_SMALL_SPEED_LIMIT", true);
        } catch (ClassCastException ignored) {
        }
        // Mirrors the choice made in onCreateView, so a changed setting takes effect on resume.
        if (showSmallSpeedLimit) {
            speedLimitContainer.setVisibility(View.GONE);
            activeSpeedLimitView = smallSpeedLimitContainer;
        } else {
            smallSpeedLimitContainer.setVisibility(View.GONE);
            activeSpeedLimitView = speedLimitContainer;
        }
        // state odo is hidden by default
        if (showStateOdometer) {
            tripOdometerContainer.setVisibility(showBothOdometers ? View.VISIBLE : View.GONE);
            stateOdometerContainer.setVisibility(View.VISIBLE);
        } else {
            tripOdometerContainer.setVisibility(View.VISIBLE);
            stateOdometerContainer.setVisibility(View.GONE);
        }
        if (speedWarningOn) {
            muteSpeedLimitButton.setVisibility(View.GONE);
            muteSmallSpeedLimitButton.setVisibility(View.GONE);
        } else {
            muteSpeedLimitButton.setVisibility(View.VISIBLE);
            muteSmallSpeedLimitButton.setVisibility(View.VISIBLE);
        }
        if (sensorManager != null && accelerometer != null) {
            boolean recordAccelerometer = false;
            try {
                recordAccelerometer = MapUtils.getAppPreferences(activity).getBoolean("PREFS_RECORD_ACCELEROMETER", false);
            } catch (ClassCastException ignored) {
            }
            if (recordAccelerometer) {
                // A sampling period of 1000000 microseconds asks for about one reading per second.
                sensorManager.registerListener(this, accelerometer, 1000000);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final Location location = Application.getLastLocation();
        if ((location != null) && location.hasSpeed()) {
            final float speed = location.getSpeed();
            if ((event.values.length > 2) && (event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)) {
                final long elapsedNano = SystemClock.elapsedRealtimeNanos();
                String.format(Locale.US, "%d  |  Speed: %.1f (%.1f MPH)", TimeUnit.NANOSECONDS.toMillis(elapsedNano - location.getElapsedRealtimeNanos()), speed, speed * 2.23694);
                String.format(Locale.US, "%d  |  %.1f , %.1f , %.1f", TimeUnit.NANOSECONDS.toMillis(elapsedNano - event.timestamp), event.values[0], event.values[1], event.values[2]);
            }
        }
    }

    /**
     * Returns the arrival clock time: now plus timeMinutes, in the destination's zone when
     * requested. Without a context it returns an empty string.
     */
    public final CharSequence formatEta(double timeMinutes, Placemark placemark) {
        final Context context = getContext();
        if (context == null) return "";
        // Minutes are rounded before adding: 12.4 adds 12, 12.5 adds 13.
        final int minutes = Long.valueOf(Math.round(timeMinutes)).intValue();
        now.setTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes));
        final DateFormat secondaryTimeFormat = MapUtils.getTimeFormat(context, false);
        final DateFormat bigSizeSpanTimeFormat;
        if (showLocalTimezone) {
            TimeZone requestedTimeZone = null;
            if (placemark != null && !TextUtils.isEmpty(placemark.timeZoneId)) {
                // The id is checked against the available list because TimeZone.getTimeZone falls
                // back to GMT for an unknown id, which would show a wrong time. An unknown id is
                // logged and the device zone is used.
                if (Arrays.asList(TimeZone.getAvailableIDs()).contains(placemark.timeZoneId)) {
                    requestedTimeZone = TimeZone.getTimeZone(placemark.timeZoneId);
                } else {
                    Log.w("STR", "Invalid Time Zone Id: " + placemark.timeZoneId);
                }
            }
            // The zone label appears only when the destination zone differs from the device zone.
            // Otherwise the user's showTimezone choice decides.
            if ((requestedTimeZone != null) && !TimeZone.getDefault().equals(requestedTimeZone)) {
                bigSizeSpanTimeFormat = MapUtils.getTimeFormat(context, true); // always with time zone
                bigSizeSpanTimeFormat.setTimeZone(requestedTimeZone);
                secondaryTimeFormat.setTimeZone(requestedTimeZone);
            } else {
                bigSizeSpanTimeFormat = MapUtils.getTimeFormat(context, showTimezone);
            }
        } else {
            bigSizeSpanTimeFormat = MapUtils.getTimeFormat(context, showTimezone);
        }
        return MapUtils.highlightText(bigSizeSpanTimeFormat.format(now), secondaryTimeFormat.format(now), sizeSpan);
    }

    /**
     * Returns 0 in compact mode, where setCompactMode hides fullLayout; otherwise it returns the
     * measured bottom panel height.
     */
    public int getInstructionHeight() {
        if (fullLayout.getVisibility() != View.VISIBLE) {
            return 0;
        } else {
            return panelHeight;
        }
    }

    /**
     * Example, metric: a speed of 25 converts to 90. Posted 80 with tolerance 10 gives red, since
     * 90 is not below 90; tolerance 15 gives orange. Posted 100 with a user limit of 85 gives
     * blue. Returns null only when detached.
     */
    public final Drawable pickSpeedBackground(RouteStep next) {
        final Context context = getContext();
        if (context == null) return null;
        // Here initialHeading holds speed in m/s (-1 when unknown); speedLimitKmh holds the km/h
        // limit and speedLimitMph the mph limit. Speeds up to the posted limit plus the tolerance show orange,
        // higher speeds red, and speeds over only the user's own limit blue.
        if (colorSpeedLimits && (next.initialHeading != -1)) {
            final int speed;
            if (useMetric) {
                speed = Long.valueOf(Math.round(next.initialHeading * 3.6)).intValue();
            } else {
                speed = Long.valueOf(Math.round(next.initialHeading * 2.23694)).intValue();
            }
            final int posted = useMetric ? next.speedLimitKmh : next.speedLimitMph;
            if ((posted > 0) && (speed > posted)) {
                if (speed < (posted + speedTolerance)) {
                    return MapUtils.getTintedDrawable(context, R.drawable.rounded_corners_orange, null);
                } else {
                    return MapUtils.getTintedDrawable(context, R.drawable.rounded_corners_red, null);
                }
            } else if ((userSpeedLimit > 0) && (speed > userSpeedLimit)) {
                return MapUtils.getTintedDrawable(context, R.drawable.rounded_corners_blue, null);
            }
        }
        return MapUtils.getTintedDrawable(context, R.drawable.rounded_corners, null);
    }

    /**
     * Rebuilds the lane images for the step's placemark but leaves the card hidden. updateNavState
     * shows the card once the first lane image is visible and the turn is within
     * laneAssistDistance.
     */
    public final void updateLaneAssist(RouteStep step) {
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) return;
        clearLaneAssist();
        final Placemark placemark = step.placemark;
        if (placemark != null) {
            final int laneCount = placemark.laneInfoTotal;
            int firstLane = placemark.laneInfoStart;
            int lastLane = placemark.laneInfoEnd;
            // Counts of 0, or more than six lanes, leave all lanes cleared.
            if ((laneCount > 0) && (laneCount <= laneImages.length)) {
                // convert to zero-based lane indexes
                firstLane--;
                lastLane--;
                int onColor;
                // A stored value of the wrong type falls back to the default lane colors.
                try {
                    onColor = MapUtils.getAppPreferences(activity).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_ON", ContextCompat.getColor(activity, R.color.colorLaneArrowFill));
                } catch (ClassCastException e) {
                    onColor = ContextCompat.getColor(activity, R.color.colorLaneArrowFill);
                }
                int offColor;
                try {
                    offColor = MapUtils.getAppPreferences(activity).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_OFF", ContextCompat.getColor(activity, R.color.colorLaneArrowFill2));
                } catch (ClassCastException e) {
                    offColor = ContextCompat.getColor(activity, R.color.colorLaneArrowFill2);
                }
                // Example: 4 lanes with start 1 and end 2 become indexes 0 to 1. Lanes 0 and 1 get
                // the active arrow and lanes 2 and 3 the plain continue arrow. When every lane is
                // active, this branch wins.
                if (firstLane == 0) {
                    // active lanes on the left side
                    final Drawable offDrawable = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_off, offColor, PorterDuff.Mode.MULTIPLY);
                    final int onRes;
                    // The listed turn type codes choose the left or slight-left active arrow; any
                    // other type shows continue.
                    switch (step.placemark.type) {
                        case 1:
                        case 24:
                        case 28:
                        case 100:
                        case 105:
                        case 240000:
                            onRes = R.drawable.vec_lane_arrow_left_on;
                            break;
                        case 2:
                        case 5:
                        case 25:
                        case 29:
                        case 32:
                        case 37:
                            onRes = R.drawable.vec_lane_arrow_slight_left_on;
                            break;
                        default:
                            onRes = R.drawable.vec_lane_arrow_continue_on;
                            break;
                    }
                    final Drawable onDrawable = MapUtils.getTintedDrawableWithMode(activity, onRes, onColor, PorterDuff.Mode.MULTIPLY);
                    int lane;
                    for (lane = 0; lane <= lastLane; lane++) {
                        laneImages[lane].setImageDrawable(onDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                    for (; lane < laneCount; lane++) {
                        laneImages[lane].setImageDrawable(offDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                } else if (lastLane == laneCount - 1) {
                    // active lanes on the right side
                    final Drawable offDrawable = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_off, offColor, PorterDuff.Mode.MULTIPLY);
                    // Example: 4 lanes with start 3 and end 4 become indexes 2 to 3. Lanes 0 and 1
                    // are off and lanes 2 and 3 get the right or slight-right arrow picked below.
                    final int onRes;
                    switch (step.placemark.type) {
                        case 3:
                        case 26:
                        case 30:
                        case 101:
                        case 104:
                        case 260000:
                            onRes = R.drawable.vec_lane_arrow_right_on;
                            break;
                        case 4:
                        case 5:
                        case 27:
                        case 31:
                        case 33:
                        case 36:
                            onRes = R.drawable.vec_lane_arrow_slight_right_on;
                            break;
                        default:
                            onRes = R.drawable.vec_lane_arrow_continue_on;
                            break;
                    }
                    final Drawable onDrawable = MapUtils.getTintedDrawableWithMode(activity, onRes, onColor, PorterDuff.Mode.MULTIPLY);
                    int lane;
                    for (lane = 0; lane < firstLane; lane++) {
                        laneImages[lane].setImageDrawable(offDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                    for (; lane < laneCount; lane++) {
                        laneImages[lane].setImageDrawable(onDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                } else {
                    // active lanes in the middle
                    final Drawable leftDrawable = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_slight_left_off, offColor, PorterDuff.Mode.MULTIPLY);
                    // Example: 5 lanes with start 2 and end 4 become indexes 1 to 3. Lane 0 shows
                    // slight-left off, lanes 1 to 3 continue on, and lane 4 slight-right off.
                    final Drawable onDrawable = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_on, onColor, PorterDuff.Mode.MULTIPLY);
                    final Drawable rightDrawable = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_slight_right_off, offColor, PorterDuff.Mode.MULTIPLY);
                    int lane;
                    for (lane = 0; lane < firstLane; lane++) {
                        laneImages[lane].setImageDrawable(leftDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                    for (; lane <= lastLane; lane++) {
                        laneImages[lane].setImageDrawable(onDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                    for (; lane < laneCount; lane++) {
                        laneImages[lane].setImageDrawable(rightDrawable);
                        laneImages[lane].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Returns the speed text and the limit text; the second is null when nothing should show. When
     * the speed is over a limit beyond tolerance, it may also speak a warning, limited by
     * speechIntervalMillis.
     */
    public final CharSequence[] buildSpeedTexts(RouteStep next) {
        final Context context = getContext();
        if (context == null) return new CharSequence[]{null, null};
        final CharSequence[] speeds = new CharSequence[2];
        final int initialLimitValue;
        final String speedLimitText;
        String speedRawText;
        final int speed;
        // -1 marks an unknown speed. It shows the no-value label and fails every over-limit
        // comparison below.
        if (next.initialHeading == -1) {
            speedRawText = noValueLabel;
            speed = -1;
        } else {
            if (useMetric) {
                // Meters per second convert by 3.6 to km/h or by 2.23694 to mph; 30 becomes 108
                // km/h or 67 mph (67.1 rounded).
                speed = Long.valueOf(Math.round(next.initialHeading * 3.6)).intValue();
            } else {
                speed = Long.valueOf(Math.round(next.initialHeading * 2.23694)).intValue();
            }
            speedRawText = getString(R.string.format_number_integer, speed);
        }
        speeds[0] = MapUtils.highlightText(getString(useMetric ? R.string.label_speed_kilometers_per_hour : R.string.label_speed_miles_per_hour, speedRawText), speedRawText, sizeSpan);
        final int posted = useMetric ? next.speedLimitKmh : next.speedLimitMph;
        // The posted limit is shown when present, then the user's limit, then the no-value label.
        if (posted > 0) {
            initialLimitValue = posted;
            speedRawText = getString(R.string.format_number_integer, posted);
        } else if (userSpeedLimit > 0) {
            // -1 keeps the posted-limit branch from firing when only the user limit is shown.
            initialLimitValue = -1;
            speedRawText = getString(R.string.format_number_integer, userSpeedLimit);
        } else {
            initialLimitValue = -1;
            speedRawText = noValueLabel;
        }
        speedLimitText = getString(useMetric ? R.string.route_panel_speed_limit_kph : R.string.route_panel_speed_limit_mph, speedRawText);
        // Example, imperial: posted 65 and tolerance 5. At 67, below 70, the text is black with no
        // speech. At 72 it is white and spoken if the interval has passed.
        if ((initialLimitValue > 0) && (speed > initialLimitValue)) {
            if (speed < (initialLimitValue + speedTolerance)) {
                speeds[1] = MapUtils.highlightText(speedLimitText, speedLimitText, blackColorSpan);
                speeds[1] = MapUtils.highlightText(speeds[1], speedRawText, boldSpan, sizeSpan);
            } else {
                speeds[1] = MapUtils.highlightText(speedLimitText, speedLimitText, whiteColorSpan);
                speeds[1] = MapUtils.highlightText(speeds[1], speedRawText, boldSpan, sizeSpan);
                if (speedWarningOn && Application.isTrackingEnabled()) {
                    // elapsedRealtime is unaffected by clock changes, so the interval holds even
                    // if the device time jumps.
                    if ((SystemClock.elapsedRealtime() - lastSpeedWarningTime) > speechIntervalMillis) {
                        TextToSpeechService.speak(context, getString(R.string.warning_exceeding_speed_limit), TextToSpeech.QUEUE_ADD);
                        lastSpeedWarningTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        } else if ((userSpeedLimit > 0) && (speed > userSpeedLimit)) {
            speeds[1] = MapUtils.highlightText(speedLimitText, speedLimitText, userLimitColorSpan);
            speeds[1] = MapUtils.highlightText(speeds[1], speedRawText, boldSpan, sizeSpan);
            if (speedWarningOn && Application.isTrackingEnabled()) {
                if ((SystemClock.elapsedRealtime() - lastSpeedWarningTime) > speechIntervalMillis) {
                    TextToSpeechService.speak(context, getString(R.string.warning_exceeding_user_speed_limit), TextToSpeech.QUEUE_ADD);
                    lastSpeedWarningTime = SystemClock.elapsedRealtime();
                }
            }
        } else {
            // Without alwaysShowSpeedLimit the second entry stays null, and the caller hides the
            // limit view while the speed is within limits.
            if (alwaysShowSpeedLimit) {
                speeds[1] = MapUtils.highlightText(speedLimitText, speedRawText, boldSpan, sizeSpan);
            }
        }
        return speeds;
    }

    /**
     * Null clears and hides at once. Otherwise the text is appended on a new line and the hide
     * timer restarts, so every stacked line stays until duration ms after the latest message.
     */
    public void showMessage(CharSequence message, int duration) {
        if (message == null) {
            messageText.setText(null);
            messageContainer.setVisibility(View.GONE);
            handler.removeCallbacks(hideMessageRunnable);
        } else {
            if (messageText.getText().length() > 0) {
                messageText.append("\n");
                messageText.append(message);
            } else {
                messageText.setText(message);
            }
            messageContainer.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideMessageRunnable);
            handler.postDelayed(hideMessageRunnable, duration);
        }
    }

    /**
     * A negative percent hides the bar and resets it to 0. Any other value shows it; the bar's
     * maximum is 100.
     */
    public void setIncidentProgress(int percent) {
        if (percent < 0) {
            incidentProgressContainer.setVisibility(View.GONE);
            incidentProgress.setProgress(0);
        } else {
            incidentProgressContainer.setVisibility(View.VISIBLE);
            incidentProgress.setProgress(percent);
        }
    }

    /**
     * Draws a new step by comparing it field by field with navState, which is replaced only near
     * the end. Each block therefore sees the previous step. Afterwards it checks tracked places
     * for proximity.
     */
    public void updateNavState(final RouteStep step) {
        // Only steps of route 0 that have a prevPlacemark are drawn, and only while currentRoute
        // is set. That also guarantees prevPlacemark is non-null for the equals calls below.
        if ((currentRoute != null) && (step.routeId == 0) && (step.prevPlacemark != null)) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            if (MapUtils.isActivityFinished(mainActivity)) return;
            // Instruction text, arrows and lanes are rebuilt only when the placemark changes.
            if (((step.placemark != null) && ((navState == null) || !step.placemark.equals(navState.placemark)))) {
                instructionImage.setImageDrawable(MapUtils.getTurnArrowDrawable(mainActivity, step.placemark, turnIconStyle));
                final Placemark placemark = step.placemark;
                CharSequence instruction = "";
                final FragmentActivity instructionActivity = getActivity();
                if (!MapUtils.isActivityFinished(instructionActivity)) {
                    boolean useDefaultText = false;
                    // Type codes are grouped by how their text is built. Unlisted types, and
                    // listed ones lacking data, use MapUtils.buildInstructionText.
                    switch (placemark.type) {
                        case 9:
                        case 12:
                        case 90000:
                        case 90001:
                        case 90002:
                        case 90003:
                        case 90004:
                        case 90005:
                        case 90006:
                        case 90007:
                        case 90008:
                        case 90009:
                        case 90010: {
                            final TeltaVex target = placemark.teltaVex;
                            // A target without a TeltaVex uses the default text. One without a
                            // name shows its address, and a named one shows its name enlarged.
                            if (target == null) {
                                useDefaultText = true;
                            } else if (TextUtils.isEmpty(target.name)) {
                                instruction = target.address;
                            } else {
                                instruction = MapUtils.highlightText(target.name, target.name, sizeSpan);
                            }
                            break;
                        }
                        case 1000: {
                            instruction = getString(R.string.route_instr_dir7005_continue_low_height_nav);
                            break;
                        }
                        case 5:
                        case 32:
                        case 33: {
                            // exits
                            if (TextUtils.isEmpty(placemark.targetName)) {
                                // Without a target road name, only the exit label is shown,
                                // highlighted as a shield.
                                final String exitLabel = placemark.exitName;
                                instruction = MapUtils.buildHighlightedShields(instructionActivity, exitLabel, new String[]{exitLabel}, placemark, abbreviateStreets, null, sizeSpan);
                            } else {
                                final String roadName = useRawStreetNames ? placemark.targetName : MapUtils.getFirstPart(placemark.targetName);
                                final int formatRes;
                                // Type 5 uses the plain exit format, type 32 exit left, and any
                                // other type in this group exit right.
                                if (placemark.type == 5) {
                                    formatRes = R.string.route_instr_dir05_exit_nav;
                                } else if (placemark.type == 32) {
                                    formatRes = R.string.route_instr_dir32_exit_left_nav;
                                } else {
                                    formatRes = R.string.route_instr_dir33_exit_right_nav;
                                }
                                final String text = getString(formatRes, placemark.exitName, roadName);
                                // The exit name and each " / "-separated road name are passed so
                                // every one can be highlighted as a shield in the text.
                                final ArrayList<CharSequence> names = new ArrayList<>();
                                names.add(placemark.exitName);
                                names.addAll(Arrays.asList(roadName.split(" / ")));
                                instruction = MapUtils.buildHighlightedShields(instructionActivity,
                                                                      compactInstructions ? text.replace("\n", "") : text,
                                                                      names.toArray(new CharSequence[0]), placemark,
                                                                      abbreviateStreets, null, sizeSpan);
                            }
                            break;
                        }
                        case 100:
                        case 101: {
                            // traffic circles
                            String ordinal;
                            try {
                                // exitOrdinal indexes the ordinals array; an index outside it
                                // shows the "far" label instead. The ordinal is upper-cased in the
                                // default locale.
                                ordinal = getResources().getStringArray(R.array.ordinals)[placemark.exitOrdinal.intValue()]
                                        .toUpperCase(Locale.getDefault());
                            } catch (IndexOutOfBoundsException e) {
                                ordinal = getString(R.string.label_ordinal_far).toUpperCase(Locale.getDefault());
                            }
                            // Type 100 uses the left traffic-circle texts and 101 the right ones.
                            final boolean left = placemark.type == 100;
                            if (TextUtils.isEmpty(placemark.targetName)) {
                                instruction = MapUtils.highlightText(getString(left
                                                                               ? R.string.route_instr_dir1001_turn_left_traffic_circle_nav_unnamed
                                                                               : R.string.route_instr_dir3001_turn_right_traffic_circle_nav_unnamed,
                                                                               ordinal), ordinal, sizeSpan);
                            } else {
                                final String roadName = useRawStreetNames ? placemark.targetName : MapUtils.getFirstPart(placemark.targetName);
                                final String text = getString(left
                                                              ? R.string.route_instr_dir1001_turn_left_traffic_circle_nav
                                                              : R.string.route_instr_dir3001_turn_right_traffic_circle_nav,
                                                              ordinal, roadName);
                                final ArrayList<CharSequence> names = new ArrayList<>();
                                names.add(ordinal);
                                names.addAll(Arrays.asList(roadName.split(" / ")));
                                instruction = MapUtils.buildHighlightedShields(instructionActivity,
                                                                      compactInstructions ? text.replace("\n", "") : text,
                                                                      names.toArray(new CharSequence[0]), placemark,
                                                                      abbreviateStreets, null, sizeSpan);
                            }
                            break;
                        }
                        case 500: {
                            instruction = getString(R.string.route_instr_dir20001_tunnel_nav);
                            break;
                        }
                        case 501: {
                            if (TextUtils.isEmpty(placemark.targetName)) {
                                instruction = getString(R.string.route_instr_dir20000_toll_booth_unnamed_nav);
                            } else {
                                final String text = getString(R.string.route_instr_dir20000_toll_booth_nav, placemark.targetName);
                                instruction = MapUtils.buildHighlightedShields(instructionActivity,
                                                                      compactInstructions ? text.replace("\n", "") : text,
                                                                      new String[]{placemark.targetName}, placemark,
                                                                      abbreviateStreets, null, sizeSpan);
                            }
                            break;
                        }
                        case 1003: {
                            instruction = getString(R.string.route_instr_dir7001_continue_rr_xing_nav);
                            break;
                        }
                        case 1004: {
                            instruction = getString(R.string.route_instr_dir7002_continue_narrow_nav);
                            break;
                        }
                        case 1005:
                        case 1007: {
                            instruction = getString(R.string.route_instr_dir7003_continue_steep_hill_up_nav);
                            break;
                        }
                        case 1006:
                        case 1008: {
                            instruction = getString(R.string.route_instr_dir7004_continue_steep_hill_down_nav);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 15:
                        case 16:
                        case 17:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 240000:
                        case 260000: {
                            // show the road name only
                            final String roadName = useRawStreetNames ? placemark.targetName : MapUtils.getFirstPart(placemark.targetName);
                            // A null road name falls back to the default instruction text.
                            if (roadName == null) {
                                useDefaultText = true;
                            } else {
                                instruction = MapUtils.buildHighlightedShields(instructionActivity, roadName,
                                                                      useRawStreetNames ? placemark.targetName.split(" / ") : new String[]{roadName},
                                                                      placemark, abbreviateStreets, null, sizeSpan);
                            }
                            break;
                        }
                        default: {
                            useDefaultText = true;
                            break;
                        }
                    }
                    if (useDefaultText) {
                        instruction = MapUtils.buildInstructionText(instructionActivity, placemark, false, abbreviateStreets, sizeSpan);
                    }
                }
                instructionText.setText(instruction);
                // The next-turn card is hidden here and shown again in the distance block when a
                // following placemark exists.
                if (nextContainer.getVisibility() == View.VISIBLE) nextContainer.setVisibility(View.GONE);
                if (step.followingPlacemark != null) {
                    nextImage.setImageDrawable(MapUtils.getTurnArrowDrawable(mainActivity, step.followingPlacemark, turnIconStyle));
                }
                updateLaneAssist(step);
                if (navState != null) {
                    final Placemark prevPlacemark = navState.placemark;
                    if (prevPlacemark != null) {
                        // When the previous placemark has one of the listed types, the current
                        // TeltaVex is kept. Any other type clears it.
                        final int type = prevPlacemark.type;
                        switch (type) {
                            case 7:
                            case 18:
                            case 500:
                            case 501: {
                                break;
                            }
                            default: {
                                Application.setCurrentTeltaVex(null, 0L);
                            }
                        }
                    }
                }
                // The new turn arrow has replaced any end arrow, so the flag must follow.
                arrowEndShown = false;
            }
            // Everything that depends on distance is recomputed only when distToNext changes.
            if ((navState == null) || (step.distToNext != navState.distToNext)) {
                instructionDistance.setText(MapUtils.formatDistanceStyled(mainActivity, step.distToNext, useMetric, false, sizeSpan));
                // The remove-destination card appears within 150 in metric mode, or within
                // TimeConstants.RADIUS_500_FT_METERS otherwise.
                final double destDistLimit = useMetric ? 150 : TimeConstants.RADIUS_500_FT_METERS;
                if (step.prevPlacemark.equals(step.placemark) && (step.distToDest <= destDistLimit)) {
                    if (removeDestContainer.getVisibility() != View.VISIBLE) {
                        removeDestContainer.setVisibility(View.VISIBLE);
                        // The card changes the panel's layout, so the host is told the height
                        // again.
                        listener.onPanelHeightChanged(panelHeight);
                        final Placemark prevPlacemark = step.prevPlacemark;
                        switch (prevPlacemark.type) {
                            case 90008:
                            case 90009:
                            case 90010: {
                                break;
                            }
                            default: {
                                final TeltaVex place = prevPlacemark.teltaVex;
                                if (place != null) {
                                    // The survey is scheduled once, when the card first appears,
                                    // except for the listed placemark types and places without a
                                    // TeltaVex.
                                    mainActivity.scheduleEntranceSurvey(place);
                                }
                            }
                        }
                    }
                } else {
                    if (removeDestContainer.getVisibility() == View.VISIBLE) {
                        removeDestContainer.setVisibility(View.GONE);
                        listener.onPanelHeightChanged(panelHeight);
                    }
                }
                // The end arrow is used when placemark equals prevPlacemark, the step's shape
                // index is at most one before prevPlacemark's, and distToPrev exceeds the minimum
                // off-route distance setting. For example, with a prevPlacemark shape of 40, steps
                // at 39 or later qualify.
                if (step.prevPlacemark.equals(step.placemark) &&
                    (step.routeShapeId >= (step.prevPlacemark.routeShapeId - 1)) &&
                    (step.distToPrev > SettingsPrefs.getMinOffRouteDistance(mainActivity))) {
                    // if not already shown then switch over
                    if (!arrowEndShown) {
                        instructionImage.setImageDrawable(MapUtils.getTintedDrawable(mainActivity, R.drawable.vec_turn_arrow_end, null));
                        arrowEndShown = true;
                    }
                    // Lane guidance is hidden while the end arrow shows.
                    if (laneAssistCard.getVisibility() == View.VISIBLE) laneAssistCard.setVisibility(View.GONE);
                } else {
                    if (arrowEndShown) {
                        if (step.placemark != null) {
                            instructionImage.setImageDrawable(MapUtils.getTurnArrowDrawable(mainActivity, step.placemark, turnIconStyle));
                        }
                        arrowEndShown = false;
                    }
                    // The next-turn card is visible only while there is a following placemark.
                    if (step.followingPlacemark != null) {
                        if (nextContainer.getVisibility() != View.VISIBLE) {
                            nextContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (nextContainer.getVisibility() == View.VISIBLE) {
                            nextContainer.setVisibility(View.GONE);
                        }
                    }

                    // if distance to next instruction is under the specified limit, show the lane assist icon
                    if ((step.placemark != null) && (step.distToNext <= laneAssistDistance) && (laneImages[0].getVisibility() == View.VISIBLE)) {
                        if (laneAssistCard.getVisibility() != View.VISIBLE) {
                            laneAssistCard.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (laneAssistCard.getVisibility() == View.VISIBLE) {
                            laneAssistCard.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // The street line changes only when the step name changes. The showCurrentTarget
            // setting decides whether it is shown at all.
            if ((navState == null) || !Objects.equals(step.name, navState.name)) {
                if (showCurrentTarget) {
                    if (TextUtils.isEmpty(step.name)) {
                        currentStreetText.setText(R.string.route_panel_no_target);
                    } else {
                        currentStreetText.setText(useRawStreetNames ? step.name : MapUtils.getFirstPart(step.name));
                    }
                    currentStreetText.setVisibility(View.VISIBLE);
                } else {
                    currentStreetText.setVisibility(View.GONE);
                    currentStreetText.setText(null);
                }
            }
            // Eight 45-degree sectors are centered on the compass points. 100 falls in (67.5,
            // 112.5] and shows east. Any value in no listed range, such as 0, 22.5 or 350, shows
            // north, and -1 shows the no-value label.
            if ((navState == null) || (step.finalHeading != navState.finalHeading)) {
                final String heading =
                        (step.finalHeading == -1) ?
                                noValueLabel :
                                ((step.finalHeading > 22.5) && (step.finalHeading <= 67.5)) ?
                                        getString(R.string.label_symbol_north_east) :
                                        ((step.finalHeading > 67.5) && (step.finalHeading <= 112.5)) ?
                                                getString(R.string.label_symbol_east) :
                                                ((step.finalHeading > 112.5) && (step.finalHeading <= 157.5)) ?
                                                        getString(R.string.label_symbol_south_east) :
                                                        ((step.finalHeading > 157.5) && (step.finalHeading <= 202.5)) ?
                                                                getString(R.string.label_symbol_south) :
                                                                ((step.finalHeading > 202.5) && (step.finalHeading <= 247.5)) ?
                                                                        getString(R.string.label_symbol_south_west) :
                                                                        ((step.finalHeading > 247.5) && (step.finalHeading <= 292.5)) ?
                                                                                getString(R.string.label_symbol_west) :
                                                                                ((step.finalHeading > 292.5) && (step.finalHeading <= 337.5)) ?
                                                                                        getString(R.string.label_symbol_north_west) :
                                                                                        getString(R.string.label_symbol_north);
                headingText.setText(MapUtils.highlightText(heading, heading, sizeSpan));
            }
            // Speed texts are rebuilt when the speed or either limit changes; this may also speak
            // an over-speed warning.
            if ((navState == null) || (step.initialHeading != navState.initialHeading) || (step.speedLimitMph != navState.speedLimitMph) || (step.speedLimitKmh != navState.speedLimitKmh)) {
                final CharSequence[] speeds = buildSpeedTexts(step);
                speedText.setText(speeds[0], TextView.BufferType.SPANNABLE);
                if (speedText2 != null) {
                    speedText2.setText(speeds[0], TextView.BufferType.SPANNABLE);
                }
                // A null limit text hides only the active container. The other one stays hidden
                // from onResume.
                if (speeds[1] == null) {
                    activeSpeedLimitView.setVisibility(View.GONE);
                    speedLimitText.setText(null);
                    smallSpeedLimitText.setText(null);
                } else {
                    speedLimitText.setText(speeds[1], TextView.BufferType.SPANNABLE);
                    smallSpeedLimitText.setText(speeds[1], TextView.BufferType.SPANNABLE);
                    final Drawable dr = pickSpeedBackground(step);
                    speedLimitText.setBackground(dr);
                    smallSpeedLimitText.setBackground(dr);
                    activeSpeedLimitView.setVisibility(View.VISIBLE);
                }

            }
            // The ETA refreshes here on a new remaining time and in navReceiver on each minute
            // tick.
            if ((navState == null) || (step.timeToDest != navState.timeToDest)) {
                timeText.setText(MapUtils.formatDuration(mainActivity, step.timeToDest, false, sizeSpan));
                etaText.setText(formatEta(step.timeToDest, step.prevPlacemark));
            }
            if ((navState == null) || (step.distToDest != navState.distToDest)) {
                distText.setText(MapUtils.formatDistanceStyled(mainActivity, step.distToDest, useMetric, false, sizeSpan));
            }
            // The marker updates when the TeltaVex, speedMax or speedMin changes. A place with a
            // null name leaves the marker as it was.
            if ((step.teltaVex != null) && ((navState == null) || !step.teltaVex.equals(navState.teltaVex) || (step.speedMax != navState.speedMax) || (step.speedMin != navState.speedMin))) {
                final String placeName = step.teltaVex.name;
                if (placeName != null) {
                    String busName = placeName;
                    // A name that is only a number with an optional decimal, such as " 57.3 ", is
                    // shown as "5", "7" stacked, plus ".3" in the decimal view. A name like "Exit
                    // 12" is shown as it is.
                    final Pattern milePattern = Pattern.compile("^\\s*(\\d+)(\\.\\d+)?\\s*$");
                    final Matcher milePatternMatcher = milePattern.matcher(busName);
                    mileMarkerDecimal.setVisibility(View.GONE);
                    mileMarkerDecimal.setText(null);
                    if (milePatternMatcher.matches()) {
                        String group = milePatternMatcher.group(1);
                        Objects.requireNonNull(group);
                        // stack the digits vertically
                        busName = group.replaceAll("(?<!^)", "\n").trim();
                        final String tenth = milePatternMatcher.group(2);
                        if (!TextUtils.isEmpty(tenth)) {
                            mileMarkerDecimal.setText(tenth);
                            if (mileMarkerDecimal.getVisibility() != View.VISIBLE) {
                                mileMarkerDecimal.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    mileMarkerText.setText(busName);
                    if (mileMarkerContainer.getVisibility() != View.VISIBLE) {
                        mileMarkerContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else if ((step.teltaVex == null) && (mileMarkerContainer.getVisibility() != View.GONE)) {
                // When the step has no TeltaVex, the marker is hidden and both texts are cleared.
                mileMarkerContainer.setVisibility(View.GONE);
                mileMarkerText.setText(null);
                mileMarkerDecimal.setVisibility(View.GONE);
                mileMarkerDecimal.setText(null);
            }
            if ((step.viaPlacemark != null) && ((navState == null) || !step.viaPlacemark.equals(navState.viaPlacemark) || (step.distToNextVia != navState.distToNextVia) || (step.timeToNextVia != navState.timeToNextVia))) {
                // The via distance and time are redrawn separately, each only when it changed.
                if ((navState == null) || (step.distToNextVia != navState.distToNextVia)) {
                    distViaText.setText(MapUtils.formatDistanceStyled(mainActivity, step.distToNextVia, useMetric, false, sizeSpan));
                }
                if ((navState == null) || (step.timeToNextVia != navState.timeToNextVia)) {
                    timeViaText.setText(MapUtils.formatDuration(mainActivity, step.timeToNextVia, false, sizeSpan));
                    etaViaText.setText(formatEta(step.timeToNextVia, step.viaPlacemark));
                }
                if (viaContainer.getVisibility() != View.VISIBLE) {
                    viaContainer.setVisibility(View.VISIBLE);
                    // When a second speed view exists, the main speed view gives its place to the
                    // via row.
                    if (speedText2 != null) {
                        speedText.setVisibility(View.GONE);
                    }
                }
                if (removeViaContainer.getVisibility() != View.VISIBLE) {
                    removeViaContainer.setVisibility(View.VISIBLE);
                    // The remove-via card changes the panel's layout, so the host is told the
                    // height again.
                    listener.onPanelHeightChanged(panelHeight);
                }
                // Below 150 to the via point, the alternate delete icon shows. The tag tracks
                // which icon is set, so each one is applied only once.
                if (step.distToNextVia < 150) {
                    if (removeViaButton.getTag() == null) {
                        removeViaButton.setImageDrawable(MapUtils.getTintedDrawable(mainActivity, R.drawable.vec_ic_via_delete2, null));
                        removeViaButton.setTag(true);
                    }
                } else {
                    if (removeViaButton.getTag() != null) {
                        removeViaButton.setImageDrawable(MapUtils.getTintedDrawable(mainActivity, R.drawable.vec_ic_via_delete, null));
                        removeViaButton.setTag(null);
                    }
                }
            } else if (step.viaPlacemark == null) {
                // When the via point is gone, the row and card are hidden, the main speed view
                // returns, and the icon and tag are reset for the next via.
                if (viaContainer.getVisibility() == View.VISIBLE) {
                    viaContainer.setVisibility(View.GONE);
                    speedText.setVisibility(View.VISIBLE);
                }
                if (removeViaContainer.getVisibility() == View.VISIBLE) {
                    removeViaContainer.setVisibility(View.GONE);
                    removeViaButton.setImageDrawable(MapUtils.getTintedDrawable(mainActivity, R.drawable.vec_ic_via_delete, null));
                    removeViaButton.setTag(null);
                    listener.onPanelHeightChanged(panelHeight);
                }
            }
            // A new place query is queued only when the step's shape index changes, with one
            // category id per enabled warning.
            if ((navState == null || step.routeShapeId != navState.routeShapeId) && !MapUtils.isActivityFinished(getActivity())) {
                final ArrayList<Integer> checkTypes = new ArrayList<>(2);
                if (warnTruckStopsNearby) {
                    checkTypes.add(9522);
                }
                if (showTruckStopPois) {
                    checkTypes.add(9710);
                }
                if (warnGasStationsNearby) {
                    checkTypes.add(5540);
                }
                if (warnCatScalesNearby) {
                    checkTypes.add(10000002);
                }
                if (warnTruckParkingNearby) {
                    checkTypes.add(9720);
                }
                if (warnRestAreasNearby) {
                    checkTypes.add(7897);
                }
                if (warnTruckWashesNearby) {
                    checkTypes.add(10000003);
                }
                if (warnSpeedCamerasNearby) {
                    checkTypes.add(10000005);
                }
                if (warnVerifiedTruckLotsNearby) {
                    checkTypes.add(10000007);
                }
                if (warnRedLightCamerasNearby) {
                    checkTypes.add(10000009);
                }
                final int typesNum = checkTypes.size();
                if (typesNum > 0) {
                    // The extras need a primitive int array, so the list is copied into one.
                    final int[] types = new int[typesNum];
                    for (int index = 0; index < typesNum; index++) {
                        types[index] = checkTypes.get(index);
                    }
                    final LatLon latLon = step.position;
                    final LatLon latLon2 = step.endPosition;
                    final float speedHeading = step.initialHeading;
                    final Context applicationContext = mainActivity.getApplicationContext();
                    final Intent intent = IntentFactory.createIntent(
                            applicationContext,
                            PoiJobIntentService.class,
                            "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_poi_type_in_range"
                    );
                    // The query covers the step's start and end positions, searches within the
                    // host's poiWarnDistance, and includes the current speed.
                    final Bundle extras = MapUtils.bundleOf(
                            new String[]{
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlon",
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_radius",
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_type",
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_latlon_to",
                                    "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_speed"
                            },
                            latLon,
                            Float.valueOf((float) mainActivity.poiWarnDistance),
                            types,
                            latLon2,
                            Float.valueOf(speedHeading)
                    );
                    intent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle", extras);
                    // JobIntentService needs the same job id for every enqueue of a given service
                    // class, so this constant is reused on each step.
                    JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
                }
            }
            // Assigned only after every comparison above, which is why those comparisons see the
            // previous step.
            navState = step;

            for (int index = 0; index < poiBundles.size(); index++) {
                final int key = poiBundles.keyAt(index);
                final Bundle bundle = poiBundles.valueAt(index);
                if (bundle == null) continue;
                final long lastChecked = bundle.getLong("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_last_checked", -1L);
                final float lastDistance = bundle.getFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance", -1F);
                final long newMs = SystemClock.elapsedRealtime();
                // A place is measured when never checked, when nearer than 750, or when farther
                // than 750 and last checked at least 30 s ago. At 900 it waits 30 s; at 500 it is
                // measured on every step.
                if ((lastChecked == -1L) || (lastDistance == -1F) || (lastDistance < 750F) || ((lastDistance > 750F) && ((newMs - lastChecked) >= REFRESH_DELAY_MILLIS))) {
                    final TeltaVex place = bundle.getParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                    if (place == null) {
                        poiBundles.delete(key);
                        // Returning right after a delete stops the walk over the SparseArray that
                        // just changed. The remaining entries are checked on a later step.
                        return;
                    }
                    final float distanceTo = GeoMath.distance(step.position.latitude, step.position.longitude, place.position.latitude, place.position.longitude);
                    final float microRouteThreshold = 61.0F;
                    // Within 61 the place dialog is posted at once and the place stops being
                    // tracked.
                    if (distanceTo <= microRouteThreshold) {
                        mainActivity.postPlaceDialog(place);
                        poiBundles.delete(key);
                        return;
                    }
                    // Example: a last distance of 500 and a new one of 520 posts the dialog and
                    // drops the place. At 800 and 820 it is dropped without a dialog.
                    if ((lastDistance != -1F) && (lastDistance <= distanceTo)) {
                        // no longer getting closer to this place
                        if (distanceTo < 750F) {
                            mainActivity.postPlaceDialog(place);
                        }
                        poiBundles.delete(key);
                        return;
                    }
                    // Still approaching: the new distance and time are stored for the next
                    // comparison.
                    bundle.putFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance", distanceTo);
                    bundle.putLong("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_last_checked", newMs);
                }
            }
        }
    }

    /**
     * raw reveals the list and restarts its 30 s auto-hide. Otherwise only the gripper ripple is
     * updated, and it runs while places exist and the list is hidden.
     */
    public void setNearbyPois(List<Bundle> bundles, boolean raw) {
        if (raw) {
            //reset autodismiss timer
            handler.removeCallbacks(hidePoisRunnable);
            poiRipple.stopRippleAnimation();
            revealView(nearbyPoisList, nearbyPoisContainer);
            handler.postDelayed(hidePoisRunnable, 30000);
        }
        final PoiAdapter adapter = poiAdapter;
        // The adapter is left alone when both the new and the current lists are null, avoiding a
        // needless redraw.
        if ((bundles != null) || (adapter.items != null)) {
            adapter.items = bundles;
            adapter.notifyDataSetChanged();
        }
        if (!raw) {
            if (((nearbyPoisList.getVisibility() == View.VISIBLE) || (poiAdapter.getItemCount() == 0))) {
                poiRipple.stopRippleAnimation();
            } else {
                if (!poiRipple.isRippleAnimationRunning()) poiRipple.startRippleAnimation();
            }
        }
    }

    /**
     * Empties every view and drops navState and the tracked places, so the next updateNavState
     * redraws everything.
     */
    public void clearNavPanel() {
        currentRoute = null;
        navState = null;
        instructionImage.setImageDrawable(null);
        instructionText.setText(null);
        instructionDistance.setText(null);
        nextContainer.setVisibility(View.GONE);
        nextImage.setImageDrawable(null);
        clearLaneAssist();
        handler.removeCallbacks(hideMessageRunnable);
        messageContainer.setVisibility(View.GONE);
        messageText.setText(null);
        currentStreetText.setText(null);
        currentStreetText.setVisibility(View.GONE);
        headingText.setText(null);
        speedText.setText(null);
        if (speedText2 != null) {
            speedText2.setText(null);
        }
        timeText.setText(null);
        distText.setText(null);
        etaText.setText(null);
        viaContainer.setVisibility(View.GONE);
        speedText.setVisibility(View.VISIBLE);
        timeViaText.setText(null);
        distViaText.setText(null);
        etaViaText.setText(null);
        speedLimitContainer.setVisibility(View.GONE);
        speedLimitText.setText(null);
        smallSpeedLimitContainer.setVisibility(View.GONE);
        smallSpeedLimitText.setText(null);
        handler.removeCallbacks(hidePoisRunnable);
        poiRipple.stopRippleAnimation();
        hideSlide(nearbyPoisList, poiGripper, nearbyPoisContainer);
        if (poiAdapter.items != null) {
            poiAdapter.items = null;
            poiAdapter.notifyDataSetChanged();
        }
        poiBundles.clear();
        // currentRoute is cleared above but refilled from RouteRepository when a route is stored
        // there. Steps can then be drawn again right away.
        final Route currentRoute = RouteRepository.getInstance2().getRoute();
        if (currentRoute != null) {
            this.currentRoute = currentRoute;
        }
    }

    /**
     * After each layout it records the remove-destination card's width with margins. It reports
     * panelHeight to the host once that height is known.
     */
    public class RemoveDestLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) removeDestContainer.getLayoutParams();
            removeDestWidth = removeDestContainer.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            final int height = panelHeight;
            if (height != 0) {
                listener.onPanelHeightChanged(height);
            }
        }

    }

    /**
     * After each layout it records the remove-via card's width with margins. It reports
     * panelHeight to the host once that height is known.
     */
    public class RemoveViaLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) removeViaContainer.getLayoutParams();
            removeViaWidth = removeViaContainer.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            final int height = panelHeight;
            if (height != 0) {
                listener.onPanelHeightChanged(height);
            }
        }

    }

    /**
     * Stores the bottom panel height after each layout and always reports it, including 0 before
     * the panel is measured.
     */
    public class BottomLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            panelHeight = bottomPanel.getHeight();
            listener.onPanelHeightChanged(panelHeight);
        }

    }

    /**
     * The attaching context must implement this interface. onPanelHeightChanged is called from the
     * layout listeners and whenever the remove cards appear or disappear.
     */
    public interface NavPanelFragmentListener {
        boolean onNavPanelLongClick(View view);

        void onPanelHeightChanged(int height);

        void onNavPanelClick(View view);

        void onPlaceSelected(RouteStep step, TeltaVex place);
    }

}
