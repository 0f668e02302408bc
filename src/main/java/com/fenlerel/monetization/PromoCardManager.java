/*
 * Chooses which promotional card fills the premium card area and tells PromoCardView how to draw
 * it. The card sequence comes from a "-"-separated config string, and the current card and the
 * time it may next change are stored in default SharedPreferences, so the rotation persists
 * between calls. Each showCardWithListener call shows the stored card until that time passes;
 * resolveCard then steps to the next card the edition allows. An active discount promotion
 * overrides the rotation.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Keeps the logic for which card to show in the premium cards area.
 */
public class PromoCardManager {

    /**
     * Ten seconds; each card stays at least this long before the rotation advances.
     */
    private static final long FIRST_CARD_DELAY = 10 * 1000;

    private static final String OFFLINE_CARD = "offline";
    private static final String REMOVE_ADS_CARD = "ads";
    private static final String TRIAL_CARD = "trial";
    private static final String AUDIO_CARD = "audio";
    private static final String PREMIUM_CARD = "premium";
    private static final String PROMO_CARD = "promo";
    /**
     * resolveCard and showCardWithListener force this card for American Heritage Plus; inside the
     * rotation it never qualifies.
     */
    private static final String AMHD_CARD = "theusaurus";

    private String[] cardOrder;

    public PromoCardManager() {
        loadCardOrder();
    }

    /**
     * Card used when nothing is stored yet: "offline" for most editions, while WordNet, where
     * resolveCard never accepts the offline card, starts from the next allowed card.
     */
    private String getDefaultCard(Context context) {
        if (MSDictApp.isWordNet(context)) {
            return resolveCard(context, OFFLINE_CARD);
        }

        return OFFLINE_CARD;
    }

    /**
     * Steps through the order from promoCard and returns the first card the edition allows, trying
     * at most five steps, with "premium" as the fallback; at least one step is always taken, so
     * the given card is not kept as is. Example: order ["offline","ads","premium"], WordNet
     * edition, from "offline": "ads" is returned unless the edition is McGraw-Hill. With a null
     * order nextCard returns its input, so one card is tested five times.
     */
    private String resolveCard(Context context, String promoCard) {
        if (MSDictApp.isAmericanHeritagePlus(context)) {
            return AMHD_CARD;
        }

        String promoToReturn = promoCard;
        boolean canShow = false;
        int attempts = 5;
        while (!canShow && attempts > 0) {
            promoToReturn = nextCard(promoToReturn);

            switch (promoToReturn) {
                case OFFLINE_CARD:
                    if (!MSDictApp.isWordNet(context)) {
                        // An allowed card only sets canShow; order names matching no case, such as
                        // "promo", keep the loop going.
                        canShow = canShow || true;
                    }
                    break;
                case REMOVE_ADS_CARD:
                    if (!MSDictApp.isMcGrawHill(context)) {
                        canShow = canShow || true;
                    }
                    break;
                case TRIAL_CARD:
                    if (DictionaryManager.getInstance(context).needsNetwork()) {
                        canShow = canShow || true;
                    }
                    break;
                case AUDIO_CARD:
                    if (MSDictApp.isRestrictedEdition(context) && !MSDictApp.isLicensedEdition(context)) {
                        canShow = canShow || true;
                    }
                    break;
                case PREMIUM_CARD:
                    if (!MSDictApp.isWordNet(context)) {
                        canShow = canShow || true;
                    }
                    break;
            }

            attempts--;
        }

        if (!canShow) {
            promoToReturn = PREMIUM_CARD;
        }

        return promoToReturn;
    }

