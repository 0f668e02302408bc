/*
 * Downloads the sample dictionary file from a local DownloadServerStandIn that serves the assets
 * folder, on the port taken from the dictionary's download URL. Each test receives the outcome
 * through a Recorder, whose latch is released by either onDownloadFinished or onDownloadFailed.
 * The tests cover a full fetch, a resume after the server drops the connection, and failures that
 * must leave no file behind.
 */
package com.fenlerel.msdict.viewer.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.core.index.data.NetworkErrors;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.stubs.DownloadServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Fetching the sample dictionary file from the download server stand-in at the download setting. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Collects the outcome of a download. await blocks until one callback fires, then re-arms the
	 * latch so the same recorder can wait for another download.
	 */
	static class Recorder implements DownloadManager.DownloadListener {
		CountDownLatch done = new CountDownLatch(1);
		File finished;
		Throwable error;

		public void onDownloadStart() {}
		public void onDownloadProgress(File file, long total, long downloaded) {}

		public void onDownloadFinished(File file) {
			finished = file;
			done.countDown();
		}

		public void onDownloadFailed(File file, Throwable error) {
			this.error = error;
			done.countDown();
		}

		void await() throws InterruptedException {
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// A fresh latch is needed because a CountDownLatch cannot be reset. Without it, a
			// second await would return at once.
			done = new CountDownLatch(1);
		}
	}

	/**
	 * Path relative to the working directory, so the tests expect to run from the module root.
	 */
	private final File sample = new File("src/main/assets/sample");
	private DownloadServerStandIn server;
	private URL url;
	private File target;

	@Before
	public void setUp() throws Exception {
		url = new URL(new Dictionary("sample", "Sample", null, null, null, null, null, false, false).getDownloadUrl());
		// Serves the parent folder of the sample file on the port of the dictionary's download
		// URL, so the real URL reaches this server.
		server = new DownloadServerStandIn(url.getPort(), sample.getParentFile());
		server.start();
		target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample.part");
		// Removes any partial file from an earlier run, so that a download starts from zero and a
		// resume starts from this test's own bytes.
		target.delete();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fetchesTheFileIntoTheStorageFolder() throws Exception {
		assertEquals("127.0.0.1", url.getHost());
		Recorder recorder = new Recorder();
		new DownloadManager(recorder).addDownload(url, target);
		recorder.await();

		assertNull(recorder.error);
		assertEquals(target, recorder.finished);
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void interruptedDownloadResumesWhereItStopped() throws Exception {
		Recorder recorder = new Recorder();
		DownloadManager manager = new DownloadManager(recorder);
		// The server cuts the next response after 1000 bytes. The failed download then leaves
		// exactly those 1000 bytes in the target.
		server.dropNextAfter(1000);
		manager.addDownload(url, target);
		recorder.await();
		assertNotNull(recorder.error);
		assertEquals(1000, target.length());

		assertTrue(manager.resumeDownload(target));
		recorder.await();
		assertEquals(target, recorder.finished);
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(target.toPath()));
		// the second request fetched only the rest
		assertEquals(sample.length(), server.getBytesSent());
	}

	@Test
	public void resumesFromAServerWithoutLastModified() throws Exception {
		// Repeats the resume scenario, with responses that lack a Last-Modified header.
		server.sendLastModified(false);
		interruptedDownloadResumesWhereItStopped();
	}

	@Test
	public void failedDownloadLeavesNoFileAndSaysSo() throws Exception {
		Recorder recorder = new Recorder();
		// Resolves "/missing" against the server URL, giving a path the server does not serve.
		new DownloadManager(recorder).addDownload(new URL(url, "/missing"), target);
		recorder.await();
		assertNotNull(recorder.error);
		assertNull(recorder.finished);
		assertFalse(target.exists());

		// an unreachable server is reported as a failed download
		server.stop();
		new DownloadManager(recorder).addDownload(url, target);
		recorder.await();
		// With the server stopped, the second download fails to connect. The error is a
		// DownloadFailedException, and no target file is created.
		assertTrue(recorder.error instanceof NetworkErrors.DownloadFailedException);
		assertFalse(target.exists());
	}
}
