package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * The tracker the app uses: each event goes to the log under the "Events" tag; start() opens a
 * session that later events are counted in.
 */
public class DefaultEventTracker implements EventTracker {

    private static final String TAG = "Events";

    private final String packageName;
    private int sessionEvents = -1;

    public DefaultEventTracker(Context context) {
        this.packageName = context.getPackageName();
    }

    @Override
    public void start(Context context) {
        sessionEvents = 0;
        Log.i(TAG, packageName + " session start");
    }

    @Override
    public void logEvent(Context context, String event) {
        record(event);
    }

    @Override
    public void logEvent(Context context, String category, String action) {
        record(category + "_" + action);
    }

    @Override
    public void trackEvent(Context context, String event) {
        record(event);
    }

    @Override
    public void trackEvent(Context context, String category, String action) {
        record(category + "_" + action);
    }

    private synchronized void record(String event) {
        if (sessionEvents >= 0) {
            sessionEvents++;
        }
        Log.i(TAG, event);
    }
}
