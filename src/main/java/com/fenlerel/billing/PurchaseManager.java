/*
 * Implements the billing backend on BillingHelper: init sets the helper up, queries owned
 * purchases and sku details, caches the details per sku and applies the purchases to the app's
 * premium state, while purchase starts a one-time or subscription flow, or a simulated one when
 * simulation is on. The premium flag is state shared by the purchase callbacks, applyInventory,
 * setPremium and the lazy preference reads in isPremium and needsPurchase. init must come first:
 * purchase uses the helper it creates, restorePurchases does nothing until setup is done, and
 * getPrice stays null until details are loaded.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.promo.PromoSkus;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.HashMap;
import java.util.List;

public class PurchaseManager implements BillingBackend {

	/**
	 * Sku details for this app's product id, set only from init's first inventory result (not from
	 * its retry or from restorePurchases), and null until then.
	 */
	private BillingInventory currentItem;

    /**
     * Product id read from DictionaryManager in init; null before init.
     */
    private String productId;
	/**
	 * Sku details keyed by sku. loadInventory replaces the whole map on each load and keeps only
	 * requested skus that came back with details, so an id missing here means no details were
	 * returned for it.
	 */
	private HashMap<String, BillingInventory> itemsById;

	/**
	 * In-memory premium flag. Once true it stays true in isPremium and needsPurchase, since they
	 * only read preferences while it is false; only setPremium and applyInventory with an empty
	 * purchase list turn it back off.
	 */
	private boolean premium = false;

    @SuppressWarnings("unused")
	private boolean subscribed = false;

    /**
     * Purchase token from the product id's sku details, set together with currentItem.
     */
    private String currentToken = null;

    /**
     * Created by init; purchase and the other methods that use it without a null check need init
     * to have run.
     */
    private BillingHelper billingClient;

    private boolean enabled = true;

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    /**
     * The store's price string of a product, or null until its details are loaded.
     */
    @Override
    public String getPrice(String productId) {
        // Covers the map still being null before the first inventory load, as well as unknown ids.
        BillingInventory item = itemsById != null ? itemsById.get(productId) : null;
        return item != null ? item.getPrice() : null;
    }

    /**
     * Loads the owned purchases again and applies them as init does; nothing happens before setup.
     */
    @Override
    public void restorePurchases(final Context context) {
        // Before init, before setup finishes, or after the helper is disposed, restoring is a
        // silent no-op.
        if (!isReady()) {
            return;
        }
        // The same sku list drives the query and the refill of itemsById, so prices follow the
        // queried skus.
        final List<String> skuList = DictionaryManager.getInstance(context).buildSuggestions(context);
        billingClient.queryInventoryAsync(true, skuList, new BillingHelper.InventoryListener() {
            @Override
            public void onInventoryLoaded(BillingResult result, Inventory invDetail) {
                // A failed query is dropped with no retry and no callback; applyInventory gets a
                // null listener, so a restore only updates state and never reports the resolved
                // sku.
                if (result.isFailure()) return;
                loadInventory(skuList, invDetail);
                applyInventory(context, invDetail, null);
            }
        });
    }

	/* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#refresh(android.content.Context)
	 */
    @Override
    public void refresh(Context context) {}

	/* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#handleActivityResult(android.content.Context, int, int, android.content.Intent)
	 */
	@Override
	public boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        return billingClient != null && billingClient.handleActivityResult(requestCode, resultCode, data);
    }

	@Override
	public String getToken(String productId) {
        BillingInventory itemForId = itemsById.containsKey(productId) ? itemsById.get(productId) : null;
        return itemForId != null ? itemForId.getToken() : null;
    }
	
	/* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#isReady()
	 */
	@Override
	public boolean isReady() {
		// Ready only after init created the helper, its setup finished and it has not been
		// disposed.
		return billingClient != null &&
				billingClient.setupDone &&
				!billingClient.disposed;
	}

    @Override
    public boolean isAlternativeBackend() {
		return false;
	}

    @Override
    public String getCurrentToken() {
        return currentToken;
    }

    /**
     * When the stored referrer contains "cliq", the last dotted part of the product id is
     * replaced, e.g. "a.b.full" becomes "a.b.cliq"; with no referrer or any other referrer the id
     * is returned unchanged.
     */
    private static String withCliqSuffix(Activity activity, String productId) {
		boolean add = false;
        String referrer = MSDictApp.getPreferences(activity).getString("referrer", null);
		if (referrer != null) {
			if (referrer.contains("cliq"))
				add = true;
		}

        return add ? productId.substring(0, productId.lastIndexOf('.')) + ".cliq" : productId;
    }

    /**
     * Maps the owned purchases to a label naming the configured slot they match, looking each
     * slot's sku up in the inventory. A slot whose sku is not owned yields a null purchase and
     * can't match. An empty list returns "INAPP_NONE", and an owned sku that matches no slot gives
     * "INAPP_OTHER".
     */
    private String resolveInAppSku(Context context, Inventory inv, List<Purchase> purchaseVec) {
        String newsub = "INAPP_NONE";

        DictionaryManager manager = DictionaryManager.getInstance(context);

        Purchase skuDetailsMonthly = inv.getPurchase(manager.getSlotK());
        Purchase skuDetailsQuarterly = inv.getPurchase(manager.getSlotL());
        Purchase skuDetailsYearly = inv.getPurchase(manager.getSlotM());
        Purchase skuDetailsMonthlyYearly = inv.getPurchase(manager.getSlotN());
        Purchase skuDetailsMonthlyYearly20 = inv.getPurchase(manager.getSlotO());
        Purchase skuDetailsMonthlyPromo = inv.getPurchase(manager.getSlotP());
        Purchase skuDetailsQuarterlyPromo = inv.getPurchase(manager.getSlotQ());
        Purchase skuDetailsYearlyPromo = inv.getPurchase(manager.getSlotR());
        Purchase skuDetailsMonthlyYearlyPromo = inv.getPurchase(manager.getSlotS());
        Purchase skuDetailsMonthlyYearly20Promo = inv.getPurchase(manager.getSlotT());
        Purchase skuDetailsPersonalPromo = inv.getPurchase(PromoSkus.getPersonalPromoSku(context));
        Purchase skuDetailsBulkPromo = inv.getPurchase(PromoSkus.getBulkPromoSku(context));
        Purchase skuDetailsNormal = inv.getPurchase(manager.getSlotU());

        // Each purchase overwrites the label, so with several purchases the last one in the list
        // decides, e.g. a monthly purchase followed by an unknown sku ends as "INAPP_OTHER".
        for (Purchase purchase : purchaseVec) {

            // Slots are tried in this order, so if two slots resolve to the same sku the earlier
            // one wins.
            if (skuDetailsMonthly != null && purchase.getSku().equals(skuDetailsMonthly.getSku()))
                newsub = "INAPP_ID_MONTHLY";

            else if (skuDetailsQuarterly != null && purchase.getSku().equals(skuDetailsQuarterly.getSku()))
                newsub = "INAPP_ID_QUARTERLY";

            else if (skuDetailsYearly != null && purchase.getSku().equals(skuDetailsYearly.getSku()))
                newsub = "INAPP_ID_YEARLY";

            else if (skuDetailsMonthlyYearly != null && purchase.getSku().equals(skuDetailsMonthlyYearly.getSku()))
                newsub = "INAPP_ID_MONTHLY_YEARLY";

            else if (skuDetailsMonthlyYearly20 != null && purchase.getSku().equals(skuDetailsMonthlyYearly20.getSku()))
                newsub = "INAPP_ID_MONTHLY_YEARLY_20";

            else if (skuDetailsMonthlyPromo != null && purchase.getSku().equals(skuDetailsMonthlyPromo.getSku()))
                newsub = "INAPP_ID_MONTHLY_PROMO";

            else if (skuDetailsQuarterlyPromo != null && purchase.getSku().equals(skuDetailsQuarterlyPromo.getSku()))
                newsub = "INAPP_ID_QUARTERLY_PROMO";

            else if (skuDetailsYearlyPromo != null && purchase.getSku().equals(skuDetailsYearlyPromo.getSku()))
                newsub = "INAPP_ID_YEARLY_PROMO";

            else if (skuDetailsMonthlyYearlyPromo != null && purchase.getSku().equals(skuDetailsMonthlyYearlyPromo.getSku()))
                newsub = "INAPP_ID_MONTHLY_YEARLY_PROMO";

            else if (skuDetailsMonthlyYearly20Promo != null && purchase.getSku().equals(skuDetailsMonthlyYearly20Promo.getSku()))
                newsub = "INAPP_ID_MONTHLY_YEARLY_20_PROMO";

            else if (skuDetailsPersonalPromo != null && purchase.getSku().equals(skuDetailsPersonalPromo.getSku()))
                newsub = "INAPP_ID_PERSONAL_PROMO";

            else if (skuDetailsBulkPromo != null && purchase.getSku().equals(skuDetailsBulkPromo.getSku()))
                newsub = "INAPP_ID_BULK_PROMO";

            else if (skuDetailsNormal != null && purchase.getSku().equals(skuDetailsNormal.getSku()))
                newsub = "INAPP_ID_NORMAL";

            else
                newsub = "INAPP_OTHER";
        }

        return newsub;
    }

    /**
     * Starts a one-time purchase under request code 10001, the same code the simulated dialog
     * uses.
     */
    private void launchPurchase(Activity activity,
                                String productId,
                                boolean finish,
                                Billing.BillingListener listener) {

        billingClient.launchPurchaseFlow(activity,
                productId,
                10001,
                new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                        // Only a success marks premium and reports "one-time"; this callback
                        // doesn't persist the flag through MSDictApp.
                        if (result.isSuccess()) {

                            premium = true;
                            if (listener != null) listener.onSuccess("one-time");
                        }

                        // When finish was requested, the activity is finished whether the purchase
                        // succeeded, failed or was cancelled.
                        if (finish) activity.finish();
                    }
                });
    }

    private void launchSubscription(Activity activity,
                                    String productId,
                                    boolean finish,
                                    Billing.BillingListener listener,
                                    String type) {

        // If the helper reports no subscription support nothing happens: no flow, no listener
        // call, and the activity is not finished.
        if (billingClient.subscriptionsSupported()) {

            BillingHelper client = billingClient;
            client.launchSubscriptionPurchaseFlow(
                    activity,
                    productId,
                    10001,
                    new BillingHelper.PurchaseListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                            // type is the label chosen by purchaseByType and reaches the listener
                            // unchanged.
                            if (result.isSuccess()) {
                                premium = true;
                                if (listener != null) listener.onSuccess(type);
                            }

                            if (finish) activity.finish();
                        }
                    });
        }
    }

    /**
     * Turns a loaded inventory into premium state: any owned purchase makes premium true and is
     * resolved to a slot label, and no purchases make it false. A null inventory leaves premium as
     * it was and reports "INAPP_NONE".
     */
    private void applyInventory(Context context, Inventory inv, Billing.BillingListener listener) {

        String newsub = "INAPP_NONE";
        List<Purchase> purchaseVec = null;

        DictionaryManager manager = DictionaryManager.getInstance(context);

        if (inv != null) {

            purchaseVec = inv.getAllPurchases();
            if (!purchaseVec.isEmpty()) {

                premium = true;
                newsub = resolveInAppSku(context, inv, purchaseVec);
            }
            else premium = false;
        }

        // The flag is written to app settings only when the app is neither full version nor
        // unlocked and the label is not one Billing counts as a subscription id; in the other
        // cases only the in-memory flag changes.
        if(!MSDictApp.isFullVersion(context) &&
                !Billing.isSubscriptionId(newsub) &&
                !MSDictApp.isUnlocked(context)) {

            MSDictApp.setPremium(premium, context);
        }

        // subscribed is recomputed only when a product id is configured, and isPremium may also
        // reload premium from preferences here.
        if (manager.getProductId(context) != null) {

            subscribed =
                    !isPremium(context);
        }

        // The listener gets the slot label, or "INAPP_NONE" when nothing is owned or the inventory
        // was null.
        if (listener != null) listener.onSuccess(newsub);
    }

    /**
     * Rebuilds itemsById from the sku details of each requested sku; a null list or inventory
     * leaves the previous map, or null, in place.
     */
    private void loadInventory(List<String> skuList, Inventory inv) {

        if (skuList != null && inv != null) {

            itemsById = new HashMap<>();

            for (String sku : skuList) {

                BillingInventory item = inv.getSkuDetails(sku);
                if (null != item) itemsById.put(sku, item);
            }
        }
    }

    /**
     * Shows a confirm dialog that, on BUY, produces a successful purchase result without
     * contacting the store: it installs a purchase listener on the helper and hands an OK response
     * to the activity's onActivityResult, so the normal result handling runs. The activity must be
     * a BillingActivity, since it is cast to one.
     */
    private void showSimulatedPurchaseDialog(final Activity activity,
                                             final boolean finish,
                                             final Billing.BillingListener listener) {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage("THIS SIMULATES A PURCHASE.\n IT WILL NOT MAKE A REAL PURCHASE!");

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "BUY",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Sets the helper's request code to 10001 so it matches the code passed to
                        // onActivityResult below.
                        billingClient.setRequestCode(10001);

                        billingClient.setPurchaseListener(new BillingHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                                if (result.isSuccess()) {
                                    premium = true;
                                    if (listener != null) listener.onSuccess("one-time");
                                }

                                if (finish) activity.finish();
                            }
                        });

                        // Builds the reply passed to onActivityResult: response code 0 plus
                        // purchase data and signature extras, all set so none are null.
                        Intent responseIntent = new Intent();
                        responseIntent.putExtra("RESPONSE_CODE", Integer.valueOf(0));
                        responseIntent.putExtra("INAPP_PURCHASE_DATA", "not null");
                        responseIntent.putExtra("INAPP_DATA_SIGNATURE", "not null");

                        ((BillingActivity) activity).onActivityResult(
                                10001, Activity.RESULT_OK, responseIntent);
                    }
                });

        // Cancel only closes the dialog: the listener is not called and the activity is not
        // finished, even when finish is true.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Picks the sku for the requested type and launches the matching flow. Each subscription type
     * uses its promo slot while Notificator reports a promo as active and its regular slot
     * otherwise, and every id passes through withCliqSuffix.
     */
    private void purchaseByType(Activity activity,
                                boolean finish,
                                Billing.BillingListener listener,
                                Billing.SubscriptionType subscriptionType) {

        // Runs before every launch and dereferences the helper, so init must have run.
        billingClient.endAsyncOperation();

        DictionaryManager manager = DictionaryManager.getInstance(activity);

        switch (subscriptionType) {
            case OneTime:

                launchPurchase(
                        activity,
                        withCliqSuffix(activity, manager.getProductId(activity)),
                        finish,
                        listener);
                break;

            // The yearly, quarterly and monthly types report "subscription-triple" to the
            // listener; the month-charged-yearly and yearly-20 types below report "subscription".
            case SubscriptionYearly:

                launchSubscription(
                        activity,
                        withCliqSuffix(activity,
                                Notificator.isPromoActive(activity) ? manager.getSlotR() : manager.getSlotM()),
                        finish,
                        listener,
                        "subscription-triple");
                break;

            case SubscriptionQuarterly:

                launchSubscription(
                        activity,
                        withCliqSuffix(activity,
                                Notificator.isPromoActive(activity) ? manager.getSlotQ() : manager.getSlotL()),
                        finish,
                        listener,
                        "subscription-triple");
                break;

            case SubscriptionMonthly:

                launchSubscription(
                        activity,
                        withCliqSuffix(activity,
                                Notificator.isPromoActive(activity) ? manager.getSlotP() : manager.getSlotK()),
                        finish,
                        listener,
                        "subscription-triple");
                break;

            case SubscriptionMonthChargedYearly:

                launchSubscription(
                        activity,
                        withCliqSuffix(activity,
                                Notificator.isPromoActive(activity) ? manager.getSlotS() : manager.getSlotN()),
                        finish,
                        listener,
                        "subscription");
                break;

            case SubscriptionYearly20:

                launchSubscription(
                        activity,
                        withCliqSuffix(activity,
                                Notificator.isPromoActive(activity) ? manager.getSlotT() : manager.getSlotO()),
                        finish,
                        listener,
                        "subscription");
                break;

            // Any other type launches nothing and never calls the listener.
            default:
                break;
        }
    }

	/* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#purchase(android.app.Activity, boolean, com.fenlerel.billing.Billing.BillingListener)
	 */
	@Override
	public void purchase(Activity activity,
                  boolean finish,
                  Billing.BillingListener listener) {

        // The three-argument form is a one-time purchase.
        purchase(activity, finish, listener, Billing.SubscriptionType.OneTime);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#purchase(android.app.Activity, boolean, com.fenlerel.billing.Billing.BillingListener, com.fenlerel.billing.Billing.SubscriptionType)
	 */
	@Override
	public void purchase(Activity activity,
                  boolean finish,
                  Billing.BillingListener listener,
                  Billing.SubscriptionType subscriptionType) {

        // The simulation setting is checked on each call; when it is on, subscriptionType is
        // ignored and the dialog reports "one-time".
        if (AppConfig.isSimulationEnabled(activity)) {

            showSimulatedPurchaseDialog(activity, finish, listener);
        }
        else {

            purchaseByType(activity, finish, listener, subscriptionType);
        }
    }

    /**
     * Creates the helper with the public key from DictionaryManager, then runs asynchronously:
     * setup, an inventory query, and on failure one retry with the flag false. A successful load
     * fills itemsById, records the product's token and item (first query only) and applies the
     * purchases, calling the listener with the slot label. If setup fails or no product id is set,
     * the listener is never called.
     */
    @Override
    public void init(Activity activity, Billing.BillingListener listener) {

        Billing.showSimulatedPurchaseWarning(activity);

        final DictionaryManager manager = DictionaryManager.getInstance(activity);

        final String base64EncodedPublicKey = manager.getPublicKey();
        // Also stored in the productId field; the callbacks below capture this local copy.
        final String p_productId = productId = manager.getProductId(activity);

        billingClient = new BillingHelper(activity, base64EncodedPublicKey);
        billingClient.enableDebugLogging(true);

        billingClient.startSetup(new BillingHelper.SetupListener() {

            @Override
            public void onSetupFinished(BillingResult result) {

                if (!result.isSuccess()) {
                    return;
                }

                if (billingClient == null) {
                    return;
                }

                final List<String> skuList1 = manager.buildSuggestions(activity);

                // Inventory is queried only when there is a product id, no other async operation
                // is running and setup is done; otherwise init ends here without a callback.
                if (p_productId != null && !billingClient.isAsyncInProgress() && billingClient.setupDone) {

                    billingClient.queryInventoryAsync(
                            true,
                            skuList1,
                            new BillingHelper.InventoryListener() {
                                @Override
                                public void onInventoryLoaded(BillingResult result, Inventory invDetail) {

                                    if (billingClient == null) {
                                        return;
                                    }

                                    // A failure while the helper is idle gets one retry. A failure
                                    // while another operation runs falls through to the else
                                    // branch, which does nothing when invDetail is null.
                                    if (result.isFailure() &&
                                            !billingClient.isAsyncInProgress() &&
                                            billingClient.setupDone) {

                                        billingClient.queryInventoryAsync(
                                                false,
                                                skuList1,
                                                new BillingHelper.InventoryListener() {
                                                    @Override
                                                    public void onInventoryLoaded(BillingResult result, Inventory invDetail) {

                                                        // A second failure is dropped, and the listener is
                                                        // never called.
                                                        if (result.isFailure()) return;

                                                        loadInventory(skuList1, invDetail);
                                                        applyInventory(activity, invDetail, listener);
                                                    }
                                                });
                                    } else {

                                        if (invDetail != null) {

                                            loadInventory(skuList1, invDetail);
                                            // Token and item come from the product's own sku
                                            // details, so they stay unset if the product id wasn't
                                            // in the suggestion list or had no details.
                                            BillingInventory item = invDetail.getSkuDetails(p_productId);
                                            if (item != null) {
                                                currentToken = item.getToken();
                                                currentItem = item;
                                            }
                                            applyInventory(activity, invDetail, listener);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Only the in-memory flag changes; nothing is saved.
     */
    @Override
    public void setPremium(boolean isPurchased) {

        premium = isPurchased;
    }

    /* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#isPremium(android.content.Context)
	 */
    @Override
    public boolean isPremium(Context context) {

        // Full-version or unlocked apps always count as premium. Otherwise the in-memory flag is
        // used, and while it is false it is refreshed from the "isPremium" preference and then
        // from "isSubscribed", so either one being true makes the result true and keeps it in the
        // field. A null context skips the preference reads.
        if (!MSDictApp.isFullVersion(context)
                && !MSDictApp.isUnlocked(context)) {

            if (!premium) {

                if (context != null) {

                    premium = MSDictApp.getPreferences(context).
                            getBoolean("isPremium", false);
                }

                if (!premium) {

                    if (context != null) {

                        premium = MSDictApp.getPreferences(context).
                                getBoolean("isSubscribed", false);
                    }
                }
            }

            subscribed = !premium;
            return (premium);

        } else {
			return(true);
		}
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.billing.BillingBackend#getCurrentItem()
	 */
	@Override
	public BillingInventory getCurrentItem() {
		return currentItem;
	}

    /* (non-Javadoc)
     * @see com.fenlerel.billing.BillingBackend#needsPurchase(android.content.Context)
     */
    @Override
    public boolean needsPurchase(Context context) {

        // Same lookup as isPremium but without the full-version or unlocked shortcut. Returns true
        // when no purchase is known in memory or preferences, e.g. both preferences false give
        // true.
        if (!premium) {

            if (context != null) {

                premium = MSDictApp.getPreferences(context).
                        getBoolean("isPremium", false);
            }

            if (!premium) {

                if (context != null) {

                    premium = MSDictApp.getPreferences(context).
                              getBoolean("isSubscribed", false);
                }
            }
        }

        subscribed = !premium;
        return (subscribed);
    }

	@Override
	public boolean checkDevice(Context context) {

		// Returns true when a device or connection check fails for a purchased app. An app that is
		// not purchased, or has device checks disabled, gets false without any check.
		if (!Billing.isPurchased()) {

			return false;
		}

		DictionaryManager manager =
                DictionaryManager.getInstance(context);

		if (!manager.isDeviceCheckEnabled()) {

           return false;
		}

		boolean result;

		DeviceUtils deviceUtils = DeviceUtils.getInstance (context);

		// A device that doesn't match the configured name and value fails the check.
		result = !deviceUtils.matches(
                manager.getDeviceCheckName(),
                manager.getDeviceCheckValue());

		// When connection checks are enabled, being offline also fails the check, even on a
		// matching device.
		if (MSDictApp.isConnectionCheckEnabled(context)) {
			if (!Billing.isConnected(context)) {
				result = true;
			}
		}

		return result;
	}
}
