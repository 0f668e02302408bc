package com.fenlerel.msdict.startup;

import android.content.Context;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.notifications.Notificator;

/**
 * What runs once the licence agreement is accepted, before the main screen starts: the settings
 * are read and the notifications (trial, promotions, word of the day) are scheduled.
 */
public class AppStarter {

    /**
     * Settings are loaded first, so the notifications scheduled next see them.
     */
    public static void start(Context context) {
        AppConfig.load(null);
        // The application context is handed on, so nothing kept refers to a short-lived context.
        Notificator.initNotifications(context.getApplicationContext());
    }
}
