package com.fenlerel.msdict.viewer;

import com.fenlerel.config.AppConfig;

/**
 * The pages that list more dictionaries (setting more_dictionaries_urls), in the order they are
 * tried; null when none is set.
 */
public class Urls {

    /**
     * Read once, when the class is loaded, so a later change to the setting is not seen here.
     */
    public static String[] urls = readUrls();

    private static String[] readUrls() {
        String list = AppConfig.getString("more_dictionaries_urls");
        // Pieces are not trimmed, so a space after a comma stays part of the next URL.
        return list != null ? list.split(",") : null;
    }
}
