/*
 * Abstract base activity that turns billing results into stored premium and subscription flags and
 * leaves the visible reactions to subclasses through abstract hooks. A purchase starts in
 * purchaseDictionary, which either goes straight to startPurchaseFlow or shows a payment-method
 * fragment. Store methods go through startBilling and the Billing module, and card payment goes
 * through a web activity whose PurchaseData result handlePurchaseResult reads. Billing callbacks
 * land in onSuccess, which sorts product strings into completed purchases, lost or active
 * subscriptions and in-app licences. Billing setup runs in onCreate on a fresh start, and again in
 * onResume after a stop if a subscription is recorded.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.billing.Billing;
import com.fenlerel.buyscreen.BuyScreenHelper;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.RedeemDialog;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BillingActivity extends ThemeActivity implements Billing.BillingListener, RedeemDialog.DismissListener {

    /**
     * Set in onStop and cleared at the end of onResume, so billing setup is repeated only when the
     * activity returns from being stopped, not on the first resume after onCreate.
     */
    private boolean resumePending = false;

    /**
     * Only RESULT_OK is examined, so a cancelled payment shows nothing. RESPONSE_CODE 0 needs a
     * serialized PurchaseData with a non-empty transaction id. Code 6 shows a billing error, and
     * any other code, including the default -1 when the extra is missing, is ignored without a
     * message.
     */
    protected void handlePurchaseResult(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                if (responseCode == 0) {
                    if (data.hasExtra("INAPP_PURCHASE_DATA")) {
                        Serializable o = data.getSerializableExtra("INAPP_PURCHASE_DATA");
                        if (o != null && o instanceof PayWithCardWebActivity.PurchaseData) {
                            PayWithCardWebActivity.PurchaseData purchaseData = (PayWithCardWebActivity.PurchaseData) o;
                            if (!TextUtils.isEmpty(purchaseData.transactionId)) {
                                // The transaction id is stored as extra info before onSuccess
                                // runs, and onSuccess then routes the purchase type from
                                // BuyScreenHelper, e.g. "one-time" goes to onPurchaseCompleted.
                                TrialManager.getInstance().setExtraInfo(purchaseData.transactionId);
                                onSuccess(BuyScreenHelper.getPurchaseType(this));

                                // The subclass hooks run only after the flags have been stored, so
                                // they see the new premium state.
                                refreshPremiumState();

                                onPurchaseSucceeded();

                            } else {
                                showPaymentError("No transaction id");
                            }
                        } else {
                            showPaymentError("Cannot cast serializable");
                        }
                    } else {
                        showPaymentError("No purchase data.");
                    }

                } else if (responseCode == 6) {
                    showPaymentError("Billing error.");
                }
            } else {
                showPaymentError("No response data");
            }
        }
    }

    /**
     * The store purchase starts only when Billing.isPurchased() is true, and its second argument
     * is true when the device slot count is zero or less. Otherwise a toast reports either no
     * network or a failed billing setup. An IllegalStateException from the billing module is shown
     * as a toast with its message instead of escaping.
     */
    protected void startBilling(Billing.SubscriptionType type) {
        // delegates the call
        try {
            if (Billing.isPurchased()) {
                Billing.startPurchase(this, DeviceUtils.getSlotInfo(this).getCount() <= 0, this, type);
            } else if (!DeviceInfo.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.msg_network_unavailable),
                        Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, getString(R.string.billing_setup_failed),
                        Toast.LENGTH_LONG).show();
            }

        } catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDialogDismissed(RedeemDialog dialog) {
        // Dismissing the redeem dialog without an accepted code closes the activity once the trial
        // is over, and it stays open while the trial is still running.
        if (TrialManager.getInstance().isTrialOver() && !dialog.isCodeAccepted()) {
            finish();
        }
    }

    @Override
    public void onSuccess(String value) {
        // Stays true unless billing is disconnected, and is written as the registered preference
        // only for the in-app group below.
        boolean productOK = true;
        // Purchase types return early through onPurchaseCompleted and skip the onPurchaseChecked
        // at the end of this method. Any unlisted value skips every case and only triggers
        // onPurchaseChecked.
        switch (value) {
            case "one-time":
            case "subscription":
            case "subscription-triple":
                onPurchaseCompleted(value);
                return;

            case "INAPP_NONE":
                // This acts only when a subscription was recorded, so a repeated INAPP_NONE does
                // nothing after the first. The search state is reset, and the first dictionary is
                // selected if none is loaded.
                if (MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(false, this);
                    onPremiumLost();
                    // reset on no subscription
                    DictionaryManager.getInstance(this).clearSearchState();

                    if (!DictionaryManager.getInstance(this).isLoaded()){
                        DictionaryManager.getInstance(this).selectFirstDictionary();
                    }
                }
                break;

            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
                // The flag is written only on a change, and unlike the loss path no hook is called
                // here.
                if (!MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(true, this);
                }
                break;

            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER":
                // With a live connection, purchases are re-verified and the licence key is set to
                // inapp. A failure to set the key is ignored, so registered is still written as
                // true.
                if (Billing.isConnected(this)) {
                    checkPurchases();
                    try {
                        TrialManager.getInstance().setLicenseKey("inapp");
                    } catch (Exception ignored) {
                    }
                } else {
                    productOK = false;
                }
                // The registered flag is written for this group even when disconnected, and in
                // that case it is false.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("registered", productOK);
                editor.apply();

                break;
        }
        onPurchaseChecked();
    }

    public void startPurchaseFlow(String method, Billing.SubscriptionType type) {
        // start billing or card payment depending on the option chosen by the user
        if (method != null) {
            // A null or unrecognised method name starts nothing.
            switch (method) {
                case "google":
                case "huawei":
                    startBilling(type);
                    break;

                case "card":
                    openPayWithCard();
                    break;
            }
        }
    }

    public void showPaymentMethodChooser(ArrayList<String> methods) {
        // new Handler() binds to the calling thread's looper, so the transaction runs in a later
        // message. commitAllowingStateLoss lets it commit even after the activity state was saved.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(PaymentMethodFragment.newInstance(methods), PaymentMethodFragment.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    public void purchaseDictionary(Billing.SubscriptionType type) {
        ArrayList<String> list = PaymentMethodFragment.getAvailableMethods();

        // With exactly one method, e.g. only "card", openPayWithCard runs at once. An empty list
        // or two or more methods show the chooser.
        if (list.size() == 1) { // one method only... do not show fragment
            startPurchaseFlow(list.get(0), type);

        } else { // more methods
            // show fragment for payment method selection
            showPaymentMethodChooser(list);
        }
    }

    /**
     * Billing errors reported to this listener produce no reaction.
     */
    @Override
    public void onError(String error) {
    }

    /**
     * A one-time purchase sets premium and the inapp licence key. A subscription sets the
     * subscribed flag, then refreshes premium state and signals success. Any other type does
     * nothing.
     */
    private void onPurchaseCompleted(String type) {
        switch (type) {
            case "one-time":
                MSDictApp.setPremium(true, this);
                TrialManager.getInstance().setLicenseKey("inapp");
                onPurchaseChecked();
                break;
            case "subscription":
            case "subscription-triple":
                MSDictApp.setSubscribed(true, this);
                onPurchaseChecked();
                refreshPremiumState();
                onPurchaseSucceeded();
                break;
        }
    }

    public void showRedeemDialog(boolean closeOnExit) {
        TrialManager mgr = TrialManager.getInstance();
        // The dialog is offered only while the licence is not activated.
        if (mgr != null && !mgr.isActivated()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev;
            // Any previous dialog with the same tag is removed in its own back-stack transaction
            // before the new one is shown, so an old redeem dialog is not left beside the new one.
            if ((prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog")) != null)
                ft.remove(prev);

            ft.addToBackStack(null);
            ft.commit();

            RedeemDialog redeemDialog = new RedeemDialog();
            Bundle args = new Bundle();
            // closeOnExit travels as a fragment argument for the dialog to read.
            args.putBoolean("closeOnExit", closeOnExit);
            redeemDialog.setArguments(args);
            redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");
        }
    }

    /**************************************************************************
     * Inheritance Defined Actions
     **************************************************************************/

    protected abstract void onPremiumLost();

    protected void showPaymentError(String text) {
        final String message = getString(R.string.alipay_payment_error_msg)
                + ": " + text;
        message.replace(" ", "_").replace(":", "_");

        // runOnUiThread lets a caller on any thread show the error. The dialog cannot be cancelled
        // by back or an outside tap and closes only with OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BillingActivity.this)
                        .setMessage(message)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    protected abstract void refreshPremiumState();

    protected abstract void onPurchaseSucceeded();

    /**
     * Called at the end of onSuccess and after each completed purchase in onPurchaseCompleted.
     */
    protected abstract void onPurchaseChecked();

    /**
     * Called from checkPurchases only when an extended licence turns the premium flag from off to
     * on.
     */
    protected abstract void onPremiumActive();

    /**
     * Consulted only in onCreate on a fresh start, to decide whether billing setup runs.
     */
    protected abstract boolean shouldCheckPurchases();

    /**************************************************************************
     * Extension
     **************************************************************************/

    public void checkPurchases() {
        // Only devices that pass canVerify are checked. When the trial manager is ready, an
        // extended licence sets premium and calls onPremiumActive only on the change. A premium
        // flag without an extension extends the licence instead, so the two states end up
        // matching.
        if (DeviceInfo.canVerify(this)) {
            TrialManager.initAsync(this, new TrialManager.Listener() {
                @Override
                public void onReady() {
                    if (TrialManager.getInstance().isExtended()) {
                        if (!MSDictApp.isPremium(BillingActivity.this)) {
                            MSDictApp.setPremium(true, BillingActivity.this);
                            onPremiumActive();
                        }
                    } else {
                        if (MSDictApp.isPremium(BillingActivity.this)) {
                            TrialManager.getInstance().extend();
                        }
                    }
                }
            });
        }
    }

    /**************************************************************************
     * Card Payment
     **************************************************************************/

    public void openPayWithCard() {
        Intent i = new Intent(this, PayWithCardWebActivity.class);
        i.putExtra("show_progress_bar", true);
        i.putExtra("show_error_on_warning", false);

        // The result comes back with request code 4101 through onActivityResult, which hands it to
        // Billing.handleActivityResult.
        startActivityForResult(i, 4101);
    }


    /**************************************************************************
        Lifecycle events
     **************************************************************************/
    public void purchaseOneTime() {
        // Goes straight to the store and bypasses the payment-method chooser.
        startBilling(Billing.SubscriptionType.OneTime);
    }

    protected void startBillingSetup() {
        // Passing this as the listener lets the billing module call onSuccess and onError on this
        // activity.
        Billing.init(this, this);
    }

    /**
     * Delegates the call to the billing module
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing module sees every result before the superclass does, including the card
        // request 4101.
        Billing.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null savedInstanceState means a fresh start, so recreation, e.g. after rotation, does
        // not repeat billing setup.
        if (savedInstanceState == null && shouldCheckPurchases()) {
            startBillingSetup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup re-runs only after a stop and only for a recorded subscriber, so the subscription
        // state is re-checked when the user comes back.
        if (resumePending && MSDictApp.isSubscribed(this)) {
            startBillingSetup();
        }
        resumePending = false;
    }

    @Override
    protected void onStop() {
        // The flag is set before the superclass stops, and onResume reads it on return.
        resumePending = true;
        super.onStop();
    }
}
