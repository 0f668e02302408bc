package com.fenlerel.msdict.utils;

import android.content.Context;

import com.fenlerel.config.AppConfig;

/**
 * The app's help page (setting help_url; %s there stands for the app's package name).
 */
public class HelpUrls {

    public static String getHelpUrl(Context context) {
        String url = AppConfig.getString("help_url");
        // Formatted only when %s appears, so a URL without it is returned unchanged; null stays
        // null.
        return url != null && url.contains("%s") ? String.format(url, context.getPackageName()) : url;
    }
}
