/*
 * Checks the partner-app offer. With the translator offer set, applyOffer grants nothing until the
 * partner package is installed. It then grants the offer once, with an expiry of today plus the
 * configured translator period. needsOffer turns false once that expiry has passed.
 */
package com.fenlerel.msdict.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fenlerel.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class OfferStoreTest {

	@Test
	public void offerIsGrantedWhenThePartnerAppIsInstalledAndExpiresAfterItsPeriod() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TrialManagerTest.restart(context);
		// Clears the static singleton by reflection, so init builds a fresh OfferStore for this
		// test.
		Field instance = OfferStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		OfferStore.init(context);
		OfferStore store = OfferStore.getInstance();

		store.setCurrentOffer("translator", true, context);
		assertFalse(OfferStore.applyOffer(context));

		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
		shadowOf(context.getPackageManager()).installPackage(partner);
		// Installing the package in the shadow package manager is what lets applyOffer succeed.
		assertTrue(OfferStore.applyOffer(context));
		assertTrue(store.isTranslatorActive());
		assertEquals(TrialManager.today() + AppConfig.getTranslatorPeriod(), store.getExpiry());
		assertFalse(store.isExpired());
		assertTrue(OfferStore.needsOffer(context));
		// A second applyOffer returns false while the offer is already active.
		assertFalse(OfferStore.applyOffer(context));

		// The offer's last day has passed
		Field expiry = OfferStore.class.getDeclaredField("expiry");
		expiry.setAccessible(true);
		// Setting expiry to yesterday by reflection puts the offer's last day in the past.
		expiry.setInt(store, TrialManager.today() - 1);
		assertTrue(store.isExpired());
		assertFalse(OfferStore.needsOffer(context));
	}
}
