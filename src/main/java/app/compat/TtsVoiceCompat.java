/*
 * Works with the voice-based TextToSpeech calls: listing languages from installed voices, reading
 * and listing voices as VoiceInfo values, choosing a voice, and speaking with a Bundle and an
 * utterance id. Voices are copied into VoiceInfo and rebuilt in setVoice, so callers never hold
 * platform Voice objects. Only start, done and error progress events go to the UtteranceCallback.
 */
package app.compat;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

abstract class TtsVoiceCompat {

    /**
     * Keeps any voice locale the engine reports as non-negative: a plain German voice reporting
     * LANG_AVAILABLE (0) is added, unlike in the country-level locale scan, while missing or
     * unsupported results are dropped.
     */
    static Set<Locale> getAvailableLanguages(final TextToSpeech tts) {
        final Set<Locale> locales = new HashSet<>();
        // An exception while reading voices returns whatever locales were gathered up to that
        // point.
        try {
            final Set<Voice> all = tts.getVoices();
            if (null != all) {
                for (final Voice voice : all) {
                    final Locale voiceLocale = voice.getLocale();
                    final int languageAvailable = tts.isLanguageAvailable(voiceLocale);
                    if (languageAvailable >= TextToSpeech.LANG_COUNTRY_AVAILABLE || languageAvailable == TextToSpeech.LANG_AVAILABLE) {
                        locales.add(voiceLocale);
                    }
                }
            }
        } catch (Exception e) {
        }
        return locales;
    }

    static VoiceInfo getCurrentVoice(final TextToSpeech tts) {
        // The engine has no voice before it is initialized or when none is set.
        final Voice voice = tts.getVoice();
        // A null result means no voice is current; otherwise every field is copied into a new
        // VoiceInfo.
        if (voice == null)
            return null;
        return new VoiceInfo(voice.getName(), voice.getLocale(), voice.getQuality(), voice.getLatency(), voice.isNetworkConnectionRequired(),
                voice.getFeatures());
    }

    static void collectVoices(final TextToSpeech tts, final List<VoiceInfo> voices) {
        final Set<Voice> all = tts.getVoices();
        // Voices are fetched before clearing, so an exception from getVoices leaves the list
        // untouched, while a null voice set leaves it empty.
        voices.clear();
        if (null != all) {
            for (final Voice voice : all) {
                // A voice that fails to convert is skipped and the rest are still added.
                try {
                    voices.add(new VoiceInfo(voice.getName(), voice.getLocale(), voice.getQuality(), voice.getLatency(),
                            voice.isNetworkConnectionRequired(), voice.getFeatures()));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stop, synthesis and range events are not overridden, so they never reach the callback.
     */
    static int setProgressListener(final TextToSpeech tts, final UtteranceCallback callback) {
        return tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                callback.start(utteranceId);
            }

            @Override
            public void onDone(final String utteranceId) {
                callback.done(utteranceId);
            }

            @Override
            public void onError(final String utteranceId) {
                callback.error(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(final String utteranceId, final int errorCode) {
                callback.error(utteranceId, errorCode);
            }
        });
    }

    static int setVoice(final TextToSpeech tts, final VoiceInfo voice) {
        // Builds a fresh Voice from the stored fields and returns the engine's SUCCESS or ERROR
        // code.
        return tts.setVoice(new Voice(voice.name(), voice.locale(), voice.quality(), voice.latency(), voice.networkConnectionRequired(), voice.features()));
    }

    /**
     * The utteranceId passed here is the one progress callbacks report back.
     */
    static int speak(final TextToSpeech tts, final CharSequence text, final int queueMode, final Bundle params, final String utteranceId) {
        return tts.speak(text, queueMode, params, utteranceId);
    }
}