    // Returns the card after the given one in the configured order, wrapping around.
    private String nextCard(String promoCard) {
        String promoToReturn = promoCard;

        if (cardOrder == null || promoToReturn == null) {
            return promoToReturn;
        }

        // A card missing from the order leaves index at -1 and yields cardOrder[0]; with
        // ["offline","ads"], "ads" is last and wraps to "offline".
        int index = -1;
        for (int i = 0; i < cardOrder.length; ++i) {
            if (promoToReturn.equals(cardOrder[i])) {
                index = i;
                break;
            }
        }

        if (index < cardOrder.length - 1) {
            promoToReturn = cardOrder[index + 1];
        } else {
            promoToReturn = cardOrder[0];
        }

        return promoToReturn;
    }

    /**
     * Returns true when the promo card should be shown.
     */
    private boolean shouldShowCard(Context context) {
        boolean isRegistered = MSDictApp.isRegistered(context);
        boolean isSubscribed = MSDictApp.isSubscribed(context);
        boolean isBillingReady = Billing.isReady(context);

        // For these two editions only billing readiness counts, not registration or subscription.
        if (MSDictApp.isAmericanHeritagePlus(context) || MSDictApp.isWordNet(context)) {
            return isBillingReady;
        }

        return !isRegistered && !isSubscribed;
    }

    /**
     * Public so callers can reread the order after config changes; a null or empty value leaves
     * cardOrder null, which stops the rotation.
     */
    public void loadCardOrder() {
        String order = AppConfig.getPromoCardOrder();

        cardOrder = null;
        if (!TextUtils.isEmpty(order)) {
            cardOrder = order.split("-");
        }
    }

    public void showCard(Activity activity, PromoCardView view) {
        showCardWithListener(activity, view, null);
    }

    public void showCardWithListener(Activity activity, PromoCardView view,
                                     final PromoListener listener) {
        if (!shouldShowCard(activity)) {
            view.hide();
            return;
        }

        view.show();
        // With a promotion running, the discount card is shown and reported as "promo", and the
        // stored card and time are left untouched.
        boolean shouldUseDiscount = Notificator.isPromoActive(activity);

        view.setDiscountVisibility(shouldUseDiscount ? View.VISIBLE : View.GONE);

        if (shouldUseDiscount) {
            view.showPremiumDiscount(activity);
            if (listener != null) {
                listener.onCardSelected(PROMO_CARD);
            }

            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The default card is computed on each call, even when a card is already stored.
        String promoCard = prefs.getString("next-premium-card", getDefaultCard(activity));

        if (MSDictApp.isAmericanHeritagePlus(activity)) {
            promoCard = AMHD_CARD;
        }

        long timestamp = System.currentTimeMillis();
        long expirationTimestamp = prefs.getLong("next-premium-card-time", -1);

        // -1 means no time is stored yet, so the first card stays for ten seconds.
        if (expirationTimestamp == -1) {
            expirationTimestamp = timestamp + FIRST_CARD_DELAY;
        }

        // Once the stored time has passed, the card advances and a new ten-second window starts.
        // Example: stored time 5000, now 20000: the next card is resolved and 30000 is saved.
        if (timestamp > expirationTimestamp) {
            timestamp = System.currentTimeMillis();
            expirationTimestamp = timestamp + FIRST_CARD_DELAY;

            promoCard = resolveCard(activity, promoCard);
        }

        // A stored name with no case here draws nothing new, yet the card stays visible and the
        // name is still reported and saved.
        switch (promoCard) {
            case OFFLINE_CARD:
                view.showOffline(activity);
                break;
            case REMOVE_ADS_CARD:
                view.showRemoveAds(activity);
                break;
            case TRIAL_CARD:
                view.showTrial(activity);
                break;
            case AUDIO_CARD:
                view.showAudio(activity);
                break;
            case PREMIUM_CARD:
                view.showPremium(activity);
                break;
            case AMHD_CARD:
                view.showThesaurus(activity);
                break;
        }

        if (listener != null) {
            listener.onCardSelected(promoCard);
        }

        // apply writes in the background; the next call reads this card and time back.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("next-premium-card", promoCard);
        editor.putLong("next-premium-card-time", expirationTimestamp);
        editor.apply();
    }

    public interface PromoListener {
        void onCardSelected(String card);
    }
}
