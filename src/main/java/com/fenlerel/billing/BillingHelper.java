/*
 * Wraps StoreBillingService for the app. startSetup checks billing support and records whether
 * subscriptions work. queryInventoryAsync builds an Inventory of owned purchases and product
 * details on the caller's thread, then calls its listener before returning. A purchase launch
 * stores its request code, item type and listener in fields. It then passes the service's purchase
 * result straight to handleActivityResult, which reads those fields back, checks the signature and
 * reports to the listener. The asyncInProgress flag is set at the start of both operations and
 * cleared before their listeners run.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.billing.store.StoreBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * The app's wrapper of the store's in-app billing service: sets the service up, loads owned
 * purchases and product details, runs the purchase flow and takes its result. A purchase result is
 * accepted only with purchase data signed by the store's key given to the constructor.
 */
public class BillingHelper {

	/**
	 * 0 is the store's success code; the negative codes are ones this helper makes for its own
	 * failures, such as a missing result or a failed signature check.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_BAD_RESPONSE = -1002;
	public static final int RESULT_VERIFICATION_FAILED = -1003;
	public static final int RESULT_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	private static final String TAG = "BillingHelper";

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onInventoryLoaded(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/**
	 * Set only by startSetup, and only when one-time billing is supported.
	 */
	public boolean setupDone = false;
	public boolean disposed = false;

	private final String publicKey;
	private boolean debugLogging = false;
	private boolean subscriptionsSupported = false;
	/**
	 * Raised by queryInventoryAsync and launch, lowered by endAsyncOperation.
	 */
	private boolean asyncInProgress = false;
	/**
	 * launch writes these three and handleActivityResult reads them. Before any launch requestCode
	 * is 0, so a result with request code 0 is taken as this flow's.
	 */
	private int requestCode;
	private String purchasingItemType;
	private PurchaseListener purchaseListener;

	public BillingHelper(Activity activity, String publicKey) {
		this.publicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(SetupListener listener) {
		// One-time product support is required: any other answer goes to the listener unchanged
		// and setupDone stays false.
		int response = StoreBillingService.isBillingSupported(StoreBillingService.ITEM_TYPE_INAPP);
		if (response != RESULT_OK) {
			listener.onSetupFinished(new BillingResult(response, "Billing not supported."));
			return;
		}
		// Subscriptions are optional: a non-zero answer only turns them off, so later subscription
		// launches are refused and inventory skips that item type.
		subscriptionsSupported =
				StoreBillingService.isBillingSupported(StoreBillingService.ITEM_TYPE_SUBS) == RESULT_OK;
		setupDone = true;
		logDebug("Setup finished, subscriptions supported: " + subscriptionsSupported);
		listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public void endAsyncOperation() {
		asyncInProgress = false;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setPurchaseListener(PurchaseListener listener) {
		this.purchaseListener = listener;
	}

	/**
	 * Loads the owned purchases of both item types and, when querySkuDetails is set, the details of
	 * the given products.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
		// The work below runs synchronously, so the flag is lowered again before the listener gets
		// its result, which always reports success.
		asyncInProgress = true;
		Inventory inventory = new Inventory();
		addItems(inventory, StoreBillingService.ITEM_TYPE_INAPP, querySkuDetails, skus);
		if (subscriptionsSupported) {
			addItems(inventory, StoreBillingService.ITEM_TYPE_SUBS, querySkuDetails, skus);
		}
		endAsyncOperation();
		listener.onInventoryLoaded(new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
	}

	private void addItems(Inventory inventory, String itemType, boolean querySkuDetails, List<String> skus) {
		// Inventory keys purchases by sku, so a sku listed twice keeps only the later Purchase.
		for (String sku : StoreBillingService.getPurchases(itemType)) {
			inventory.addPurchase(new Purchase(itemType, sku, StoreBillingService.getPurchaseToken(sku)));
		}
		// Details are built only in the one-time pass, with the same price fields for every sku.
		// An owned sku gets its purchase token, otherwise null. The subscription pass runs
		// afterwards, so no subscription's token is found here. Null entries in skus are skipped.
		if (querySkuDetails && skus != null && StoreBillingService.ITEM_TYPE_INAPP.equals(itemType)) {
			for (String sku : skus) {
				if (sku == null) {
					continue;
				}
				Purchase owned = inventory.getPurchase(sku);
				inventory.addSkuDetails(new BillingInventory(sku, StoreBillingService.PRICE,
						StoreBillingService.PRICE_MICROS, StoreBillingService.CURRENCY,
						owned != null ? owned.getToken() : null));
			}
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		launch(activity, sku, StoreBillingService.ITEM_TYPE_INAPP, requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		launch(activity, sku, StoreBillingService.ITEM_TYPE_SUBS, requestCode, listener);
	}

	private void launch(Activity activity, String sku, String itemType, int requestCode, PurchaseListener listener) {
		// A refused subscription changes no state; with a null listener nothing is reported at
		// all.
		if (StoreBillingService.ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			if (listener != null) {
				listener.onPurchaseFinished(new BillingResult(RESULT_SUBSCRIPTIONS_NOT_AVAILABLE,
						"Subscriptions are not available."), null);
			}
			return;
		}
		// The flow's state must be stored before handleActivityResult runs, because that method
		// matches requestCode and uses the item type and listener.
		asyncInProgress = true;
		purchasingItemType = itemType;
		setRequestCode(requestCode);
		setPurchaseListener(listener);
		logDebug("Launching purchase flow for " + sku);
		// The store's purchase screen answers through the activity result.
		handleActivityResult(requestCode, Activity.RESULT_OK, StoreBillingService.purchase(sku, itemType));
	}

	/**
	 * Takes the result of the purchase flow. Returns false when the request code is not the one of
	 * the flow; otherwise the purchase listener gets the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with a different request code leaves asyncInProgress and the listener
		// untouched.
		if (requestCode != this.requestCode) {
			return false;
		}
		endAsyncOperation();

		BillingResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new BillingResult(RESULT_BAD_RESPONSE, "Null data in purchase result.");
		} else {
			// A missing RESPONSE_CODE counts as success. For example, a canceled resultCode with
			// response 0 gives RESULT_BAD_RESPONSE, while response 7 is passed on as 7.
			int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
				result = new BillingResult(response != RESULT_OK ? response : RESULT_BAD_RESPONSE,
						"Purchase not completed.");
			} else if (purchaseData == null || signature == null) {
				result = new BillingResult(RESULT_BAD_RESPONSE, "No purchase data in result.");
			} else if (!verify(purchaseData, signature)) {
				result = new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					JSONObject json = new JSONObject(purchaseData);
					// optString returns an empty string for an absent field, so only unreadable
					// JSON reaches the catch.
					purchase = new Purchase(purchasingItemType, json.optString("productId"),
							json.optString("purchaseToken"));
					result = new BillingResult(RESULT_OK, "Purchase successful.");
				} catch (JSONException e) {
					result = new BillingResult(RESULT_BAD_RESPONSE, "Purchase data not readable.");
				}
			}
		}
		logDebug(result.toString());
		// The listener hears every matched result; the purchase is non-null only on success.
		if (purchaseListener != null) {
			purchaseListener.onPurchaseFinished(result, purchase);
		}
		return true;
	}

	/** Checks the store's SHA1withRSA signature of the purchase data with the public key. */
	private boolean verify(String purchaseData, String signature) {
		// With no key set, every purchase fails verification.
		if (TextUtils.isEmpty(publicKey)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
