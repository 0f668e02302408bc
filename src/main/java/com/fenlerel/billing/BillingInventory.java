package com.fenlerel.billing;

/**
 * Store details of one product: its id, price and the token of its purchase when it is owned.
 */
public class BillingInventory {

	private final String productId;
	private final String price;
	/**
	 * The price in millionths of the currency unit, e.g. 1990000 for 1.99; price is the display
	 * text.
	 */
	private final long priceMicros;
	private final String currencyCode;
	/**
	 * Null when the product is not owned.
	 */
	private final String token;

	public BillingInventory(String productId, String price, long priceMicros, String currencyCode, String token) {
		this.productId = productId;
		this.price = price;
		this.priceMicros = priceMicros;
		this.currencyCode = currencyCode;
		this.token = token;
	}

	public String getProductId() {
		return productId;
	}

	public String getPrice() {
		return price;
	}

	public long getPriceMicros() {
		return priceMicros;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getToken() {
		return token;
	}
}
