/*
 * Shows and edits the text-to-speech preferences loaded from an XML resource, keeping each
 * preference's summary in step with stored values and the shared TextToSpeechService engine.
 * onResume registers this fragment as a SharedPreferences listener and unregisters it in onPause,
 * so summaries and engine settings update only while the screen is in front. onResume also calls
 * the listener by hand for rate, pitch and voice so the summaries are filled before any change
 * happens. Clicks either navigate (voice picker, system TTS settings), speak a sample, or reset
 * every option to its default after a confirmation dialog.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.settings.widget.DividerItemDecoration;
import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.Locale;

public class TtsSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Base for the slider defaults: DEFAULT_INDEX + 10 gives a stored value of 10, which the
     * listener divides by 10 to get rate or pitch 1.0.
     */
    public static final int DEFAULT_INDEX = 0;

    @Override public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.pref_text_to_speech);
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.setTitle(R.string.pref_header_text_to_speech);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the listener never fires while the fragment
        // is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Runs the listener directly for these three keys because registering a listener does not
        // replay the current values, so the summaries would otherwise stay blank until the user
        // changes something.
        onSharedPreferenceChanged(preferences, "PREFS_VOICE_SPEECH_RATE");
        onSharedPreferenceChanged(preferences, "PREFS_VOICE_PITCH");
        onSharedPreferenceChanged(preferences, "PREFS_VOICE_LANGUAGE21");

        Preference dep = findPreference("PREFS_VOICE_LANGUAGE");
        // The locale-only entry stays visible but can never be used from this screen; voice choice
        // goes through PREFS_VOICE_LANGUAGE21.
        dep.setEnabled(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener can fire after the fragment is detached. It exits early because dialogs and
        // getString need an attached activity.
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // May be null if the key is not in this screen's XML. Only the summary-setting branches
        // and the catch block dereference it.
        Preference connectionPref = findPreference(key);
        try {
            Locale loc = null;
            switch (key) {
                case "PREFS_USE_TTS": {
                    boolean value = sharedPreferences.getBoolean(key, true);
                    // Turning speech off only shows a warning dialog. The preference itself has
                    // already been saved as false.
                    if(!value) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.pref_advance_warning_title);
                        builder.setMessage(R.string.pref_tts_warning_msg);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    break;
                }
                case "PREFS_USE_MAX_VOL": {
                    sharedPreferences.getBoolean(key, false);
                    break;
                }
                case "PREFS_REDUCE_ANNOUNCEMENTS": {
                    sharedPreferences.getBoolean(key, false);
                    break;
                }
                case "PREFS_VOICE_LANGUAGE21": {
                    Voice currentVoice = TextToSpeechService.getCurrentVoice();
                    // Shows the voice as "<locale display name> [<voice name>]". Without a voice,
                    // control falls through to the next case.
                    if(currentVoice != null) {
                        String voiceName = currentVoice.getLocale().getDisplayName();
                        connectionPref.setSummary(String.format("%s [%s]", voiceName, currentVoice.getName()));
                        break;
                    }
                    // No voice yet: fall back to the locale summary below
                }
                case "PREFS_VOICE_LANGUAGE": {
                    if (TextToSpeechService.tts != null) {
                        Voice voice = TextToSpeechService.getCurrentVoice();
                        if (voice != null) {
                            loc = voice.getLocale();
                        }
                    }

                    // If the engine or its voice is not available yet, loc stays null and the
                    // existing summary is left unchanged.
                    if (loc != null) {
                        connectionPref.setSummary(loc.getDisplayName());
                    }
                    break;
                }
                case "PREFS_VOICE_SPEECH_RATE": {
                    int value = sharedPreferences.getInt(key, DEFAULT_INDEX + 10);
                    // Maps the integer slider value to the engine's multiplier, for example stored
                    // 15 gives 1.5 and the default 10 gives 1.0.
                    float rate = value / 10.f;

                    // Formatted in the default locale, so the decimal separator follows the
                    // device, for example "1,5" under a comma-decimal locale.
                    String str = String.format(Locale.getDefault(), "%.1f", rate);
                    CharSequence spanStr = MapUtils.highlightText(str, str, SettingsPrefs.largeSizeSpan);

                    // The summary format string receives a marker token as its argument.
                    // TextUtils.replace then swaps that token for the highlighted span, which
                    // keeps the styling that a plain String format would drop.
                    connectionPref.setSummary(TextUtils.replace(getString(R.string.pref_text_to_speech_rate_summary, "##!@@!##"), new String[]{"##!@@!##"}, new CharSequence[]{spanStr}));
                    TextToSpeech tts = TextToSpeechService.tts;
                    // The rate is pushed straight into the shared engine when it exists. Otherwise
                    // only the summary changes, and the stored value is all that remains.
                    if (tts != null) {
                        tts.setSpeechRate(rate);
                    }
                    break;
                }
                case "PREFS_VOICE_PITCH": {
                    int value = sharedPreferences.getInt(key, DEFAULT_INDEX + 10);
                    // Same value-to-multiplier mapping as the speech rate, applied to pitch.
                    float rate = value / 10.f;

                    String str = String.format(Locale.getDefault(), "%.1f", rate);
                    CharSequence spanStr = MapUtils.highlightText(str, str, SettingsPrefs.largeSizeSpan);

                    connectionPref.setSummary(TextUtils.replace(getString(R.string.pref_text_to_speech_pitch_summary, "##!@@!##"), new String[]{"##!@@!##"}, new CharSequence[]{spanStr}));
                    TextToSpeech tts = TextToSpeechService.tts;
                    if (tts != null) {
                        tts.setPitch(rate);
                    }
                    break;
                }
            }
        }
        catch (ClassCastException ex) {
            // Reached when a stored value has a different type than the getter expects. Each
            // switch is reset to its default, which persists a boolean so later reads succeed. The
            // rate and pitch keys have no case here, so a bad stored type for them only leaves the
            // summary as it was.
            switch (key) {
                case "PREFS_USE_TTS": {
                    SwitchPreferenceCompat useTtsPref = (SwitchPreferenceCompat) connectionPref;
                    // Setting true does not bring the warning dialog back, because the re-read
                    // value is true.
                    useTtsPref.setChecked(true);
                    break;
                }
                case "PREFS_USE_MAX_VOL": {
                    SwitchPreferenceCompat useMaxVolPref = (SwitchPreferenceCompat) connectionPref;
                    useMaxVolPref.setChecked(false);
                    break;
                }
                case "PREFS_REDUCE_ANNOUNCEMENTS": {
                    SwitchPreferenceCompat reduceAnnouncementsPref = (SwitchPreferenceCompat) connectionPref;
                    reduceAnnouncementsPref.setChecked(false);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final FragmentActivity activity = getActivity();
        final String key = preference.getKey();

        // Returning true marks the click as handled and skips the superclass. Keys not matched
        // here, and those that break out, fall through to super.onPreferenceTreeClick.
        switch (key) {
            case "PREFS_VOICE_PITCH":
            case "PREFS_VOICE_SPEECH_RATE": {
                // Sliders handle their own touches, so the row click is swallowed.
                return true;
            }
            case "PREFS_VOICE_LANGUAGE21": {
                // getParentFragmentManager throws when the fragment is not attached, so navigation
                // is skipped in that case.
                if (isAdded()) {
                    FragmentManager fm = getParentFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
                    // Replaces this screen inside the template_fragment container, tagged with the
                    // preference key. The back-stack entry lets Back return here.
                    ft.replace(R.id.template_fragment, new VoiceSelectionFragment(), key);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                break;
            }
            case "PREFS_VOICE_LANGUAGE": {
                // Opens the platform's text-to-speech settings screen by its action string. The
                // new-task flag starts it outside this activity's task.
                Intent getVoiceSettings = new Intent().setAction("com.android.settings.TTS_SETTINGS");
                try {
                    startActivity(getVoiceSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (ActivityNotFoundException ex) {
                    // No system TTS settings screen available
                }
                break;
            }
            case "PREFS_SPEECH_EXAMPLE": {
                if(activity != null) {
                    // Speaks a fixed sample string through the service so the user can hear the
                    // current rate, pitch and voice.
                    TextToSpeechService.speak(activity, getString(R.string.pref_text_to_speech_example), 0);
                }
                return true;
            }
            case "PREFS_SPEECH_RESET": {
                if(activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.pref_text_to_speech_reset_title);
                    builder.setMessage(R.string.pref_text_to_speech_reset_summary);
                    // The reset runs only after the user confirms. Cancel leaves everything
                    // unchanged.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SwitchPreferenceCompat useTtsPref = (SwitchPreferenceCompat) findPreference("PREFS_USE_TTS");
                            // Each setChecked and setValue call persists the default. Because the
                            // listener is registered while resumed, this also refreshes summaries
                            // and reapplies rate and pitch to the engine.
                            useTtsPref.setChecked(true);

                            SwitchPreferenceCompat useMaxVolPref = (SwitchPreferenceCompat) findPreference("PREFS_USE_MAX_VOL");
                            useMaxVolPref.setChecked(false);

                            SwitchPreferenceCompat reduceAnnouncementsPref = (SwitchPreferenceCompat) findPreference("PREFS_REDUCE_ANNOUNCEMENTS");
                            reduceAnnouncementsPref.setChecked(false);

                            SeekBarPreference speechRatePref = (SeekBarPreference) findPreference("PREFS_VOICE_SPEECH_RATE");
                            // 10 matches the listener's default and maps to a rate of 1.0, and the
                            // pitch below works the same way.
                            speechRatePref.setValue(DEFAULT_INDEX + 10);

                            SeekBarPreference pitchPref = (SeekBarPreference) findPreference("PREFS_VOICE_PITCH");
                            pitchPref.setValue(DEFAULT_INDEX + 10);

                            Context context = getPreferenceManager().getContext();
                            SharedPreferences preferences = MapUtils.getAppPreferences(context);
                            // The two voice keys are removed instead of set, so later reads fall
                            // back to their absent-key behaviour.
                            preferences.edit().remove("PREFS_VOICE_LANGUAGE")
                                               .remove("PREFS_VOICE_LANGUAGE21")
                                               .apply();

                            // Notifies the speech service through a local broadcast carrying event
                            // code 2 in its extra.
                            LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(new Intent("com.albetia.smartbusroute4.services.tts").putExtra("com.albetia.smartbusroute4.services.tts.extra_event", 2));

                            // Refreshes the voice summary one second later on the main thread,
                            // after the service has had time to react to the broadcast.
                            new Handler(Looper.getMainLooper()).postDelayed(new VoiceLanguageRefresher(TtsSettingsFragment.this), 1000);

                            // The activity is looked up again because the dialog callback runs
                            // later, when the earlier reference may be stale or finished.
                            FragmentActivity activity = getActivity();
                            if(!MapUtils.isActivityFinished(activity)) {
                                Toast.makeText(activity, R.string.pref_text_to_speech_reset_toast, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                return true;
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds dividers between preference rows. This needs the list view, which exists only once
        // the view has been created.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
