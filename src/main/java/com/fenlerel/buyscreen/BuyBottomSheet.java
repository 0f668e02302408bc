/*
 * Bottom sheet that offers the one-time premium purchase. onCreate reads the caller tag and uses
 * dictionary and edition state to decide whether the user is already premium and whether the
 * selected offer changed. onCreateView binds the views and trims rows for non-premium users, and
 * onResume either dismisses at once or adjusts titles and icons for a running promotion and starts
 * a background billing check. When that check succeeds, updateBuyButton swaps the spinner for a
 * priced button on the UI thread. A buy or redeem click hands off to the host activity and
 * dismisses; onDestroy logs an abandoned view, records that a buy screen was shown and may finish
 * the host activity.
 */
package com.fenlerel.buyscreen;

import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DiscountUtils;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.BuyLog;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;

public class BuyBottomSheet extends BaseBottomSheet implements View.OnClickListener {
    private TextView titleView;
    private TextView discountView;
    private Button buyButton;
    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView supportLabel;
    private TextView trialDaysView;
    private TextView redeemCodeView;
    private View noAdsSection;
    private View audioSection;
    private ProgressBar progressBar;
    private TextView topDiscountView;
    /**
     * Cached in onCreate from the singleton and kept across later onCreate calls, since it is only
     * fetched while null.
     */
    private DictionaryManager billingSettings;
    /**
     * Cached the same way as billingSettings; onResume reads remaining trial days from it.
     */
    private DeviceUtils trialManager;

    /**
     * True only when the dictionary data is loaded and the stored offer no longer matches the
     * selected index and count; it is passed to the redeem dialog.
     */
    private boolean priceChanged;
    /**
     * Decided once in onCreate; non-premium users get the redeem listener, the trial-days text and
     * the no-ads check, and shouldDismiss only applies to them.
     */
    private boolean isPremium;
    /**
     * Reset in onCreateView and set by a buy click, so onDestroy logs an end only for a sheet
     * closed without a purchase attempt.
     */
    private boolean purchaseClicked;

    /**
     * Caller tag from the "comes-from" argument; it stays null when the argument is missing and is
     * passed as-is to the start and end logs.
     */
    private String comesFrom;

    @Override
    protected int getLayoutResId() {
        // The plus edition gets its own layout, which is why many views below are null-checked.
        return MSDictApp.isPlusEdition(getActivity()) ? R.layout.buy_screen_bottom_hmh_plus
                : R.layout.buy_screen_bottom;
    }

