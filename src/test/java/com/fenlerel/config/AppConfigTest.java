/*
 * Checks that AppConfig loads its bundled settings, reports success through the listener, and
 * afterwards returns the expected popup order, personal promo interval and store link.
 */
package com.fenlerel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void loadReadsTheShippedSettings() {
		// The one-element array lets the anonymous listener record its callback; the assertion
		// below passes only if onLoaded has run by the time load returns.
		final boolean[] loaded = new boolean[1];
		AppConfig.load(new ConfigListener() {
			public void onLoaded() {
				loaded[0] = true;
			}

			public void onFailed() {
			}
		});
		assertTrue(loaded[0]);

		// The commercial popup rotation starts from the first name of the order.
		assertEquals("LicenseAgreement", AppConfig.getPopupOrder().split("-")[0]);
		assertEquals(7, AppConfig.getPersonalPromoInterval());

		Context context = RuntimeEnvironment.getApplication();
		// The expected link ends with the package name the test runs under, so it follows the
		// application id.
		assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(),
				AppConfig.getStoreUrl(context));
	}
}
