/*
 * Runs tap-to-translate end to end with the sample dictionary. Turning the setting on or off
 * through TTTSettingsFragment.setTapToTranslate shows up as a started or stopped service intent,
 * and the test builds TTTService from that intent itself, since Robolectric only records service
 * starts. A clipboard copy makes the service start TTTCircleActivity, whose tap sends a search
 * back to the running MainActivity. Other tests cover the overlay-permission prompt, opening the
 * settings when the service is absent, and the content provider's answers. TapToTranslateSettings'
 * cached instance is cleared before and after each test, so no test sees another's settings.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

/** Tap-to-translate with the sample dictionary: its service from the settings switch to the word's article, and its provider. */
@RunWith(RobolectricTestRunner.class)
public class TapToTranslateServiceTest {

	/**
	 * Advances the clock by 250 ms in five steps of 50 ms, so delayed posts within that span run,
	 * including those posted by tasks that ran in an earlier step.
	 */
	private static void settle() {
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Each test is a fresh process: the tap-to-translate settings are not read yet. */
	@Before
	@After
	public void freshProcess() throws Exception {
		// Clears the static field named "instance" by reflection through CommercialPopupTest's
		// helper, so the next getInstance reads the stored settings again.
		CommercialPopupTest.setStatic(TapToTranslateSettings.class, "instance", null);
	}

	@Test
	public void copiedTextBringsTheCircleWhoseTapOpensTheWord() {
		// Mounted storage and the overlay permission are set before MainActivity starts, so the
		// setting can be turned on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowSettings.setCanDrawOverlays(true);
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		main.pause(); // another app is in front

		TTTSettingsFragment.setTapToTranslate(app, true);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("com.fenlerel.msdict.intent.action.TTT_START", start.getAction());
		// Flags 0 and start id 1; this runs the command the recorded TTT_START intent asks for.
		ServiceController<TTTService> service = Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1);
		Notification on = shadowOf(service.get()).getLastForegroundNotification();
		// The service runs in the foreground under notification id 6, with Stop as the first
		// action and Translate as the second.
		assertEquals(6, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals(app.getString(R.string.stop), on.actions[0].title.toString());
		assertEquals(app.getString(R.string.translate), on.actions[1].title.toString());

		// Setting the primary clip reaches the running service, which records the circle activity
		// as started by the application.
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "cat"));
		Intent circle = shadowOf(app).getNextStartedActivity();
		assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
		TTTCircleActivity circleActivity = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
		// The tap starts a MainActivity intent, which is read next.
		circleActivity.findViewById(R.id.pulse_circle).performClick();
		// The sample is read block by block, not fully cached, so the lookup opens the word in the search list.
		main.newIntent(shadowOf(app).getNextStartedActivity()).resume();
		settle();
		Fragment pane = main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
		// String.valueOf(pane) is the failure message, showing the actual fragment or "null".
		assertTrue(String.valueOf(pane), pane instanceof SearchResultsFragment);
		assertEquals("cat", main.get().getSearchView().getQuery().toString());

		TTTSettingsFragment.setTapToTranslate(app, false);
		Intent stopped = shadowOf(app).getNextStoppedService();
		// Resolves the stopped intent to be sure it named TTTService.
		assertEquals(TTTService.class.getName(), app.getPackageManager().resolveService(stopped, 0).serviceInfo.name);
		// Destroying the controller lets the old service instance stop listening before the second
		// start.
		service.destroy();

		// Turned on again, a copy brings one circle: the stopped service no longer listens.
		main.pause();
		TTTSettingsFragment.setTapToTranslate(app, true);
		Robolectric.buildService(TTTService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Two seconds on the clock, so anything the new service delays has run before the copy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Drops starts left over from earlier, so the two reads below see only what the "dog" copy
		// caused.
		shadowOf(app).clearNextStartedActivities();
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "dog"));
		assertEquals(TTTCircleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Exactly one circle: a listener left from the destroyed service would record a second
		// start.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Without the overlay permission, the lookup help's Allow opens the permission screen and leaves tap-to-translate on. */
	@Test
	public void allowInTheLookupHelpKeepsTapToTranslateOn() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowSettings.setCanDrawOverlays(true);
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		TTTSettingsFragment.setTapToTranslate(app, true);
		// The permission is taken away only after the setting is on, so the lookup card has to ask
		// for it.
		ShadowSettings.setCanDrawOverlays(false);

		main.findViewById(R.id.cardLookup).performClick();
		settle();
		// The card shows the help dialog under LookupHelpDialog.TAG; if it is not shown this is
		// null and the next line fails the test.
		LookupHelpDialog help = (LookupHelpDialog) main.getSupportFragmentManager().findFragmentByTag(LookupHelpDialog.TAG);
		help.getView().findViewById(R.id.buttonAllow).performClick();
		settle();

		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
		// The legacy flag stays true: tapping Allow must not turn the feature off.
		assertTrue(TapToTranslateSettings.getInstance().isLegacyEnabled());
	}

	/** Where the app has no tap-to-translate service, its settings screen still opens. */
	@Test
	public void settingsOpenWithoutTheService() {
		Application app = RuntimeEnvironment.getApplication();
		// Unregisters the service component from the package manager, as on a build without it.
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, TTTService.class));

		// The action alone asks MainActivity to open the tap-to-translate settings.
		Intent settings = new Intent("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS", null, app, MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
		settle();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof TTTSettingsFragment);
	}

	@Test
	public void providerAnswersAppStateHasTapToTranslateAndQueries() {
		Application app = RuntimeEnvironment.getApplication();
		// The provider's authority is the package name followed by ".TTTProvider".
		Uri provider = Uri.parse("content://" + app.getPackageName() + ".TTTProvider");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();

		// The command name goes in the selection argument; the answer comes back as a string in
		// the first column of the first row.
		Cursor state = app.getContentResolver().query(provider, null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null);
		assertTrue(state.moveToFirst());
		assertEquals("true", state.getString(0));
		main.pause();
		state = app.getContentResolver().query(provider, null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null);
		assertTrue(state.moveToFirst());
		// "true" while MainActivity is resumed, "false" once it has paused.
		assertEquals("false", state.getString(0));

		Cursor has = app.getContentResolver().query(provider, null, "com.fenlerel.msdict.intent.action.has.ttt", null, null);
		assertTrue(has.moveToFirst());
		assertEquals("true", has.getString(0));

		// A sibling's query addressed to this app is answered with a broadcast naming the sibling.
		String[] query = { "com.fenlerel.msdict.other", app.getPackageName(), "", "false", "", "" };
		app.getContentResolver().query(provider, query, "com.fenlerel.msdict.intent.action.ttt.query", null, null);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The response is the most recent broadcast sent.
		Intent response = sent.get(sent.size() - 1);
		assertEquals("com.fenlerel.msdict.intent.action.ttt.response", response.getAction());
		assertEquals("com.fenlerel.msdict.other", response.getStringExtra("package-query"));
	}
}
