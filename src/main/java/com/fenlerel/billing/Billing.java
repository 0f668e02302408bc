package com.fenlerel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.fenlerel.config.AppConfig;

// This class is a simple facade class which routes the
// calls to the right purchasing mechanism
public class Billing {

	/**
	 * The single backend behind all static calls. It is set only by getBackend and never replaced
	 * afterwards.
	 */
	private static BillingBackend instance;

	// Possible subscription types
	public enum SubscriptionType {
		OneTime,
		SubscriptionYearly20,
		SubscriptionMonthChargedYearly,
		SubscriptionYearly,
		SubscriptionQuarterly,
		SubscriptionMonthly
	};

	public interface BillingListener {
		public void onSuccess(String label);
		public void onError(String error);
	}

	public static void startPurchase(Activity activity, BillingListener listener) {
		getBackend().purchase(activity, false, listener);
	}

	public static void startPurchase(Activity activity, boolean finish, BillingListener listener) {
		getBackend().purchase(activity, finish, listener);
	}

	/**
	 * The type chooses which subscription product is bought. The shorter overloads leave that
	 * choice to the backend.
	 */
	public static void startPurchase(Activity activity, boolean finish, BillingListener listener, SubscriptionType type) {
		getBackend().purchase(activity, finish, listener, type);
	}

	/**
	 * Changes the enabled state that isEnabled reports.
	 */
	public static void setEnabled(boolean enabled) {
		getBackend().setEnabled(enabled);
	}

	public static boolean isEnabled() {
		return getBackend().isEnabled();
	}

	public static boolean isReady(Context con) {
		return getBackend().isReady();
	}

	/**
	 * Sets billing up and loads the owned purchases; the listener gets the purchase label.
	 */
	public static void init(Activity activity, BillingListener listener) {
		getBackend().init(activity, listener);
	}

	/**
	 * Loads purchases and prices again for a buy screen; the listener gets the purchase label once
	 * the prices are known.
	 */
	public static void checkBilling(Activity activity, BillingListener listener) {
		getBackend().init(activity, listener);
	}

	public static String getOneTimePrice() {
		return getPrice(getProductId());
	}

	public static boolean hasPendingPurchase(Context context) {
		return getBackend().checkDevice(context);
	}

	public static boolean handleActivityResult(Context con, int request, int response, Intent intent) {
		return getBackend().handleActivityResult(con, request, response, intent);
	}

	public static boolean isSubscriptionId(String id) {
		// A switch on a String throws NullPointerException when id is null, so callers must pass a
		// non-null id. Any id not listed, including one-time product ids, returns false.
		switch (id) {
		case "INAPP_ID_MONTHLY":
		case "INAPP_ID_QUARTERLY":
		case "INAPP_ID_MONTHLY_PROMO":
		case "INAPP_ID_QUARTERLY_PROMO":
		case "INAPP_ID_MONTHLY_YEARLY_PROMO":
		case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
		
		case "INAPP_ID_YEARLY":
		case "INAPP_ID_YEARLY_PROMO":
		case "INAPP_ID_MONTHLY_YEARLY":
		case "INAPP_ID_MONTHLY_YEARLY_20":
			return true;
		}

		return false;
	}

	public static String getProductId() {
		return getBackend().getProductId();
	}

	public static String getPrice(String productID) {
		return getBackend().getPrice(productID);
	}

	public static void restorePurchases(Context con) {
		getBackend().restorePurchases(con);
	}

	public static BillingInventory getInventory() {
		return getBackend().getCurrentItem();
	}

	public static boolean isConnected(Context context) {
		return getBackend().isPremium(context);
	}

	public static boolean isPurchased() {
		return getBackend().isReady();
	}

	public static boolean isPurchasedIn(Context con) {
		return getBackend().isPremium(con);
	}

	/**
	 * Creates the backend lazily on first use. The second null check inside the lock keeps threads
	 * that queued on the lock from replacing an instance already created, so every facade call
	 * reaches the same PurchaseManager.
	 */
	private static BillingBackend getBackend() {
		if (instance == null) {
			synchronized (Billing.class) {
				if (instance == null) {
					instance = new PurchaseManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Show ALERT if User Receives a message that he will not be charged for simulated purchase (SIMULATE_PURCHASE)
	 *
	 * @param context Context (Activity)
	 */
	public static void showSimulatedPurchaseWarning(final Context context) {
		//check if enabled
		if (AppConfig.isSimulatedPurchase(context)) {
			//check if called from UI thread
			if (Looper.myLooper() == Looper.getMainLooper()) {
				AlertDialog alert = new AlertDialog.Builder(context).create();
				if (!alert.isShowing()) {
					alert.setMessage("MsDictConfig IS CONFIGURED TO USE A SIMULATED A PURCHASE.\n WE WILL NOT MAKE A REAL PURCHASE!");
					alert.show();
				}
			} else {
				//if called from non-UI thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						AlertDialog alert = new AlertDialog.Builder(context).create();
						if (!alert.isShowing()) {
							alert.setMessage("MsDictConfig IS CONFIGURED TO USE A SIMULATED A PURCHASE.\n WE WILL NOT MAKE A REAL PURCHASE!!");
							alert.show();
						}
					}
				});
			}
		}
	}

}
