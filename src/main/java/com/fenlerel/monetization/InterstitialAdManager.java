/*
 * Loads and shows full-screen interstitial ads from two networks, AdMob and Facebook, trying them
 * in an order read from app config. preload picks the first usable network in that order and
 * starts a request, and the load callbacks then set loadedNetwork. That field, together with each
 * SDK's own loaded flag, decides what showInterstitial can display. When a load fails, the next
 * network in the order is tried, and after each show the state is reset and a new preload starts.
 * All paths share the two ad instances, their request times and loadedNetwork, and AdMob callbacks
 * from a replaced instance are ignored by an identity check.
 */
package com.fenlerel.monetization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateHelper;

public class InterstitialAdManager implements InterstitialAdListener {

    /**
     * Names the network that holds a loaded ad; None also covers a request still in flight or a
     * state just reset.
     */
    private enum Network {
        AdMob,
        Facebook,
        None
    }

    /**
     * Thirty minutes (1000 * 60 * 30 = 1,800,000 ms) after a request, isAdExpired treats the ad as
     * stale.
     */
    private static final long MAX_AD_TIME = 1000 * 60 * 30;
    /**
     * Minimum gap of five seconds between AdMob requests, checked by canLoadAdMob.
     */
    private static final long TIME_BETWEEN_ADMOB_AD_LOAD = 1000 * 5;
    /**
     * The same five-second gap for Facebook, checked by canLoadFacebook.
     */
    private static final long TIME_BETWEEN_FACEBOOK_AD_LOAD = 1000 * 5;

    private Context context;

    /**
     * Only load callbacks set a network here; loadAdMob, loadFacebook and resetState put it back
     * to None.
     */
    private Network loadedNetwork;

    private InterstitialAd admobAd;
    /**
     * Time the last AdMob request was started, not when it finished loading; 0 until the first
     * request.
     */
    private long admobLoadTime;

    private com.facebook.ads.InterstitialAd facebookAd;
    private long facebookLoadTime;

    /**
     * Network names from config such as "admob" and "facebook"; null stops the rotation, so no
     * network is picked and nothing counts as ready.
     */
    private String[] adOrder;

    public InterstitialAdManager(Context context) {
        this.context = context;

        this.admobLoadTime = 0;
        this.facebookLoadTime = 0;
        this.loadedNetwork = Network.None;
    }

    /**
     * Returns None unless ads are enabled and the user accepted them; otherwise maps the name from
     * getNextNetwork to a network, still returning None when canLoadAdMob or canLoadFacebook
     * refuses a new request.
     */
    private Network pickNetwork(String network) {
        Network toReturn = Network.None;

        boolean shouldShowAds = AppStates.areAdsEnabled(context);
        boolean canShowAdsToUser = AppAcceptance.canShowAds(context);

        if (shouldShowAds && canShowAdsToUser) {
            switch (getNextNetwork(context, network)) {
                case "none":
                    toReturn = Network.None;
                    break;
                case "admob":
                    if (canLoadAdMob()) {
                        toReturn = Network.AdMob;
                    }
                    break;
                case "facebook":
                    if (canLoadFacebook()) {
                        toReturn = Network.Facebook;
                    }
                    break;
            }
        }

        return toReturn;
    }

    /**
     * Walks the order starting after net, at most adOrder.length steps, and stops at the first
     * usable name: AdMob always is, Facebook only when AppAcceptance allows it. Example: order
     * ["facebook","admob"], net "none", Facebook not allowed: the first step gives "facebook", the
     * second "admob", which is returned. With a null order the loop never runs and "none" comes
     * back; names matching neither case are stepped over.
     */
    private String getNextNetwork(Context context, String net) {
        String nextNetwork;

        boolean canShowAdMob = false;
        boolean canShowFacebook = false;

        nextNetwork = net;

        for (int i = 0; adOrder != null && i < adOrder.length; ++i) {
            nextNetwork = nextInOrder(nextNetwork);

            switch (nextNetwork) {
                case "admob":
                    // AdMob always can load the ad
                    canShowAdMob = true;
                    break;
                case "facebook":
                    canShowFacebook = AppAcceptance.canShowFacebookAds(context);
                    break;
            }

            if (canShowAdMob || canShowFacebook) {
                break;
            }
        }

        // A full pass found nothing usable, so the last name stepped over must not be returned.
        if (!canShowAdMob && !canShowFacebook) {
            nextNetwork = "none";
        }

        return nextNetwork;
    }

