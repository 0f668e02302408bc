/*
 * Checks that the tap-to-translate settings survive a write and read-back, and that
 * TapToTranslateService.update starts or stops the service to match them. External storage is
 * marked as mounted first, since the settings are initialized against the application. The
 * settings object comes from a static initialize and getInstance pair. The second test looks at
 * the start and stop intents that Robolectric records on the application.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
	private Application app;
	private TapToTranslateSettings settings;

	@Before
	public void setUp() {
		// Marks external storage as mounted before the settings are initialized.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		TapToTranslateSettings.initialize(app);
		settings = TapToTranslateSettings.getInstance();
	}

	@Test
	public void settingsAreReadBackFromTheSharedFile() {
		settings.setPackageName("com.fenlerel.msdict.other", true, app);
		settings.setEntryType("immediate", true, app);
		settings.setLegacyEnabled(true, true, app);

		// These calls pass false as the second argument, with other values. After readAllData, the
		// getters return the values written with true.
		settings.setPackageName(app.getPackageName(), false, app);
		settings.setEntryType("icon", false, app);
		settings.setLegacyEnabled(false, false, app);

		assertTrue(settings.readAllData(app));
		assertEquals("com.fenlerel.msdict.other", settings.getPackageName());
		assertEquals("immediate", settings.getEntryType());
		assertTrue(settings.isLegacyEnabled());
	}

	@Test
	public void serviceRunsOnlyWhileEnabledForThisApp() {
		settings.setPackageName(app.getPackageName(), true, app);
		settings.setLegacyEnabled(true, true, app);
		TapToTranslateService.update(app);

		// Enabled for this app's own package, update starts a service with the TTT_START action,
		// and that intent resolves to the TTTService component.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.fenlerel.msdict.intent.action.TTT_START", started.getAction());
		assertEquals("com.fenlerel.msdict.viewer.taptotranslate.TTTService", app.getPackageManager().resolveService(started, 0).serviceInfo.name);

		// Once another package is named, update starts nothing and records a stopped service
		// instead.
		settings.setPackageName("com.fenlerel.msdict.other", true, app);
		TapToTranslateService.update(app);
		assertNull(shadowOf(app).getNextStartedService());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}
}
