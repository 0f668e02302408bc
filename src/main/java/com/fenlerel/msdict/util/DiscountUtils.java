package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.R;

/**
 * The promotion's discount (setting discount_percent), as the bare percentage, e.g. "50", and as
 * a label, e.g. "50% off!".
 */
public class DiscountUtils {

    public static String getDiscountPercent(Context context) {
        String percent = AppConfig.getString("discount_percent");
        // With no setting this gives "0", so the label then shows a zero discount.
        return percent != null ? percent : "0";
    }

    public static String getDiscountPercentage(Context context) {
        return getDiscountPercent(context);
    }

    public static String getDiscountLabel(Context context, boolean upperCase) {
        String label = context.getString(R.string.discount_label, getDiscountPercent(context));
        // toUpperCase uses the default locale, so the result depends on the device language.
        return upperCase ? label.toUpperCase() : label;
    }
}
