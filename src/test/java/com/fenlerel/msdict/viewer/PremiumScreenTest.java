package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.billing.store.StoreBillingService;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The premium screen with the store's prices, and premium only by a purchase the store holds. */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreenTest {

	@After
	public void clearStore() throws Exception {
		// Purchases are cleared after every test so the next one starts without any.
		StoreBillingService.clearPurchases();
		// The purchase registered the licence; the next test starts without it.
		Field instance = TrialManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void premiumScreenShowsTheStorePriceAndOnlyAPurchaseMakesThePremiumUser() throws Exception {
		MainActivity activity = start();
		// The user has turned the download prompt off, which would otherwise close the screen in the trial's last days.
		CommercialPopupManager.setDownloadPromptSuppressed(activity, true);
		activity.showGoPremium("Test");
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(InAppDialogFragment.TAG);
		TextView buy = sheet.requireView().findViewById(R.id.buy_button);
		// Prices arrive asynchronously. Waits at most 200 × 25 ms, about 5 s, for the buy button
		// to show.
		for (int i = 0; i < 200 && buy.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The button text is R.string.only formatted with the store's price.
		assertEquals(activity.getString(R.string.only, StoreBillingService.PRICE), buy.getText().toString());

		// The store's purchase flow ends unpaid: the user stays in trial.
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MSDictApp.isPremium(activity));
		assertTrue(AppStates.areAdsEnabled(activity));

		// A purchase the store holds makes the next start premium, without ads.
		StoreBillingService.setPurchase(DictionaryManager.getInstance(activity).getProductId(activity));
		activity = start();
		assertTrue(MSDictApp.isPremium(activity));
		assertFalse(AppStates.areAdsEnabled(activity));
		// Premium also hides the ad banner.
		assertEquals(View.GONE, activity.findViewById(R.id.smartAdBanner).getVisibility());
	}
}
