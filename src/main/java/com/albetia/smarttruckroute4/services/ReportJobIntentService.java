/*
 * Uploads the user's reports in the background, one queued intent at a time. The two static
 * helpers build intents and enqueue them. onHandleWork then branches on the intent's action. Text
 * and survey reports go through the route repository's sendCustomerReport. A survey that could not
 * be sent is handed to TripStatsJobIntentService, and a compose-form report gets its result
 * broadcast back with a bundle of its request fields. Voice recordings are read from the cache
 * folder and Base64-posted by sendVoiceReport, and each file is deleted only when its upload
 * returns 0.
 */
package com.albetia.smarttruckroute4.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import app.billing.UrlFetcher;
import app.service.listeners.IncidentReportFilter;
import app.service.listeners.ResponseSuccessChecker;
import app.teltavex.RouteRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Background worker for the user's reports. The infocard compose form sends the report action and
 * gets its result back as the report_intent_service broadcast; the entrance and weigh-station
 * surveys use enqueueReport, and a survey answer that cannot be sent is kept as a pending report.
 * enqueueReports uploads the voice incident recordings (incidentReport_*.awb in the cache folder);
 * a recording that cannot be sent stays there until the next start.
 */
public class ReportJobIntentService extends JobIntentService {
    public static final int NOTIFICATION_TRIP_REPORT = 1339;

    /**
     * Actions and extras are matched by exact string equality, so every sender and onHandleWork
     * must use these same constants.
     */
    private static final String ACTION_REPORT =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.action.report";
    private static final String ACTION_SURVEY_REPORT =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.action.survey_report";
    private static final String ACTION_VOICE_REPORTS =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.action.voice_reports";
    private static final String EXTRA_PARAM_POSITION =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_position";
    private static final String EXTRA_PARAM_PENDING_REPORT_ID =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_pending_report_id";
    private static final String EXTRA_PARAM_SV_ID =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_sv_id";
    private static final String EXTRA_PARAM_SV_BEARING =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_sv_bearing";
    private static final String EXTRA_PARAM_SUBJECT_POS =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_subject_pos";
    private static final String EXTRA_PARAM_SUBJECT =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_subject";
    private static final String EXTRA_PARAM_BODY =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_body";
    private static final String EXTRA_PARAM_TIMESTAMP =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_timestamp";
    private static final String EXTRA_PARAM_CREATED =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_created";
    private static final String EXTRA_PARAM_LOCATION =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_location";
    private static final String EXTRA_PARAM_FILE =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_file";

    /**
     * The reply for the compose form carries two extras: the int send result under
     * EXTRA_REPORT_RESULT and the request fields under EXTRA_REPORT_BUNDLE.
     */
    private static final String RESULT_ACTION =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service";
    private static final String EXTRA_REPORT_RESULT =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra_report_result";
    private static final String EXTRA_REPORT_BUNDLE =
            "com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra_report_bundle";

    /**
     * Sends a survey answer (entrance, weigh station) for the place at position; text is
     * "answer|details".
     */
    public static void enqueueReport(Context context, LatLon position, String type, String text, long time) {
        // The application context is used so that the queued work holds no reference to the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        // The device's last known location is captured when the report is queued, not when it is
        // sent. If it is null, the current position, speed and heading all go out as null.
        final Intent intent = new Intent(appContext, ReportJobIntentService.class)
                .setAction(ACTION_SURVEY_REPORT)
                .putExtra(EXTRA_PARAM_POSITION, position)
                .putExtra(EXTRA_PARAM_SUBJECT, type)
                .putExtra(EXTRA_PARAM_BODY, text)
                .putExtra(EXTRA_PARAM_CREATED, time)
                .putExtra(EXTRA_PARAM_LOCATION, Application.getLastLocation());
        // JobIntentService needs one job id for every enqueue of a service class, so both helpers
        // pass the same id. Their work then runs serially in onHandleWork.
        enqueueWork(appContext, ReportJobIntentService.class, 2147471647, intent);
    }

