/*
 * Declares what a purchasing mechanism offers the Billing facade: setup with init, the purchase
 * flow with or without a subscription type, handling of the activity result, product ids, prices
 * and tokens, restoring and refreshing purchases, and the premium state. The interface itself
 * fixes no call order.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A purchasing mechanism behind the Billing facade.
 */
public interface BillingBackend {

	/**
	 * The first form takes no subscription type; the second adds the Billing.SubscriptionType to
	 * buy.
	 */
	void purchase(Activity activity, boolean finish, Billing.BillingListener listener);

	void purchase(Activity activity, boolean finish, Billing.BillingListener listener, Billing.SubscriptionType subscriptionType);

	void setEnabled(boolean enabled);

	boolean isEnabled();

	boolean isReady();

	boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data);

	String getProductId();

	String getPrice(String productId);

	void restorePurchases(Context context);

	BillingInventory getCurrentItem();

	void refresh(Context context);

	String getToken(String productId);

	boolean isAlternativeBackend();

	String getCurrentToken();

	void init(Activity activity, Billing.BillingListener listener);

	void setPremium(boolean isPurchased);

	boolean isPremium(Context context);

	boolean needsPurchase(Context context);

	boolean checkDevice(Context context);
}
