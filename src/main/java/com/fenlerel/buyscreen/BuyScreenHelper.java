/*
 * Static helpers that pick the purchase screen that applies to the user and keep, in default
 * shared preferences, a flag recording whether a buy screen has been shown.
 */
package com.fenlerel.buyscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.dialogs.BuyLog;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class BuyScreenHelper {

    /**
     * Users with extra slots count as subscribers and get the configured subscription type;
     * everyone else gets "one-time".
     */
    public static String getPurchaseType(Context context) {
        String type;
        if (isSubscriber(context)) {
            type = AppConfig.getSubscriptionType();
        } else {
            type = "one-time";
        }
        return type;
    }

    public static String getBuyScreenTag(Context context) {
        String type = getPurchaseType(context);
        // Each known purchase type maps to its screen tag; an unknown type is logged and falls
        // back to the one-time tag, so a caller always gets a tag.
        switch (type) {
            case "subscription":
                return SubscriptionSheet.TAG;
            case "subscription-triple":
                return SubscriptionDialogFragment.CLASS_NAME;
            case "one-time":
                return BuyLog.ONE_TIME_TYPE;
            default:
                Log.e("MSDict:", "Unknown inapp type: " + type);
                return BuyLog.ONE_TIME_TYPE;
        }
    }

    /**
     * A null context reads as never shown.
     */
    public static boolean isBuyScreenShown(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean("buy-screen-shown", false);
        }
        return false;
    }

    public static void markBuyScreenShown(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("buy-screen-shown", true);
            // apply writes in the background, so the flag may reach disk after this call returns.
            editor.apply();
        }
    }

    private static boolean isSubscriber(Context context) {
        return DictionaryManager.getInstance(context).hasExtraSlots();
    }
}
