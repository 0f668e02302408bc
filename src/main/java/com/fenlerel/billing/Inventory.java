/*
 * Two maps keyed by sku hold what BillingHelper adds through the package-private adders. A later
 * entry for the same sku replaces the earlier one, and the getters give null for an unknown sku.
 */
package com.fenlerel.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details loaded by BillingHelper.queryInventoryAsync.
 */
public class Inventory {

	private final Map<String, BillingInventory> skuDetails = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// Returns a new list on each call, in the map's order, which is not fixed.
		return new ArrayList<>(purchases.values());
	}

	public BillingInventory getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(BillingInventory details) {
		skuDetails.put(details.getProductId(), details);
	}
}