    /**
     * Uploads the voice report recording named fileName from the cache folder, or every recording
     * left there when fileName is null.
     */
    public static void enqueueReports(Context context, String fileName) {
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, ReportJobIntentService.class)
                .setAction(ACTION_VOICE_REPORTS)
                .putExtra(EXTRA_PARAM_FILE, fileName);
        enqueueWork(appContext, ReportJobIntentService.class, 2147471647, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();
        // Both text actions share the send; only what happens with the result differs.
        if (ACTION_REPORT.equals(action) || ACTION_SURVEY_REPORT.equals(action)) {
            final LatLon position = intent.getParcelableExtra(EXTRA_PARAM_POSITION);
            final String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            final String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            // enqueueReport never sets the timestamp extra, so survey reports send 0 for it. Their
            // time travels in created.
            final long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0L);
            final long created = intent.getLongExtra(EXTRA_PARAM_CREATED, 0L);
            // The bearing is boxed so that a missing extra stays null and is not confused with a
            // bearing of 0.
            final Float svBearing = intent.hasExtra(EXTRA_PARAM_SV_BEARING)
                    ? intent.getFloatExtra(EXTRA_PARAM_SV_BEARING, 0F) : null;
            final Location location = intent.getParcelableExtra(EXTRA_PARAM_LOCATION);
            LatLon current = null;
            Float speed = null;
            Float heading = null;
            if (location != null) {
                current = new LatLon(location.getLatitude(), location.getLongitude());
                // Speed and heading are only filled when the fix reports them; otherwise they stay
                // null.
                speed = location.hasSpeed() ? location.getSpeed() : null;
                heading = location.hasBearing() ? location.getBearing() : null;
            }
            // The result starts at 2, the failed-send code. A null position, or an
            // IllegalStateException from the repository, therefore counts as not sent.
            int result = 2;
            if (position != null) {
                try {
                    result = RouteRepository.getInstance2().sendCustomerReport("ttt", position, svBearing,
                            subject, body, timestamp, created, current, speed, heading);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (ACTION_SURVEY_REPORT.equals(action)) {
                // -2 is a report the server rejected; only a failed send is kept for later.
                if (result == 2 && position != null) {
                    // The pending text joins subject and body with '|'. For example, subject
                    // "VoiceReport" and body "lane closed" are stored as "VoiceReport|lane
                    // closed", and created keeps the original time.
                    TripStatsJobIntentService.enqueueInsertFailedReport(this, position, null, null, null,
                            created, null, subject + "|" + body);
                }
                // Survey reports return here, so they never produce a result broadcast.
                return;
            }
            // The compose form saves a failed report as pending from this bundle.
            final Bundle bundle = new Bundle();
            bundle.putParcelable("position", position);
            // Missing extras are written as -1, which lets the receiver tell an absent id or
            // subject position from a real one.
            bundle.putLong("pendingReportId", intent.getLongExtra(EXTRA_PARAM_PENDING_REPORT_ID, -1L));
            bundle.putString("svId", intent.getStringExtra(EXTRA_PARAM_SV_ID));
            if (svBearing != null) {
                bundle.putFloat("svBearing", svBearing);
            }
            bundle.putLong("timestamp", timestamp);
            bundle.putInt("subjectPos", intent.getIntExtra(EXTRA_PARAM_SUBJECT_POS, -1));
            bundle.putString("body", body);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RESULT_ACTION)
                    .putExtra(EXTRA_REPORT_RESULT, result)
                    .putExtra(EXTRA_REPORT_BUNDLE, bundle));
        } else if (ACTION_VOICE_REPORTS.equals(action)) {
            final String fileName = intent.getStringExtra(EXTRA_PARAM_FILE);
            // A named file is wrapped even if it no longer exists. Reading it then fails, and that
            // file gets code 9.
            final File[] files = fileName != null
                    ? new File[]{new File(getCacheDir(), fileName)}
                    : getCacheDir().listFiles(new IncidentReportFilter(this));
            // listFiles returns null when the cache folder cannot be listed; there is then nothing
            // to send.
            if (files == null) {
                return;
            }
            for (File file : files) {
                final int result = sendVoiceReport(file);
                // Any result other than 0 leaves the file in place. A later run with a null name,
                // which lists every matching recording, picks it up again.
                if (result == 0) {
                    file.delete();
                }
                // Only a report just recorded is answered by voice (TextToSpeechService).
                if (fileName != null) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("com.albetia.smartbusroute4.services.broadcast.text_to_speech_service")
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_voice_report_error", result));
                }
            }
        }
    }

    /**
     * Posts one recording; its name carries time, position, speed and heading. Returns 0 when
     * sent, 9 when the file cannot be read and 2 when the upload fails.
     */
    private int sendVoiceReport(File file) {
        // Return codes are 0 for sent, 9 for an unreadable file and 2 for a failed upload or a
        // failed device id lookup.
        final byte[] data;
        try {
            // The whole recording is held in memory, and Base64 adds about a third. For example, a
            // 30000-byte file becomes a 40000-character value.
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return 9;
        }
        final UrlFetcher urlHelper = new UrlFetcher();
        urlHelper.addUrl(String.format("https://%s/truckroutes2/support/voice_report.php", "primary.example"));
        urlHelper.post = true;
        // Both the connect and the read timeout are 60 seconds, which leaves room for a slow
        // upload of the encoded file.
        urlHelper.connectTimeout = 60000;
        urlHelper.readTimeout = 60000;
        urlHelper.validator = new ResponseSuccessChecker(this);
        try {
            // If the repository cannot supply the hashed id it throws, and the report is treated
            // as a failed send, so the file is kept.
            urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("phoneId", RouteRepository.getInstance2().getHashedSerial("ttt")));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 2;
        }
        urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("name", file.getName()));
        // NO_WRAP keeps the encoded data on a single line with no inserted line breaks.
        urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("data", Base64.encodeToString(data, Base64.NO_WRAP)));
        return urlHelper.execute() ? 0 : 2;
    }
}
