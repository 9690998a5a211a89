/*
 * Relays an UtteranceProgressListener's start, done, error and stop events to an UtteranceCallback
 * and returns the engine's registration result.
 */
package app.compat;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

abstract class TtsProgressCompat {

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

            // The one-argument error carries no code, so it reaches the callback as the generic
            // TextToSpeech.ERROR and both overloads look alike to it.
            @Override
            public void onError(final String utteranceId) {
                callback.error(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(final String utteranceId, final int errorCode) {
                callback.error(utteranceId, errorCode);
            }

            // interrupted is true when the utterance was cut off during synthesis, and false when
            // it was flushed before synthesis began.
            @Override
            public void onStop(final String utteranceId, final boolean interrupted) {
                callback.stop(utteranceId, interrupted);
            }
        });
    }
}
