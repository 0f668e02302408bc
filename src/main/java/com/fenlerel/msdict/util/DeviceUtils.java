package com.fenlerel.msdict.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Device helpers for tap-to-translate: whether this is a phone, and asking for the permission to
 * draw over other apps.
 */
public class DeviceUtils {

    /** The request code MainActivity.onActivityResult takes the overlay permission answer by. */
    public static final int REQUEST_OVERLAY_PERMISSION = 2084;

    /** A phone has a smallest screen width under 600 dp. */
    public static boolean isPhone() {
        // System resources are read, so this follows the device screen, not the app's
        // configuration.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp < DisplayUtils.TABLET_MIN_WIDTH_DP;
    }

    /**
     * Opens the system screen where the user lets this app draw over other apps; the answer comes
     * back to the activity with REQUEST_OVERLAY_PERMISSION. Before Android 6 the permission is
     * granted at install, so nothing is opened.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        // The package URI opens this app's own entry rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }
}
