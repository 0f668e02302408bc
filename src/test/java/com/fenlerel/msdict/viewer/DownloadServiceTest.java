package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.stubs.DownloadServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/** Downloading the full dictionary from the download prompt, through DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/** Runs the main looper until the condition holds (the download runs on its own thread). */
	private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 400 rounds of idling and a 25 ms sleep, roughly ten seconds of wall time. The
		// final assertion turns a timeout into a test failure.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}

	/** Taps the dialog's positive button and returns the service intent it sent. */
	private static Intent accept(MainActivity activity) throws Exception {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Resetting the dialog shadow stops a later wait from matching this dialog, which has
		// already been answered.
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the next service the application started, which here is the intent sent by the
		// positive button.
		return shadowOf(activity.getApplication()).getNextStartedService();
	}

	/** The engine lists the dictionaries anew for the storage the device has, the first one selected. */
	static void resetEngine() {
		// The cache is dropped before selecting the first dictionary, so the list is built again
		// from the storage as it now is.
		DictionaryManager.resetDictionaryCache(RuntimeEnvironment.getApplication());
		DictionaryManager.getInstance(RuntimeEnvironment.getApplication()).selectFirstDictionary();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startedDownloadFetchesTheDictionaryWhichTheEngineThenLists() throws Exception {
		File sample = new File("src/main/assets/sample");
		URL url = new URL(String.format(AppConfig.getString("download_url"), "sample"));
		// The server serves files from the asset directory, so the download's name resolves to the
		// sample file.
		DownloadServerStandIn server = new DownloadServerStandIn(url.getPort(), sample.getParentFile());
		server.start();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			DictionaryManager manager = DictionaryManager.getInstance(activity);
			// The downloaded file is expected under this name in the engine's cache directory.
			File target = new File(manager.getCacheDirectory(), "sample");
			NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

			// What the accepted download prompt sends (MainActivity.handleDownloadRequest).
			Intent start = new Intent("com.fenlerel.msdict.START", null, activity, DownloadService.class);
			// Clearing the dialog shadow first makes accept wait for the dialog that this service
			// start shows.
			ShadowAlertDialog.reset();
			ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

			// The size dialog's OK starts the download; the connection is lost after 1000 bytes.
			Intent resume = accept(activity);
			assertEquals("com.fenlerel.msdict.RESUME", resume.getAction());
			// The server closes the next connection after 1000 bytes, making the first download
			// fail partway.
			server.dropNextAfter(1000);
			service.get().onStartCommand(resume, 0, 2);
			// While the download runs, notification 1001 uses the download layout.
			assertEquals(R.layout.download, shadowOf(notifications).getNotification(1001).contentView.getLayoutId());
			idleUntil(() -> !DownloadService.isRunning());
			Notification failed = shadowOf(notifications).getNotification(1001);
			assertEquals(activity.getString(R.string.notification_download_failed), failed.extras.getString(Notification.EXTRA_TEXT));
			assertEquals("channel_download", failed.getChannelId());
			// After the cut-off download, no file is at the target path.
			assertFalse(target.exists());
			service.destroy();

			// Starting it again fetches the whole file; asked again while it runs, the
			// notification's button still pauses it.
			ServiceController<DownloadService> again = Robolectric.buildService(DownloadService.class, resume).create().startCommand(0, 1);
			again.get().onStartCommand(resume, 0, 2);
			// One main-looper task is run so that the notification can be posted before its view
			// is inflated.
			shadowOf(Looper.getMainLooper()).runOneTask();
			// Started services are cleared so that the next one read is the intent sent by the
			// button.
			shadowOf(activity.getApplication()).clearStartedServices();
			// The notification's RemoteViews are inflated and its button is clicked, standing for
			// a tap in the shade.
			shadowOf(notifications).getNotification(1001).contentView.apply(activity.getApplication(), null).findViewById(R.id.btn_download).performClick();
			assertEquals("com.fenlerel.msdict.PAUSE", shadowOf(activity.getApplication()).getNextStartedService().getAction());
			// The wait ends only when the service has stopped and the file exists.
			idleUntil(() -> !DownloadService.isRunning() && target.exists());
			// The fetched file must match the sample byte for byte.
			assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(target.toPath()));
			assertEquals(activity.getString(R.string.notification_download_complete),
					shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TEXT));
			boolean listed = false;
			// The downloaded file counts as listed only if some dictionary's path equals its
			// absolute path.
			for (Dictionary dictionary : manager.getDictionaries())
				listed |= target.getAbsolutePath().equals(dictionary.getPath());
			assertTrue(listed);
			// The downloaded file is removed so that the next listing sees only the dictionaries
			// that were there before.
			target.delete();
		} finally {
			server.stop();
			// resetEngine runs in finally so the engine's list no longer includes the test's
			// download, even after a failure.
			resetEngine();
		}
	}
}
