package com.fenlerel.config;

/**
 * Told when AppConfig.load has read the app's settings, or could not.
 */
public interface ConfigListener {
    /**
     * load calls exactly one of the two methods, on its own thread.
     */
    void onLoaded();

    void onFailed();
}
