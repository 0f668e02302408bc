package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * The tracker the app uses: the session start and each event go to the log under the "Events"
 * tag.
 */
public class DefaultEventTracker implements EventTracker {

    private static final String TAG = "Events";

    private final String packageName;

    public DefaultEventTracker(Context context) {
        this.packageName = context.getPackageName();
    }

    @Override
    public void start(Context context) {
        Log.i(TAG, packageName + " session start");
    }

    @Override
    public void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    @Override
    public void logEvent(Context context, String category, String action) {
        Log.i(TAG, category + "_" + action);
    }

    @Override
    public void trackEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    @Override
    public void trackEvent(Context context, String category, String action) {
        Log.i(TAG, category + "_" + action);
    }
}
