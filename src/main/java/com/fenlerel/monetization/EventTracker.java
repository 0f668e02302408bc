package com.fenlerel.monetization;

import android.content.Context;

/**
 * Records the app's promo, offer and notification events for PromoCardLogger.
 */
public interface EventTracker {

    void start(Context context);

    void logEvent(Context context, String event);

    void logEvent(Context context, String category, String action);

    void trackEvent(Context context, String event);

    void trackEvent(Context context, String category, String action);
}
