/*
 * Wraps the premium card layout inside a given root view and fills it for one card type at a time.
 * The constructor looks up the card and its children once. Each show method then sets the same
 * container background, icon, title, subtitle and button style from ThemeDrawables and string
 * resources, so showing one card overwrites the previous look. PromoCardManager decides visibility
 * and which show method runs, and callers handle clicks through setOnClickListener and
 * containsView.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.util.DiscountUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;

public class PromoCardView {

    /**
     * Card height for 50 dp as returned by DisplayUtils.convertDpToPixel, computed once when the
     * class initializes.
     */
    public static final int cardHeight = (int) DisplayUtils.convertDpToPixel(50);

    private View cardView;

    private TextView discountView;
    private RelativeLayout insideContainer;
    private ImageView premiumIcon;
    private TextView titleView;
    private TextView subtitleView;
    private Button goButton;

    public PromoCardView(final Context context, View rootView) {
        this(context, rootView, false);
    }

    /**
     * Children are looked up inside cardView, so the root must contain R.id.cardPremium. Unless
     * ignoreMargins is true, the card's margins are zeroed; that cast needs the card's layout
     * params to be LinearLayout.LayoutParams, as a LinearLayout parent gives, or a
     * ClassCastException follows.
     */
    public PromoCardView(final Context context, View rootView, boolean ignoreMargins) {

        cardView = rootView.findViewById(R.id.cardPremium);

        insideContainer = cardView.findViewById(R.id.relativeInsideContainer);
        premiumIcon = cardView.findViewById(R.id.imagePremiumIcon);
        discountView = cardView.findViewById(R.id.imageDiscount);
        titleView = cardView.findViewById(R.id.textPremiumTitle);
        subtitleView = cardView.findViewById(R.id.textPremiumSubtitle);
        goButton = cardView.findViewById(R.id.buttonGo);

        if (cardView != null && !ignoreMargins) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            cardView.setLayoutParams(params);
        }
    }

    /**
     * GONE frees the card's space in the layout instead of only making it invisible.
     */
    public void hide() {
        if (cardView != null) {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the card to have been found; only the height changes, the other layout params are
     * kept.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        layoutParams.height = height;
        cardView.setLayoutParams(layoutParams);
    }

    public void showAudio(Activity activity) {
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getAudioIcon(activity));
        titleView.setText(activity.getString(R.string.card_audio_title));
        subtitleView.setText(activity.getString(R.string.card_audio_subtitle));
        goButton.setBackground(ThemeDrawables.getAudioButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getAudioButtonTextColor(activity));
    }

    /**
     * The card and its button share one listener, so a tap on either does the same thing.
     */
    public void setOnClickListener(final View.OnClickListener listener) {
        if (cardView != null) {
            cardView.setOnClickListener(listener);
        }

        if (goButton != null) {
            goButton.setOnClickListener(listener);
        }
    }

    /**
     * Compares by identity, so only the card itself or its button match, not its other children.
     */
    public boolean containsView(View sender) {
        return sender == cardView || sender == goButton;
    }

    public void show() {
        if (cardView != null) {
            cardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PromoCardManager passes VISIBLE only while a discount promotion is active.
     */
    public void setDiscountVisibility(int visibility) {
        discountView.setVisibility(visibility);
    }

    /**
     * The title depends on whether DictionaryManager reports an offline dictionary as available;
     * the subtitle is fixed.
     */
    public void showPremium(Activity activity) {
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getPremiumIcon(activity));

        if (DictionaryManager.getInstance(activity).isOfflineAvailable()) {
            titleView.setText(activity.getString(R.string.card_go_premium_title));
        } else {
            titleView.setText(activity.getString(R.string.label_banner_get_full));
        }
        subtitleView.setText(activity.getString(R.string.card_go_premium_subtitle));
        goButton.setBackground(ThemeDrawables.getPremiumButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getPremiumButtonTextColor(activity));
    }

    public void showOffline(Activity activity) {
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getOfflineIcon(activity));
        titleView.setText(activity.getString(R.string.card_offline_dictionary_title));
        subtitleView.setText(activity.getString(R.string.card_offline_dictionary_subtitle));
        goButton.setBackground(ThemeDrawables.getOfflineButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getOfflineButtonTextColor(activity));
    }

    public void showRemoveAds(Activity activity) {
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_remove_ads_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getRemoveAdsIcon(activity));
        titleView.setText(activity.getString(R.string.card_remove_ads_title));
        subtitleView.setText(activity.getString(R.string.card_remove_ads_subtitle));
        goButton.setBackground(ThemeDrawables.getRemoveAdsButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getRemoveAdsButtonTextColor(activity));
    }

    /**
     * Pairs the offline card's background and button style with the thesaurus icon and texts.
     */
    public void showThesaurus(Activity activity) {
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getThesaurusIcon(activity));
        titleView.setText(activity.getString(R.string.card_get_thesaurus_title));
        subtitleView.setText(activity.getString(R.string.card_get_thesaurus_subtitle));
        goButton.setBackground(ThemeDrawables.getOfflineButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getOfflineButtonTextColor(activity));
    }

    public void showTrial(Activity activity) {
        // Reuses the audio background and the audio button style.
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getHomeTrialIcon(activity));
        titleView.setText(activity.getString(R.string.card_trial_title));

        // A positive count fills the card_trial_subtitle format; zero or a negative count shows
        // the no-trial label instead.
        int days = DeviceUtils.getInstance(activity).getTrialDaysLeft();
        String subtitle;
        if (days > 0) {
            String subtitleWithDays = activity.getString(R.string.card_trial_subtitle);
            subtitle = String.format(subtitleWithDays, days);
        } else {
            subtitle = activity.getString(R.string.label_about_no_trial);
        }

        subtitleView.setText(subtitle);
        goButton.setBackground(ThemeDrawables.getAudioButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getAudioButtonTextColor(activity));
    }

    /**
     * Same look and title rule as showPremium, but the subtitle and badge carry the discount from
     * DiscountUtils.
     */
    public void showPremiumDiscount(Activity activity) {
        insideContainer.setBackground(ThemeDrawables.getRippleButton(activity, R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(ThemeDrawables.getPremiumIcon(activity));

        if (DictionaryManager.getInstance(activity).isOfflineAvailable()) {
            titleView.setText(activity.getString(R.string.card_go_premium_title));
        } else {
            titleView.setText(activity.getString(R.string.label_banner_get_full));
        }

        String discount = DiscountUtils.getDiscountPercentage(activity);
        // The discount string goes directly in front of the subtitle text, and the badge appends
        // "%", so a value of "30" reads "30%".
        String fullText = discount + activity.getString(R.string.card_go_premium_discount_subtitle);

        subtitleView.setText(fullText);
        discountView.setText(discount + "%");
        goButton.setBackground(ThemeDrawables.getPremiumButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getPremiumButtonTextColor(activity));
    }
}
