package com.fenlerel.msdict.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Which optional features this build and device have. Tap-to-translate (and the lookup that goes
 * with it) is there when the app declares its tap-to-translate service; the "auto" theme follows
 * the system's dark mode, which Android has from 10 (Q).
 */
public class FeatureChecker {

    private static final String TTT_SERVICE = "com.fenlerel.msdict.viewer.taptotranslate.TTTService";

    public static boolean hasTapToTranslate(Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, TTT_SERVICE), 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLookupEnabled(Context context) {
        return hasTapToTranslate(context);
    }

    public static boolean supportsAutoTheme(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
