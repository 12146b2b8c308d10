/*
 * Queues trip-statistics jobs and runs each one on JobIntentService's worker thread, choosing the
 * work by the intent action in onHandleWork. The static enqueue helpers pack arguments into extras
 * under fixed keys, and onHandleWork reads them back with sentinel defaults that mark absent
 * values, then reads or writes rows through the ContentResolver at the TripStatsContract and
 * GeoBorderContract URIs. Results go back as local broadcasts on one action string, told apart by
 * which extras they carry. The Drive actions and the position action share the odometer helpers:
 * findOrCreateOdometerFile locates the Drive file and caches its id, uploadOdometers writes the
 * per-region totals into it, and restoreOdometersFromDrive and merge_sync read them back through
 * the RESTORE update. Shared state lives in Application's lock-guarded static flags and in app
 * preferences such as the cached file id, the last upload time and ODOMETER_AUTOSYNC_COMPLETE.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import app.util.IntentFactory;
import shared.drive.api.DriveHelper;
import app.teltavex.GeoBorderContract;
import app.teltavex.RouteRepository;
import app.teltavex.TripStatsContract;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Each action string and extra key below is matched exactly by onHandleWork, so a key renamed in
 * one enqueue helper must be renamed in its handler branch too, or the value silently falls back
 * to the branch's default.
 */
public class TripStatsJobIntentService extends JobIntentService {
   public static final int NONE = 0;

