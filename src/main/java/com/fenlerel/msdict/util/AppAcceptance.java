package com.fenlerel.msdict.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.SmartNativeAd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The user's acceptance of the licence agreement (EulaActivity's "eula" flag), which includes
 * showing ads, and what it allows: ads from each network where ads are on (AppStates), and the
 * app's own go-premium banner for users who have not bought.
 */
public class AppAcceptance {

    private static AppAcceptance instance;

    public static synchronized AppAcceptance getInstance() {
        if (instance == null)
            instance = new AppAcceptance();
        return instance;
    }

    /** EulaActivity keeps the flag in its own preferences (Activity.getPreferences: its local class name). */
    public static boolean isAccepted(Context context) {
        // 0, the default, means not accepted; any other stored value counts as accepted.
        return context.getSharedPreferences("EulaActivity", Context.MODE_PRIVATE).getInt("eula", 0) != 0;
    }

    public static boolean canShowAds(Context context) {
        return isAccepted(context);
    }

    public static boolean areAdsEnabled(Context context) {
        // Both are needed: the settings and purchase state must allow ads, and the agreement must
        // be accepted.
        return AppStates.areAdsEnabled(context) && isAccepted(context);
    }

    public static boolean isFacebookEnabled(Context context) {
        return areAdsEnabled(context);
    }

    public static boolean canShowFacebookAds(Context context) {
        return areAdsEnabled(context);
    }

    public static boolean isFacebookNativeEnabled(Context context) {
        return areAdsEnabled(context);
    }

    public static boolean isAdmobEnabled(Context context) {
        return areAdsEnabled(context);
    }

    public static boolean isAdMobNativeEnabled(Context context) {
        return areAdsEnabled(context);
    }

    /** The app's own banner asks users without a purchase to go premium. */
    public static boolean isMsBannerEnabled(Context context) {
        // Unlike the network ads, the banner does not wait for the agreement to be accepted.
        return AppStates.areAdsEnabled(context);
    }

    /** A native ad view of the given size in dp, already loading. */
    public View createNativeAd(Context context, int widthDp, int heightDp) {
        // Sizes use the system density. Loading starts before the view is placed in any layout.
        SmartNativeAd ad = new SmartNativeAd(context, null);
        ad.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dpToPx(widthDp), (int) DisplayUtils.dpToPx(heightDp)));
        ad.loadAd(context);
        return ad;
    }

    /** This build has no Huawei ad library: a Huawei ad never loads. */
    public void loadHuaweiAd(Context context) {
    }

    /**
     * Downloads an image and decodes it scaled down by a power of two so that it is no larger
     * than needed for maxWidth x maxHeight pixels; null when it cannot be had.
     */
    public static Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
        byte[] data;
        try {
            // A failed download gives null, the same as data that will not decode.
            data = download(url);
        }
        catch (IOException e) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        // Doubles while the halved image still covers both limits. E.g. 2000x1000 for 300x300
        // gives 2 (1000x500), since 4 would give 250 < 300. Undecodable data leaves the size at
        // -1, so sample stays 1 and the decode below returns null.
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream.
            while ((n = in.read(buffer)) >= 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        finally {
            // Disconnects even when reading throws.
            connection.disconnect();
        }
    }
}