    /**
     * Returns the entry after network, wrapping from the last entry to the first; a name not in
     * the order, such as "none", leaves index at -1 and so yields the first entry. A null order or
     * null name comes back unchanged.
     */
    private String nextInOrder(String network) {
        String nextNetwork = network;

        if (adOrder == null || nextNetwork == null) {
            return nextNetwork;
        }

        int index = -1;
        for (int i = 0; i < adOrder.length; ++i) {
            if (nextNetwork.equals(adOrder[i])) {
                index = i;
                break;
            }
        }

        if (index < adOrder.length - 1) {
            nextNetwork = adOrder[index + 1];
        } else {
            nextNetwork = adOrder[0];
        }

        return nextNetwork;
    }

    /**
     * A network counts as ready only when loadedNetwork names it and that SDK instance also
     * reports its ad loaded; ads must still be enabled and accepted and an order loaded.
     */
    private Network getReadyNetwork() {
        Network toReturn = Network.None;

        boolean shouldShowAds = AppStates.areAdsEnabled(context);
        boolean canShowAdsToUser = AppAcceptance.canShowAds(context);

        if (shouldShowAds && canShowAdsToUser && adOrder != null) {
            // The lowercased enum name matches the config spellings "admob" and "facebook"; None
            // matches no case.
            switch (loadedNetwork.name().toLowerCase()) {
                case "admob":
                    if (admobAd != null && admobAd.isLoaded()) {
                        toReturn = Network.AdMob;
                    }
                    break;
                case "facebook":
                    if (facebookAd != null && facebookAd.isAdLoaded()) {
                        toReturn = Network.Facebook;
                    }
                    break;
            }
        }

        return toReturn;
    }

    /**
     * Falls back to the network after the failed one. AdMob still goes through canLoadAdMob, while
     * Facebook is requested directly. With only one usable network, such as order ["admob"], the
     * same network is requested again.
     */
    private void onNetworkFailed(String network) {
        switch (getNextNetwork(context, network)) {
            case "admob":
                if (canLoadAdMob()) {
                    loadAdMob();
                }
                break;
            case "facebook":
                loadFacebook();
                break;
        }
    }

    private boolean hasLoadedAd() {
        return loadedNetwork != Network.None;
    }

    /**
     * With nothing loaded, adAge stays -1, so the ad never counts as expired.
     */
    private boolean isAdExpired() {
        long now = System.currentTimeMillis();
        long adAge = -1;

        switch (loadedNetwork) {
            case AdMob:
                // Age counts from the request start: an ad requested at t expires once now exceeds
                // t + 1,800,000 ms.
                adAge = now - admobLoadTime;
                break;
            case Facebook:
                adAge = now - facebookLoadTime;
                break;
        }

        return adAge > MAX_AD_TIME;
    }

    /**
     * A new AdMob instance is created on each call; the one it replaces keeps only its close
     * callback. loadedNetwork stays None until onAdLoaded reports success.
     */
    private void loadAdMob() {
        String key = DictionaryManager.getInstance(context).getInterstitialKey();

        admobAd = new InterstitialAd(context);
        admobAd.setAdListener(new AdMobListener(admobAd));
        admobAd.setAdUnitId(key);
        admobAd.setImmersiveMode(true);

        // Cleared so getReadyNetwork cannot report an older ad while this request is pending.
        loadedNetwork = Network.None;

        AdRequest adRequest = new AdRequest.Builder().build();
        admobAd.loadAd(adRequest);

        // Stamped when the request starts, so both the five-second gap and the 30-minute expiry
        // count from here.
        admobLoadTime = System.currentTimeMillis();
    }

    /**
     * The previous Facebook instance is destroyed before a new one replaces it; the manager itself
     * is the listener, so Facebook callbacks carry no check of which instance sent them.
     */
    private void loadFacebook() {
        String key = DictionaryManager.getInstance(context).getPremiumInterstitialKey();

        if (facebookAd != null) {
            facebookAd.destroy();
        }

        facebookAd = new com.facebook.ads.InterstitialAd(context, key);
        facebookAd.setAdListener(this);

        loadedNetwork = Network.None;

        facebookAd.loadAd();

        facebookLoadTime = System.currentTimeMillis();
    }

    /**
     * Rereads the order on each call, so config changes apply at the next preload. Example:
     * "facebook-admob" splits into ["facebook","admob"]; a null or empty string leaves adOrder
     * null.
     */
    private void loadAdOrder() {
        String order = AppConfig.getInterstitialAdOrder();

        adOrder = null;
        if (!TextUtils.isEmpty(order)) {
            adOrder = order.split("-");
        }
    }

