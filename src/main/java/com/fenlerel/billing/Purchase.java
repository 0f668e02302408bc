package com.fenlerel.billing;

/**
 * A product the user owns, as the store reports it.
 */
public class Purchase {

	/**
	 * itemType is the in-app or subscription type it was loaded or bought as.
	 */
	private final String itemType;
	private final String sku;
	private final String token;

	public Purchase(String itemType, String sku, String token) {
		this.itemType = itemType;
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	String getItemType() {
		return itemType;
	}

	String getToken() {
		return token;
	}
}
