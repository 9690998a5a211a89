package app.compat;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Public entry to the engine helpers, choosing the newest one the API level offers.
 */
public abstract class TextToSpeechCompat {

    /**
     * The callback receives the engine's init status.
     */
    public static TextToSpeech create(final Context context, final InitCallback callback) {
        return TtsEngineCompat.createTts(context, callback);
    }

    public static Set<Locale> getLanguages(final TextToSpeech tts) {
        // From LOLLIPOP the engine lists its languages itself; older versions build the set from
        // locales the engine accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return TtsVoiceCompat.getAvailableLanguages(tts);
        }
        return TtsEngineCompat.listAvailableLocales(tts);
    }

    /**
     * Voices exist from LOLLIPOP; before that there is none.
     */
    public static VoiceInfo getVoice(final TextToSpeech tts) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return TtsVoiceCompat.getCurrentVoice(tts);
        }
        // Callers must handle null before LOLLIPOP.
        return null;
    }

    /**
     * Before LOLLIPOP the list is left as it is.
     */
    public static void getVoices(final TextToSpeech tts, final List<VoiceInfo> voices) {
        // voices is filled in place; before LOLLIPOP it keeps only what the caller put in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TtsVoiceCompat.collectVoices(tts, voices);
        }
    }

    /**
     * Starts the voice data installer: 0 when it started, -1 when no engine offers one, -3 on
     * failure.
     */
    public static int installTtsData(final Context context) {
        return TtsEngineCompat.installTtsData(context);
    }

    public static int isLanguageAvailable(final TextToSpeech tts, final Locale locale) {
        return TtsEngineCompat.isLanguageAvailable(tts, locale);
    }

    public static int setLanguage(final TextToSpeech tts, final Locale locale) {
        return TtsEngineCompat.setLanguage(tts, locale);
    }

    /**
     * Callers reach this only from LOLLIPOP.
     */
    public static int setVoice(final TextToSpeech tts, final VoiceInfo voice) {
        // No version check here, since the voice call exists only from LOLLIPOP.
        return TtsVoiceCompat.setVoice(tts, voice);
    }

    public static void shutdown(final TextToSpeech tts) {
        TtsEngineCompat.shutdownTts(tts);
    }

    /**
     * Returns the engine's result; before LOLLIPOP the utterance id travels in the parameter map.
     */
    public static int speak(final TextToSpeech tts, final String text, final int queueMode, final String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The null argument sends no extra parameters; the utterance id goes as its own
            // argument.
            return TtsVoiceCompat.speak(tts, text, queueMode, null, utteranceId);
        }
        // A fresh map for each call, so no earlier utterance id carries over.
        final HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        return TtsEngineCompat.speakWithParams(tts, text, queueMode, params);
    }

    public static int stop(final TextToSpeech tts) {
        return TtsEngineCompat.stopSpeech(tts);
    }

    /**
     * Each newer bridge forwards more events; before LOLLIPOP only completion is reported.
     */
    public static int setUtteranceCallback(final TextToSpeech tts, final UtteranceCallback callback) {
        // The versions are checked from newest to oldest so each device gets the richest bridge it
        // supports; reordering them would pick an older bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return TtsRangeCompat.setProgressListener(tts, callback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return TtsSynthesisCompat.setProgressListener(tts, callback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return TtsProgressCompat.setProgressListener(tts, callback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return TtsVoiceCompat.setProgressListener(tts, callback);
        }
        return TtsEngineCompat.setCompletedListener(tts, callback);
    }
}
