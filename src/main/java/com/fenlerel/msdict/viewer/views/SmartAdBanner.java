/*
 * Shows one ad at a time inside a FrameLayout, stepping through ad networks in a configured order
 * until one delivers, and otherwise showing a go-premium image. start reads the dash-separated
 * order from AppConfig and calls loadNetwork. loadNetwork uses chooseNetwork and nextNetwork to
 * pick the next usable entry, then hands off to a loader for an AdMob or Facebook banner or native
 * ad. On failure, each loader's listener calls loadNetwork again with its own network name, so the
 * rotation moves one step on. On success it hides every child and shows its own view. The active
 * flag is set by loadNetwork and cleared by stop, and callbacks show views or start reloads only
 * while it is set.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.utils.ImageUtils;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout holding five stacked children: two banners, the premium image and two native
 * containers. hideAll keeps them all hidden until a network's success path, or the premium
 * fallback, makes exactly one visible.
 */
@SuppressLint("MissingPermission")
public class SmartAdBanner extends FrameLayout
{
    /**
     * Ad unit ids read once in the constructor. An empty id makes chooseNetwork and
     * isNetworkEnabled skip that network.
     */
    private String adMobBannerUnitId;
    private String adMobNativeUnitId;
    private String facebookBannerId;
    private String facebookNativeId;

    /**
     * True between a loadNetwork call and stop. Listeners check it so a late SDK callback neither
     * shows a view nor starts another rotation step once the banner is stopped.
     */
    private boolean active = false;

    /**
     * Set when a banner has shown its ad. The can-load checks use them to avoid re-requesting a
     * banner that already holds an ad.
     */
    private boolean adMobLoaded = false;
    private boolean facebookLoaded = false;

    /**
     * Wall-clock millis of the last request per ad kind, or -1 before the first one. The can-load
     * checks compare them against a 1500 ms gap.
     */
    private long adMobBannerTime = -1;
    private long adMobNativeTime = -1;
    private long facebookBannerTime = -1;
    private long facebookNativeTime = -1;

    /**
     * Network names from the AppConfig order split on dashes, such as "admob", "facebook",
     * "admob_n" or "facebook_n". Null when the configured order is empty.
     */
    private String[] networkOrder;

    private com.google.android.gms.ads.AdView adMobBanner;
    private com.facebook.ads.AdView facebookBanner;
    private ImageView premiumButton;
    private View facebookNativeLayout;
    private FrameLayout adMobNativeLayout;

    /**
     * Listener of the current AdMob native request. It is replaced for each new request, and the
     * old one is released first so its late results are dropped.
     */
    private AdMobNativeListener adMobNativeListener;
    private NativeAd nativeAd;

    /**
     * Static list that gets every Facebook banner view created by createFacebookBanner, across all
     * instances.
     */
    public static List<AdView> liveAdViews = new ArrayList<>();

    private SizeChangedListener sizeChangedListener;
    private GoPremiumListener premiumListener;

    public SmartAdBanner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The ids must be read before the two banners are built below, because createAdMobBanner
        // and createFacebookBanner read these fields.
        adMobBannerUnitId = DictionaryManager.getInstance(context).getBannerKey();
        adMobNativeUnitId = DictionaryManager.getInstance(context).getNativeAdKey();

        facebookBannerId = DictionaryManager.getInstance(context).getSecondBannerKey();
        facebookNativeId = DictionaryManager.getInstance(context).getSecondNativeAdKey();

        adMobBanner = createAdMobBanner(context);
        facebookBanner = createFacebookBanner(context);

        premiumButton = createPremiumButton(context);
        facebookNativeLayout = createFacebookNativeLayout(context);
        adMobNativeLayout = createAdMobNativeLayout(context);

        addView(adMobBanner);
        addView(facebookBanner);
        addView(premiumButton);
        addView(facebookNativeLayout);
        addView(adMobNativeLayout);

