/*
 * Runs Billing against the test store under Robolectric. One case starts a purchase while the
 * store holds nothing and expects a single INAPP_NONE answer and no connection. The other case
 * seeds the store with the dictionary's product and expects init alone to give one answer other
 * than INAPP_NONE and a connection.
 */
package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenlerel.billing.store.StoreBillingService;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Holds every callback in arrival order, with errors prefixed by "error ", so the tests can
	 * check both how many answers came and what the first one was.
	 */
	private final List<String> answers = new ArrayList<>();

	private final Billing.BillingListener listener = new Billing.BillingListener() {
		@Override
		public void onSuccess(String label) {
			answers.add(label);
		}

		@Override
		public void onError(String error) {
			answers.add("error " + error);
		}
	};

	/**
	 * Store purchases are static state, so clearing them after each test keeps one case's seeded
	 * purchase from reaching the other.
	 */
	@After
	public void clearStore() {
		StoreBillingService.clearPurchases();
	}

	@Test
	public void purchaseEndsUnpaidAndUserStaysNonPremium() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Billing.init(activity, listener);
		Billing.startPurchase(activity, false, listener, Billing.SubscriptionType.OneTime);

		assertEquals("INAPP_NONE", answers.get(0));
		assertEquals(1, answers.size());
		assertFalse(Billing.isConnected(activity));
	}

	@Test
	public void restoreWithPurchaseSetByTestReportsPremium() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The purchase is seeded before init because init itself produces the answer this test
		// checks.
		StoreBillingService.setPurchase(DictionaryManager.getInstance(activity).getProductId(activity));

		Billing.init(activity, listener);

		assertEquals(1, answers.size());
		assertNotEquals("INAPP_NONE", answers.get(0));
		assertTrue(Billing.isConnected(activity));
	}
}
