package app.compat;

/**
 * Receives the engine's initialization status.
 */
public interface InitCallback {

    /**
     * status is the engine's init result code, passed on unchanged.
     */
    void onInit(int status);
}