    // Shows the regular price struck through, followed by the discounted one.
    private void setDiscountPrice(String discountPrice) {
        // The regular price is looked up for the current dictionary; when it is null the button
        // keeps whatever text it had.
        String name = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryName();
        String price = Billing.getPrice(name);
        if (price != null) {
            // Two non-breaking spaces separate the regular price from the bold, coloured discount
            // price.
            Spanned spanned =
                    Html.fromHtml(price + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + discountPrice + "</font></b>");
            // The SPANNABLE buffer type makes getText return a Spannable, so the cast below
            // succeeds, and the strike covers the first price.length() characters, where the
            // regular price sits.
            buyButton.setText(spanned, TextView.BufferType.SPANNABLE);
            ((Spannable) buyButton.getText()).setSpan(
                    new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private boolean canShowTrialOver(int trialDays) {
        // True only for a trial build on a supported version with no days left; for example,
        // trialDays 0 gives true and trialDays 3 gives false.
        return DictionaryManager.getInstance(getActivity()).isVersionSupported() &&
                MSDictApp.isTrialVersion(getActivity()) && trialDays <= 0;
    }

    private String getTrialDaysText() {
        int remainingTrialDays = trialManager.getRemainingTrialDays();
        // Zero or negative days give the no-trial label; for example, 5 days are formatted into
        // the trial-period string.
        if (remainingTrialDays <= 0) {
            return getString(R.string.label_about_no_trial);
        } else {
            return String.format(getString(R.string.label_about_trial_period), remainingTrialDays);
        }
    }

    private void hideNoAdsSection() {
        // The no-ads row is hidden only while there is no banner key; otherwise it stays
        // visible.
        if (billingSettings.getBannerKey() == null) {
            if (noAdsSection != null) {
                noAdsSection.setVisibility(View.GONE);
            }
        }
    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    /**
     * The button is made INVISIBLE rather than GONE, so it keeps its space while the spinner
     * shows.
     */
    private void startBillingCheck() {
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // checkBilling runs on this new worker thread, and Looper.prepare gives the thread
                // a looper so that code on it can create Handlers.
                Looper.prepare();
                if (getActivity() != null) {
                    Billing.checkBilling(getActivity(), new Billing.BillingListener() {
                        @Override
                        public void onSuccess(final String label) {
                            // The fragment may have been detached while billing was checked, so
                            // the result is dropped.
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            // View changes must happen on the UI thread, so the result is posted
                            // there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment is checked again because it can detach between
                                    // posting and running; the host activity is still told about
                                    // the label either way.
                                    if (isAdded()) {
                                        updateBuyButton();
                                    }
                                    if (getActivity() instanceof Billing.BillingListener) {
                                        ((Billing.BillingListener) getActivity()).onSuccess(label);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
        }).start();
    }

    private void setRedeemListener() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    /**
     * Used for thesaurus builds when no promotion is active; every tick uses the theme's icon
     * instead of the promo one.
     */
    private void setPremiumIcons() {
        if (titleView != null) {
            titleView.setText(getString(R.string.label_go_premium));
        }
        if (offlineIcon != null) {
            offlineIcon.setImageDrawable(ThemeDrawables.getBuyTickIcon(getActivity()));
        }
        if (supportIcon != null) {
            supportIcon.setImageDrawable(ThemeDrawables.getBuyTickIcon(getActivity()));
        }
        if (noAdsIcon != null) {
            noAdsIcon.setImageDrawable(ThemeDrawables.getBuyTickIcon(getActivity()));
        }
        if (audioIcon != null) {
            audioIcon.setImageDrawable(ThemeDrawables.getBuyTickIcon(getActivity()));
        }
    }

    /**
     * Runs after a successful billing check and turns the spinner back into the buy button.
     */
    private void updateBuyButton() {
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.isPromoActive(getActivity())) {
            if (discountView != null) {
                discountView.setVisibility(View.VISIBLE);
            }
            // During a promotion only thesaurus and plus editions switch to the promo background;
            // other editions keep the background they already have.
            if (MSDictApp.isThesaurus(getActivity()) ||
                    MSDictApp.isPlusEdition(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoBuyButton(getActivity()));
            }
        } else {
            if (discountView != null) {
                discountView.setVisibility(View.GONE);
            }
            buyButton.setBackground(ThemeDrawables.getBuyButton(getActivity()));
        }

        String defaultLabel = getString(R.string.label_go_premium);
        // The button text depends on whether the one-time price is known; if it is null, the
        // default label is shown in every case.
        String price = Billing.getOneTimePrice();
        String buttonText;
        if (price != null) {
            if (Notificator.isPromoActive(getActivity())) {
                // For example, a discount percent of 50 gives "TODAY ONLY 50% OFF" on the top
                // banner, while the button shows both prices.
                buttonText = "TODAY ONLY " + DiscountUtils.getDiscountPercent(getActivity()) + "% OFF";
                topDiscountView.setText(buttonText);
                topDiscountView.setVisibility(View.VISIBLE);
                setDiscountPrice(price);
            } else {
                buttonText = String.format(getString(R.string.only), price);
                buyButton.setText(buttonText, TextView.BufferType.SPANNABLE);

                // INVISIBLE keeps the banner's space, so the layout does not shift between promo
                // and regular states.
                topDiscountView.setVisibility(View.INVISIBLE);
            }
        } else {
            buyButton.setText(defaultLabel);
        }

        // The click listener is set only here, so the buy button does nothing until a billing
        // check succeeds.
        buyButton.setOnClickListener(this);
    }

    private void updateDefaultState() {
    }

    /**
     * Used for thesaurus builds during a promotion; the ticks switch to the orange drawable.
     */
    private void setCheckIcons() {
        if (discountView != null) {
            discountView.setText(DiscountUtils.getDiscountPercent(getActivity()));
        }
        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
    }

    private void setDiscountTitle() {
        if (titleView != null) {
            String discountLabel = DiscountUtils.getDiscountLabel(getActivity(), false);
            // One trailing exclamation mark is dropped; for example, "Save 50%!" becomes "Save
            // 50%".
            String shortLabel = discountLabel.endsWith("!") ? discountLabel.substring(0, discountLabel.length() - 1) : discountLabel;
            titleView.setText(shortLabel);
        }
        if (discountView != null) {
            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    /**
     * The trial manager and settings are fetched again here as locals rather than read from the
     * fields.
     */
    private boolean shouldDismiss() {
        if (!isPremium) {
            DeviceUtils trialManager = DeviceUtils.getInstance(getActivity());
            DictionaryManager billingSettings = DictionaryManager.getInstance(getActivity());
            if (billingSettings.getCurrentDictionaryKey() != null) {
                int trialDays = trialManager.getRemainingTrialDays();
                // A non-premium user with a current dictionary is sent away if the offer changed
                // and the trial is used up, or if canShowTrialOver holds; for example, 0 days left
                // on a supported trial build returns true.
                if ((!trialManager.isSameOffer(
                        billingSettings.getSelectedIndex(), billingSettings.getSelectedCount()) && trialDays <= 0) ||
                        canShowTrialOver(trialDays)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The host activity must be a BillingActivity.
        if (v == buyButton) {
            // The flag is set before any hand-off, so onDestroy skips the end log for this sheet.
            purchaseClicked = true;
            BuyLog.logStart(comesFrom);
            if (getActivity() instanceof BillingActivity) {
                ((BillingActivity) getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity " +
                        "that implements BillingUtils.BillingListener.");
            }
        } else if (v == redeemCodeView) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showRedeemDialog(priceChanged);
            }
        }
        // The sheet is dismissed after any click, including a redeem click from a host that is not
        // a MainActivity.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }

        // The null checks keep instances that were already cached.
        if (billingSettings == null) {
            billingSettings = DictionaryManager.getInstance(getContext());
        }
        if (trialManager == null) {
            trialManager = DeviceUtils.getInstance(getContext());
        }

        if (billingSettings.isLoaded()) {
            priceChanged = false;
            // Premium means offline content is available or this is the plus edition.
            isPremium = DictionaryManager.getInstance(getContext()).isOfflineAvailable() || MSDictApp.isPlusEdition(getContext());
            if (!trialManager.isSameOffer(
                    billingSettings.getSelectedIndex(), billingSettings.getSelectedCount())) {
                priceChanged = true;
            }
        } else {
            // When the data is not loaded, only these editions count as premium; otherwise
            // isPremium keeps its false default and priceChanged stays false.
            if (MSDictApp.isFullEdition(getActivity()) || MSDictApp.isPromoEdition(getActivity()) || MSDictApp.isLicensedEdition(getActivity()) || MSDictApp.isThesaurus(getActivity())) {
                isPremium = true;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Most of these views are null-checked later because a layout may lack them, but
        // progressBar, buyButton and topDiscountView are used without checks.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        titleView = view.findViewById(R.id.title);
        discountView = view.findViewById(R.id.textDiscount);
        progressBar = view.findViewById(R.id.progressPrice);

        buyButton = view.findViewById(R.id.buy_button);
        offlineIcon = view.findViewById(R.id.icon_offline);
        supportIcon = view.findViewById(R.id.icon_support);
        noAdsIcon = view.findViewById(R.id.icon_noads);
        audioIcon = view.findViewById(R.id.icon_audio);
        supportLabel = view.findViewById(R.id.label_support);
        trialDaysView = view.findViewById(R.id.trial_days);
        redeemCodeView = view.findViewById(R.id.redeem_code);
        noAdsSection = view.findViewById(R.id.section_noads);
        audioSection = view.findViewById(R.id.section_audio);
        topDiscountView = view.findViewById(R.id.top);

        // Reset on each view creation, so a recreated view starts with no purchase attempt.
        purchaseClicked = false;

        if (!isPremium) {
            setRedeemListener();
            hideNoAdsSection();
        }
        // The audio row is hidden when audio is unsupported or hidden.
        if (!MSDictApp.isAudioSupported(getActivity()) || (MSDictApp.isAudioHidden(getActivity()))) {
            hideAudioSection();
        }
        if (MSDictApp.isThesaurus(getActivity())) {
            if (supportLabel != null) {
                supportLabel.setText(getString(R.string.label_thesaurus));
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the sheet can finish the whole host activity when shouldDismiss says the user
        // may not go on.
        if (shouldDismiss()) {
            getActivity().finish();
        }

        if (!purchaseClicked) {
            BuyLog.logEnd(comesFrom);
        }

        // The shown flag is written only once; later closes see it set and skip the write.
        if (!BuyScreenHelper.isBuyScreenShown(getActivity())) {
            BuyScreenHelper.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The trial text is refreshed on every resume, so the day count stays current after the
        // app returns from the background.
        if (!isPremium && trialDaysView != null) {
            trialDaysView.setText(getTrialDaysText());
        }

        // The sheet is dismissed for a non-trial store or market edition with billing connected;
        // in every other case it is set up and prices are loaded.
        if (!((MSDictApp.isStoreEdition(getActivity()) || MSDictApp.isMarketEdition(getActivity())) &&
                !MSDictApp.isTrialVersion(getActivity()) && Billing.isConnected(getActivity()))) {
            if (Notificator.isPromoActive(getActivity())) {
                if (MSDictApp.isThesaurus(getActivity())) {
                    setCheckIcons();
                } else if (MSDictApp.isPromoEdition(getActivity())) {
                    setDiscountTitle();
                } else {
                    updateDefaultState();
                }
            } else {
                if (MSDictApp.isThesaurus(getActivity())) {
                    setPremiumIcons();
                }
            }
            // A billing check starts on every resume, so the spinner shows again each time.
            startBillingCheck();
        } else {
            dismiss();
        }
    }
}
