package com.fenlerel.msdict.license;

/**
 * Receives the answer of the licence server to an {@link ActivationThread}: the server's result
 * code (0 accepts the key, any other value refuses it), or the error that kept the request from
 * getting an answer.
 */
public interface ResultListener {
    /**
     * Called on the request's own thread, not the main thread.
     */
    void onResult(int rc);

    void onError(Throwable error);
}
