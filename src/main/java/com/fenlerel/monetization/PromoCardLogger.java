/*
 * Turns promotion, notification and offer events into labels and passes them to one shared
 * EventTracker. The tracker is created on first use from whichever Context asks first. Each method
 * that logs goes through getTracker, so callers need no set-up call: the first of them creates the
 * tracker. Some methods also use the default SharedPreferences: showNextCard reads the next card
 * name, and logUninstallOffer keeps a once-only flag.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.notifications.Notificator;

public class PromoCardLogger {

    /**
     * Shared by all callers of the class; null until the first getTracker call, then kept for the
     * life of the class.
     */
    private static EventTracker tracker;

    public static void startTracking(Context context) {
        getTracker(context).start(context);
    }

    public static void logCardShown(Context context, String card) {
        String category = "Card_" + card + "_Shown";
    }

    public static void logCardAction(Context context, String card, String action) {
        getTracker(context).logEvent(context, card, action);
    }

    public static void showNextCard(Context context) {
        // The stored card name is "premium" when the preference has never been written.
        String next = PreferenceManager.getDefaultSharedPreferences(context).getString("next-premium-card", "premium");

        // An active promotion overrides whatever card name is stored, so "promo" wins.
        if (Notificator.isPromoActive(context)) {
            next = "promo";
        }
        switch (next) {
            case "promo":

                break;
            // Any unrecognised card name takes the premium branch, because default shares its case
            // with "premium".
            default:
            case "premium":

                break;
            case "offline":

                break;
            case "ads":

                break;
            case "audio":

                break;
            case "trial":

                break;
        }
    }

    public static void logOfferEvent(Context context, String event) {
        getTracker(context).logEvent(context, event);
    }

    public static void logNotificationNotShown(Context context, String notification,
                                               String why) {
        // Example: notification "WOTD" with why "Disabled" gives
        // "Notification_WOTD_Not_Shown_Disabled".
        String action = "Notification_" + notification + "_Not_Shown_" + why;
        getTracker(context).logEvent(context, action);
    }

    /**
     * Double-checked creation. The unlocked check skips the lock once the tracker exists, and the
     * locked re-check stops two threads that both saw null from each building one.
     */
    private static EventTracker getTracker(Context context) {
        if (tracker == null) {
            synchronized (PromoCardLogger.class) {
                if (tracker == null) {
                    tracker = new DefaultEventTracker(context);
                }
            }
        }

        return tracker;
    }

    public static void logUninstallOffer(Context context, String offer) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // After the first call stores the flag, later calls do nothing, even with a different
        // offer.
        boolean logged = pref.getBoolean("accepted-app-uninstall-logged", false);

        if (!logged) {
            String category = "Offer_Uninstalled_" + offer;
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("accepted-app-uninstall-logged", true);
            edit.apply();
        }
    }


    private static void logNotificationEvent(Context context, String notificationName, String action) {
        getTracker(context).trackEvent(context, notificationName, action);
    }

    public static void logNothing(Context context, String tag) {
        //Do nothing
    }

    /**
     * Passes the action string itself as the event, without the "Notification_" prefix that the
     * other notification methods add.
     */
    public static void logNotificationDismissed(Context context, String action) {
        getTracker(context).trackEvent(context, action);
    }

    public static void logNotificationOpened(Context context, String action) {
        String notification = "";

        // Example: BULK_PROMO gives the label "Notification_Bulk_Open"; an action matching none of
        // the four cases keeps the initial notification value.
        switch (action) {
            case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                notification = "Bulk";
                break;

            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                notification = "Personal";
                break;

            case "com.fenlerel.msdict.intent.action.BUY":
                notification = "Trial";
                break;

            case "com.fenlerel.msdict.intent.action.WOTD":
                notification = "WOTD";
                break;
        }

        String label = "Notification_" + notification + "_Open";
        getTracker(context).logEvent(context, label);
    }

    public static void logNotificationShown(Context context, String notification) {
        // Example: "WOTD" gives "Notification_WOTD_Show".
        String label = "Notification_" + notification + "_Show";
        getTracker(context).logEvent(context, label);
    }

    public static void logPaymentCard(Context context, String card) {
        String category = "Payment_Card_" + card;
    }

}