   /**
    * Queues removal of one pending-report row; the handler treats an id of -1 as absent, so
    * passing -1 queues a job that deletes nothing.
    */
   public static void enqueueDeletePendingReport(Context context, long localId) {
      // The application context is used so the built intent and the queued work hold no
      // short-lived component context.
      Context appContext = context.getApplicationContext();
      Intent intent = IntentFactory.createIntent(appContext, TripStatsJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.delete_pending_report");
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_id", localId);
      // Every helper passes the same job id for this class; JobIntentService expects one
      // consistent id per service class, so a new helper must reuse it.
      enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
   }

   /**
    * The enable_sync action carries no extras; its outcome arrives later as a local broadcast with
    * the Drive error code and, when no Drive service is available, a sign-in intent.
    */
   public static void enqueueEnableSync(Context context) {
      Class<TripStatsJobIntentService> serviceClass = TripStatsJobIntentService.class;
      Context appContext = context.getApplicationContext();
      enqueueWork(appContext, serviceClass, 2147482647, IntentFactory.createIntent(appContext, TripStatsJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.enable_sync"));
   }

   /**
    * Latitude and longitude are boxed so either may be omitted; the handler runs the region lookup
    * only when both extras exist. Status values outside 0 to 3 are still sent, but the handler
    * leaves them out of the row.
    */
   public static void enqueueInsertEld(Context context, Double latitude, Double longitude, long timestamp, int status) {
      Context appContext = context.getApplicationContext();
      Intent intent = IntentFactory.createIntent(appContext, TripStatsJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_eld");
      if(latitude != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lat", latitude);
      }

      if(longitude != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lon", longitude);
      }

      // The timestamp is always written, so the handler's 0 default for a missing extra cannot
      // occur through this helper.
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", timestamp);
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_eld", status);
      enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
   }

   /**
    * Each nullable argument is added only when present, so the handler's defaults (0 id, 0
    * timestamp, 0 subject, -1 heading, null text) mean absent. A localId of 0 behaves like null:
    * both lead to an insert instead of an update.
    */
   public static void enqueueInsertFailedReport(Context context, LatLon report, Long localId, String pano, Float panoHeading, Long timestamp, Integer problems, String description) {
      Context appContext = context.getApplicationContext();
      Intent intent = IntentFactory.createIntent(appContext, TripStatsJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_failed_report");
      // report is dereferenced without a check, so it must not be null; both coordinates are
      // always sent.
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lat", report.latitude);
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lon", report.longitude);
      if(localId != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_id", localId.longValue());
      }

      // The street-view id and heading travel as a pair: if either is null neither is sent, and
      // the handler likewise stores them only together.
      if(pano != null && panoHeading != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_streetview_id", pano);
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_heading", panoHeading.floatValue());
      }

      // A null timestamp leaves the extra out, and the handler then stamps the row with the
      // current time.
      if(timestamp != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", timestamp.longValue());
      }

      if(problems != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_subject", problems.intValue());
      }

      if(description != null) {
         intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_body", description);
      }

      enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
   }

   /**
    * Asks for ELD intervals overlapping the window from..to; the reply broadcast echoes both
    * bounds so a receiver can match it to its request.
    */
   public static void enqueueQueryEld(Context context, long from, long to) {
      Context appContext = context.getApplicationContext();
      Intent intent = IntentFactory.createIntent(appContext, TripStatsJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.query_eld");
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp_from", from);
      intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", to);
      enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
   }

   /**
    * onHandleWork runs on JobIntentService's background thread, one queued intent at a time, so
    * the blocking provider queries and Drive calls below are allowed here. An action that matches
    * no branch does nothing.
    */
   @Override
   public void onHandleWork(Intent intent) {
      String action = intent.getAction();
      if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.query_eld".equals(action)) {
         // A missing bound becomes -1, which the query and the clipping below then use as given.
         long from = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp_from", -1L);
         long to = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", -1L);
         ContentResolver contentResolver = this.getContentResolver();
         String[] projection = new String[]{"_data5", "_data8", "_data10", "_data12", "_data23", "_data7"};
         // Selects every interval that overlaps the window: one spanning from, one lying inside
         // from..to, or one spanning to. With from=100 and to=200, rows 50..150, 120..180,
         // 180..250 and 50..250 match, while 10..90 does not. Backticks quote the column names.
         String selection = String.format("(`%s` <= ? AND `%s` >= ?) OR (`%s` >= ? AND `%s` <= ?) OR (`%s` <= ? AND `%s` >= ?)", new Object[]{"_data5", "_data8", "_data5", "_data8", "_data5", "_data8"});
         String fromArg = Long.toString(from);
         String toArg = Long.toString(to);
         // Argument order follows the six placeholders: the first clause takes from twice, the
         // second from then to, the third to twice.
         String[] selectionArgs = new String[]{fromArg, fromArg, fromArg, toArg, toArg, toArg};
         // Ordered by _data5 ascending, so the broadcast list comes out in start order.
         Cursor eldResults = contentResolver.query(TripStatsContract.TripStats.ELD_URI, projection, selection, selectionArgs, "_data5");
         ArrayList eldList = new ArrayList();
         if(eldResults != null) {
            try {
               // When moveToFirstSafe returns false the list stays empty and the reply carries a
               // count of 0.
               if(MapUtils.moveToFirstSafe(eldResults)) {
                  int startColumn = eldResults.getColumnIndexOrThrow("_data5");
                  int endColumn = eldResults.getColumnIndexOrThrow("_data8");
                  int regionColumn = eldResults.getColumnIndexOrThrow("_data10");
                  int countryColumn = eldResults.getColumnIndexOrThrow("_data12");
                  int typeColumn = eldResults.getColumnIndexOrThrow("_data23");
                  int distColumn = eldResults.getColumnIndexOrThrow("_data7");

                  do {
                     long start = eldResults.getLong(startColumn);
                     long end = eldResults.getLong(endColumn);
                     // Region, country and type become null for NULL columns; type is boxed so a
                     // NULL is not read back as status 0.
                     String region = eldResults.isNull(regionColumn)?null:eldResults.getString(regionColumn);
                     String country = eldResults.isNull(countryColumn)?null:eldResults.getString(countryColumn);
                     Integer type = eldResults.isNull(typeColumn)?null:Integer.valueOf(eldResults.getInt(typeColumn));
                     double dist = eldResults.getDouble(distColumn);
                     EldStatusInfo.Builder builder = new EldStatusInfo.Builder();
                     // Each interval is clipped to the window: with from=100 and to=200, row
                     // 50..150 becomes 100..150 and 180..250 becomes 180..200, so durations summed
                     // by a receiver do not include time outside the request.
                     builder.timestampStart = Math.max(start, from);
                     builder.timestampEnd = Math.min(end, to);
                     builder.region = region;
                     builder.country = country;
                     builder.type = type;
                     builder.dist = dist;
                     eldList.add(builder.build());
                  } while(eldResults.moveToNext());
               }
            } finally {
               // Closing in finally releases the cursor even when getColumnIndexOrThrow throws for
               // a missing column.
               eldResults.close();
            }
         }

         int count = eldList.size();
         Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
         resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_eld_count", count);
         resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_timestamp_from", from);
         resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_timestamp_to", to);
         // The list extra is attached only when non-empty, so a receiver must check the count or
         // allow for a missing list.
         if(count > 0) {
            resultIntent.putParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_eld_results", eldList);
         }

         LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
      } else {
         // Stores one ELD status row, tagging it with the region and country found for its
         // position when both coordinates were sent.
         if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_eld".equals(action)) {
            Double latitude = null;
            // hasExtra is checked because getDoubleExtra alone cannot tell a missing coordinate
            // from a real 0.0.
            if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lat")) {
               latitude = Double.valueOf(intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lat", 0.0D));
            }

            Double longitude = null;
            if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lon")) {
               longitude = Double.valueOf(intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lon", 0.0D));
            }

            long timestamp = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", 0L);
            // -1 marks a missing status.
            int eldStatus = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_eld", -1);
            ContentValues values = new ContentValues();
            values.put("_data5", Long.valueOf(timestamp));
            // Only statuses 0 to 3 go into _data23; any other value, including the -1 default,
            // leaves the column unset while the row is still inserted.
            if(eldStatus == 0 || eldStatus == 1 || eldStatus == 2 || eldStatus == 3) {
               values.put("_data23", Integer.valueOf(eldStatus));
            }

            ContentResolver contentResolver = this.getContentResolver();
            if(latitude != null && longitude != null) {
               values.put("_data1", latitude);
               values.put("_data2", longitude);
               // The GeoBorder query is given the point as query parameters; only the first
               // returned row is used, and with no row the ELD row is stored without _data10 and
               // _data12.
               Cursor cursor = contentResolver.query(GeoBorderContract.GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_position_in_bounds").appendQueryParameter("PARAM_LATITUDE", Double.toString(latitude.doubleValue())).appendQueryParameter("PARAM_LONGITUDE", Double.toString(longitude.doubleValue())).build(), new String[]{"_data10", "_data12"}, (String)null, (String[])null, (String)null);
               if(cursor != null) {
                  try {
                     if(MapUtils.moveToFirstSafe(cursor)) {
                        values.put("_data10", cursor.getString(cursor.getColumnIndexOrThrow("_data10")));
                        values.put("_data12", cursor.getString(cursor.getColumnIndexOrThrow("_data12")));
                     }
                  } finally {
                     cursor.close();
                  }
               }
            }

            try {
               boolean pending = false;
               // startupPending is read under genericLock, the same lock used to clear it below,
               // so this job sees a value written by another thread.
               Object lock = Application.genericLock;
               synchronized(lock) {
                  pending = Application.startupPending;
               }

               // While the flag is set, the row is marked with _data24=1.
               if(pending) {
                  values.put("_data24", Integer.valueOf(1));
               }

               Uri uri = contentResolver.insert(TripStatsContract.TripStats.ELD_URI, values);
               // A returned URI whose last segment parses to anything but -1 counts as success.
               // Success clears startupPending and returns, so the flag marks rows written up to
               // and including the first successful insert after it was set.
               if(uri != null && -1L != Long.parseLong((String)Objects.requireNonNull(uri.getLastPathSegment()))) {
                  synchronized(lock) {
                     Application.startupPending = false;
                     return;
                  }
               }
            } catch (SQLiteFullException e) {
               // A full database is logged and the job falls through to the generic warning; the
               // row is not written and this job makes no further attempt.
               e.printStackTrace();
               Log.w("ELD", "Database is full.");
            } catch (NullPointerException e) {
               // A null last path segment makes requireNonNull throw, which ends up here and is
               // only logged.
               e.printStackTrace();
            }

            // Reached for a null URI, a -1 id, or either caught exception; successful inserts have
            // already returned.
            Log.w("ELD", "Error writing to database.");
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.delete_eld".equals(action)) {
            Uri eldUri = TripStatsContract.TripStats.ELD_URI;
            // No selection is passed, so the request covers all ELD rows.
            this.getContentResolver().delete(eldUri, (String)null, (String[])null);
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_tripstat".equals(action)) {
            // Adds one position sample to the trip statistics, then broadcasts updated totals,
            // refreshes sync state for registered users and may upload odometers. A missing
            // location extra makes the action do nothing.
            Location location = (Location)intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_location");
            if(location != null) {
               ContentValues values = new ContentValues();
               Uri boundsUri = GeoBorderContract.GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_position_in_bounds").appendQueryParameter("PARAM_LATITUDE", Double.toString(location.getLatitude())).appendQueryParameter("PARAM_LONGITUDE", Double.toString(location.getLongitude())).build();
               ContentResolver contentResolver = this.getContentResolver();
               Cursor cursor = contentResolver.query(boundsUri, new String[]{"_data10", "_data12"}, (String)null, (String[])null, (String)null);
               // "???" is the fallback for both names when the lookup finds nothing, so the
               // per-region broadcast below still runs, with "???" as region and country.
               String region = "???";
               String country = "???";
               if(cursor != null) {
                  try {
                     if(MapUtils.moveToFirstSafe(cursor)) {
                        String foundRegion = cursor.getString(0);
                        country = cursor.getString(1);
                        // A lookup returning MX for both region and country is treated as no
                        // match: country goes back to "???", region stays "???", and neither
                        // column is written. Any other pair, nulls included, is stored and used
                        // for the per-region broadcast.
                        if("MX".equals(country) && "MX".equals(foundRegion)) {
                           country = "???";
                        } else {
                           values.put("_data10", foundRegion);
                           values.put("_data12", country);
                           region = foundRegion;
                        }
                     }
                  } finally {
                     cursor.close();
                  }
               }

               values.put("_data1", Double.valueOf(location.getLatitude()));
               values.put("_data2", Double.valueOf(location.getLongitude()));
               if(location.hasBearing()) {
                  // Going through Float.toString keeps the float's short decimal form: a bearing
                  // of 0.1f is stored as 0.1, where plain widening would give 0.10000000149011612.
                  // Speed below is converted the same way.
                  values.put("_data3", Double.valueOf(Double.parseDouble(Float.toString(location.getBearing()))));
               }

               if(location.hasSpeed()) {
                  values.put("_data4", Double.valueOf(Double.parseDouble(Float.toString(location.getSpeed()))));
               }

               // _data5 takes the fix time from Location.getTime, in milliseconds since the epoch.
               values.put("_data5", Long.valueOf(location.getTime()));

               try {
                  Uri.Builder builder = TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon();
                  // PARAM_DISABLE_DELTA=1 is appended only when SettingsPrefs.isIftaEnabled is
                  // false.
                  if(!SettingsPrefs.isIftaEnabled(this)) {
                     builder.appendQueryParameter("PARAM_DISABLE_DELTA", "1");
                  }

                  contentResolver.insert(builder.build(), values);
               } catch (SQLiteFullException e) {
                  e.printStackTrace();
               }

               // Two broadcasts follow: first the whole-trip total, with null region and country,
               // then the total for this sample's region when both names are non-empty.
               this.broadcastTripDistance((String)null, (String)null);
               if(!TextUtils.isEmpty(region) && !TextUtils.isEmpty(country)) {
                  this.broadcastTripDistance(region, country);
               }

               // Sync state is pushed only when getUserRegistered returns exactly 1; null or any
               // other value skips it.
               Integer registered = SettingsPrefs.getUserRegistered(this);
               if(registered != null && registered.intValue() == 1) {
                  this.updateSyncState(false);
               }

               // Automatic upload needs odometer sync enabled, ODOMETER_AUTOSYNC_COMPLETE true,
               // and at least 10 minutes since LAST_AUTO_SYNC_ODOMETER_TIME. That time defaults to
               // 0, so the first check passes; since uploadOdometers writes it only after a
               // successful upload, a failed upload is tried again on each later sample.
               if(SettingsPrefs.isSyncOdometerEnabled(this) && MapUtils.getAppPreferences(this).getBoolean("ODOMETER_AUTOSYNC_COMPLETE", false) && System.currentTimeMillis() - MapUtils.getAppPreferences(this).getLong("LAST_AUTO_SYNC_ODOMETER_TIME", 0L) >= TimeUnit.MINUTES.toMillis(10L)) {
                  // A null Drive service skips the upload without any report.
                  Drive drive = DriveHelper.getDriveService(this);
                  if(drive != null) {
                     this.uploadOdometers(drive);
                  }
               }
            }
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.update_reset_trip_distance".equals(action)) {
            try {
               // RESET is sent as an update with no values; the whole-trip total is then
               // rebroadcast so listeners see the new figure at once.
               Uri resetUri = TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon().appendPath("RESET").build();
               this.getContentResolver().update(resetUri, (ContentValues)null, (String)null, (String[])null);
               this.broadcastTripDistance((String)null, (String)null);
            } catch (SQLiteFullException e) {
               // A full database is reported through the app's error broadcast instead of escaping
               // the job as an exception.
               IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", e, LocalBroadcastManager.getInstance(this));
            }
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.delete_tripstats".equals(action)) {
            Uri tripStatUri = TripStatsContract.TripStats.TRIPSTAT_URI;
            // Deletes all trip-stat rows; unlike the RESET path, no distance broadcast follows.
            this.getContentResolver().delete(tripStatUri, (String)null, (String[])null);
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.update_sync_tripstats".equals(action)) {
            // param_now defaults to false and reaches the provider as PARAM_NOW.
            boolean now = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_now", false);
            this.updateSyncState(now);
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_failed_report".equals(action)) {
            // Integer.MAX_VALUE marks a missing coordinate
            double latitude = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lat", 2.147483647E9D);
            double longitude = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lon", 2.147483647E9D);
            long localId = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_id", 0L);
            String pano = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_streetview_id");
            float panoHeading = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_heading", -1.0F);
            long timestamp = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", 0L);
            int subject = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_subject", 0);
            String body = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_body");
            // Without both coordinates the report is dropped and nothing is written.
            if(latitude != 2.147483647E9D && longitude != 2.147483647E9D) {
               Uri reportsUri = TripStatsContract.TripStats.PENDING_REPORTS_URI;
               ContentValues values = new ContentValues();
               values.put("_data1", Double.valueOf(latitude));
               values.put("_data2", Double.valueOf(longitude));
               // A nonzero localId is written into _id as well as used in the update path below.
               if(localId != 0L) {
                  values.put("_id", Long.valueOf(localId));
               }

               if(pano != null && panoHeading != -1.0F) {
                  values.put("_data9", pano);
                  values.put("_data3", Float.valueOf(panoHeading));
               }

               // A timestamp of 0 means none was sent, so the row is stamped with the current
               // time.
               if(timestamp != 0L) {
                  values.put("_data5", Long.valueOf(timestamp));
               } else {
                  values.put("_data5", Long.valueOf(System.currentTimeMillis()));
               }

               // Subject 0 means none was sent, so _data11 is left out of the values.
               if(subject != 0) {
                  values.put("_data11", Integer.valueOf(subject));
               }

               if(body != null) {
                  values.put("_data12", body);
               }

               // localId 0 inserts a new row; any other id updates the row addressed by appending
               // it to PENDING_REPORTS_URI, for example id 42 targets that URI plus /42.
               if(localId == 0L) {
                  this.getContentResolver().insert(reportsUri, values);
               } else {
                  this.getContentResolver().update(reportsUri.buildUpon().appendPath(Long.toString(localId)).build(), values, (String)null, (String[])null);
               }
            }
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.insert_pending_report".equals(action)) {
            // Adds a pending report from a raw position. Unlike the failed-report action, a
            // missing timestamp also drops it, and an empty description is skipped, not only a
            // null one.
            double latitude = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lat", 2.147483647E9D);
            double longitude = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_lon", 2.147483647E9D);
            float speed = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_speed", -1.0F);
            float heading = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_heading", -1.0F);
            long timestamp = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_timestamp", 0L);
            String description = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_body");
            if(latitude != 2.147483647E9D && longitude != 2.147483647E9D && timestamp != 0L) {
               Uri reportsUri = TripStatsContract.TripStats.PENDING_REPORTS_URI;
               // The 3 is only an initial capacity; up to six values are put.
               ContentValues values = new ContentValues(3);
               values.put("_data1", Double.valueOf(latitude));
               values.put("_data2", Double.valueOf(longitude));
               // -1 marks an absent speed or heading, matching the defaults read above.
               if(speed != -1.0F) {
                  values.put("_data4", Float.valueOf(speed));
               }

               if(heading != -1.0F) {
                  values.put("_data3", Float.valueOf(heading));
               }

               values.put("_data5", Long.valueOf(timestamp));
               if(!TextUtils.isEmpty(description)) {
                  values.put("_data12", description);
               }

               this.getContentResolver().insert(reportsUri, values);
            }
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.delete_pending_report".equals(action)) {
            // -1 means no id was sent, and nothing is deleted; otherwise the row is addressed by
            // appending its id to the URI.
            long localId = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_id", -1L);
            if(localId != -1L) {
               Uri reportUri = TripStatsContract.TripStats.PENDING_REPORTS_URI.buildUpon().appendPath(Long.toString(localId)).build();
               this.getContentResolver().delete(reportUri, (String)null, (String[])null);
            }
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.enable_sync".equals(action)) {
            // Starts odometer sync with Drive. With no Drive service the reply carries a sign-in
            // intent for the drive.file scope; otherwise it uploads if ODOMETER_AUTOSYNC_COMPLETE
            // is already true, reports existing data if the Drive file has content, or else calls
            // setOdometerAutosyncComplete(false) and uploads.
            Drive drive = DriveHelper.getDriveService(this);
            Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
            // The error code and message are captured before any Drive work; the Drive branch
            // writes them again after its calls, and a second putExtra with the same key replaces
            // the first.
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveHelper.errorCode);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveHelper.errorMessage);
            if(drive == null) {
               GoogleSignInClient signInClient = GoogleSignIn.getClient(this, (new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());
               Intent signInIntent = signInClient.getSignInIntent();
               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_pending_intent", signInIntent);
               // setOdometerAutosyncComplete(true) is called whenever sign-in is needed, here and
               // in the restore and merge actions.
               SettingsPrefs.setOdometerAutosyncComplete(this, true);
            } else {
               if(MapUtils.getAppPreferences(this).getBoolean("ODOMETER_AUTOSYNC_COMPLETE", false)) {
                  this.uploadOdometers(drive);
               } else if(this.restoreOdometersFromDrive(drive, true)) {
                  resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_existing_data", true);
               } else {
                  SettingsPrefs.setOdometerAutosyncComplete(this, false);
                  this.uploadOdometers(drive);
               }

               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveHelper.errorCode);
               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveHelper.errorMessage);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.disable_sync".equals(action)) {
            // Sign-out is skipped while favorites sync is enabled;
            // setOdometerAutosyncComplete(true) is called either way, and the reply carries only
            // result_from_google_api.
            boolean favoritesSyncEnabled = SettingsPrefs.isSyncFavoritesEnabled(this);
            Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
            if(!favoritesSyncEnabled) {
               GoogleSignIn.getClient(this, (new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build()).signOut();
            }

            SettingsPrefs.setOdometerAutosyncComplete(this, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.restore_sync".equals(action)) {
            Drive drive = DriveHelper.getDriveService(this);
            Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveHelper.errorCode);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveHelper.errorMessage);
            if(drive == null) {
               GoogleSignInClient signInClient = GoogleSignIn.getClient(this, (new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());
               Intent signInIntent = signInClient.getSignInIntent();
               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_pending_intent", signInIntent);
               SettingsPrefs.setOdometerAutosyncComplete(this, true);
            } else {
               // Replaces local odometers with the Drive copy and then calls
               // setOdometerAutosyncComplete(false); a missing or empty file changes nothing and
               // makes the restore return false.
               if(this.restoreOdometersFromDrive(drive, false)) {
                  SettingsPrefs.setOdometerAutosyncComplete(this, false);
               }

               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveHelper.errorCode);
               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveHelper.errorMessage);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
         } else if("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.merge_sync".equals(action)) {
            Drive drive = DriveHelper.getDriveService(this);
            Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveHelper.errorCode);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveHelper.errorMessage);
            if(drive == null) {
               GoogleSignInClient signInClient = GoogleSignIn.getClient(this, (new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());
               Intent signInIntent = signInClient.getSignInIntent();
               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_pending_intent", signInIntent);
               SettingsPrefs.setOdometerAutosyncComplete(this, true);
            } else {
               // Unlike restore_sync, merging keeps local rows: each Drive entry goes through the
               // same RESTORE update without the delete and RESET first, and the combined result
               // is then uploaded.
               File odoFile = this.findOrCreateOdometerFile(drive, false);
               boolean merged = false;
               // merged becomes true once the file exists, so an empty file still leads to an
               // upload of local data; a read error (codes other than 0 and -1) or unparsable JSON
               // clears it and skips the upload. create is false, so a missing file is not made
               // here.
               if(odoFile != null) {
                  merged = true;
                  String jsonString = DriveHelper.readFileContent(drive, odoFile);
                  if(DriveHelper.errorCode == 0 || DriveHelper.errorCode == -1) {
                     if(!TextUtils.isEmpty(jsonString)) {
                        try {
                           JSONObject jsonRoot = new JSONObject(jsonString);
                           JSONArray ops = jsonRoot.getJSONArray("odometers");
                           ContentResolver contentResolver = this.getContentResolver();
                           Uri restoreUri = TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon().appendPath("RESTORE").build();

                           // Entries whose dist_sum or timestamp do not parse are skipped one by
                           // one; a missing key throws JSONException, which leaves the loop and
                           // the remaining entries unread.
                           for(int i = 0; i < ops.length(); ++i) {
                              JSONObject obj1 = ops.getJSONObject(i);

                              try {
                                 double distSum = Double.parseDouble(obj1.getString("dist_sum"));
                                 String region = obj1.getString("region");
                                 String country = obj1.getString("country");
                                 long timestamp = Long.parseLong(obj1.getString("timestamp"));
                                 ContentValues restoreValues = new ContentValues(4);
                                 restoreValues.put("_data7", Double.valueOf(distSum));
                                 restoreValues.put("_data10", region);
                                 restoreValues.put("_data12", country);
                                 restoreValues.put("_data5", Long.valueOf(timestamp));
                                 contentResolver.update(restoreUri, restoreValues, (String)null, (String[])null);
                              } catch (NumberFormatException e) {
                                 ;
                              }
                           }
                        } catch (JSONException e) {
                           merged = false;
                        }
                     }
                  } else {
                     merged = false;
                  }
               }

               if(merged) {
                  SettingsPrefs.setOdometerAutosyncComplete(this, false);
                  this.uploadOdometers(drive);
               }

               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveHelper.errorCode);
               resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveHelper.errorMessage);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
         }
      }

   }

   /**
    * Finds the odometer file on Drive, trying the id cached in app preferences first and then a
    * name search inside the named folder. With create false it returns null when the folder or
    * file does not exist; with true it creates them. When several folders or files share the name,
    * the first one returned is used.
    */
   public final File findOrCreateOdometerFile(Drive service, boolean create) {
      File file = null;
      String encodedId = MapUtils.getAppPreferences(this).getString("ODOMETERS_ENCODED_DRIVE_ID", (String)null);
      if(encodedId != null) {
         file = DriveHelper.getFileById(service, encodedId);
      }

      File folder;
      if(file == null) {
         List<File> folders = DriveHelper.findFolders(service, "SmartBusRoute", null);
         int count = folders.size();
         switch(count) {
         case 0:
            // Only uploadOdometers passes create=true; the restore and merge paths pass false so
            // they never make an empty folder or file.
            if(!create) {
               return null;
            }

            // A failed creation returns null, and callers then skip their Drive work.
            folder = DriveHelper.createFolder(service, "SmartBusRoute", null);
            if(folder == null) {
               return null;
            }
            break;
         case 1:
            folder = folders.get(0);
            break;
         default:
            folder = folders.get(0);
         }

         // The file is matched by name and the custom MIME type, only within the chosen folder.
         List<File> files = DriveHelper.findFiles(service, "odometers.odo", "application/vnd.albetia-smartbusroute.odo+json", folder);
         switch(files.size()) {
         case 0:
            if(!create) {
               return null;
            }

            file = DriveHelper.createFile(service, "odometers.odo", "application/vnd.albetia-smartbusroute.odo+json", folder);
            if(file == null) {
               return null;
            }
            break;
         case 1:
            file = files.get(0);
            break;
         default:
            file = files.get(0);
         }

         // Reached only after a search, so a file found through its cached id never rewrites the
         // preference.
         String newEncodedId = file.getId();
         MapUtils.getAppPreferences(this).edit().putString("ODOMETERS_ENCODED_DRIVE_ID", newEncodedId).apply();
      }

      return file;
   }

   /**
    * Broadcasts the stored distance total for one region and country, or for the whole trip when
    * both are null, reading only the first row of the PATH_QUERY_DISTANCE query.
    */
   public final void broadcastTripDistance(String region, String country) {
      Uri.Builder builder = TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon().appendPath("PATH_QUERY_DISTANCE");
      if(region != null) {
         builder.appendQueryParameter("PARAM_REGION", region);
      }

      if(country != null) {
         builder.appendQueryParameter("PARAM_COUNTRY", country);
      }

      Uri uri = builder.build();
      Cursor queryAll = this.getContentResolver().query(uri, (String[])null, (String)null, (String[])null, (String)null);
      if(queryAll != null) {
         try {
            // Three outcomes: a first row with non-null _data7 broadcasts its total with the row's
            // own region and country; a first row with NULL _data7 broadcasts nothing; no rows
            // broadcasts 0.0 with the names given, or _TRIP for each one that is null.
            if(MapUtils.moveToFirstSafe(queryAll)) {
               int distSumColumnIndex = queryAll.getColumnIndexOrThrow("_data7");
               String regionColumn = queryAll.getString(queryAll.getColumnIndexOrThrow("_data10"));
               String countryColumn = queryAll.getString(queryAll.getColumnIndexOrThrow("_data12"));
               if(!queryAll.isNull(distSumColumnIndex)) {
                  Intent intent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
                  intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_dist_sum", queryAll.getDouble(distSumColumnIndex));
                  intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_region", regionColumn);
                  intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_country", countryColumn);
                  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
               }
            } else {
               Intent intent = new Intent("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
               intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_dist_sum", 0.0D);
               // For example, a query for R1 and C1 with no rows yields 0.0, R1, C1, and the
               // whole-trip query with no rows yields 0.0, _TRIP, _TRIP.
               intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_region", region != null ? region : "_TRIP");
               intent.putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_country", country != null ? country : "_TRIP");
               LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
         } finally {
            queryAll.close();
         }
      }

   }

   /**
    * Sends the PATH_UPDATE_SYNC update with the hashed serial, the now flag and the value of
    * Application.isAutoUpdateEnabled read before the call, each flag as 1 or 0. When the update
    * reports at least one row and that value was true, autoUpdateEnabled is cleared under
    * autoUpdateLock.
    */
   public final void updateSyncState(boolean now) {
      try {
         boolean previouslyOff = Application.isAutoUpdateEnabled();
         Uri.Builder builder = TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon().appendPath("PATH_UPDATE_SYNC").appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance2().getHashedSerial("ttt")).appendQueryParameter("PARAM_NOW", now?"1":"0").appendQueryParameter("PARAM_PREVIOUSLY_OFF", previouslyOff?"1":"0");
         Uri uri = builder.build();
         if(this.getContentResolver().update(uri, (ContentValues)null, (String)null, (String[])null) > 0 && previouslyOff) {
            synchronized(Application.autoUpdateLock) {
               Application.autoUpdateEnabled = false;
            }
         }
      } catch (SQLiteFullException e) {
         // A full database is reported as an error broadcast instead of ending the job with an
         // exception.
         IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", e, LocalBroadcastManager.getInstance(this));
      }

   }

   /**
    * Returns whether the Drive odometer file was applied. With verifyOnly true it only reports
    * whether the file has non-empty content. Otherwise it replaces all local trip-stat totals with
    * the file's entries; a missing file, empty content or JSON without an odometers array returns
    * false.
    */
   public final boolean restoreOdometersFromDrive(Drive service, boolean verifyOnly) {
      boolean success = false;
      File odoFile = this.findOrCreateOdometerFile(service, false);
      if(odoFile != null) {
         String jsonString = DriveHelper.readFileContent(service, odoFile);
         if(verifyOnly) {
            return !TextUtils.isEmpty(jsonString);
         }

         if(!TextUtils.isEmpty(jsonString)) {
            try {
               JSONObject jsonRoot = new JSONObject(jsonString);
               JSONArray ops = jsonRoot.getJSONArray("odometers");
               Uri destroyUri = TripStatsContract.TripStats.TRIPSTAT_URI;
               // The delete and RESET run only after getJSONArray succeeds, so a file that fails
               // to parse leaves local rows untouched.
               this.getContentResolver().delete(destroyUri, (String)null, (String[])null);
               Uri resetUri = destroyUri.buildUpon().appendPath("RESET").build();
               this.getContentResolver().update(resetUri, (ContentValues)null, (String)null, (String[])null);
               ContentResolver contentResolver = this.getContentResolver();
               Uri restoreUri = destroyUri.buildUpon().appendPath("RESTORE").build();

               for(int i = 0; i < ops.length(); ++i) {
                  JSONObject obj1 = ops.getJSONObject(i);

                  try {
                     // uploadOdometers stores numbers as strings, so they are parsed back here; an
                     // entry whose numbers do not parse is skipped and the rest still apply.
                     double distSum = Double.parseDouble(obj1.getString("dist_sum"));
                     String region = obj1.getString("region");
                     String country = obj1.getString("country");
                     long timestamp = Long.parseLong(obj1.getString("timestamp"));
                     ContentValues restoreValues = new ContentValues(4);
                     restoreValues.put("_data7", Double.valueOf(distSum));
                     restoreValues.put("_data10", region);
                     restoreValues.put("_data12", country);
                     restoreValues.put("_data5", Long.valueOf(timestamp));
                     contentResolver.update(restoreUri, restoreValues, (String)null, (String[])null);
                  } catch (NumberFormatException e) {
                     ;
                  }
               }

               // true even when the array was empty or every entry was skipped.
               success = true;
            } catch (JSONException e) {
               success = false;
            }
         }
      }

      return success;
   }

   /**
    * Writes every per-region total from PATH_QUERY_ALL_DISTANCES as JSON into the Drive odometer
    * file, creating folder and file if needed. Nothing is uploaded when the query returns no rows.
    * Rows with NULL _data7 are left out, so if every row is NULL an object with an empty odometers
    * array is still uploaded.
    */
   public final void uploadOdometers(Drive service) {
      Uri.Builder builder = TripStatsContract.TripStats.TRIPSTAT_URI.buildUpon().appendPath("PATH_QUERY_ALL_DISTANCES");
      Uri uri = builder.build();
      Cursor queryCursor = this.getContentResolver().query(uri, (String[])null, (String)null, (String[])null, (String)null);
      String jsonString = null;
      if(queryCursor != null) {
         try {
            if(MapUtils.moveToFirstSafe(queryCursor)) {
               try {
                  JSONObject jsonRoot = new JSONObject();
                  // The root carries format version 1 and the upload time; the restore and merge
                  // paths read only odometers.
                  jsonRoot.put("ver", 1);
                  jsonRoot.put("timestamp", System.currentTimeMillis());
                  JSONArray jsonArray = new JSONArray();
                  int distSumColumnIndex = queryCursor.getColumnIndexOrThrow("_data7");
                  int regionColumnIndex = queryCursor.getColumnIndexOrThrow("_data10");
                  int countryColumnIndex = queryCursor.getColumnIndexOrThrow("_data12");
                  int timestampColumnIndex = queryCursor.getColumnIndexOrThrow("_data5");

                  do {
                     if(!queryCursor.isNull(distSumColumnIndex)) {
                        double distSum = queryCursor.getDouble(distSumColumnIndex);
                        String region = queryCursor.getString(regionColumnIndex);
                        String country = queryCursor.getString(countryColumnIndex);
                        long timestamp = queryCursor.getLong(timestampColumnIndex);
                        JSONObject jsonObj = new JSONObject();
                        // Numbers are written as strings: a row with 12.5, R1, C1, 1000 becomes
                        // {"dist_sum":"12.5","region":"R1","country":"C1","timestamp":"1000"},
                        // which the restore paths read back with Double.parseDouble and
                        // Long.parseLong.
                        jsonObj.put("dist_sum", Double.valueOf(distSum).toString());
                        jsonObj.put("region", region);
                        jsonObj.put("country", country);
                        jsonObj.put("timestamp", Long.valueOf(timestamp).toString());
                        jsonArray.put(jsonObj);
                     }
                  } while(queryCursor.moveToNext());

                  jsonRoot.put("odometers", jsonArray);
                  jsonString = jsonRoot.toString();
               } catch (JSONException e) {
                  // A JSON error returns after the finally block closes the cursor, with no
                  // upload.
                  return;
               }
            }
         } finally {
            queryCursor.close();
         }
      }

      if(!TextUtils.isEmpty(jsonString)) {
         File odoFile = this.findOrCreateOdometerFile(service, true);
         if(odoFile != null) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] data = jsonString.getBytes();
            DriveHelper.updateFileContent(service, odoFile, data);
            // Error codes 0 and -1 both count as success; only then is
            // LAST_AUTO_SYNC_ODOMETER_TIME set, which restarts the 10-minute wait checked in the
            // position action.
            if(DriveHelper.errorCode == 0 || DriveHelper.errorCode == -1) {
               long now = System.currentTimeMillis();
               MapUtils.getAppPreferences(this).edit().putLong("LAST_AUTO_SYNC_ODOMETER_TIME", now).apply();
               Log.i("OdoSync", "Uploaded on " + System.currentTimeMillis());
            }
         }
      }

   }
}
