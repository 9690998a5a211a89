/*
 * Wraps the older TextToSpeech calls: creating the engine, probing and setting languages, speaking
 * with a string parameter map, stopping and shutting down. Engine callbacks are relayed to
 * InitCallback and UtteranceCallback, so callers never implement platform listeners themselves.
 * createTts reports the engine's initialization status through the callback, and shutdownTts ends
 * that instance's use.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

abstract class TtsEngineCompat {

    /**
     * Probes every locale the runtime knows and keeps those the engine supports at least down to
     * country: en_US reporting LANG_COUNTRY_AVAILABLE (1) is kept, fr reporting LANG_AVAILABLE (0)
     * is dropped, as are negative missing or unsupported results.
     */
    static Set<Locale> listAvailableLocales(final TextToSpeech tts){
        final Locale[] locales = Locale.getAvailableLocales();
        final Set<Locale> result = new HashSet<>();
        for (final Locale locale : locales) {
            // A locale whose probe throws is skipped so the scan goes on with the rest.
            try {
                if (isLanguageAvailable(tts, locale) >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    result.add(locale);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    static TextToSpeech createTts(final Context context, final InitCallback callback) {
        // The listener only forwards the status code; whether initialization succeeded is for the
        // callback to judge.
        return new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                callback.onInit(status);
            }
        });
    }

    /**
     * Returns -1 when no activity handles the install-data intent, 0 once it has been started, and
     * -3 if anything throws, including the start itself.
     */
    static int installTtsData(final Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            final Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            // Resolving first means startActivity is only attempted when some activity can take
            // the intent.
            final ResolveInfo info = pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                return -1;
            }
            context.startActivity(installIntent);
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }

    static int isLanguageAvailable(final TextToSpeech tts, final Locale locale) {
        return tts.isLanguageAvailable(locale);
    }

    static int setLanguage(final TextToSpeech tts, final Locale locale) {
        return tts.setLanguage(locale);
    }

    /**
     * Registers the older completion-only listener; the engine reports completion just for
     * utterances that were given an utterance id in speak's params.
     */
    static int setCompletedListener(final TextToSpeech tts, final UtteranceCallback callback) {
        return tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                callback.done(utteranceId);
            }
        });
    }

    /**
     * Stops queued speech before releasing the engine; the instance cannot be used after shutdown.
     */
    static void shutdownTts(final TextToSpeech tts) {
        tts.stop();
        tts.shutdown();
    }

    /**
     * Uses the map-based speak, so an utterance id for callbacks has to be put into params under
     * the engine's utterance-id key.
     */
    static int speakWithParams(final TextToSpeech tts, final String text, final int queueMode, final HashMap<String, String> params) {
        return tts.speak(text, queueMode, params);
    }

    /**
     * Stops the current utterance and drops the queue; the engine's SUCCESS or ERROR code is
     * returned.
     */
    static int stopSpeech(final TextToSpeech tts) {
        return tts.stop();
    }
}
