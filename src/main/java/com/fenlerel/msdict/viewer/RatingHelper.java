package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

import com.fenlerel.msdict.license.DeviceInfo;

/**
 * When to ask for a rating: from RATING_DELAY_DAYS days after the install day recorded first, and
 * never again once the rate dialog has been shown.
 */
public class RatingHelper {

    static final int RATING_DELAY_DAYS = 3;

    static final String PREF_INSTALL_DAY = "rating-install-day";
    static final String PREF_DIALOG_SHOWN = "rating-dialog-shown";

    /** The preferences shouldPromptRating reads, where the shown dialog is kept. */
    private static SharedPreferences preferences;

    /** Keeps the first install day it is given. */
    public static void recordInstallDay(SharedPreferences prefs, int installDay) {
        // The first call wins; later calls never move the install day.
        if (!prefs.contains(PREF_INSTALL_DAY))
            prefs.edit().putInt(PREF_INSTALL_DAY, installDay).apply();
    }

    /**
     * Does nothing until shouldPromptRating has set preferences.
     */
    public static void onRateDialogShown() {
        if (preferences != null)
            preferences.edit().putBoolean(PREF_DIALOG_SHOWN, true).apply();
    }

    public static boolean shouldPromptRating(SharedPreferences prefs, DeviceInfo info) {
        preferences = prefs;
        if (prefs.getBoolean(PREF_DIALOG_SHOWN, false))
            return false;
        // With no day stored, the device's install day is used. For example, install day 100 and
        // today 103 give 3, so the prompt is due.
        int installDay = prefs.getInt(PREF_INSTALL_DAY, info.getInstallDay());
        return info.getToday() - installDay >= RATING_DELAY_DAYS;
    }
}
