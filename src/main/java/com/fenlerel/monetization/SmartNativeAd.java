/*
 * A FrameLayout that shows one native ad, taken from an ordered list of networks (Facebook
 * Audience Network or Google AdMob). The ad goes into either a Facebook layout or an AdMob
 * container; both are added at construction and kept hidden until an ad is filled in. loadAd opens
 * a round: it reads the order from AppConfig and asks pickAdNetwork for the first enabled network
 * after "none". When that network's listener reports a load failure, the search starts again after
 * that network, until "none" ends the round with onNoAd. The loading flag is the shared gate:
 * every show path checks it, and reset clears it. Each network gets at most one request per 1500
 * ms, and destroy releases the held ads.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SmartNativeAd extends FrameLayout {

    /**
     * Network names as they appear in the dash-separated order string; "none" is both the starting
     * point of a round and its end.
     */
    private static final String STR_NONE = "none";
    private static final String STR_ADMOB = "admob";
    private static final String STR_FACEBOOK = "facebook";

    /**
     * Replaced on each AdMob request; loadAdmobAd destroys the previous listener's ads first.
     */
    private AdMobLoadListener admobListener;

    /**
     * onAdReady receives the network's ad object with "admob" or "facebook". onNoAd comes when the
     * order runs out, or on a small screen. Rounds ended by throttling or by disabled ads call
     * neither.
     */
    public interface SmartNativeAdListener {
        void onAdReady(Object ad, String adType);
        void onNoAd();
    }

    private UnifiedNativeAdView unifiedAdView;
    private View facebookView;
    private FrameLayout admobContainer;

    /**
     * The current Facebook ad; FacebookAdListener ignores load callbacks for any other instance.
     */
    private NativeAd facebookAd;

    private String[] adOrder;
    private SmartNativeAdListener listener;

    /**
     * True from the start of a round in loadAd until reset(); ad callbacks that arrive while it
     * is false are dropped, so a late result cannot show after reset().
     */
    private boolean loading = false;
    private boolean adsEnabled = false;
    private boolean ready = false;
    /**
     * -1 means no request has been made yet, which always allows the next one.
     */
    private long lastAdmobRequestTime = -1;
    private long lastFacebookRequestTime = -1;

    private String admobUnitId;
    private String facebookPlacementId;


    /**
     * Builds both ad layouts and starts a round at once. A listener set after construction still
     * gets results that arrive later. A round that ends inside this call reaches no listener.
     */
    public SmartNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The AdMob unit id and the Facebook placement id are the product's native ad keys.
        admobUnitId = DictionaryManager.getInstance(context).getNativeAdKey();
        facebookPlacementId = DictionaryManager.getInstance(context).getSecondNativeAdKey();
        facebookView = inflateFacebookLayout(context);
        admobContainer = inflateAdmobLayout(context);
        addView(facebookView);
        addView(admobContainer);
        hideAdViews();
        loadAd(context);
    }

    /**
     * Inflated without a parent, so the root's layout_ attributes in the XML are not applied.
     * inflateFacebookLayout instead passes this with attachToRoot false, which keeps them.
     */
    private FrameLayout inflateAdmobLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (FrameLayout) inflater
                .inflate(R.layout.article_native_admob, null);
    }

    private View inflateFacebookLayout(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.article_native_facebook, this, false);
    }

    private void showFacebookAd(Context context, Ad ad, NativeAd nativeAd) {
        hideAdViews();

        // The return comes after hiding, so a callback that arrives after reset leaves both
        // layouts hidden.
        if (!isLoading())
            return;

        if (facebookView != null) {
            facebookView.setVisibility(View.VISIBLE);

            AdIconView facebookImageLarge = facebookView.findViewById(R.id.imageLarge);
            Button facebookButtonCallToAction = facebookView.findViewById(R.id.buttonCallToAction);
            TextView facebookTextTitle = facebookView.findViewById(R.id.textTitle);
            TextView facebookTextBody = facebookView.findViewById(R.id.textBody);
            LinearLayout facebookAdChoices = facebookView.findViewById(R.id.linearAdChoices);
            AdIconView facebookImageIcon = facebookView.findViewById(R.id.imageIcon);

            if (nativeAd != null) {
                // Detaches any earlier registration before this ad is bound to the same views
                // again.
                nativeAd.unregisterView();

                facebookButtonCallToAction.setText(nativeAd.getAdCallToAction());

                String adTitle = nativeAd.getAdvertiserName();

                if (!TextUtils.isEmpty(adTitle)) {

                    // The title and body share three lines. A 25-character advertiser name gets
                    // two title lines and one body line; a 12-character name gets one and two.
                    if (adTitle.length() > 20) {
                        facebookTextTitle.setMaxLines(2);
                        facebookTextBody.setMaxLines(1);
                    } else {
                        facebookTextTitle.setMaxLines(1);
                        facebookTextBody.setMaxLines(2);
                    }

                    facebookTextTitle.setText(adTitle);
                }

                facebookTextBody.setText(nativeAd.getAdBodyText());

                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                facebookAdChoices.removeAllViews();
                facebookAdChoices.addView(adChoicesView);

                // These five views become the ad's click targets when registerViewForInteraction
                // binds them, which happens before onAdReady is sent.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(facebookImageLarge);
                clickableViews.add(facebookImageIcon);
                clickableViews.add(facebookButtonCallToAction);
                clickableViews.add(facebookTextTitle);
                clickableViews.add(facebookTextBody);

                nativeAd.registerViewForInteraction(facebookView, facebookImageLarge, facebookImageIcon, clickableViews);

                if (listener != null) {
                    listener.onAdReady(ad, STR_FACEBOOK);
                }
            }
        }
    }

    private class FacebookAdListener implements NativeAdListener {

        private Context context;

        private FacebookAdListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded(Ad ad) {

            // The identity check drops load callbacks from an ad that a newer request in
            // loadFacebookAd has replaced.
            if (facebookAd != null && facebookAd == ad) {
                showFacebookAd(context, ad, facebookAd);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {

            // A failure moves on to the network after facebook in the order only while the round
            // is still open.
            if (isLoading())
                loadAdOfType(context, STR_FACEBOOK);
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }

        @Override
        public void onMediaDownloaded(Ad ad) {

        }
    }

    /**
     * When throttled, no request goes out and the round ends (reset()), so a later loadAd starts
     * a new one.
     */
    private void loadFacebookAd(Context context) {

        // A call 1000 ms after the last request is refused, since 1000 is not above 1500; at 1600
        // ms a new ad is made.
        if (isFacebookRequestAllowed()) {

            // The old ad is released before its reference is overwritten.
            if (facebookAd != null) {
                facebookAd.unregisterView();
                facebookAd.destroy();
            }

            facebookAd = new NativeAd(context, facebookPlacementId);
            facebookAd.setAdListener(new FacebookAdListener(context));
            facebookAd.loadAd();
            // Stamped after loadAd, so the 1500 ms window counts from this request.
            lastFacebookRequestTime = System.currentTimeMillis();
        } else {
            reset();
        }
    }

    /**
     * Example: "admob-facebook" gives {"admob","facebook"}. A null or empty string leaves adOrder
     * null, so nextNetworkAfter returns "none" unchanged and the round ends at once.
     */
    private void loadNetworkOrder() {
        String networkOrderString = AppConfig.getNativeAdOrder();
        adOrder = null;

        if (!TextUtils.isEmpty(networkOrderString))
            adOrder = networkOrderString.split("-");
    }

    private class AdMobLoadListener extends AdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener,
            UnifiedNativeAd.OnUnifiedNativeAdLoadedListener  {

        /**
         * Held only so destroyAds can release them.
         */
        private NativeContentAd contentAd;
        private NativeAppInstallAd installAd;

        private Context context;

        private AdMobLoadListener(Context context) {
            this.context = context;
        }

        private void destroyAds() {
            if (contentAd != null)
                contentAd.destroy();

            if (installAd != null)
                installAd.destroy();
        }

        /**
         * Clears the container first so it holds at most one ad view. The view is added only while
         * loading, so a late ad is dropped.
         */
        private void showAdView(View contentView) {
            hideAdViews();
            admobContainer.removeAllViews();

            if (isLoading()) {
                admobContainer.setVisibility(View.VISIBLE);
                admobContainer.addView(contentView);
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);

            // A failed AdMob load during an open round continues with the network after admob in
            // the order.
            if (isLoading())
                loadAdOfType(context, STR_ADMOB);
        }

        @Override
        public void onAdLoaded() {

            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {

            super.onAdOpened();
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nAd) {
            installAd = nAd;

            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.article_native_admob_install, admobContainer, false);

            NativeAppInstallAdView adView = contentView.findViewById(R.id.ad_install_native);
            ImageView image = adView.findViewById(R.id.imageLarge);
            TextView headline = adView.findViewById(R.id.ad_install_text_headline);
            ImageView icon = adView.findViewById(R.id.ad_install_image_icon);
            Button button = adView.findViewById(R.id.ad_install_button);
            TextView price = adView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = adView.findViewById(R.id.ad_install_rating);

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nAd.getImages();
            if (images != null && images.size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image firstImage = images.get(0);

                if (firstImage != null)
                    image.setImageDrawable(firstImage.getDrawable());
            }

            headline.setText(nAd.getHeadline());
            // The icon is read without a null check, unlike the images list above.
            icon.setImageDrawable(nAd.getIcon().getDrawable());
            button.setText(nAd.getCallToAction());

            CharSequence priceText = nAd.getPrice();

            // A null price leaves the price view as laid out; an empty one shows the localized
            // "free" text in upper case.
            if (priceText != null) {
                if (priceText.length() > 0) {
                    price.setText(priceText);
                } else {
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }

            // The rating is parsed from its string form. With no rating, the bar turns INVISIBLE
            // and still takes its space.
            if (nAd.getStarRating() != null) {
                rating.setVisibility(View.VISIBLE);
                rating.setRating(java.lang.Float.valueOf(nAd.getStarRating().toString()));
            } else {
                rating.setVisibility(View.INVISIBLE);
            }

            adView.setHeadlineView(headline);
            adView.setImageView(image);
            adView.setIconView(icon);
            adView.setCallToActionView(button);
            adView.setPriceView(price);
            adView.setStarRatingView(rating);
            adView.setNativeAd(nAd);

            showAdView(contentView);

            if (listener != null) {
                listener.onAdReady(nAd, STR_ADMOB);
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nAd) {
            contentAd = nAd;

            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.article_native_admob_content, null);

            NativeContentAdView adView = contentView.findViewById(R.id.native_ad_layout);

            adView.setImageView(adView.findViewById(R.id.imageLarge));
            adView.setLogoView(adView.findViewById(R.id.ad_content_icon));
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nAd.getImages();

            if (images != null && images.size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image firstImage = images.get(0);

                if (firstImage != null)
                    ((ImageView) adView.getImageView()).setImageDrawable(firstImage.getDrawable());
            }

            ((TextView) adView.getHeadlineView()).setText(nAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(nAd.getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(nAd.getAdvertiser());
            com.google.android.gms.ads.formats.NativeAd.Image logo = nAd.getLogo();

            // Without a logo the logo view is GONE, so it takes no space.
            if (logo != null) {
                adView.getLogoView().setVisibility(View.VISIBLE);
                ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                adView.getLogoView().setVisibility(View.GONE);
            }

            adView.setNativeAd(nAd);

            if (listener != null) {
                listener.onAdReady(nAd, STR_ADMOB);
            }

            showAdView(contentView);
        }

        /**
         * Only unified ads are requested in loadAdmobAd, so this is the path that runs. The
         * earlier unified view is destroyed, and the new one replaces it in admobContainer.
         */
        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            if (unifiedAdView != null) {
                unifiedAdView.destroy();
            }

            // A fresh view per ad, added to the container before it is filled; if the round has
            // ended, showAdView leaves it out of the container.
            unifiedAdView = inflateUnifiedLayout(context);
            showAdView(unifiedAdView);
            populateUnifiedAd(context, unifiedNativeAd, unifiedAdView);

            if (listener != null) {
                listener.onAdReady(unifiedNativeAd, STR_ADMOB);
            }
        }
    }

    /**
     * Inflated without a parent, like the AdMob container, so the XML root's layout_ attributes
     * are dropped.
     */
    private UnifiedNativeAdView inflateUnifiedLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (UnifiedNativeAdView) inflater.inflate(R.layout.ad_unified, null);
    }

    private void populateUnifiedAd(Context context, UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ImageView adImageView = adView.findViewById(R.id.ad_image);
        MediaView adMediaView = adView.findViewById(R.id.ad_media);
        TextView adTextHeadline = adView.findViewById(R.id.ad_text_headline);
        Button adBtnButton = adView.findViewById(R.id.ad_button);
        TextView adTextAdvertiser = adView.findViewById(R.id.ad_content_text_advertiser);
        TextView priceText = adView.findViewById(R.id.ad_text_price);
        RatingBar ratingBar = adView.findViewById(R.id.ad_rating);

        // The ad's icon goes into the ad_image view, and only when the ad has one.
        if (nativeAd.getIcon() != null) {
            adImageView.setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        adTextAdvertiser.setText(nativeAd.getAdvertiser());
        adTextHeadline.setText(nativeAd.getHeadline());
        adBtnButton.setText(nativeAd.getCallToAction());

        CharSequence priceTextString = nativeAd.getPrice();

        if (priceTextString != null) {
            if (priceTextString.length() > 0) {
                priceText.setText(priceTextString);
            } else {
                priceText.setText(context.getString(R.string.free).toUpperCase());
            }
        }

        // A star rating, when present, takes the place of the advertiser text; both use INVISIBLE,
        // so the layout keeps its size either way.
        if (nativeAd.getStarRating() != null) {
            ratingBar.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
            ratingBar.setVisibility(View.VISIBLE);
            adTextAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.INVISIBLE);
            adTextAdvertiser.setVisibility(View.VISIBLE);
        }

        adView.setIconView(adImageView);
        adView.setHeadlineView(adTextHeadline);
        adView.setMediaView(adMediaView);
        adView.setNativeAd(nativeAd);
        adView.setHeadlineView(adTextHeadline);
        adView.setCallToActionView(adBtnButton);
        adView.setPriceView(priceText);
        adView.setStarRatingView(ratingBar);
        adView.setAdvertiserView(adTextAdvertiser);
    }

    /**
     * Hides both ad layouts but not this view itself; reset hides the whole view.
     */
    private void hideAdViews() {

        if (facebookView != null) {
            facebookView.setVisibility(View.GONE);
        }

        if (admobContainer != null) {
            admobContainer.setVisibility(View.GONE);
        }
    }

    private void loadAdmobAd(Context context) {

        // Within 1500 ms of the last AdMob request, nothing is sent and the round ends.
        if (isAdmobRequestAllowed()) {
            // A new listener is made for each request, after the earlier listener's content and
            // install ads are destroyed.
            AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, admobUnitId);

            if (admobListener != null)
                admobListener.destroyAds();

            admobListener = new AdMobLoadListener(context);
            // Only the unified format is requested. Video starts muted, and the AdChoices icon
            // goes in the top right.
            adLoaderBuilder.forUnifiedNativeAd(admobListener);

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();

            adLoaderBuilder.withNativeAdOptions(adOptions);
            adLoaderBuilder.withAdListener(admobListener);
            adLoaderBuilder.build().loadAd(new AdRequest.Builder().build());
            lastAdmobRequestTime = System.currentTimeMillis();
        } else {
            reset();
        }
    }

    private boolean isSmallScreen() {
        Rect r = new Rect();
        // The visible window height is converted to dp and compared with 400: 350 dp counts as
        // small, 400 does not.
        getWindowVisibleDisplayFrame(r);
        float height = DisplayUtils.pxToDp(r.height());

        return height <  400;
    }

    /**
     * Starts a round only if none is open, so a second call while loading does nothing. On a small
     * screen no request is made. The round is reset and onNoAd sent only when a listener is set.
     */
    public void loadAd(Context context) {

        if (!isSmallScreen()) {
            if (!isLoading()) {
                loading = true;
                loadNetworkOrder();
                // Starting from "none" makes nextNetworkAfter return the first configured network
                // when "none" is not in the order: its index is -1, and -1 plus one is 0.
                loadAdOfType(context, STR_NONE);
            }
        } else {
            if (listener != null) {
                reset();
                listener.onNoAd();
            }
        }
    }

    private boolean isFacebookRequestAllowed()
    {
        // Besides the 1500 ms window, a null facebookAd also lets a request through.
        return lastFacebookRequestTime == -1 || (System.currentTimeMillis() - lastFacebookRequestTime > 1500 || (facebookAd == null));
    }

    private boolean isAdmobRequestAllowed()
    {
        return lastAdmobRequestTime == -1 || (System.currentTimeMillis() - lastAdmobRequestTime > 1500);
    }

    /**
     * Ends the round: later show paths and failure callbacks see loading false and do nothing.
     * Only the Facebook ad loses its listener; AdMob results are held back by the loading checks
     * in showAdView.
     */
    public void reset() {
        loading = false;
        setVisibility(View.GONE);

        if (facebookAd != null) {
            facebookAd.setAdListener(null);
        }
    }

    /**
     * Releases the ads but leaves loading and visibility as they are. unifiedAdView is cleared so
     * that a later unified load does not destroy it a second time.
     */
    public void destroy() {

        if (admobListener != null)
            admobListener.destroyAds();

        if (facebookAd != null)
            facebookAd.destroy();

        if (unifiedAdView != null) {
            unifiedAdView.destroy();
            unifiedAdView = null;
        }
    }

    private boolean isAdEnabled(Context context) {
        // Ads need both the app-level and the device-level permission.
        boolean appAdsEnabled = AppAcceptance.areAdsEnabled(context);
        boolean deviceAdsAllowed = DeviceInfo.canShowAds(context);
        return appAdsEnabled && deviceAdsAllowed;
    }

    private void loadAdOfType(Context context, String lastType) {
        // The network is chosen before the enabled check. When ads are disabled, the round ends
        // with reset and no onNoAd.
        String type = pickAdNetwork(context, lastType);

        if (isAdEnabled(context)) {
            setVisibility(View.VISIBLE);

            switch (type) {
                // pickAdNetwork returns only "none", "facebook" or "admob", so this branch cannot
                // be reached through it.
                default:
                    throw new UnsupportedOperationException("ArticleNativeAd.getNextAdType(" + lastType + ") returned an unknown native Ad type: " + type);
                case STR_FACEBOOK:
                    loadFacebookAd(context);
                    break;
                case STR_ADMOB:
                    loadAdmobAd(context);
                    break;
                case STR_NONE:
                    reset();

                    if (listener != null)
                        listener.onNoAd();
                    break;
            }
        } else {
            reset();
        }
    }

    // Returns the network configured after s, or "none" when s is the last one.
    private String nextNetworkAfter(String s) {
        String next = s;

        // With no order or a null name, s comes back unchanged.
        if (adOrder != null && adOrder.length > 0 && s != null) {
            int currentIndex = -1;

            for (int i = 0; i < adOrder.length; i++) {
                if (s.equals(adOrder[i])) {
                    currentIndex = i;
                    break;
                }
            }

            // With order {"admob","facebook"}: "admob" is at index 0, so "facebook" follows.
            // "facebook" is at 1, the last index, so "none" follows. A name that is not found
            // gives -1 and so the first entry.
            if (currentIndex < adOrder.length - 1) {
                next = adOrder[currentIndex + 1];
            } else {
                next = STR_NONE;
            }
        }

        return next;
    }

    // Tries up to two following networks; falls back to "none" if neither can be shown.
    private String pickAdNetwork(Context context, String adType) {
        String candidate = adType;
        boolean canShowIt = false;

        // Example with "facebook-admob" where facebook is disabled: attempt 0 gives facebook and
        // fails, attempt 1 returns admob. With three names and the first two disabled, the third
        // is never reached and "none" comes back. Unknown names leave canShowIt false, so they are
        // skipped like disabled ones.
        for (int attempt = 0; attempt < 2; attempt++) {
            candidate = nextNetworkAfter(candidate);

            switch (candidate) {
                default:
                    break;
                case STR_NONE:
                    canShowIt = true;
                    break;
                case STR_FACEBOOK:
                    canShowIt = AppAcceptance.isFacebookEnabled(context);
                    break;
                case STR_ADMOB:
                    canShowIt = AppAcceptance.isAdmobEnabled(context);
                    break;
            }

            if (canShowIt)
                break;
        }

        return canShowIt ? candidate : STR_NONE;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setSmartNativeAdListener(SmartNativeAdListener listener) {
        this.listener = listener;
    }
}
