package app.resources;

/**
 * Callbacks for speech events: the engine's init status and the start, end, error and stop of
 * each utterance, known by its utterance id.
 */
public interface SpeechCallbacks {
    /**
     * Receives the engine's init status; the other methods report utterance events by id.
     */
    void onTtsInit(int status);
    void onUtteranceDone(String utteranceId);
    void onUtteranceError(String utteranceId, int errorCode);
    void onUtteranceStopped(String utteranceId, boolean interrupted);
    void onUtteranceStarted(String utteranceId);
}
