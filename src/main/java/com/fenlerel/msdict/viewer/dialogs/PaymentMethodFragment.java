/*
 * Shows a small resizable dialog that offers card and Google payment, each row visible only when
 * its key is in the list given to newInstance. The list travels in the fragment arguments under
 * "payment-methods", is read back in onCreate, and onCreateView then hides or shows each row from
 * it. Tapping the card row hands off to the host BillingActivity, tapping the Google row starts a
 * Billing purchase with the host as listener, and every click ends by dismissing the dialog.
 * getAvailableMethods builds such a list from the app config string.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.billing.Billing.BillingListener;
import com.fenlerel.buyscreen.ResizableDialogFragment;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BillingActivity;

import java.util.ArrayList;

public class PaymentMethodFragment extends ResizableDialogFragment implements View.OnClickListener {
    public static final String TAG = PaymentMethodFragment.class.getCanonicalName();
    /**
     * Stays null until onCreate finds the arguments key; hasMethod treats a null list as holding
     * no methods.
     */
    private ArrayList<String> paymentMethods;
    private LinearLayout cardOption;
    private LinearLayout googleOption;

    public static PaymentMethodFragment newInstance(ArrayList<String> paymentMethods) {
        PaymentMethodFragment fragment = new PaymentMethodFragment();
        Bundle args = new Bundle();

        args.putStringArrayList("payment-methods", paymentMethods);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Linear search with equals, so a null key or null list gives false rather than throwing.
     */
    private boolean hasMethod(String method) {
        if (paymentMethods != null && method != null) {
            for (String payMet : paymentMethods) {
                if (method.equals(payMet))
                    return true;
            }
        }
        return false;
    }

    /**
     * Splits the config string on '-' and keeps only google, card (while isCardEnabled holds) and
     * huawei, in config order and with repeats kept. For example "google-paypal-card" gives
     * [google, card]; a null or empty string gives an empty list.
     */
    public static ArrayList<String> getAvailableMethods() {
        ArrayList<String> payMethods = new ArrayList<String>();
        String methods = com.fenlerel.config.AppConfig.getPaymentMethods();

        if (!TextUtils.isEmpty(methods)) {
            String[] methodsArray = methods.split("-");

            for (String method : methodsArray) {
                if ("google".equals(method)) {
                    payMethods.add(method);
                } else if ("card".equals(method) && isCardEnabled()) {
                    payMethods.add(method);
                } else if ("huawei".equals(method)) {
                    payMethods.add(method);
                }
            }
        }

        return payMethods;
    }

    public static boolean isCardEnabled() {
        return true;
    }

    private boolean isCardAvailable() {
        return hasMethod("card") && isCardEnabled();
    }

    private boolean isGoogleAvailable() {
        return hasMethod("google");
    }

    /**
     * These values are passed to ResizableDialogFragment for sizing.
     */
    @Override
    protected int getMaxWidthDp() {
        return 200;
    }

    @Override
    protected int getMaxHeightDp() {
        return 350;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.payment_method_dialog;
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by identity against the views found in onCreateView; the card path
        // needs the host activity to be a BillingActivity for the cast to succeed.
        if (v == cardOption) {
            ((BillingActivity) getActivity()).openPayWithCard();
        } else if (v == googleOption) {
            // The Google path needs a host that implements BillingListener, because the host
            // itself is passed to Billing.startPurchase as the listener.
            if (!(getActivity() instanceof BillingListener)) {
                throw new IllegalStateException("PaymentMethodFragment must be called from activity that implements Billing.BillingListener.");
            }

            try {
                Billing.startPurchase(getActivity(), false, (BillingListener) getActivity());
            } catch (IllegalStateException e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without the key the list stays null, and both rows are later hidden.
        if ((getArguments() != null) && getArguments().containsKey("payment-methods"))
            paymentMethods = getArguments().getStringArrayList("payment-methods");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            cardOption = v.findViewById(R.id.linearPaymentCard);
            googleOption = v.findViewById(R.id.linearPaymentGoogle);
        }

        // A row missing from the layout is skipped; a present row gets this click listener and is
        // shown or hidden from the list, so a list holding only "card" hides the Google row.
        if (cardOption != null) {
            cardOption.setOnClickListener(this);

            if (!isCardAvailable()) {
                cardOption.setVisibility(View.GONE);
            } else {
                cardOption.setVisibility(View.VISIBLE);
            }
        }

        if (googleOption != null) {
            googleOption.setOnClickListener(this);

            if (!isGoogleAvailable()) {
                googleOption.setVisibility(View.GONE);
            } else {
                googleOption.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }
}
