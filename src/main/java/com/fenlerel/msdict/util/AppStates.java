package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * The app's state as the screens ask for it: online, ads on, full version, premium, unlocked,
 * licence state ready. Purchase and licence facts come from MSDictApp.
 */
public class AppStates {

    private static Boolean adsEnabledAtLastCheck;

    public static boolean isOnline(Context context) {
        return DeviceInfo.isNetworkAvailable(context);
    }

    /**
     * Ads are on where the settings monetize and the user has no full version: neither premium, a
     * subscription, nor a licence activated (as a store purchase restored during the trial is).
     */
    public static boolean areAdsEnabled(Context context) {
        return AppConfig.isMonetizationEnabled() && !MSDictApp.isFullVersion(context);
    }

    /** True when ads were switched on or off since the last call (e.g. by a purchase). */
    public static synchronized boolean isAdReloadRequired(Context context) {
        boolean enabled = areAdsEnabled(context);
        boolean changed = adsEnabledAtLastCheck != null && adsEnabledAtLastCheck.booleanValue() != enabled;
        adsEnabledAtLastCheck = Boolean.valueOf(enabled);
        return changed;
    }

    /** The rating page is a store page: it needs the network. */
    public static boolean canShowRating(Context context) {
        return isOnline(context);
    }

    public static boolean isFullVersion(Context context) {
        return MSDictApp.isFullVersion(context);
    }

    public static boolean hasFullVersion(Context context) {
        return MSDictApp.isFullVersion(context);
    }

    public static boolean isPremium(Context context) {
        return MSDictApp.isPremium(context);
    }

    public static boolean isUnlocked(Context context) {
        return MSDictApp.isUnlocked(context);
    }

    /** The licence and trial state has been read. */
    public static boolean isReady(Context context) {
        return TrialManager.getInstance() != null;
    }
}