        // Everything starts hidden; nothing is requested until start is called.
        hideAll();
    }

    private AdView createFacebookBanner(Context context)
    {
        // The banner height depends on the multi_pane_layout resource: 90 on multi-pane layouts,
        // 50 otherwise.
        com.facebook.ads.AdSize adSize = isMultiPane(context) ?
                com.facebook.ads.AdSize.BANNER_HEIGHT_90 :
                com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        final AdView adView = new AdView(
                context,
                facebookBannerId,
                adSize);

        com.facebook.ads.AdListener adListener = new FacebookBannerListener(context);
        adView.setAdListener(adListener);

        // Recorded in the static list on every creation, including recreations after destroy.
        liveAdViews.add(adView);

        return adView;
    }

    private FrameLayout createAdMobNativeLayout(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the XML root's layout attributes are not applied. The
        // container gets its params from the later addView.
        FrameLayout layout =
                (FrameLayout) inflater.inflate(
                        R.layout.native_banner_admob,
                        null);
        return layout;
    }

    private com.google.android.gms.ads.AdView createAdMobBanner(Context context)
    {
        com.google.android.gms.ads.AdView adMobBanner = new com.google.android.gms.ads.AdView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        adMobBanner.setLayoutParams(layoutParams);
        // A smart banner whose unit id comes from the field set in the constructor. Load results
        // go to AdMobBannerListener, which drives the rotation.
        adMobBanner.setAdSize(AdSize.SMART_BANNER);
        adMobBanner.setBackgroundResource(R.color.color_ad_background);
        adMobBanner.setAdUnitId(adMobBannerUnitId);
        adMobBanner.setAdListener(new AdMobBannerListener(context));

        return adMobBanner;
    }

    /**
     * A null context counts as single-pane, which selects the 50-high Facebook banner.
     */
    private boolean isMultiPane(Context context)
    {
        return
                context != null ?
                        context.getResources().getBoolean(R.bool.multi_pane_layout) :
                        false;
    }

    private View createFacebookNativeLayout(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view without attaching, so the root keeps FrameLayout layout
        // params from its XML before addView adds it.
        View layout =
                inflater.inflate(
                        R.layout.native_banner_facebook,
                        this,
                        false);
        return layout;
    }

    private ImageView createPremiumButton(Context context)
    {
        ImageView premiumButton = new ImageView(context);
        premiumButton.setImageResource(R.drawable.banner_go_premium);
        premiumButton.setBackgroundResource(R.color.color_ad_background);

        premiumButton.setOnClickListener(
                new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                onGoPremiumClicked();
                            }
                        });

        return premiumButton;
    }

    private boolean isAdMobLoaded()
    {
        return this.adMobLoaded;
    }

    private boolean isFacebookLoaded()
    {
        return this.facebookLoaded;
    }

    /**
     * Each child is null-checked because hideAll also runs at the end of the constructor and after
     * destroy has cleared facebookBanner. The AdMob banner is also paused while hidden.
     */
    private void hideAll()
    {
        if (facebookBanner != null)
        {
            facebookBanner.setVisibility(GONE);
        }

        if (adMobBanner != null)
        {
            adMobBanner.setVisibility(GONE);
            adMobBanner.pause();
        }

        if (premiumButton != null)
        {
            premiumButton.setVisibility(GONE);
        }

        if (facebookNativeLayout != null)
        {
            facebookNativeLayout.setVisibility(GONE);
        }

        if (adMobNativeLayout != null)
        {
            adMobNativeLayout.setVisibility(GONE);
        }
    }

    /**
     * After this the Facebook banner is null. A later loadFacebookBanner or banner onAdLoaded
     * builds and adds a fresh one. The AdMob banner and native ad are destroyed but their fields
     * are kept.
     */
    public void destroy()
    {
        adMobBanner.destroy();

        if (facebookBanner != null)
        {
            facebookBanner.destroy();
        }
        facebookBanner = null;

        if (adMobNativeListener != null)
        {
            adMobNativeListener.release();
        }

        if (nativeAd != null)
        {
            nativeAd.destroy();
        }
    }

    private void loadNetworkOrder()
    {
        // An empty order leaves networkOrder null. nextNetwork then returns its input unchanged,
        // so chooseNetwork finds nothing and falls back to "ms" or "none".
        String order = AppConfig.getAdNetworkOrder();
        networkOrder = null;
        if (!TextUtils.isEmpty(order))
        {
            networkOrder = order.split("-");
        }
    }

    public void start(Context context)
    {
        loadNetworkOrder();
        // Passing "none", which is not in the order, makes nextNetwork start from the first entry.
        // For "admob-facebook", the first try is "admob".
        loadNetwork(context, "none");
    }

    /**
     * Entry point for both the first load and every retry. currentNetwork names the network that
     * just failed or was skipped, and the choice continues from the entry after it.
     */
    public void loadNetwork(Context context, String currentNetwork)
    {
        active = true;

        if ("facebook".equals(currentNetwork))
        {
            // drop any pending AdMob native request
            if (adMobNativeListener != null)
            {
                adMobNativeListener.release();
            }
        }

        // Picks the next entry after currentNetwork, for example "facebook" after "admob" in
        // "admob-facebook".
        String chosenNetwork = chooseNetwork(context, currentNetwork);

        // With ads off, or no network left ("none"), the banner hides and stops.
        if (isNetworkEnabled(context, chosenNetwork))
        {
            setVisibility(VISIBLE);

            // When DeviceInfo says ads cannot be loaded, the premium image is shown in place of
            // any network.
            if (DeviceInfo.canLoadAds(context))
            {
                switch (chosenNetwork)
                {
                    case "facebook":
                        loadFacebookBanner(context);
                        break;
                    case "admob":
                        loadAdMobBanner(context);
                        break;
                    case "admob_n":
                        loadAdMobNative(context);
                        break;
                    case "facebook_n":
                        loadFacebookNative(context);
                        break;
                    // loadHuawei immediately advances the rotation past "huawei" after asking
                    // AppAcceptance to load its ad.
                    case "huawei":
                        loadHuawei(context);
                        break;
                    // Reached for "ms", which isNetworkEnabled accepts but has no loader here, so
                    // the ms choice shows the premium image.
                    default:
                        showPremiumFallback();
                        break;
                }
            }
            else
            {
                showPremiumFallback();
            }
        }
        else
        {
            setVisibility(GONE);
            stop();
        }
    }

    /**
     * Pauses the AdMob banner and drops the premium image bitmap. It also detaches the Facebook
     * native listener so a pending native result is not delivered.
     */
    public void stop()
    {
        active = false;

        if (adMobBanner != null)
        {
            adMobBanner.pause();
        }

        if (premiumButton != null)
        {
            premiumButton.setImageBitmap(null);
        }

        if (nativeAd != null)
        {
            nativeAd.setAdListener(null);
        }

        setVisibility(GONE);
    }

    private void loadHuawei(Context context)
    {
        AppAcceptance.getInstance().loadHuaweiAd(context);

        // Recursing with "huawei" moves the banner on to the network that follows it in the order.
        loadNetwork(context, "huawei");
    }

    /**
     * Each step advances with nextNetwork and accepts the candidate only if its id is set. For
     * native kinds, the AppAcceptance switch must also be on. For example, with order
     * "facebook_n-admob", the Facebook native switch off and an AdMob banner id set, a start from
     * "none" tries "facebook_n" (rejected) and then "admob" (accepted).
     */
    private String chooseNetwork(Context context, String currentNetwork)
    {
        String chosenNetwork = currentNetwork;
        boolean valid = false;

        // walk the network order (at most 7 steps) until an enabled network is found
        for (int i = 0; i < 7; i++)
        {
            chosenNetwork = nextNetwork(context, chosenNetwork);
            // Names with no case here, such as "none", leave valid false, so the loop keeps
            // stepping.
            switch (chosenNetwork)
            {
                case "facebook_n":
                    valid = AppAcceptance.isFacebookNativeEnabled(context) && !TextUtils.isEmpty(facebookNativeId);
                    break;
                case "admob_n":
                    valid = AppAcceptance.isAdMobNativeEnabled(context) && !TextUtils.isEmpty(adMobNativeUnitId);
                    break;
                case "facebook":
                    valid = !TextUtils.isEmpty(facebookBannerId);
                    break;
                case "admob":
                    valid = !TextUtils.isEmpty(adMobBannerUnitId);
                    break;
                case "ms":
                case "huawei":
                    valid = true;
                    break;
            }
            if (valid)
            {
                break;
            }
        }

        // fallback
        if (!valid)
        {
            chosenNetwork =
                    AppAcceptance.isMsBannerEnabled(context) ?
                            "ms" :
                            "none";
        }

        return chosenNetwork;
    }

    /**
     * Returns the entry after currentNetwork. A name missing from the order gives index -1 and so
     * the first entry. After the last entry it returns "ms" when the ms banner is enabled, else
     * wraps to the first. Example: with {"admob","facebook"}, "facebook" yields "ms" or "admob",
     * and "ms" (not in the order) yields "admob".
     */
    private String nextNetwork(Context context, String currentNetwork)
    {
        String nextNetwork = currentNetwork;

        if (networkOrder != null && currentNetwork != null)
        {
            int index = -1;
            for (int i = 0; i < networkOrder.length; ++i)
            {
                if (currentNetwork.equals(networkOrder[i]))
                {
                    index = i;
                    break;
                }
            }
            if (index < networkOrder.length - 1)
            {
                nextNetwork = networkOrder[index + 1];
            }
            else
            {
                if (AppAcceptance.isMsBannerEnabled(context))
                {
                    nextNetwork = "ms";
                }
                else
                {
                    nextNetwork = networkOrder[0];
                }
            }
        }

        return nextNetwork;
    }

    private boolean isNetworkEnabled(Context context, String network)
    {
        // The global ad switch from AppAcceptance overrides every network, so with ads off the
        // banner always hides and stops.
        if (!AppAcceptance.areAdsEnabled(context))
        {
            return false;
        }
        else
        {
            switch (network)
            {
                case "none":
                    return false;
                case "admob":
                    return !TextUtils.isEmpty(adMobBannerUnitId);
                case "admob_n":
                    return !TextUtils.isEmpty(adMobNativeUnitId);
                case "facebook":
                    return !TextUtils.isEmpty(facebookBannerId);
                case "facebook_n":
                    return !TextUtils.isEmpty(facebookNativeId);
                case "ms":
                case "huawei":
                    return true;
            }
        }

        // Unknown names count as disabled.
        return false;
    }

    private boolean canLoadAdMobNative()
    {
        // Allows a request on first use or when more than 1500 ms have passed since the last one.
        // A request at 10000 blocks a call at 11000 (1000 elapsed) but allows one at 11600.
        return
                adMobNativeTime == -1 ||
                        System.currentTimeMillis() - adMobNativeTime > 1500;
    }

    private boolean canLoadFacebookNative()
    {
        // Only blocks when a native ad object exists and the last request was at most 1500 ms ago.
        // After destroy has run on nativeAd the field is still set, so the time gap still applies.
        if (facebookNativeTime != -1)
        {
            long time = System.currentTimeMillis() - facebookNativeTime;
            if ((nativeAd != null) && time <= 1500)
            {
                return false;
            }
        }

        return true;
    }

    private void loadAdMobNative(Context context)
    {
        if (canLoadAdMobNative())
        {
            // Options are built per request; the AdChoices icon is placed at the top right.
            NativeAdOptions options =
                    new NativeAdOptions.Builder()
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .build();

            // The previous listener is released before replacement, so a result still in flight
            // for the old request destroys its ad instead of showing it.
            if (adMobNativeListener != null)
            {
                adMobNativeListener.release();
            }
            adMobNativeListener = new AdMobNativeListener(context);

            AdLoader.Builder builder = new AdLoader.Builder(context, adMobNativeUnitId);
            builder
                    .forContentAd(adMobNativeListener)
                    .withAdListener(adMobNativeListener)
                    .withNativeAdOptions(options);

            // Content ads are always requested; app install ads only when DeviceInfo allows them.
            // The same listener handles both kinds and their failures.
            if (DeviceInfo.allowsAppInstallAds(context))
            {
                builder.forAppInstallAd(adMobNativeListener);
            }

            AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());

            // The time is stamped after the request is issued, even though the result arrives
            // later.
            adMobNativeTime = System.currentTimeMillis();
        }
    }

    /**
     * The old ad's views are unregistered and the ad destroyed before it is replaced, so the
     * shared layout is not bound to two ads.
     */
    private void loadFacebookNative(Context context)
    {
        if (canLoadFacebookNative())
        {
            if (nativeAd != null)
            {
                nativeAd.unregisterView();
                nativeAd.destroy();
            }

            // The listener is set before loadAd so the load result always reaches
            // FacebookNativeListener. onAdLoaded there ignores results from an ad that has since
            // been replaced.
            nativeAd = new NativeAd(context, facebookNativeId);
            NativeAdListener nativeAdListener = new FacebookNativeListener(context);
            nativeAd.setAdListener(nativeAdListener);
            nativeAd.loadAd();

            facebookNativeTime = System.currentTimeMillis();
        }
    }

    private void loadAdMobBanner(Context context)
    {
        if (!TextUtils.isEmpty(adMobBannerUnitId))
        {
            // The banner is shown and resumed even when no new request is made, so an already
            // loaded ad reappears.
            adMobBanner.setVisibility(VISIBLE);
            adMobBanner.resume();
            if (canLoadAdMobBanner())
            {
                adMobBannerTime = System.currentTimeMillis();
                AdRequest adRequest = new AdRequest.Builder().build();
                adMobBanner.loadAd(adRequest);
            }
        }
        else
        {
            // Without an id, the rotation moves straight past "admob".
            loadNetwork(context, "admob");
        }
    }

    private boolean canLoadAdMobBanner()
    {
        // Re-requests only on first use, or when the banner has no loaded ad and the last request
        // was more than 1500 ms ago. Once adMobLoaded is true, only showPremiumFallback clears it
        // again.
        return
                adMobBannerTime == -1 ||
                        (!isAdMobLoaded() &&
                                System.currentTimeMillis() - adMobBannerTime > 1500);
    }

    private void loadFacebookBanner(Context context)
    {
        if (!TextUtils.isEmpty(facebookBannerId))
        {
            // Cleared before the can-load check, so that check is gated only by the 1500 ms gap
            // since the last request.
            facebookLoaded = false;

            // destroy leaves the field null, so a fresh banner is built and added to the layout
            // here.
            if (facebookBanner == null)
            {
                facebookBanner = createFacebookBanner(context);
                addView(facebookBanner);
            }

            facebookBanner.setVisibility(VISIBLE);

            if (canLoadFacebookBanner())
            {
                facebookBannerTime = System.currentTimeMillis();

                facebookBanner.loadAd();
            }
        }
        else
        {
            // Without an id, the rotation moves straight past "facebook".
            loadNetwork(context, "facebook");
        }
    }

    private boolean canLoadFacebookBanner()
    {
        return
                facebookBannerTime == -1 ||
                        (!isFacebookLoaded() &&
                                System.currentTimeMillis() - facebookBannerTime > 1500);
    }

    /**
     * Callbacks for the Facebook banner. A load shows it; an error advances the rotation past
     * "facebook".
     */
    private class FacebookBannerListener implements com.facebook.ads.AdListener
    {
        private Context context;

        private FacebookBannerListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onAdLoaded(final Ad ad)
        {
            // Every child is hidden first, even when inactive, so a late load after stop leaves
            // nothing visible.
            hideAll();

            if (isActive())
            {
                // The banner may have been cleared by destroy between the request and this
                // callback; a new one is created and added so there is a view to show.
                if (facebookBanner == null)
                {
                    facebookBanner = createFacebookBanner(context);
                    addView(facebookBanner);
                }
                facebookBanner.setVisibility(VISIBLE);
                facebookLoaded = true;
            }
        }

        @Override
        public void onError(final Ad ad, AdError adError)
        {
            if (isActive())
            {
                loadNetwork(context, "facebook");
            }
        }

        @Override
        public void onAdClicked(Ad ad)
        {
        }

        @Override
        public void onLoggingImpression(Ad ad)
        {
        }
    }

    /**
     * Callbacks for the current Facebook native ad. An error advances the rotation past
     * "facebook_n"; a load fills and shows the native layout.
     */
    private class FacebookNativeListener implements NativeAdListener
    {
        private Context context;

        private FacebookNativeListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onMediaDownloaded(Ad ad)
        {
        }

        @Override
        public void onError(Ad ad, AdError error)
        {
            if (isActive())
            {
                loadNetwork(context, "facebook_n");
            }
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            // The identity check drops results from an ad that loadFacebookNative has since
            // replaced.
            if (nativeAd != null && nativeAd == ad)
            {
                showFacebookNative(nativeAd);
            }
        }

        @Override
        public void onAdClicked(Ad ad)
        {
        }

        @Override
        public void onLoggingImpression(Ad ad)
        {
        }

        /**
         * Fills the inflated native layout with the ad's texts and icon and registers the views
         * with the ad. Nothing is shown after stop.
         */
        private void showFacebookNative(NativeAd ad)
        {
            hideAll();

            if (!isActive())
            {
                return;
            }

            if (facebookNativeLayout != null)
            {
                facebookNativeLayout.setVisibility(VISIBLE);
                Button button =
                        facebookNativeLayout
                                .findViewById(R.id.buttonCallToAction);
                TextView title =
                        facebookNativeLayout
                                .findViewById(R.id.textTitle);
                TextView body =
                        facebookNativeLayout
                                .findViewById(R.id.textBody);
                LinearLayout adChoicesContainer =
                        facebookNativeLayout
                                .findViewById(R.id.linearAdChoices);
                AdIconView image =
                        facebookNativeLayout
                                .findViewById(R.id.imageIcon);
                if (ad != null)
                {
                    // Unregistering first lets the same layout be registered again for this ad
                    // without keeping the earlier binding.
                    ad.unregisterView();

                    button.setText(ad.getAdCallToAction());

                    String advertiserName = ad.getAdvertiserName();
                    if (!TextUtils.isEmpty(advertiserName))
                    {
                        // long advertiser names get two title lines, leaving one for the body
                        if (advertiserName.length() > 20)
                        {
                            title.setMaxLines(2);
                            body.setMaxLines(1);
                        }
                        else
                        {
                            title.setMaxLines(1);
                            body.setMaxLines(2);
                        }
                        title.setText(advertiserName);
                    }
                    body.setText(ad.getAdBodyText());

                    // add the AdChoices view
                    AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
                    // Old AdChoices views are removed first so they do not pile up across ads.
                    adChoicesContainer.removeAllViews();
                    adChoicesContainer.addView(adChoicesView);

                    // register the clickable views with the ad
                    List<View> clickables = new ArrayList<>();
                    clickables.add(button);
                    clickables.add(title);
                    clickables.add(body);
                    // The icon view is passed separately; the button, title and body become the
                    // clickable parts of the ad.
                    ad.registerViewForInteraction(facebookNativeLayout, image, clickables);
                }
            }
        }
    }

    /**
     * Receives both content and app install results plus failures for one AdMob native request.
     * Its own active flag, cleared by release, turns later results into a destroy of the incoming
     * ad.
     */
    private class AdMobNativeListener
            extends AdListener
            implements
            NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener
    {
        private Context context;

        private boolean active;

        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;

        private AdMobNativeListener(Context context)
        {
            this.context = context;
            this.active = true;
        }

        /**
         * Destroys the ads this listener has shown, so the one in the native container is no
         * longer backed by a live ad.
         */
        private void release()
        {
            this.active = false;

            if (contentAd != null)
            {
                contentAd.destroy();
            }

            if (installAd != null)
            {
                installAd.destroy();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);

            // Advances only if both this request and the banner are still live, so a released
            // listener cannot start a second rotation.
            if (active && isActive())
            {
                loadNetwork(context, "admob_n");
            }
        }

        @Override
        public void onAdOpened()
        {
            super.onAdOpened();
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad)
        {
            if (!active)
            {
                if (ad != null)
                {
                    ad.destroy();
                }
                return;
            }

            // Kept so release can destroy it later.
            installAd = ad;

            LayoutInflater inflater = LayoutInflater.from(context);
            View adViewLayout =
                    inflater.inflate(
                            R.layout.native_banner_admob_install,
                            adMobNativeLayout,
                            false);

            NativeAppInstallAdView adView =
                    adViewLayout
                            .findViewById(R.id.ad_install_native);

            TextView adTitle =
                    adView.findViewById(R.id.ad_install_text_headline);
            ImageView adIcon =
                    adView.findViewById(R.id.ad_install_image_icon);
            Button adButton =
                    adView.findViewById(R.id.ad_install_button);
            TextView adPrice =
                    adView.findViewById(R.id.ad_install_text_price);
            RatingBar adRating =
                    adView.findViewById(R.id.ad_install_rating);

            adTitle.setText(ad.getHeadline());
            adIcon.setImageDrawable(ad.getIcon().getDrawable());
            adButton.setText(ad.getCallToAction());
            // A null price leaves the price text as the layout defines it. An empty price shows
            // the upper-cased "free" string resource.
            CharSequence price = ad.getPrice();
            if (price != null)
            {
                if (price.length() > 0)
                {
                    adPrice.setText(price);
                }
                else
                {
                    adPrice.setText(
                            context.getString(R.string.free).toUpperCase());
                }
            }

            // The rating is converted through its string form into a float. With no rating, the
            // bar is made invisible but keeps its space in the layout.
            if (ad.getStarRating() != null)
            {
                adRating.setVisibility(VISIBLE);
                adRating.setRating(Float.valueOf(ad.getStarRating().toString()));
            }
            else
            {
                adRating.setVisibility(INVISIBLE);
            }

            adView.setHeadlineView(adTitle);
            adView.setIconView(adIcon);
            adView.setCallToActionView(adButton);
            adView.setPriceView(adPrice);
            adView.setStarRatingView(adRating);

            // The views are registered with the ad view before setNativeAd so the SDK binds clicks
            // to them.
            adView.setNativeAd(ad);

            showNativeView(adViewLayout);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad)
        {
            if (!active)
            {
                if (ad != null)
                {
                    ad.destroy();
                }
                return;
            }

            contentAd = ad;

            LayoutInflater inflater = LayoutInflater.from(context);
            View adViewLayout =
                    inflater.inflate(
                            R.layout.native_banner_admob_content,
                            null);

            NativeContentAdView adView =
                    adViewLayout
                            .findViewById(R.id.native_ad_layout);

            adView.setLogoView(adView.findViewById(R.id.ad_content_icon));
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

            ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());

            com.google.android.gms.ads.formats.NativeAd.Image image = ad.getLogo();
            // Without a logo, the first of the ad's images is passed to ImageUtils.scaleToBitmap
            // with 100 by 100. With no images, the logo view keeps its layout default.
            if (image != null)
            {
                ((ImageView) adView.getLogoView()).setImageDrawable(image.getDrawable());
            }
            else
            {
                List<com.google.android.gms.ads.formats.NativeAd.Image> images = ad.getImages();
                if (images.size() > 0)
                {
                    Bitmap bitmap = ImageUtils.scaleToBitmap(images.get(0).getDrawable(), 100, 100);
                    ((ImageView) adView.getLogoView()).setImageBitmap(bitmap);
                }
            }

            adView.setNativeAd(ad);

            showNativeView(adViewLayout);
        }

        /**
         * The container is always emptied so a stale ad view is dropped. The new view is added and
         * shown only while the banner is active.
         */
        private void showNativeView(View view)
        {
            hideAll();

            adMobNativeLayout.removeAllViews();

            if (isActive())
            {
                adMobNativeLayout.setVisibility(VISIBLE);
                adMobNativeLayout.addView(view);
            }
        }
    }

    /**
     * Callbacks for the AdMob banner. A failure advances the rotation past "admob"; a load shows
     * the banner and marks it loaded.
     */
    private class AdMobBannerListener extends AdListener
    {
        private Context context;

        private AdMobBannerListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);

            if (isActive())
            {
                loadNetwork(context, "admob");
            }
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();

            // hideAll pauses the AdMob banner, so it is resumed again below once shown.
            hideAll();

            if (isActive())
            {
                adMobBanner.setVisibility(View.VISIBLE);
                adMobBanner.resume();

                adMobLoaded = true;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Expects a listener to have been set through setBannerSizeChangedListener before the view
        // is first sized.
        super.onSizeChanged(w, h, oldw, oldh);

        sizeChangedListener.onBannerSizeChanged();
    }

    private void showPremiumFallback()
    {
        hideAll();
        // Clearing the flag lets the next loadAdMobBanner issue a new request once 1500 ms have
        // passed.
        adMobLoaded = false;

        premiumButton.setVisibility(VISIBLE);
        // The image is set again because stop clears the premium image bitmap.
        premiumButton.setImageResource(R.drawable.banner_go_premium);
    }

    public boolean isActive()
    {
        return active;
    }

    public interface SizeChangedListener
    {
        void onBannerSizeChanged();
    }

    public interface GoPremiumListener
    {
        void onGoPremiumClicked();
    }

    public void setBannerSizeChangedListener(SizeChangedListener listener)
    {
        this.sizeChangedListener = listener;
    }

    public void setOnGoPremiumListener(GoPremiumListener listener)
    {
        this.premiumListener = listener;
    }

    /**
     * Clicks on the premium image are ignored until a listener is set.
     */
    private void onGoPremiumClicked()
    {
        if (premiumListener != null)
        {
            premiumListener.onGoPremiumClicked();
        }
    }
}
