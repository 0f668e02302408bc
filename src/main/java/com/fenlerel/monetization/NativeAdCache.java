package com.fenlerel.monetization;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Holds the one AdMob native ad (app-install or content) that the result list's ad rows show.
 * Setting an ad destroys the one it replaces.
 */
public class NativeAdCache {

    private static final NativeAdCache instance = new NativeAdCache();

    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;

    public static NativeAdCache getInstance() {
        return instance;
    }

    public synchronized void setAd(NativeAppInstallAd ad) {
        if (installAd != null && installAd != ad) {
            installAd.destroy();
        }
        installAd = ad;
    }

    public synchronized void setAd(NativeContentAd ad) {
        if (contentAd != null && contentAd != ad) {
            contentAd.destroy();
        }
        contentAd = ad;
    }

    public synchronized NativeAppInstallAd getInstallAd() {
        return installAd;
    }

    public synchronized NativeContentAd getContentAd() {
        return contentAd;
    }
}
