package app.compat;

/**
 * Utterance progress events as the engine bridges forward them; older bridges send only some.
 */
public interface UtteranceCallback {

    void start(String utteranceId);

    void done(String utteranceId);

    /**
     * errorCode is -1 when the engine gave none.
     */
    void error(String utteranceId, int errorCode);

    /**
     * interrupted is true when the utterance was cut off while being synthesized or played.
     */
    void stop(String utteranceId, boolean interrupted);

    void beginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount);

    void audioAvailable(String utteranceId, byte[] audio);

    /**
     * start and end are character offsets into the text being spoken.
     */
    void rangeStart(String utteranceId, int start, int end, int frame);
}
