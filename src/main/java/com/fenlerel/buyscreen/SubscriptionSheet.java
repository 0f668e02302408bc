package com.fenlerel.buyscreen;

/**
 * The buy screen of the "subscription" purchase type; it offers the subscriptions of the
 * three-option dialog.
 */
public class SubscriptionSheet extends SubscriptionDialogFragment {
	/**
	 * The fully qualified class name is unique to this class, so it names the sheet without
	 * clashing with others.
	 */
	public static final String TAG = SubscriptionSheet.class.getCanonicalName();
}
