/*
 * Lists, as radio buttons sorted by name, the installed text-to-speech voices that need no network
 * and share the language of the current voice, or of the default locale if there is none. Tapping
 * one sets it on the shared TextToSpeechService engine and plays a preview. 300 ms after any
 * preference tap, the fragment pops itself off the back stack. If the state has been saved by
 * then, mPopPending defers the pop to onResume. On resume, the current voice's row is scrolled to
 * and checked after a 1 s delay.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.common.widget.RadioButtonPreference;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VoiceSelectionFragment extends PreferenceFragmentCompat {
    /**
     * Maps each kept voice's name to its Voice, so a tapped button's value can be turned back into
     * a Voice. If two voices share a name, the last one added wins.
     */
    public final Map<String, Voice> voicesByName = new HashMap<>();
    /**
     * Kept voices, in the same order as their radio buttons. onResume uses an index in this list
     * as a screen position.
     */
    public final List<Voice> voices = new ArrayList<>();
    /**
     * Set when the delayed pop finds the fragment manager's state already saved. popBackStack
     * would throw IllegalStateException then, so onResume performs the pop instead.
     */
    private boolean mPopPending;

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Play a preview of the voice.
        if ("PREFS_VOICE_LANGUAGE21".equals(preference.getKey()) && preference instanceof RadioButtonPreference) {
            RadioButtonPreference radioButtonPreference = (RadioButtonPreference) preference;
            final String voiceName = radioButtonPreference.value;
            Voice voice = voicesByName.get(voiceName);
            if (voice != null) {
                // The engine is a static field of TextToSpeechService and may be null. In that
                // case the voice is not set, but the preview is still requested.
                TextToSpeech tts = TextToSpeechService.tts;
                if (tts != null) {
                    tts.setVoice(voice);
                }
                // QUEUE_FLUSH drops anything still being spoken, so the preview starts at once.
                TextToSpeechService.speak(preference.getContext(), null, TextToSpeech.QUEUE_FLUSH);
            }
        }

        // Runs for every tap, whether or not it was a voice. After 300 ms, if the activity has not
        // finished and the fragment is still added, the screen closes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MapUtils.isActivityFinished(getActivity()) && isAdded()) {
                    if (getParentFragmentManager().isStateSaved()) {
                        mPopPending = true;
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                }
            }
        }, 300);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Voice currentVoice = TextToSpeechService.getCurrentVoice();
        final Locale currentLocale = currentVoice != null ? currentVoice.getLocale() : Locale.getDefault();

        TextToSpeech tts = TextToSpeechService.tts;
        Set<Voice> voices = null;
        // A thrown NullPointerException or IllegalArgumentException and a null result both end in
        // an empty set, which gives a screen with no voice buttons.
        try {
            if (tts != null) {
                voices = tts.getVoices();
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            // Fall back to an empty set below.
        }

        if (voices == null) {
            voices = new HashSet<>();
        }

        for (Voice voice : voices) {
            // Compares three-letter ISO language codes, so the region is ignored. With a current
            // voice in en_GB, both en_GB and en_US voices are kept, since both give "eng".
            if (voice.getLocale().getISO3Language().equals(currentLocale.getISO3Language())
                    && !voice.isNetworkConnectionRequired()
                    && !voice.getFeatures().contains("notInstalled")) {
                this.voices.add(voice);
                this.voicesByName.put(voice.getName(), voice);
            }
        }

        // Case-insensitive name order, so names "a" and "B" sort as a, B rather than B, a as plain
        // compareTo would give.
        Collections.sort(this.voices, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Voice) o1).getName().compareToIgnoreCase(((Voice) o2).getName());
            }
        });

        addPreferencesFromResource(R.xml.pref_voices);
        PreferenceScreen screen = getPreferenceScreen();
        Context context = screen.getContext();
        for (Voice voice : this.voices) {
            RadioButtonPreference radioButtonPreference = new RadioButtonPreference(context);
            // The title shows the locale's display name followed by the voice name in brackets.
            // value holds the bare name, which is the key into voicesByName.
            radioButtonPreference.setTitle(String.format("%s [%s]", voice.getLocale().getDisplayName(), voice.getName()));
            // Every button shares one key, which is how onPreferenceTreeClick picks out voice taps.
            radioButtonPreference.setKey("PREFS_VOICE_LANGUAGE21");
            radioButtonPreference.value = voice.getName();
            screen.addPreference(radioButtonPreference);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle("Voice Selection");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pop deferred by the delayed runnable happens here first, and the scroll-and-check step
        // is skipped.
        if (mPopPending) {
            mPopPending = false;
            getParentFragmentManager().popBackStack();
            return;
        }
        final Voice currentVoice = TextToSpeechService.getCurrentVoice();
        if (currentVoice != null) {
            for (int i = 0; i < voices.size(); i++) {
                // Only the first match is used. index comes from voices and is also used as the
                // screen's preference index, relying on onCreatePreferences having added one
                // button per voice in the same order.
                if (voices.get(i).equals(currentVoice)) {
                    final int index = i;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the 1000 ms delay the activity may have finished. This check
                            // keeps the runnable from touching its views then.
                            if (MapUtils.isActivityFinished(getActivity())) {
                                return;
                            }

                            if (getListView() != null) {
                                getListView().scrollToPosition(index);
                                RadioButtonPreference preference = (RadioButtonPreference) getPreferenceScreen().getPreference(index);
                                preference.setChecked(true);
                            }
                        }
                    }, 1000);
                    break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same divider decoration as PoiWarningsFragment. It is added here because the list view
        // exists only after the view is created.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