    /**
     * Allows a request when a key exists and either no AdMob instance was made yet or more than
     * five seconds passed since the last request. Example: requested at t, asking at t+3000 gives
     * false, at t+6000 true.
     */
    private boolean canLoadAdMob() {
        String key = DictionaryManager.getInstance(context).getInterstitialKey();

        long now = System.currentTimeMillis();
        long delay = now - admobLoadTime;

        boolean hasKey = key != null;
        boolean canLoad = admobAd == null;

        if (!canLoad) {
            canLoad = delay > TIME_BETWEEN_ADMOB_AD_LOAD;
        }

        return hasKey && canLoad;
    }

    /**
     * Same rule as canLoadAdMob, except an existing instance must also not hold a loaded ad, so a
     * ready Facebook ad is not replaced.
     */
    private boolean canLoadFacebook() {
        String key = DictionaryManager.getInstance(context).getPremiumInterstitialKey();

        long now = System.currentTimeMillis();
        long delay = now - facebookLoadTime;

        boolean hasKey = key != null;
        boolean canLoad = facebookAd == null;

        if (!canLoad) {
            canLoad = facebookAd != null && !facebookAd.isAdLoaded() && delay > TIME_BETWEEN_FACEBOOK_AD_LOAD;
        }

        return hasKey && canLoad;
    }

    /**
     * Marks nothing as loaded so the next preload requests a fresh ad; the ad instances are kept.
     */
    public void resetState() {
        loadedNetwork = Network.None;
    }

    /**
     * Requests a new ad only when none is loaded, the loaded one is over 30 minutes old, or
     * AppStates asks for a reload. Starting from "none" picks the first usable network in the
     * order.
     */
    public void preload(Context context) {
        if (!hasLoadedAd() || isAdExpired() || AppStates.isAdReloadRequired(context)) {
            loadAdOrder();

            Network network = pickNetwork("none");

            if (network == Network.Facebook) {
                loadFacebook();
            } else if (network == Network.AdMob) {
                loadAdMob();
            }
        }
    }

    /**
     * Detaches listeners, destroys the Facebook ad and drops both instances, after which the
     * throttle checks allow immediate requests; loadedNetwork is left as it was.
     */
    public void release() {
        if (admobAd != null) {
            admobAd.setAdListener(null);
        }

        if (facebookAd != null) {
            facebookAd.setAdListener(null);
            facebookAd.destroy();
        }

        admobAd = null;
        facebookAd = null;
    }

    /**
     * Shows whichever network is ready and returns whether anything was shown; when nothing is
     * ready, both ads are released instead. Either way preload runs afterwards, and after a show
     * resetState has made it request a new ad.
     */
    public boolean showInterstitial(Context context) {
        boolean show = true;
        Network network = getReadyNetwork();

        if (network == Network.AdMob) {
            admobAd.show();
        } else if (network == Network.Facebook) {
            facebookAd.show();
        } else {
            release();
            show = false;
        }

        if (show) {
            resetState();
        }

        preload(context);
        return show;
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // A Facebook load failure moves on to the next network in the order.
        onNetworkFailed("facebook");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // getReadyNetwork still confirms with facebookAd.isAdLoaded before this ad is shown.
        loadedNetwork = Network.Facebook;
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        TapToTranslateHelper.onInterstitialClosed(context);
    }

    /**
     * One listener per AdMob instance; each callback compares its own instance with admobAd, so a
     * replaced instance can neither change loadedNetwork nor start a fallback or a reload.
     */
    @SuppressLint("MissingPermission")
    private class AdMobListener extends AdListener {

        InterstitialAd ad;

        private AdMobListener(InterstitialAd interstitialAd) {
            ad = interstitialAd;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (ad == admobAd)
                onNetworkFailed("admob");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            // The same AdMob instance reloads right after closing, ready for the next show, unless
            // loadAdMob has replaced it meanwhile.
            AdRequest adRequest = new AdRequest.Builder().build();

            if (ad == admobAd)
                ad.loadAd(adRequest);

            TapToTranslateHelper.onInterstitialClosed(context);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (ad == admobAd)
                loadedNetwork = Network.AdMob;
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            AdRequest adRequest = new AdRequest.Builder().build();

            // Leaving the app also reloads the same instance, so an ad can be ready on return.
            if (ad == admobAd)
                ad.loadAd(adRequest);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            AdRequest adRequest = new AdRequest.Builder().build();

            // Reloading starts as soon as the ad opens; showInterstitial has already reset
            // loadedNetwork, and onAdLoaded sets it again when this request completes.
            if (ad == admobAd)
                ad.loadAd(adRequest);
        }
    }
}
