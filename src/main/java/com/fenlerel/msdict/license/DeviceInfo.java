package com.fenlerel.msdict.license;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Facts about this device and this install: screen class, network, installed packages, clipboard,
 * camera, the app's version and install day. An instance carries the install day and the current
 * day for the rating rules.
 */
public class DeviceInfo {

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /** The licence state file the trial manager writes into the app's files. */
    private static final String LICENSE_STATE_FILE = ".mssnDatabase2";
    private static final String PREF_LICENSE_STATE_TIME = "license-state-time";

    private static final String STORE_PACKAGE = "com.android.vending";

    private final int installDay;
    private final int today;

    private DeviceInfo(int installDay, int today) {
        this.installDay = installDay;
        this.today = today;
    }

    public int getInstallDay() {
        return installDay;
    }

    /** The current day, in days since the epoch (UTC). */
    public int getToday() {
        return today;
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo(getInstallDay(context), (int) (System.currentTimeMillis() / DAY_MILLIS));
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // Network

    public static boolean isNetworkAvailable(Context context) {
        return Connectivity.isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return Connectivity.isConnected(context);
    }

    /** Purchases and extensions are verified online. */
    public static boolean canVerify(Context context) {
        return Connectivity.isConnected(context);
    }

    // Ads

    /** Ads are web content: the device needs a WebView. */
    public static boolean canShowAds(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    public static boolean canLoadAds(Context context) {
        return canShowAds(context) && Connectivity.isConnected(context);
    }

    /** App-install ads only make sense where the store app is there to install from. */
    public static boolean allowsAppInstallAds(Context context) {
        return isPackageInstalled(context, STORE_PACKAGE);
    }

    // Packages

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static PackageInfo ownPackage(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = ownPackage(context);
        return info != null ? info.versionCode : 0;
    }

    /** The day (days since the epoch, UTC) the app was first installed; 0 when unknown. */
    public static int getInstallDay(Context context) {
        PackageInfo info = ownPackage(context);
        return info != null ? (int) (info.firstInstallTime / DAY_MILLIS) : 0;
    }

    /**
     * True when the licence state file was written since the last call (or appeared or went
     * away); the first call only records it.
     */
    public static boolean hasLicenseChanged(Context context) {
        File state = new File(context.getFilesDir(), LICENSE_STATE_FILE);
        long modified = state.exists() ? state.lastModified() : 0L;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(PREF_LICENSE_STATE_TIME)) {
            prefs.edit().putLong(PREF_LICENSE_STATE_TIME, modified).apply();
            return false;
        }
        long seen = prefs.getLong(PREF_LICENSE_STATE_TIME, 0L);
        if (seen == modified)
            return false;
        prefs.edit().putLong(PREF_LICENSE_STATE_TIME, modified).apply();
        return true;
    }

    /**
     * A code of the screen the licence was made on: the shorter side in pixels times 10000 plus
     * the longer side, e.g. 1080 x 2400 gives 10802400.
     */
    public static int getDisplayCode(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        return shorter * 10000 + longer;
    }

    /** Tap-to-translate runs from Android 5 (Lollipop) on. */
    public static boolean isCompatible(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // Clipboard

    /** The text of the clipboard's first item, or null when there is none. */
    public static String readClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip())
            return null;
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text != null ? text.toString() : null;
    }

    public static String getClipboardText(Context context) {
        return readClipboard(context);
    }

    // Other

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The index of the first camera facing the given way (0 back, 1 front), or -1. */
    @SuppressWarnings("deprecation")
    public static int findCameraIndex(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }
}
