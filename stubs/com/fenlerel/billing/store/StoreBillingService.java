package com.fenlerel.billing.store;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing service, which lives outside the app and cannot be
 * had here. It answers as a store where nothing is paid: no product is owned, and every purchase
 * flow ends unpaid (the buyer backs out). Prices are this stand-in's own. Only a test's own call to
 * setPurchase makes a product owned; nothing in the app calls it.
 */
public final class StoreBillingService {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	/** Price every product has at this stand-in. */
	public static final String PRICE = "$4.99";
	public static final long PRICE_MICROS = 4990000L;
	public static final String CURRENCY = "USD";

	private static final Set<String> owned = new LinkedHashSet<>();

	private StoreBillingService() {
	}

	/** Both one-time products and subscriptions are offered. */
	public static int isBillingSupported(String itemType) {
		return RESULT_OK;
	}

	/** Products owned for the item type; one-time products only, and only those a test has set. */
	public static synchronized List<String> getPurchases(String itemType) {
		return ITEM_TYPE_INAPP.equals(itemType) ? new ArrayList<>(owned) : new ArrayList<String>();
	}

	/** The token the store gives an owned product. */
	public static String getPurchaseToken(String sku) {
		return "stand-in-token:" + sku;
	}

	/** The purchase flow: the answer the store screen gives back, always unpaid. */
	public static Intent purchase(String sku, String itemType) {
		Intent answer = new Intent();
		answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		return answer;
	}

	/** For tests only: marks a one-time product as owned. */
	public static synchronized void setPurchase(String sku) {
		owned.add(sku);
	}

	/** For tests only: forgets every owned product. */
	public static synchronized void clearPurchases() {
		owned.clear();
	}
}
