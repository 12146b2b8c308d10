/*
 * Turns each queued location fix into a RouteStep from the shared RouteRepository, then decides
 * whether to reroute, speak a voice instruction or broadcast the step locally. onHandleWork
 * dispatches on three action strings: full analysis, analysis without side effects, and a forced
 * announcement queued by enqueueAnnounce. announce walks a cascade of distance bands around the
 * next maneuver. It uses the static announcementState flags so that each band is tried at most
 * once per step, and it builds its words with buildAnnouncement and formatDistance. reroute hands
 * RouteJobIntentService a copy of the current route restarted at the current position, while
 * findNearestPlace attaches a place behind or ahead with a signed distance and travel time.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;

import app.geo.math.GeoMath;
import app.teltavex.PoiContract;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.road.ref.ColumnChecker;
import app.route.map.MapUtils;
import app.route.map.TimeConstants;
import app.settings.AdvancedSettingsFragment;
import app.settings.DrivingAssistsFragment;
import app.settings.SettingsPrefs;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Work runs on the JobIntentService worker thread, so the blocking Tasks.await in announce and the
 * content query in findNearestPlace stay off the main thread.
 */
public class AnalyzeJobIntentService extends JobIntentService {

  /**
   * Static, so every work item and every service instance shares it. announce reads and writes it,
   * and both the announce action and reroute reset it.
   */
  public static final AnnouncementState announcementState = new AnnouncementState();

  /**
   * Unit and rounding depend on the range. In metric, distances under 100 m round to whole meters,
   * under 10 km to tenths of a kilometer, and beyond that to whole kilometers. In imperial,
   * distances below 0.18958 mi round to the nearest hundred feet, under 10 mi to tenths of a mile
   * with special half and quarter wording, and beyond that to whole miles. Values that round to
   * zero use the less-than-one strings.
   */
  public static String formatDistance(Context context, double distanceMeters, boolean metric) {
    final Resources res = context.getResources();
    if (metric) {
      if (distanceMeters < 100.0) {
        // Example: 49.6 m rounds to 50 and uses the plural form for 50, while 0.4 m rounds to 0
        // and takes the less-than-one branch.
        int integerDistance = (Double.valueOf(Math.rint(distanceMeters))).intValue();
        if (integerDistance == 0) {
          return res.getString(R.string.route_instr_announce_unit_meters_less_than_one);
        } else {
          return res.getQuantityString(R.plurals.route_instr_announce_unit_meters_integer,
              integerDistance, integerDistance);
        }
      } else if (distanceMeters < 10000.0) {
        // Example: 1250 m gives round(12.5) = 13, so 1.3 and the decimal string. 2000 m gives 2.0,
        // which equals its rint, so the integer plural for 2 is used.
        double decimalDistance = (Math.round(distanceMeters / 100.0) / 10.0);
        if (decimalDistance == Math.rint(decimalDistance)) {
          int integerDistance = (Double.valueOf(decimalDistance)).intValue();
          return res.getQuantityString(R.plurals.route_instr_announce_unit_kilometers_integer,
              integerDistance, integerDistance);
        } else {
          return res.getString(R.string.route_instr_announce_unit_kilometers_decimal,
              decimalDistance);
        }
      } else {
        // Example: 12400 m rounds to 12 km.
        int integerDistance = Long.valueOf(Math.round(distanceMeters / 1000.0)).intValue();
        return res.getQuantityString(R.plurals.route_instr_announce_unit_kilometers_integer,
            integerDistance, integerDistance);
      }
    } else {
      // Converts meters to miles. Distances below 0.18958 mi are spoken in feet.
      double distanceInMiles = distanceMeters * 0.000621371;
      if (distanceInMiles < 0.18958) {
        // Feet are rounded to the nearest hundred. Example: 250 m is 820.2 ft, which becomes
        // round(8.202) * 100 = 800. Anything under 50 ft becomes 0 and takes the less-than-one
        // string.
        int integerDistance = (Double.valueOf(Math.round(distanceMeters * 3.28084 / 100.0) *
            100.0)).intValue();
        if (integerDistance == 0) {
          return res.getString(R.string.route_instr_announce_unit_feet_less_than_one);
        } else {
          return res.getQuantityString(R.plurals.route_instr_announce_unit_feet_integer,
              integerDistance, integerDistance);
        }
      } else if (distanceInMiles < 10.0) {
        // Example: 0.24 mi gives 0.2, and 0.5 mi gives the half string. 0.25 mi first rounds to
        // 0.3 here, which is neither whole nor 0.5, so the hundredths check below still catches it
        // as a quarter.
        double decimalDistance = (Math.round(distanceInMiles * 10.0) / 10.0);
        if (decimalDistance == Math.rint(decimalDistance)) {
          int integerDistance = (Double.valueOf(decimalDistance)).intValue();
          return res.getQuantityString(R.plurals.route_instr_announce_unit_miles_integer,
              integerDistance, integerDistance);
        } else {
          if (decimalDistance == 0.5) {
            return res.getString(R.string.route_instr_announce_unit_miles_half);
          } else if ((Math.round(distanceInMiles * 100.0) / 100.0) == 0.25) {
            return res.getString(R.string.route_instr_announce_unit_miles_quarter);
          } else {
            return res.getString(R.string.route_instr_announce_unit_miles_decimal, decimalDistance);
          }
        }
      } else {
        // From 10 miles up, only whole miles are spoken.
        int integerDistance = Long.valueOf(Math.round(distanceInMiles)).intValue();
        return res.getQuantityString(R.plurals.route_instr_announce_unit_miles_integer,
            integerDistance, integerDistance);
      }
    }
  }

