/*
 * Provides app-wide speech output and speech input through static state that this service fills
 * in. onStartCommand stores the audio stream and max-volume choice and creates the TextToSpeech
 * engine once. onInit then installs the progress listener and applies the voice settings, and
 * until then speak and speakSilence do nothing. onCreate builds the speech recognizer, whose
 * listener turns recognized text into a queued report through ReportJobIntentService.
 * stopRecording hands a finished recording to the same service. Events leave as int extras on a
 * local broadcast, keyed by event name. onDestroy releases the recognizer and the engine and
 * clears their statics.
 */
package com.albetia.smarttruckroute4.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's voice output. MainActivity starts this service once the TTS data check passes; the
 * engine and the speech recognizer then live in the static fields below, and speak, speakSilence
 * and the voice incident report reach them from anywhere. Events go out as the
 * text_to_speech_service broadcast (MainActivity.handleTtsResult).
 * <p>
 * The voice incident report: MainActivity stores position, speed, heading and time here and
 * speaks the instruction with incidentReportUtteranceId. When it has been spoken, the
 * speech_recognition_start event makes MainActivity record ten seconds into recordingPath (in the
 * cache folder); stopRecording then hands the file to ReportJobIntentService.
 */
public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener {
    /**
     * These statics are shared with any caller in the process. They are null while the service is
     * not running or the engine failed to start.
     */
    public static TextToSpeech tts;
    public static MediaRecorder recorder;
    public static String recordingPath;
    public static SpeechRecognizer speechRecognizer;
    /**
     * The bundle is replaced in onStartCommand, not changed in place, so a caller already holding
     * the old bundle keeps the old stream.
     */
    public static Bundle speakParams = new Bundle();
    public static final String incidentReportUtteranceId = "incidentReport";

    // where and when the voice incident report was started
    public static LatLon position;
    public static Float speed;
    public static Float heading;
    public static long timestamp;

    /**
     * These two fields are set only by onStartCommand; speak reads them on every call.
     */
    private static int stream = AudioManager.STREAM_MUSIC;
    private static boolean maxVolume;

    private static final String RESULT_ACTION =
            "com.albetia.smartbusroute4.services.broadcast.text_to_speech_service";
    private static final String EVENT_SPEECH_RECOGNITION_START =
            "com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_start";
    private static final String EVENT_SPEECH_RECOGNITION_ERROR =
            "com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_speech_recognition_error";
    private static final String EVENT_VOICE_REPORT_ERROR =
            "com.albetia.smartbusroute4.services.broadcast.text_to_speech_serviceevent_voice_report_error";

    private static final Map<String, String> abbreviations = new HashMap<>();
    private static final Map<String, String> regionNames = new HashMap<>();

    static {
        // Keys and values alternate, and the loop steps by 2, so each array must keep an even
        // length; an odd length would throw when the class loads.
        String[] pairs = {"alt", "alternate", "bus", "business", "br", "business", "byp", "bypass",
                "by-p", "bypass", "conn", "connector", "exp", "express", "hist", "historic",
                "trk", "truck", "temp", "temporary", "n", "north", "s", "south", "e", "east",
                "w", "west"};
        for (int i = 0; i < pairs.length; i += 2) {
            abbreviations.put(pairs[i], pairs[i + 1]);
        }
        String[] regions = {"AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas",
                "CA", "California", "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware",
                "DC", "District of Columbia", "FL", "Florida", "GA", "Georgia", "HI", "Hawaii",
                "ID", "Idaho", "IL", "Illinois", "IN", "Indiana", "IA", "Iowa", "KS", "Kansas",
                "KY", "Kentucky", "LA", "Louisiana", "ME", "Maine", "MD", "Maryland",
                "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota", "MS", "Mississippi",
                "MO", "Missouri", "MT", "Montana", "NE", "Nebraska", "NV", "Nevada",
                "NH", "New Hampshire", "NJ", "New Jersey", "NM", "New Mexico", "NY", "New York",
                "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio", "OK", "Oklahoma",
                "OR", "Oregon", "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina",
                "SD", "South Dakota", "TN", "Tennessee", "TX", "Texas", "UT", "Utah",
                "VT", "Vermont", "VA", "Virginia", "WA", "Washington", "WV", "West Virginia",
                "WI", "Wisconsin", "WY", "Wyoming", "AB", "Alberta", "BC", "British Columbia",
                "MB", "Manitoba", "NB", "New Brunswick", "NL", "Newfoundland and Labrador",
                "NS", "Nova Scotia", "NT", "Northwest Territories", "NU", "Nunavut",
                "ON", "Ontario", "PE", "Prince Edward Island", "QC", "Quebec",
                "SK", "Saskatchewan", "YT", "Yukon"};
        // Codes are stored upper-case, and toSpokenNames upper-cases its input to match them.
        for (int i = 0; i < regions.length; i += 2) {
            regionNames.put(regions[i], regions[i + 1]);
        }
    }

    /**
     * Speaks text with the given queue mode. A null text stops what is being spoken.
     */
    public static void speak(Context context, String text, int queueMode) {
        // The static field is read once into a local, so a concurrent onDestroy cannot null it
        // between the check and the use.
        final TextToSpeech engine = tts;
        if (engine == null) {
            return;
        }
        if (text == null) {
            engine.stop();
            return;
        }
        // Stopping (null text) works even when speech is turned off in settings; only new speech
        // is blocked.
        if (!SettingsPrefs.isTtsEnabled(context)) {
            return;
        }
        if (maxVolume) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Flag 0 raises the stream to its maximum without showing the system volume UI.
                // This is done before every utterance while maxVolume is set.
                audioManager.setStreamVolume(stream, audioManager.getStreamMaxVolume(stream), 0);
            }
        }
        // The utterance id is the hex of the text's hash, so repeated text reuses one id. Such ids
        // hold only hex digits, so they can never equal incidentReportUtteranceId, and the report
        // check in onDone does not fire for them.
        engine.speak(text, queueMode, speakParams, Integer.toHexString(text.hashCode()));
    }

    /**
     * Queues a pause of durationMillis; with QUEUE_FLUSH this also cuts off what is being spoken.
     */
    public static void speakSilence(Context context, long durationMillis, int queueMode) {
        final TextToSpeech engine = tts;
        if (engine != null) {
            // The silent utterance gets a null id, so no progress callback can match it.
            engine.playSilentUtterance(durationMillis, queueMode, null);
        }
    }

    public static Voice getCurrentVoice() {
        final TextToSpeech engine = tts;
        if (engine == null) {
            return null;
        }
        // getVoice can throw inside the engine; callers get null instead.
        try {
            return engine.getVoice();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The word a road-sign abbreviation stands for ("bus" gives "business"), or null.
     */
    public static String lookupAbbreviation(Context context, String abbreviation) {
        // Locale.US gives the same lower-casing on every device locale, so "BUS" and "Bus" both
        // map to "business".
        return abbreviation == null ? null : abbreviations.get(abbreviation.toLowerCase(Locale.US));
    }

    /**
     * Spoken names of a state or province code and of a country code: {state, country}, each
     * null when unknown.
     */
    public static String[] toSpokenNames(String region, String country) {
        final String[] names = new String[2];
        if (region != null) {
            names[0] = regionNames.get(region.toUpperCase(Locale.US));
        }
        // Only two-letter country codes are looked up. For example, "CA" gives "Canada", while
        // region "CA" gives "California".
        if (country != null && country.length() == 2) {
            final String name = new Locale("", country).getDisplayCountry(Locale.US);
            // For a code Java does not know, getDisplayCountry returns the code itself, so that
            // case is left null.
            if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(country)) {
                names[1] = name;
            }
        }
        return names;
    }

    /**
     * Ends the voice report recording. Unless discard is set, the recording is sent as a voice
     * incident report.
     */
    public static void stopRecording(Context context, boolean discard) {
        final MediaRecorder current = recorder;
        if (current == null) {
            return;
        }
        // The field is cleared first, so a second call, or one made while no recording runs,
        // returns at the null check above.
        recorder = null;
        boolean recorded = true;
        try {
            current.stop();
        } catch (RuntimeException e) {
            // stop right after start throws and leaves no usable file
            recorded = false;
        }
        // The recorder is released in every case, including after a failed stop.
        current.release();
        if (discard || !recorded || recordingPath == null) {
            // Discarded or unusable recordings are deleted, and this also clears recordingPath.
            deleteRecording();
        } else {
            ReportJobIntentService.enqueueReports(context, recordingPath);
            // the file now belongs to the report service
            recordingPath = null;
        }
    }

    public static void deleteRecording() {
        // The path is taken and cleared before deleting, so it names a file relative to the cache
        // folder only once. Nothing is deleted while Application.instance is null.
        final String path = recordingPath;
        recordingPath = null;
        if (path != null && Application.instance != null) {
            new File(Application.instance.getCacheDir(), path).delete();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; events other than 2 are ignored.
     */
    public final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // event 2: the voice settings were reset
            if (intent.getIntExtra("com.albetia.smartbusroute4.services.tts.extra_event", 0) == 2) {
                applySettings();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver,
                new IntentFilter("com.albetia.smartbusroute4.services.tts"));
        // On devices without a recognition service, speechRecognizer stays null.
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new ReportRecognitionListener());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, which keeps the previous stream and
        // volume choice.
        if (intent != null) {
            stream = intent.getIntExtra("EXTRA_SPEAK_STREAM", AudioManager.STREAM_MUSIC);
            // Max volume is on if either the starting intent or the stored preference asks for it.
            maxVolume = intent.getBooleanExtra("EXTRA_SPEAK_MAX_VOL", false)
                    || MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_MAX_VOL", false);
            final Bundle params = new Bundle();
            // KEY_PARAM_STREAM routes every later utterance to the chosen audio stream.
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
            speakParams = params;
        }
        if (tts == null) {
            // The engine is created only once. onInit is called later, and speech before that does
            // nothing.
            tts = new TextToSpeech(getApplicationContext(), this);
        }
        return START_STICKY;
    }

    @Override
    public void onInit(int status) {
        final TextToSpeech engine = tts;
        if (engine == null) {
            return;
        }
        if (status != TextToSpeech.SUCCESS) {
            // A failed engine is shut down and cleared, so the next onStartCommand creates a fresh
            // one.
            engine.shutdown();
            tts = null;
            return;
        }
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // The report instruction has been spoken: the recording can start.
                if (incidentReportUtteranceId.equals(utteranceId) && position != null) {
                    // The value 1 is sent with the start event; position must still be set, so a
                    // report cleared in the meantime starts no recording.
                    broadcast(EVENT_SPEECH_RECOGNITION_START, 1);
                }
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        applySettings();
    }

    /**
     * Applies the voice, rate and pitch settings (PREFS_VOICE_LANGUAGE21, PREFS_VOICE_SPEECH_RATE,
     * PREFS_VOICE_PITCH; the seek bars store tenths).
     */
    public final void applySettings() {
        final TextToSpeech engine = tts;
        if (engine == null) {
            return;
        }
        final SharedPreferences prefs = MapUtils.getAppPreferences(this);
        try {
            // Stored values are tenths, and the default 10 gives 1.0. For example, a stored 15
            // speaks at 1.5x, and a stored 8 gives pitch 0.8.
            engine.setSpeechRate(prefs.getInt("PREFS_VOICE_SPEECH_RATE", 10) / 10.f);
            engine.setPitch(prefs.getInt("PREFS_VOICE_PITCH", 10) / 10.f);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        Voice voice = null;
        try {
            final String voiceName = prefs.getString("PREFS_VOICE_LANGUAGE21", null);
            // With no saved voice name, the voice list is not fetched and the default voice is
            // used.
            final Set<Voice> voices = voiceName == null ? null : engine.getVoices();
            if (voices != null) {
                for (Voice candidate : voices) {
                    if (voiceName.equals(candidate.getName())) {
                        voice = candidate;
                        break;
                    }
                }
            }
            // A saved name that matches no installed voice also falls back to the default voice.
            if (voice == null) {
                voice = engine.getDefaultVoice();
            }
            if (voice != null) {
                engine.setVoice(voice);
            }
        } catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receivers read the value by using the event name as the extra key, so each event arrives in
     * its own intent.
     */
    public final void broadcast(String event, int value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RESULT_ACTION).putExtra(event, value));
    }

    /**
     * Recognized speech becomes the text of a voice incident report at the stored position.
     */
    public final class ReportRecognitionListener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            // Only the first entry is used; the recognizer orders its results by confidence.
            final ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // The static position is read once, so a concurrent clear cannot change it during this
            // check.
            final LatLon reportPosition = position;
            if (texts == null || texts.isEmpty() || TextUtils.isEmpty(texts.get(0)) || reportPosition == null) {
                // 9: the voice could not be processed
                broadcast(EVENT_VOICE_REPORT_ERROR, 9);
                return;
            }
            // The text goes through the survey path under the subject "VoiceReport", so a failed
            // send is kept as a pending report.
            ReportJobIntentService.enqueueReport(TextToSpeechService.this, reportPosition, "VoiceReport",
                    texts.get(0), timestamp);
            // 0 is broadcast as soon as the report is queued, before the server has answered.
            broadcast(EVENT_VOICE_REPORT_ERROR, 0);
        }

        @Override
        public void onError(int error) {
            // The recognizer's own error code is passed through unchanged.
            broadcast(EVENT_SPEECH_RECOGNITION_ERROR, error);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the statics makes speak, speakSilence and getCurrentVoice do nothing until the
        // service starts again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
