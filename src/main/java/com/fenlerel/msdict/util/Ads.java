/*
 * Builds fixed-size ad rows for a list and keeps them in step with one shared native-ad cache.
 * createAdView picks a row from the cache: an install ad first, then a content ad, else the
 * banner, which also starts a request. requestAd lets only one load run at a time, and the Loaded
 * callbacks clear that flag. A loaded ad is cached and then reported to listeners. getAdViewKey
 * follows the same choices, so a list can compare keys to tell when a row must be built again.
 */
package com.fenlerel.msdict.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.monetization.NativeAdCache;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad rows of the result list. A row shows the AdMob native ad held in NativeAdCache; while
 * there is none, it shows the go-premium banner and one request for a native ad goes out. When
 * the ad arrives, listeners hear onContentChanged, and the row's key changes so the list builds
 * the row again.
 */
public class Ads {

    /**
     * One eager instance, so the requesting flag and the listener list are shared by every caller.
     */
    private static final Ads instance = new Ads();

    /**
     * A copy-on-write list lets notifyContentChanged iterate while listeners are added;
     * addListener skips ones already present (by equals).
     */
    private final List<AdsListener> listeners = new CopyOnWriteArrayList<>();
    private boolean requesting = false;

    public interface AdsListener {
        void onAdsChanged(Context context);

        void onContentChanged(Context context, String englishName, String englishDescription,
                              Bitmap icon, int iconResId);
    }

    public static Ads getInstance() {
        return instance;
    }

    public void addListener(AdsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Names what an ad row shows now: the cached ad, or the banner while there is none.
     */
    public String getAdViewKey(Context context) {
        NativeAdCache cache = NativeAdCache.getInstance();
        // Keys are "none", "install-<hash>", "content-<hash>" or "banner"; a new ad object gives a
        // new identity hash, e.g. "content-123" becomes "content-456", so the key changes even
        // when the ad type stays the same.
        if (!areAdsShown(context)) {
            return "none";
        }
        if (cache.getInstallAd() != null) {
            return "install-" + System.identityHashCode(cache.getInstallAd());
        }
        if (cache.getContentAd() != null) {
            return "content-" + System.identityHashCode(cache.getContentAd());
        }
        return "banner";
    }

    /**
     * Builds an ad row of widthDp by heightDp.
     */
    public View createAdView(Context context, int widthDp, int heightDp) {
        // Sizes are converted to pixels, e.g. widthDp 320 at density 2.0 gives 640 px; a widthDp
        // of 0 or less fills the parent, while heightDp is always converted.
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new ViewGroup.LayoutParams(
                widthDp > 0 ? (int) (widthDp * density) : ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (heightDp * density)));

        // With ads off, the row is still returned at full size, just empty.
        if (!areAdsShown(context)) {
            return row;
        }

        NativeAdCache cache = NativeAdCache.getInstance();
        if (cache.getInstallAd() != null) {
            row.addView(createInstallView(context, row, cache.getInstallAd()));
        } else if (cache.getContentAd() != null) {
            row.addView(createContentView(context, row, cache.getContentAd()));
        } else {
            ImageView banner = new ImageView(context);
            banner.setImageResource(R.drawable.banner_go_premium);
            banner.setBackgroundResource(R.color.color_ad_background);
            row.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The application context is passed on, so the loader and its listener hold that
            // context rather than the row's.
            requestAd(context.getApplicationContext());
        }
        return row;
    }

    private boolean areAdsShown(Context context) {
        // Both the app-level check and the device check must pass.
        return AppAcceptance.areAdsEnabled(context) && DeviceInfo.canShowAds(context);
    }

    private View createInstallView(Context context, ViewGroup parent, NativeAppInstallAd ad) {
        // The layout is inflated without attaching; the caller adds it to the row.
        View layout = LayoutInflater.from(context).inflate(R.layout.native_banner_admob_install, parent, false);
        NativeAppInstallAdView adView = layout.findViewById(R.id.ad_install_native);
        TextView headline = adView.findViewById(R.id.ad_install_text_headline);
        ImageView icon = adView.findViewById(R.id.ad_install_image_icon);
        TextView button = adView.findViewById(R.id.ad_install_button);
        headline.setText(ad.getHeadline());
        // Without an icon, the image view keeps whatever the layout gives it.
        if (ad.getIcon() != null) {
            icon.setImageDrawable(ad.getIcon().getDrawable());
        }
        button.setText(ad.getCallToAction());
        adView.setHeadlineView(headline);
        adView.setIconView(icon);
        adView.setCallToActionView(button);
        adView.setNativeAd(ad);
        return layout;
    }

    private View createContentView(Context context, ViewGroup parent, NativeContentAd ad) {
        View layout = LayoutInflater.from(context).inflate(R.layout.native_banner_admob_content, parent, false);
        NativeContentAdView adView = layout.findViewById(R.id.native_ad_layout);
        adView.setLogoView(adView.findViewById(R.id.ad_content_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
        // The casts below need the headline, button and advertiser ids to be TextViews, and the
        // logo id an ImageView.
        adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
        NativeAd.Image logo = ad.getLogo();
        // With no logo, the first content image is used; with neither, the logo view is left as
        // inflated.
        if (logo == null && ad.getImages() != null && !ad.getImages().isEmpty()) {
            logo = ad.getImages().get(0);
        }
        if (logo != null) {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
        }
        adView.setNativeAd(ad);
        return layout;
    }

    private void requestAd(final Context context) {
        // Without a unit id from the dictionary, nothing is requested and rows keep showing the
        // banner.
        String unitId = DictionaryManager.getInstance(context).getNativeAdKey();
        // Every banner row calls here, but only the first call sends a request until a callback
        // clears the flag.
        if (requesting || unitId == null) {
            return;
        }
        requesting = true;

        // One Loaded serves as the failure listener and as the loaded listener for both ad types.
        Loaded loaded = new Loaded(context);
        AdLoader.Builder builder = new AdLoader.Builder(context, unitId)
                .forContentAd(loaded)
                .withAdListener(loaded);
        // Install ads are asked for only where the device allows them; otherwise only content ads
        // can arrive.
        if (DeviceInfo.allowsAppInstallAds(context)) {
            builder.forAppInstallAd(loaded);
        }
        builder.build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Listeners get the headline as name and the call to action as description, with no bitmap and
     * icon resource 0.
     */
    private void notifyContentChanged(Context context, NativeAd ad) {
        String name = ad.getHeadline() != null ? ad.getHeadline().toString() : null;
        String description = ad.getCallToAction() != null ? ad.getCallToAction().toString() : null;
        for (AdsListener listener : listeners) {
            listener.onContentChanged(context, name, description, null, 0);
        }
    }

    /**
     * A non-static inner class, so its callbacks can reset the outer instance's requesting flag.
     */
    private class Loaded extends AdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener {

        private final Context context;

        private Loaded(Context context) {
            this.context = context;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Clearing the flag on failure lets the next banner row try again.
            requesting = false;
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            requesting = false;
            // The ad is cached before listeners hear of it, because rows they rebuild read the
            // cache through getAdViewKey and createAdView.
            NativeAdCache.getInstance().setAd(ad);
            notifyContentChanged(context, ad);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            requesting = false;
            NativeAdCache.getInstance().setAd(ad);
            notifyContentChanged(context, ad);
        }
    }
}
