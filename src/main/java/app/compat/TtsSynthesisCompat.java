/*
 * Relays UtteranceProgressListener events to an UtteranceCallback: start, done, error and stop,
 * plus synthesis start and raw audio chunks. Range events are not overridden, so they never reach
 * the callback. Error calls without a code arrive as TextToSpeech.ERROR.
 */
package app.compat;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

abstract class TtsSynthesisCompat {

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

            // Lacking a code, this overload reports the generic TextToSpeech.ERROR.
            @Override
            public void onError(final String utteranceId) {
                callback.error(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(final String utteranceId, final int errorCode) {
                callback.error(utteranceId, errorCode);
            }

            @Override
            public void onStop(final String utteranceId, final boolean interrupted) {
                callback.stop(utteranceId, interrupted);
            }

            // Gives the sample rate, audio format and channel count before the chunks follow, so a
            // consumer can prepare to read them.
            @Override
            public void onBeginSynthesis(final String utteranceId, final int sampleRateInHz, final int audioFormat, final int channelCount) {
                callback.beginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
            }

            // audio holds raw bytes in the format announced by beginSynthesis.
            @Override
            public void onAudioAvailable(final String utteranceId, final byte[] audio) {
                callback.audioAvailable(utteranceId, audio);
            }
        });
    }
}
