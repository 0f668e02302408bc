package com.fenlerel.msdict.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen measures: dp/px conversion with the system display density, and the screen classes
 * (tablet, large screen, two-pane) the layouts choose by.
 */
public class DisplayUtils {

    /** Smallest width, in dp, from which the tablet layouts are used. */
    static final int TABLET_MIN_WIDTH_DP = 600;

    private static float density() {
        // System density: the same for every context, whatever the app's configuration.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * density();
    }

    public static float toPixels(float dp) {
        return dpToPx(dp);
    }

    public static float convertDpToPixel(float dp) {
        return dpToPx(dp);
    }

    public static float pxToDp(float px) {
        return px / density();
    }

    public static boolean isTablet(Context context) {
        // Same 600 dp threshold as DeviceUtils.isPhone, but read from this context's
        // configuration.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /** The two-pane (list and details) layout is the tablet one. */
    public static boolean isTwoPane(Context context) {
        return isTablet(context);
    }

    public static boolean isLargeScreen(Context context) {
        // Masks out the size bits. The size constants ascend, so LARGE and XLARGE both count.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The window's size in pixels. */
    public static Point getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Display metrics can leave out system bars, so this may be smaller than the physical
        // screen.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
