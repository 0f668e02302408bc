package com.fenlerel.msdict.promo;

import android.content.Context;

import com.fenlerel.config.AppConfig;

/**
 * Products sold by the promotions. The settings hold one promotion product id, which both the
 * personal and the bulk promotion sell.
 */
public class PromoSkus {

	public static String getPersonalPromoSku(Context context) {
		// Same id as the bulk promotion; changing the setting changes both.
		return AppConfig.getPromoProductId();
	}

	public static String getBulkPromoSku(Context context) {
		return AppConfig.getPromoProductId();
	}
}