  /**
   * Queues a forced announcement of a step that has already been located; the intent is built on
   * the application context. JobIntentService requires the same job ID for every enqueue of one
   * service class, so the constant must stay fixed.
   */
  public static void enqueueAnnounce(Context context, RouteStep navInfo) {
    context = context.getApplicationContext();
    final Intent intent = new Intent(context, AnalyzeJobIntentService.class);
    intent.setAction("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.action.announce");
    intent.putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_navinfo", navInfo);
    enqueueWork(context, AnalyzeJobIntentService.class, 2147469647, intent);
  }

  @Override
  public void onHandleWork(Intent intent) {
    // Intents with an unknown action, or without the location or step extra they need, are
    // ignored.
    final String action = intent.getAction();
    if ("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.action.analyze".equals(action)) {
      final Location location = intent.getParcelableExtra(
          "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_location");
      if (location != null) {
        // autoRemoveVia defaults to true and findMileMarker to false when the sender omits them.
        // The first goes to locateOnRoute, the second gates findNearestPlace.
        boolean autoRemoveVia = intent.getBooleanExtra(
            "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_auto_remove_via", true);
        boolean findMileMarker = intent.getBooleanExtra(
            "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_find_mile_marker", false);
        RouteRepository repository = RouteRepository.getInstance2();
        // A missing bearing or speed is passed as -1. With a -1 speed the step can never exceed
        // the speed threshold below.
        RouteStep navInfo = repository.locateOnRoute(
            new LatLon(location.getLatitude(), location.getLongitude()),
            location.hasBearing() ? location.getBearing() : -1.f,
            location.hasSpeed() ? location.getSpeed() : -1.f, autoRemoveVia);

        // The step carries the fix's speed, in meters per second, in initialHeading.
        double initialHeading = navInfo.initialHeading;
        String speedVal = AdvancedSettingsFragment.minDistanceThreshold;
        // The 6.0 km/h fallback is kept when the preference is not a number, has the wrong type or
        // is null. Only a value that parses is clamped below.
        double speedLimit = 6.0;
        try {
          speedVal = MapUtils.getAppPreferences(this).getString("PREFS_REROUTE_SPEED_THRESHOLD2",
              AdvancedSettingsFragment.defaultSpeedThreshold);
          Objects.requireNonNull(speedVal);
          speedLimit = Double.parseDouble(speedVal);
          //Force speed limit to be at least 3 mph, no matter what users set as their preference.
          if (speedLimit < 4.828032) {
            // 4.828032 km/h is 3 mph, so a preference of "2" becomes 4.828032.
            speedLimit = 4.828032;
          }
        } catch (NumberFormatException | ClassCastException | NullPointerException ignored) {
        }
        //Convert speed from km/hour to meters/second.
        boolean exceedsSpeedLimit = initialHeading > (speedLimit * 0.277778);
        // offRouteTimer is true only when the fix moves above the threshold and at least
        // CONNECT_TIMEOUT_MILLIS have passed since Application.lastSyncTime, which is read under
        // its lock. Every reroute call below requires it.
        boolean offRouteTimer = false;
        if (exceedsSpeedLimit) {
          long now = SystemClock.elapsedRealtime();
          long syncTime;
          synchronized (Application.syncTimeLock) {
            syncTime = Application.lastSyncTime;
          }
          long timeSinceLastSync = now - syncTime;
          if (timeSinceLastSync >= TimeConstants.CONNECT_TIMEOUT_MILLIS) {
            offRouteTimer = true;
          }
        }
        // A nonzero routeId gets no announcement and no route-update broadcast. Only routeId 2 or
        // 3 can reroute here, and only with tracking on and the timer elapsed.
        if (navInfo.routeId != 0) {
          if ((navInfo.routeId == 2) || (navInfo.routeId == 3)) {
            if (Application.isTrackingEnabled()) {
              if (offRouteTimer) {
                reroute(navInfo);
              }
            }
          }
          TextToSpeechService.speakSilence(this, 0L, 0);
        } else {
          // The place lookup runs before the off-route checks, so any broadcast step already
          // carries the found place.
          if (findMileMarker) {
            navInfo = findNearestPlace(navInfo);
          }
          // Off route past a step: the previous placemark differs from the current one and the
          // distance off the route exceeds the minimum off-route distance.
          boolean offRouteLeft =
              ((navInfo.prevPlacemark != null
              && !navInfo.prevPlacemark.equals(navInfo.placemark)
              && (navInfo.distToPrev > SettingsPrefs.getMinOffRouteDistance(this))));
          // offRouteDest covers a step whose previous placemark is the current one, when
          // distToPrev is beyond destThreshold. destThreshold falls back to 400 when the
          // preference cannot be parsed.
          boolean offRouteDest = false;
          if ((navInfo.prevPlacemark != null)
              && navInfo.prevPlacemark.equals(navInfo.placemark)) {
            double distance = navInfo.distToPrev;
            String destVal = AdvancedSettingsFragment.minDistanceThreshold;
            double destThreshold = 400.0;
            try {
              destVal = MapUtils.getAppPreferences(this).getString(
                  "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD",
                  AdvancedSettingsFragment.defaultDestinationDistance);
              Objects.requireNonNull(destVal);
              destThreshold = Double.parseDouble(destVal);
            } catch (NumberFormatException | ClassCastException | NullPointerException ignored) {
            }
            offRouteDest = distance > destThreshold;
          }
          boolean reroute = false;
          // Rerouting needs both movement above the speed threshold and one off-route condition.
          // It is cancelled while the position is within 182 m of the route start. When there is
          // no route or no position that check is skipped and reroute stays true.
          if (exceedsSpeedLimit && (offRouteLeft || offRouteDest)) {
            reroute = true;
            final Route route = repository.getRoute();
            if (route != null) {
              if (navInfo.position != null) {
                float startDist = GeoMath.distance(navInfo.position.latitude, navInfo.position.longitude,
                    route.startPlace.position.latitude, route.startPlace.position.longitude);
                // No reroute while still within 182 m of the route's start.
                if (!(startDist > 182.0F)) {
                  reroute = false;
                }
              }
            }
          }
          if (reroute) {
            TextToSpeechService.speakSilence(this, 0L, 0);
            // When off route, a new route is requested only with tracking enabled and the timer
            // elapsed. Otherwise the step is still broadcast, but nothing is announced.
            if (Application.isTrackingEnabled() && offRouteTimer) {
              reroute(navInfo);
            } else {
              LocalBroadcastManager.getInstance(this)
                  .sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.route_update_service")
                  .putExtra("com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_nav_info",
                      navInfo));
            }
          } else if ((navInfo.placemark != null)
              && (navInfo.placemark.prevVia != -1)
              && !SettingsPrefs.isAutoRemoveViaEnabled(this)
              && Application.isTrackingEnabled()
              && offRouteTimer) {
            // Reached when the fix is not off route but the current placemark still has a previous
            // via and auto-removal of vias is disabled. This reroute also sends no broadcast.
            reroute(navInfo);
          } else {
            // For normal progress the step is spoken only when tracking is enabled, but it is
            // broadcast on every fix so listeners always see the latest step.
            if (Application.isTrackingEnabled()) {
              announce(navInfo);
            }
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.route_update_service")
                .putExtra("com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_nav_info",
                    navInfo));
          }
        }
      }
      // Analyzes the location only, without rerouting or announcements.
    } else if ("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.action.analyze_only"
        .equals(action)) {
      // Locates and optionally attaches a place exactly as the analyze action does, but runs no
      // speed check, reroute or announcement.
      Location location = intent.getParcelableExtra(
          "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_location");
      if (location != null) {
        boolean autoRemoveVia = intent.getBooleanExtra(
            "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_auto_remove_via", true);
        boolean findMileMarker = intent.getBooleanExtra(
            "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_find_mile_marker", false);
        RouteRepository repository = RouteRepository.getInstance2();
        RouteStep navInfo = repository.locateOnRoute(
            new LatLon(location.getLatitude(), location.getLongitude()),
            location.hasBearing() ? location.getBearing() : -1.f,
            location.hasSpeed() ? location.getSpeed() : -1.f, autoRemoveVia);
        if (findMileMarker) {
          navInfo = findNearestPlace(navInfo);
        }
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.route_update_service")
            .putExtra("com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_nav_info",
                navInfo));
      }
    } else if ("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.action.announce"
        .equals(action)) {
      final RouteStep navInfo = intent.getParcelableExtra(
          "com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_navinfo");
      // Only routeId 0 steps are announced. Resetting first clears the road name, step index and
      // band flags, so announce speaks whatever band the step is in now, even if that band was
      // spoken before.
      if ((navInfo != null) && (navInfo.routeId == 0)) {
        announcementState.reset();
        announce(navInfo);
      }
    }
  }

  /**
   * Picks at most one band announcement for the step, may prefix it with the route's start
   * instruction, speaks it and mirrors the text to connected wearables. A band's flag is set once
   * the band is reached, even when its text is skipped, so each band is tried once per step. The
   * flags of every farther band are set too, so drifting back outward never repeats them.
   */
  public final void announce(RouteStep navInfo) {
    if (navInfo.placemark == null) {
      return;
    }
    // Type 500 placemarks produce no speech and leave announcementState untouched.
    if (navInfo.placemark.type == 500) {
      return;
    }

    boolean earlyFactor = false;
    try {
      earlyFactor = MapUtils.getAppPreferences(this).getBoolean("PREFS_NOTIFY_EARLIER", false);
    } catch (ClassCastException ignored) {
    }
    //Apply this multiplication factor when going through the speech announcement cascade.
    double distanceEarlyFactor = earlyFactor ? 1.5 : 1;
    boolean metric = SettingsPrefs.isUseMetric(this);
    //150 meters or 500 feet depending on the unit.
    double immediateThreshold = metric ? 150.0 : TimeConstants.RADIUS_500_FT_METERS;
    //The 'prepare' threshold is twice the 'immediate' threshold.
    double prepareThreshold = 2 * immediateThreshold;
    double fullyPreparedTempThreshold = metric ? 500 : TimeConstants.RADIUS_QUARTER_MILE;
    double fullyPreparedThreshold = distanceEarlyFactor * fullyPreparedTempThreshold;
    double nearThresholdTemp = metric ? 2000 : TimeConstants.RADIUS_ONE_MILE;
    double nearThresholdMeters = distanceEarlyFactor * nearThresholdTemp;
    double farThresholdTemp = metric  ? 4000  : TimeConstants.RADIUS_TWO_MILES;
    double farThresholdMeters = distanceEarlyFactor * farThresholdTemp;
    String spokenText = null;
    // A new road name also forgets the stored step index, while a new step index clears only the
    // flags. Either way routeFinished is cleared as well.
    if ((navInfo.name != null) && !navInfo.name.equals(announcementState.roadName)) {
      announcementState.reset();
    }
    if ((navInfo.placemark.routeShapeId != announcementState.lastStepIndex)) {
      announcementState.resetFlags();
    }
    announcementState.roadName = navInfo.name;
    announcementState.lastStepIndex = navInfo.placemark.routeShapeId;
    // Per-type suppression is reapplied on every call. Types 6, 7, 18 and 34 to 37 mark every band
    // flag, so they never get a band announcement. Types 1000 and 1003 to 1008 leave only the
    // bands guarded by nearSpoken and midSpoken. Types 9, 12 and 90000 to 90010 skip the bands
    // guarded by midSpoken and farSpoken.
    switch(navInfo.placemark.type) {
    case 6:
    case 7:
    case 18:
    case 34:
    case 35:
    case 36:
    case 37:
      announcementState.turnSpoken = true;
      announcementState.earlySpoken = true;
      announcementState.nearSpoken = true;
      announcementState.midSpoken = true;
      announcementState.farSpoken = true;
      announcementState.distantSpoken = true;
      break;
    case 1000:
    case 1003:
    case 1004:
    case 1005:
    case 1006:
    case 1007:
    case 1008:
      announcementState.turnSpoken = true;
      announcementState.earlySpoken = true;
      announcementState.farSpoken = true;
      announcementState.distantSpoken = true;
      break;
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
    case 90010:
      announcementState.midSpoken = true;
      announcementState.farSpoken = true;
      break;
    }
    boolean alternateRoadNames = false;
    try {
      alternateRoadNames = MapUtils.getAppPreferences(this).getBoolean("PREFS_REDUCE_ANNOUNCEMENTS", false);
    } catch (ClassCastException ignored) {
    }
    //Reduce the number of voice instructions.
    if (alternateRoadNames && announcementState.routeFinished) {
      announcementState.nearSpoken = true;
      announcementState.farSpoken = true;
    }
    // A band's text is spoken only if, at the current speed, more than this many seconds remain
    // before the next nearer band begins. Otherwise its flag is set silently and the nearer band
    // speaks instead.
    double approachMaxWaitTime = alternateRoadNames ? 60.0 : 5.0;
    boolean notifyOnTurn = false;
    // Arrival applies when the current placemark is the one just passed, nextIndex has reached one
    // before its index, and the driver is farther from it than the minimum off-route distance.
    if ((navInfo.prevPlacemark != null)
        && (navInfo.prevPlacemark.equals(navInfo.placemark))
        && (navInfo.nextIndex >= (navInfo.prevPlacemark.routeShapeId - 1))
        && (navInfo.distToPrev > SettingsPrefs.getMinOffRouteDistance(this))) {
      // Beyond 75 m in metric the destination counts as passed; within that distance the turn-end
      // message is used. Each message is spoken once, until a band announcement clears its flag.
      double arrivalLandingArea = metric ? 75.0 : TimeConstants.RADIUS_250_FT_METERS;
      if (navInfo.distToPrev > arrivalLandingArea) {
        if (!announcementState.destinationSpoken) {
          spokenText = getString(R.string.route_instr_announce_passed_destination);
          announcementState.destinationSpoken = true;
        }
      } else {
        if (!announcementState.turnEndSpoken) {
          spokenText = getString(R.string.route_instr_dir09_turn_end);
          announcementState.turnEndSpoken = true;
        }
      }
      // Marking the route finished suppresses the start instruction. Clearing the band flags lets
      // the bands speak again for a following maneuver.
      announcementState.routeFinished = true;
      announcementState.turnSpoken = false;
      announcementState.earlySpoken = false;
      announcementState.nearSpoken = false;
      announcementState.midSpoken = false;
      announcementState.farSpoken = false;
      announcementState.distantSpoken = false;
    } else if (navInfo.distToNext <= immediateThreshold) {
      // The immediate band speaks with no time check. It and the prepare band are the only places
      // that read the notification-sound preference used later.
      if (!announcementState.turnSpoken) {
        String turnDefault = DrivingAssistsFragment.DEFAULT_INTERVAL_SECONDS;
        try {
          notifyOnTurn = MapUtils.getAppPreferences(this).getBoolean("PREFS_NOTIFY_TURN", false);
        } catch (ClassCastException ignored) {
          notifyOnTurn = false;
        }
        spokenText = buildAnnouncement(navInfo, metric, false);
        announcementState.turnSpoken = true;
        announcementState.earlySpoken = true;
        announcementState.nearSpoken = true;
        announcementState.midSpoken = true;
        announcementState.farSpoken = true;
        announcementState.distantSpoken = true;
        announcementState.turnEndSpoken = false;
        announcementState.destinationSpoken = false;
      }
    } else if (earlyFactor && (navInfo.distToNext <= prepareThreshold)) {
      // The prepare band, between 150 and 300 m in metric, exists only with the early factor on.
      // It sets every farther flag but leaves turnSpoken clear, so the immediate band still
      // speaks.
      if (!announcementState.earlySpoken) {
        String turnDefault = DrivingAssistsFragment.DEFAULT_INTERVAL_SECONDS;
        try {
          notifyOnTurn = MapUtils.getAppPreferences(this).getBoolean("PREFS_NOTIFY_TURN", false);
        } catch (ClassCastException ignored) {
          notifyOnTurn = false;
        }
        spokenText = buildAnnouncement(navInfo, metric, false);
        announcementState.earlySpoken = true;
        announcementState.nearSpoken = true;
        announcementState.midSpoken = true;
        announcementState.farSpoken = true;
        announcementState.distantSpoken = true;
        announcementState.turnEndSpoken = false;
        announcementState.destinationSpoken = false;
      }
    } else if (navInfo.distToNext <= fullyPreparedThreshold) {
      // Example, metric with no early factor: 450 m from the turn at 25 m/s gives (450 - 150) / 25
      // = 12 s, which is above 5 s, so the text is spoken.
      if (!announcementState.nearSpoken) {
        float speed = navInfo.initialHeading;
        if (speed > 0.0F) {
          double timeToAnnouncement = (navInfo.distToNext - immediateThreshold) / speed;
          if (timeToAnnouncement > approachMaxWaitTime) {
            spokenText = buildAnnouncement(navInfo, metric, false);
          }
        } else {
          // Without a positive speed the wait check cannot be made, so the text is always spoken.
          spokenText = buildAnnouncement(navInfo, metric, false);
        }
        announcementState.nearSpoken = true;
        announcementState.midSpoken = true;
        announcementState.farSpoken = true;
        announcementState.distantSpoken = true;
        announcementState.turnEndSpoken = false;
        announcementState.destinationSpoken = false;
      }
    } else if (navInfo.distToNext <= nearThresholdMeters) {
      if (!announcementState.midSpoken) {
        float speed = navInfo.initialHeading;
        if (speed > 0.0F) {
          // Example: 550 m at 20 m/s gives (550 - 500) / 20 = 2.5 s, which is not above 5 s. This
          // band stays silent and the 500 m band speaks shortly after.
          double midMeters = navInfo.distToNext - fullyPreparedThreshold;
          double timeToAnnouncement = midMeters / speed;
          if (timeToAnnouncement > approachMaxWaitTime) {
            // Alternate road names are used only in the three farthest bands; the closer bands
            // always pass false.
            spokenText = buildAnnouncement(navInfo, metric, SettingsPrefs.isAlternateRoadNames(this));
          }
        } else {
          spokenText = buildAnnouncement(navInfo, metric, SettingsPrefs.isAlternateRoadNames(this));
        }
        announcementState.midSpoken = true;
        announcementState.farSpoken = true;
        announcementState.distantSpoken = true;
        announcementState.turnEndSpoken = false;
        announcementState.destinationSpoken = false;
      }
    } else if (navInfo.distToNext < farThresholdMeters) {
      if (!announcementState.farSpoken) {
        float speed = navInfo.initialHeading;
        if (speed > 0.0F) {
          double timeToAnnouncement = (navInfo.distToNext - nearThresholdMeters) / speed;
          if (timeToAnnouncement > approachMaxWaitTime) {
            spokenText = buildAnnouncement(navInfo, metric, SettingsPrefs.isAlternateRoadNames(this));
          }
        } else {
          spokenText = buildAnnouncement(navInfo, metric, SettingsPrefs.isAlternateRoadNames(this));
        }
        announcementState.farSpoken = true;
        announcementState.distantSpoken = true;
        announcementState.turnEndSpoken = false;
        announcementState.destinationSpoken = false;
      }
    } else {
      if (!announcementState.distantSpoken) {
        float speed = navInfo.initialHeading;
        if (speed > 0.0F) {
          // Example, metric with no early factor: 5000 m at 25 m/s gives (5000 - 4000) / 25 = 40
          // s, so the distant text is spoken.
          double timeToAnnouncement = (navInfo.distToNext - farThresholdMeters) / speed;
          if (timeToAnnouncement > approachMaxWaitTime) {
            spokenText = buildAnnouncement(navInfo, metric, SettingsPrefs.isAlternateRoadNames(this));
          }
        } else {
          spokenText = buildAnnouncement(navInfo, metric, SettingsPrefs.isAlternateRoadNames(this));
        }
        announcementState.distantSpoken = true;
        announcementState.turnEndSpoken = false;
        announcementState.destinationSpoken = false;
      }
    }
    // Instruction of the route's first step, spoken once before the next announcement.
    String startText = null;
    // The start instruction is built only while routeFinished is clear and the last placemark is
    // step index 0 of one of the listed types.
    if ((navInfo.lastPlacemark != null) && (navInfo.lastPlacemark.routeShapeId == 0)
        && !announcementState.routeFinished) {
      switch (navInfo.lastPlacemark.type) {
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
          startText = MapUtils.buildInstructionText(this, navInfo.lastPlacemark,
              SettingsPrefs.isAlternateRoadNames(this), SettingsPrefs.isShowBigHighwayShields(this)).toString();
          break;
      }
    }
    String fullText = null;
    if (spokenText != null) {
      // With both texts, the start instruction is spoken first, then a 750 ms pause, then the band
      // text inside the after-start string. Setting routeFinished keeps the start instruction from
      // repeating until the state is reset.
      if (!TextUtils.isEmpty(startText)) {
        announcementState.routeFinished = true;
        TextToSpeechService.speak(this, startText, 0);
        TextToSpeechService.speakSilence(this, 750L, 1);
        String nextText = getString(R.string.route_instr_announce_next_wp_after_start,
            MapUtils.decapitalize(spokenText));
        TextToSpeechService.speak(this, nextText, 1);
        fullText = startText + " " + nextText;
      } else {
        // The notification sound plays only when no start instruction is prefixed. The player
        // releases itself when done, and any error is swallowed so speech still happens.
        if (notifyOnTurn) {
          try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), notification);
            if (mp != null) {
              mp.setOnCompletionListener(MediaPlayer::release);
              mp.start();
            }
          } catch (Exception ignored) {
          }
        }
        TextToSpeechService.speak(this, spokenText, 0);
        fullText = spokenText;
      }
    } else if (!TextUtils.isEmpty(startText)) {
      // With no band text, the start instruction is spoken alone and also marks routeFinished.
      announcementState.routeFinished = true;
      TextToSpeechService.speak(this, startText, 0);
      fullText = startText;
    }
    // Tasks.await blocks this worker thread until the connected-node list arrives. The whole
    // spoken text is then sent to each node on the "/notify" path, and a failed lookup only prints
    // the stack trace.
    if (!TextUtils.isEmpty(fullText)) {
      boolean useAndroidWear;
      try {
        useAndroidWear = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_ANDROID_WEAR", false);
      } catch (ClassCastException ignored) {
        useAndroidWear = false;
      }
      if (useAndroidWear) {
        try {
          // Get all the nodes that are connected to this device.
          List<Node> allConnectedNodes =
              Tasks.await(Wearable.getNodeClient(this).getConnectedNodes());
          for (Node connectedNode : allConnectedNodes) {
            Wearable.getMessageClient(this)
                .sendMessage(connectedNode.getId(), "/notify", fullText.getBytes());
          }
        } catch (ExecutionException | InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds what has been spoken for the current step. roadName and lastStepIndex identify the step,
   * with -1 meaning none. The six band flags, from turnSpoken (immediate band) out to
   * distantSpoken (beyond the far threshold), guard the cascade in announce. turnEndSpoken and
   * destinationSpoken guard the arrival messages. routeFinished records that the arrival branch
   * ran or the start instruction was spoken.
   */
  public static class AnnouncementState {
    public String roadName;
    public int lastStepIndex;
    public boolean turnEndSpoken;
    public boolean destinationSpoken;
    public boolean routeFinished;
    public boolean turnSpoken;
    public boolean earlySpoken;
    public boolean nearSpoken;
    public boolean midSpoken;
    public boolean farSpoken;
    public boolean distantSpoken;

    public AnnouncementState() {
      reset();
    }

    /**
     * reset forgets the step identity and clears every flag. resetFlags alone keeps the road name
     * and step index.
     */
    public void reset() {
      roadName = null;
      lastStepIndex = -1;

      resetFlags();
    }

    public void resetFlags() {
      turnEndSpoken = false;
      destinationSpoken = false;
      routeFinished = false;
      turnSpoken = false;
      earlySpoken = false;
      nearSpoken = false;
      midSpoken = false;
      farSpoken = false;
      distantSpoken = false;
    }
  }

  public final void reroute(RouteStep navInfo) {
    // Nothing happens while RouteJobIntentService is busy. The announcement state is reset before
    // the null checks, so it is cleared even when no route, vehicle or position is available.
    if (RouteJobIntentService.isIdle()) {
      announcementState.reset();

      RouteRepository repository = RouteRepository.getInstance2();
      Route route = repository.getRoute();
      Vehicle vehicle = repository.loadVehicle();
      if (route == null || vehicle == null || navInfo.position == null) {
        return;
      }
      // The new route copies the current one but starts at the current position, with
      // preserveStart false. A heading of -1 means unknown and is passed as null.
      Route.Builder _builder = new Route.Builder(route);
      TeltaVex.Builder _builder2 = new TeltaVex.Builder();
      _builder2.position = navInfo.position;
      _builder.startPlace = _builder2.build();
      _builder.preserveStart = false;
      final Route route2 = _builder.build();
      Float initialHeading =
          navInfo.initialHeading == -1.f ? null : Float.valueOf(navInfo.initialHeading);
      Float finalHeading =
          navInfo.finalHeading == -1.f ? null : Float.valueOf(navInfo.finalHeading);

      RouteJobIntentService.enqueueRoute(
          this,
          route2,
          vehicle,
          initialHeading,
          finalHeading,
          1);
    }
  }

  /**
   * Acts only on steps with routeId 0 and routeShapeId 0; any other step, or a lookup that finds
   * nothing, is returned unchanged. A moving step whose cached place is at least
   * SHORT_TIMEOUT_MILLIS old triggers a fresh query; otherwise Application's cached place is used.
   */
  public final RouteStep findNearestPlace(RouteStep navInfo) {
    RouteStep updatedNavInfo = navInfo;
    if (navInfo.routeId == 0 && navInfo.routeShapeId == 0) {
      TeltaVex foundPlace;
      boolean usedCachedPlace;
      if (navInfo.initialHeading > 0.f) {
        long now = SystemClock.elapsedRealtime();
        long teltaVexLastTime;
        synchronized (Application.teltaVexLock) {
          teltaVexLastTime = Application.currentTeltaVexTime;
        }
        long teltaVexCachedTime = now - teltaVexLastTime;
        if (teltaVexCachedTime >= TimeConstants.SHORT_TIMEOUT_MILLIS) {
          foundPlace = null;
          if ((navInfo.lastPlacemark != null) && (navInfo.position != null)) {
            // Points 1100 m away at bearings 45 and 225 become the northeast and southwest corners
            // of the search box.
            double[] centerCoord2 = new double[2];
            double[] antiCoord = new double[2];
            GeoMath.destinationPoint(navInfo.position.latitude, navInfo.position.longitude, 45.0F, 1100.0F, null,
                centerCoord2);
            GeoMath.destinationPoint(
                navInfo.position.latitude,
                navInfo.position.longitude,
                225.0F,
                1100.0F,
                null,
                antiCoord);
            LatLonBounds bounds =
                new LatLonBounds(
                    new LatLon(antiCoord[0], antiCoord[1]),
                    new LatLon(centerCoord2[0], centerCoord2[1]));
            Uri findPlaceUri =
                PoiContract.PoiColumns.POI_URI
                    .buildUpon()
                    .appendPath("in_bounds")
                    .appendQueryParameter("PARAM_LAT", Double.toString(navInfo.position.latitude))
                    .appendQueryParameter("PARAM_LON", Double.toString(navInfo.position.longitude))
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                    .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                    .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                    .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
                    .appendQueryParameter("PARAM_LIMIT", "1")
                    .build();
            // Binds two equality conditions, and PARAM_LIMIT 1 asks for one row; only the first
            // row is read either way.
            final String selection = String.format("%s = ? AND %s = ?", "_data23", "_data28");
            final Cursor cursor =
                getContentResolver()
                    .query(
                        findPlaceUri,
                        new String[] {"_data1", "_data2", "_data15", "_data3"},
                        selection,
                        new String[] {Integer.toString(10000001), "2"}, null);
            if (cursor != null) {
              try {
                if (MapUtils.moveToFirstSafe(cursor)) {
                  foundPlace = new TeltaVex.Builder(cursor).build();
                  // A place with an id but no details triggers a server lookup for them, but this
                  // step still uses the place as it is now.
                  if (foundPlace.details == null) {
                    if (foundPlace.id != null) {
                      PoiJobIntentService.queryPoiOnServer(this,
                          Long.parseLong(foundPlace.id));
                    }
                  }
                }
              } finally {
                // Closing in finally releases the cursor even when building the place throws.
                cursor.close();
              }
            }
          }
          // When the query finds nothing, or the step lacks a position or last placemark, the
          // cached place is used.
          if (foundPlace == null) {
            foundPlace = Application.getCurrentTeltaVex();
            usedCachedPlace = true;
          } else {
            usedCachedPlace = false;
          }
        } else {
          foundPlace = Application.getCurrentTeltaVex();
          usedCachedPlace = true;
        }
      } else {
        foundPlace = Application.getCurrentTeltaVex();
        usedCachedPlace = true;
      }
      // The loop runs at most twice. A freshly queried place that lies ahead is swapped for the
      // cached place, which is then checked again and always goes through. If the cached place is
      // null, the loop ends and the step is returned unchanged.
      while (foundPlace != null) {
        if (navInfo.position == null) {
          return updatedNavInfo;
        }
        float[] results = new float[2];
        // results[0] is the distance in meters and results[1] the initial bearing toward the
        // place. The bearings 90 degrees to either side bound the headings that face the place.
        Location.distanceBetween(navInfo.position.latitude, navInfo.position.longitude,
            foundPlace.position.latitude, foundPlace.position.longitude, results);
        float rightBearing = GeoMath.normalizeBearing(results[1] + 90.0F);
        float leftBearing = GeoMath.normalizeBearing(results[1] - 90.0F);
        float bearing = navInfo.finalHeading;
        // The place is behind when the heading points away from it.
        boolean isBehind;
        // The first branch handles a facing range that wraps past 360. Example without wrapping: a
        // place due south (bearing 180) gives right 270 and left 90, so a heading of 180 faces it,
        // while a heading of 10 is outside 90 to 270 and counts as behind.
        if (leftBearing > rightBearing) {
          isBehind = (!(bearing >= leftBearing) || !(bearing < 360.0F))
              && (!(bearing <= rightBearing) || !(bearing >= 0.0F));
        } else {
          isBehind = !(bearing >= leftBearing) || !(bearing <= rightBearing);
        }
        if (!isBehind && !usedCachedPlace) {
          foundPlace = Application.getCurrentTeltaVex();
          usedCachedPlace = true;
          continue;
        }
        // A place behind gets a negative distance and time. Example: 3000 m ahead at 25 m/s gives
        // 3000 / 25 / 60 = 2 minutes; behind, it gives -3000 m and -2 minutes. Zero or unknown
        // speed gives 0 minutes.
        double distance = isBehind ? results[0] * -1.0F : results[0];
        float speed = navInfo.initialHeading;
        double minutes = speed > 0.0F ? distance / speed / 60.0 : 0.0;
        // The copy keeps every field of the step, passes the speed in the initialHeading slot, and
        // adds the place, minutes and signed distance.
        updatedNavInfo = new RouteStep(navInfo.routeId, navInfo.name, navInfo.position, speed,
            navInfo.finalHeading, navInfo.index, navInfo.type, navInfo.endPosition,
            navInfo.distToNext, navInfo.nextIndex, navInfo.viaPosition, navInfo.exitName,
            navInfo.roadName, navInfo.routeShapeId, navInfo.placemark, navInfo.distToDest,
            navInfo.timeToDest, navInfo.nextPlacemark, navInfo.timeToNextVia, navInfo.distToNextVia,
            navInfo.viaPlacemark, navInfo.timeToNextVia, navInfo.distToPrevVia, navInfo.prevPlacemark,
            navInfo.timeToPrevVia, navInfo.distToPrev, navInfo.lastPlacemark, foundPlace, minutes,
            distance, navInfo.timeZoneId, navInfo.timestamp);
        // The cache is refreshed with a freshly queried place, or with the cached one when it is
        // within 1300 m. This renews its timestamp, so the next query waits another
        // SHORT_TIMEOUT_MILLIS.
        if (!usedCachedPlace || results[0] < 1300.0F) {
          Application.setCurrentTeltaVex(foundPlace, SystemClock.elapsedRealtime());
        }
        return updatedNavInfo;
      }
    }
    return updatedNavInfo;
  }

  /**
   * Builds the spoken instruction for the current step.
   * @param navInfo The most recent NavInfo object with GPS data.
   */
  public final String buildAnnouncement(RouteStep navInfo, boolean metric, boolean alternateRoadNames) {
    // Without a placemark the result is an empty string.
    if (navInfo.placemark == null) {
      return "";
    }
    // These are the unscaled band edges (metric 150, 500, 2000 and 4000 m), so with the early
    // factor the wording can differ from announce's band. At 700 m announce uses its nearSpoken
    // band, but here the wording is the one for up to 2000 m.
    double immediateThreshold = metric ? 150.0 : TimeConstants.RADIUS_500_FT_METERS;
    double nearThreshold = metric ? 500.0 : TimeConstants.RADIUS_QUARTER_MILE;
    double midThreshold = metric ? 2000.0 : TimeConstants.RADIUS_ONE_MILE;
    double farThreshold = metric ? 4000.0 : TimeConstants.RADIUS_TWO_MILES;
    double additionalInfoThreshold = metric ? 200.0 : TimeConstants.RADIUS_EIGHTH_MILE;//200 meters.
    // Formatted once and reused by every wording that is not immediate.
    String formattedDistance = formatDistance(this, navInfo.distToNext, metric);
    String textInstr = null;
    switch (navInfo.placemark.type) {
      case 12:
        // Far from a type 12 placemark, the place's name is used unless it matches latLngPattern,
        // in which case the generic text is used. Within the immediate threshold the case falls
        // through both blocks to the default instruction text.
        if (navInfo.distToNext > immediateThreshold) {
          boolean hasPolygonName = false;
          if (navInfo.placemark.teltaVex != null) {
            String name = navInfo.placemark.teltaVex.getName();
            if (!ColumnChecker.latLngPattern.matcher(name).matches()) {
              hasPolygonName = true;
              textInstr = getString(R.string.route_instr_dir12_via_approach_label, name);
            }
          }
          if (!hasPolygonName) textInstr = getString(R.string.route_instr_dir12_via_approach);
          break;
        }
        // Falls through when close.
      case 9:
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
      case 90010:
        // Far from types 9 and 90000 to 90010, approach wording is used, with a polygon variant
        // for 90008 to 90010.
        if (navInfo.distToNext > immediateThreshold) {
          switch (navInfo.placemark.type) {
            case 90008:
            case 90009:
            case 90010:
              textInstr = getString(R.string.route_instr_dir90008_turn_end_approach_polygon);
              break;
            default:
              textInstr = getString(R.string.route_instr_dir09_turn_end_approach);
              break;
          }
          break;
        }
        // Falls through when close.
      default:
        textInstr = MapUtils.buildInstructionText(this, navInfo.placemark, alternateRoadNames,
            SettingsPrefs.isShowBigHighwayShields(this)).toString();
    }
    int totalLane = navInfo.placemark.laneInfoTotal;
    int startLane = navInfo.placemark.laneInfoStart;
    int endLane = navInfo.placemark.laneInfoEnd;
    // Lane assist applies within midThreshold when the placemark has lane info. diff counts lanes
    // from start to end inclusive. Starting at lane 1 picks left wording, ending at the last lane
    // picks right, and anything else picks center. Example: 4 lanes with lanes 3 to 4 gives diff 2
    // and right; 2 lanes with 1 to 2 gives left, because the start check comes first.
    if ((totalLane > 0) && (navInfo.distToNext <= (midThreshold))) {
      int diff = endLane - startLane + 1;
      if (startLane == 1) {
        textInstr =
            getResources()
                .getQuantityString(R.plurals.route_instr_announce_lane_assist_left, diff,
                  textInstr, diff);
      } else {
        if (endLane == totalLane) {
          textInstr =
              getResources()
                  .getQuantityString(R.plurals.route_instr_announce_lane_assist_right, diff,
                    textInstr, diff);
        } else {
          textInstr =
              getResources()
                  .getQuantityString(R.plurals.route_instr_announce_lane_assist_center, diff,
                    textInstr, diff);
        }
      }
    }
    String distanceText;
    // Within the immediate threshold the instruction is wrapped without a distance. Otherwise band
    // wording uses formattedDistance, and types 1000 and 1003 to 1008 use prepare_for wording in
    // the two nearer bands.
    if (navInfo.distToNext <= immediateThreshold) {
      distanceText = getString(R.string.route_instr_announce_immediate, textInstr);
    } else {
      boolean distantVia = false;
      switch(navInfo.placemark.type) {
      case 1000:
      case 1003:
      case 1004:
      case 1005:
      case 1006:
      case 1007:
      case 1008:
        distantVia = true;
        break;
      }
      if (navInfo.distToNext <= nearThreshold) {
        if (distantVia) {
          distanceText =
              getString(R.string.route_instr_announce_prepare_for, formattedDistance,
                  MapUtils.decapitalize(textInstr));
        } else {
          distanceText = getString(R.string.route_instr_announce_remind, formattedDistance,
              MapUtils.decapitalize(textInstr));
        }
      } else if (navInfo.distToNext <= midThreshold) {
        if (distantVia) {
          distanceText =
              getString(R.string.route_instr_announce_prepare_for, formattedDistance,
                  MapUtils.decapitalize(textInstr));
        } else {
          distanceText = getString(R.string.route_instr_announce_prepare, formattedDistance,
              MapUtils.decapitalize(textInstr));
        }
      } else if (navInfo.distToNext <= farThreshold) {
        distanceText =
            getString(R.string.route_instr_announce_approach, formattedDistance,
                MapUtils.decapitalize(textInstr));
      } else {
        distanceText =
            getString(R.string.route_instr_announce_distant, formattedDistance,
                MapUtils.decapitalize(textInstr));
      }
    }
    // Chain the next instruction when it follows closely in time or distance.
    if ((navInfo.placemark.type != 12) && (navInfo.followingPlacemark != null)
        && (navInfo.followingPlacemark.type != 501)
        && (navInfo.followingPlacemark.type != 12)
        && (navInfo.followingPlacemark.type != 9)
        && (navInfo.followingPlacemark.type != 90000)
        && (navInfo.followingPlacemark.type != 90001)
        && (navInfo.followingPlacemark.type != 90002)
        && (navInfo.followingPlacemark.type != 90003)
        && (navInfo.followingPlacemark.type != 90004)
        && (navInfo.followingPlacemark.type != 90005)
        && (navInfo.followingPlacemark.type != 90006)
        && (navInfo.followingPlacemark.type != 90007)
        && (navInfo.followingPlacemark.type != 90008)
        && (navInfo.followingPlacemark.type != 90009)
        && (navInfo.followingPlacemark.type != 90010)
        && (navInfo.distToNext <= nearThreshold)
        && ((navInfo.followingDuration <= 3.0)
        || (navInfo.followingDistance <= (additionalInfoThreshold))
        || (navInfo.initialHeading > 0.0F
        && navInfo.followingDistance / navInfo.initialHeading / 60.0 <= 3.0))) {
      // Chaining needs a current type other than 12, a following placemark of none of the excluded
      // types, and the current maneuver within nearThreshold. The following step must also have a
      // duration of at most 3.0, lie within 200 m in metric, or be at most 3 minutes away at the
      // current speed. Example: 2400 m at 20 m/s is 2 minutes, so it is chained. The chained
      // instruction always uses the immediate wording.
      return getString(R.string.route_instr_announce_next_next_wp,
          distanceText, MapUtils.decapitalize(getString(R.string.route_instr_announce_immediate,
          MapUtils.buildInstructionText(this, navInfo.followingPlacemark, alternateRoadNames,
            SettingsPrefs.isShowBigHighwayShields(this)).toString())));
    } else {
      return distanceText;
    }
  }

}
