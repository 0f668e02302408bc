/*
 * Dialog that offers yearly, three-month and monthly subscriptions. On each resume it hides the
 * buttons behind a spinner and runs the billing check on a worker thread, with this fragment as
 * the listener. onSuccess moves to the UI thread, fills the buttons with promo or regular prices
 * and passes the label on to the host activity if that activity listens too. A price-button click
 * logs the start and asks the host BillingActivity to buy the matching period. Every click
 * dismisses the dialog, and onDismiss logs an abandoned view and records that a buy screen was
 * shown.
 */
package com.fenlerel.buyscreen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.BuyLog;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class SubscriptionDialogFragment extends ResizableDialogFragment implements View.OnClickListener,
        Billing.BillingListener {
    /**
     * BuyScreenHelper returns this name as the screen tag for the "subscription-triple" purchase
     * type.
     */
    public static final String CLASS_NAME = SubscriptionDialogFragment.class.getCanonicalName();

    private ImageView closeButton;
    private ImageView discountBadge;
    private TextView title;
    private TextView discountText;
    private TextView buttonDiscountText;
    private Button buyButton;
    private Button threeMonthsButton;
    private Button monthButton;
    private ProgressBar progressBar;

    /**
     * Reset in onCreateView and set by any price-button click, so onDismiss skips the end log
     * after a purchase attempt.
     */
    private boolean purchaseClicked;
    /**
     * Caller tag from the "comes-from" argument, or null; it is passed to both BuyLog calls.
     */
    private String comesFrom;

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_triple;
    }

    /**
     * The host must be a BillingActivity.
     */
    private void purchaseProduct(Billing.SubscriptionType subscriptionType) {
        if (!(getActivity() instanceof BillingActivity)) {
            throw new IllegalStateException("BuyFragment must be called from activity " +
                    "that implements BillingUtils.BillingListener.");
        }
        ((BillingActivity) getActivity()).purchaseDictionary(subscriptionType);
    }

    /**
     * The flag is set before logging and buying, so the dismiss that follows the click sees the
     * purchase attempt.
     */
    private void onYearlyClicked(View view) {
        purchaseClicked = true;
        logPurchaseStart();
        purchaseProduct(Billing.SubscriptionType.SubscriptionYearly);
    }

    private void onQuarterlyClicked(View view) {
        purchaseClicked = true;
        logPurchaseStart();
        purchaseProduct(Billing.SubscriptionType.SubscriptionQuarterly);
    }

    private void onMonthlyClicked(View view) {
        purchaseClicked = true;
        logPurchaseStart();
        purchaseProduct(Billing.SubscriptionType.SubscriptionMonthly);
    }

    /**
     * During a promotion the price comes from getSlotR, otherwise from getSlotM; for example, a
     * price of "$9.99" becomes "then $9.99 per year", and an unknown price returns null.
     */
    private String getYearlyPriceText() {
        String priceText = Billing.getPrice(Notificator.isPromoActive(getActivity()) ?
                DictionaryManager.getInstance(getActivity()).getSlotR() :
                DictionaryManager.getInstance(getActivity()).getSlotM());
        return priceText == null ? null : String.format("then %s per year", priceText);
    }

    /**
     * The promo price comes from getSlotQ, the regular one from getSlotL; null is returned when
     * the price is unknown.
     */
    private String getThreeMonthPriceText() {
        String priceText = Billing.getPrice(Notificator.isPromoActive(getActivity()) ?
                DictionaryManager.getInstance(getActivity()).getSlotQ() :
                DictionaryManager.getInstance(getActivity()).getSlotL());
        return priceText == null ? null : String.format("3 months %s", priceText);
    }

    /**
     * The promo price comes from getSlotP, the regular one from getSlotK; null is returned when
     * the price is unknown.
     */
    private String getMonthlyPriceText() {
        String priceText = Billing.getPrice(Notificator.isPromoActive(getActivity()) ?
                DictionaryManager.getInstance(getActivity()).getSlotP() :
                DictionaryManager.getInstance(getActivity()).getSlotK());
        return priceText == null ? null : String.format("1 month %s", priceText);
    }

    /**
     * Hides every price view and the badge, so no stale price shows while the billing check runs.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        discountText.setVisibility(View.GONE);
        buttonDiscountText.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        threeMonthsButton.setVisibility(View.GONE);
        monthButton.setVisibility(View.GONE);
        discountBadge.setVisibility(View.GONE);
    }

    private void logPurchaseStart() {
        BuyLog.logStart(comesFrom);
    }

    private void loadPrices() {
        showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The billing check runs on this worker thread, and Looper.prepare gives the
                // thread a looper so that code on it can create Handlers.
                Looper.prepare();
                if (getActivity() != null) {
                    Billing.checkBilling(getActivity(), SubscriptionDialogFragment.this);
                }
            }
        }).start();
    }

    private void showPrices() {
        String yearlyDesc = getYearlyPriceText();
        String threeMonthsDesc = getThreeMonthPriceText();
        String monthDesc = getMonthlyPriceText();

        // All three prices must be known; if any is null, the dialog stays in its loading state
        // with the spinner showing.
        if (yearlyDesc != null && threeMonthsDesc != null && monthDesc != null) {
            showPriceViews();

            // The yearly text fills both discount labels, while the yearly button's own text is
            // not changed here.
            discountText.setText(yearlyDesc, TextView.BufferType.SPANNABLE);
            buttonDiscountText.setText(yearlyDesc, TextView.BufferType.SPANNABLE);
            threeMonthsButton.setText(threeMonthsDesc, TextView.BufferType.SPANNABLE);
            monthButton.setText(monthDesc, TextView.BufferType.SPANNABLE);

            buyButton.setOnClickListener(this);
            threeMonthsButton.setOnClickListener(this);
            monthButton.setOnClickListener(this);
        }
    }

    private void showPriceViews() {
        // The badge is only ever made visible here; without a promotion it stays hidden from
        // showLoading.
        if (Notificator.isPromoActive(getActivity())) {
            discountBadge.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
        discountText.setVisibility(View.VISIBLE);
        buttonDiscountText.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
        threeMonthsButton.setVisibility(View.VISIBLE);
        monthButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(final String label) {
        // The result is dropped if the fragment has already been detached.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isAdded is checked again because the fragment can detach before the posted task
                // runs.
                if (isAdded()) {
                    showPrices();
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

    @Override
    public void onClick(View v) {
        // The close branch also reaches the dismiss below, like every other click.
        if (v == closeButton) {
            dismiss();
        } else if (v == buyButton) {
            onYearlyClicked(buyButton);
        } else if (v == threeMonthsButton) {
            onQuarterlyClicked(threeMonthsButton);
        } else if (v == monthButton) {
            onMonthlyClicked(monthButton);
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        closeButton = view.findViewById(R.id.imageClose);
        discountBadge = view.findViewById(R.id.off_50);
        title = view.findViewById(R.id.title);
        discountText = view.findViewById(R.id.textDiscount);
        buyButton = view.findViewById(R.id.buy_button);
        buttonDiscountText = view.findViewById(R.id.textButtonDiscount);
        threeMonthsButton = view.findViewById(R.id.buy_button_three_months);
        monthButton = view.findViewById(R.id.buy_button_month);
        progressBar = view.findViewById(R.id.progressPrice);

        // The listeners are set here and again in showPrices, but the buttons stay hidden until
        // prices are shown.
        closeButton.setOnClickListener(this);

        buyButton.setOnClickListener(this);
        threeMonthsButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);

        // Reset on each view creation, so a new view starts with no purchase attempt.
        purchaseClicked = false;

        return view;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);

        // Only a dialog closed without a purchase click counts as abandoned.
        if (!purchaseClicked) {
            BuyLog.logEnd(comesFrom);
        }

        // The shown flag is written only the first time a buy screen is dismissed.
        if (!BuyScreenHelper.isBuyScreenShown(getActivity())) {
            BuyScreenHelper.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prices reload on every resume, so returning to the dialog shows the spinner until
        // billing answers again.
        loadPrices();
    }
}
