/*
 * Plays sample-dictionary sounds end to end: a ProductInfoHolder query hands its audio stream to
 * the Listener, which passes it to AudioPlayer.play with an ArticleLink built on a button and
 * progress bar. The test records engine events and errors in lists, while a ShadowAudioTrack
 * listener counts the bytes written to the audio output and checks the track's state on each
 * write. setUp must register that listener before a query runs, and tearDown removes it because
 * ShadowAudioTrack keeps listeners statically.
 */
package com.fenlerel.sound.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.link.ArticleLink;
import com.fenlerel.msdict.viewer.dictionary.EngineListener;
import com.fenlerel.msdict.viewer.dictionary.ProductInfoHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Sounds of the sample dictionary, from the engine's audio query to the device's audio output. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private Context context;
	private final List<Throwable> errors = new ArrayList<>();
	private final List<String> events = new ArrayList<>();
	private ProductInfoHolder engine;
	private ImageView button;
	private ProgressBar progress;
	private ArticleLink link;
	private int bytesPlayed;
	/**
	 * Starts true and is only ever ANDed, so one write while the track is not playing keeps it
	 * false; with no writes at all it stays true.
	 */
	private boolean playing = true;
	private final ShadowAudioTrack.OnAudioDataWrittenListener output =
			(track, data, format) -> {
				// Sums every chunk written, so after a whole sound it holds the full data size.
				bytesPlayed += data.length;
				playing &= track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			};

	/** What an article's audio link does with the engine's answers. */
	class Listener implements EngineListener {
		public void onLoadFinished() {}
		public void onLoadStarted() {}
		public void onHeadword(String text) {}
		public void onNotFound(String text) {}
		public void onPosition(int pos) {}
		public void onDone() { events.add("done"); }
		public void onDictionaryChanged() {}
		public void onRefresh() {}
		public void onStream(String absURL, int length, InputStream stream) {
			// The return value of play decides the recorded event, so a refused stream shows up as
			// "unsupported" instead of an error.
			events.add(AudioPlayer.play(context, length, stream, link) ? "playing" : "unsupported");
		}
		public void onContent(String headWord, ContentNode nodes, String baseURL) {}
		public void onProgress(long totalBytes, long readBytes) {}
		public void onVariantsFound(long looseCount, long containCount) {}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Engine failures are collected rather than thrown, so a test can check for exactly which
		// error arrived.
		engine = new ProductInfoHolder(context, new Listener(), errors::add);
		button = new ImageView(context);
		progress = new ProgressBar(context);
		link = ArticleLink.create(context, button, progress);
		ShadowAudioTrack.addAudioDataListener(output);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(output);
	}

	/**
	 * Polls for up to ten seconds, idling the main looper each round so posted UI updates run; it
	 * returns quietly on timeout and leaves the failure to the assertions that follow.
	 */
	private void awaitReset() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theSoundOfHelloPlaysToItsEnd() throws Exception {
		assertEquals(View.VISIBLE, progress.getVisibility());
		engine.openQuery("sample?audio&txt=hello");
		assertTrue(errors.toString(), errors.isEmpty());
		// "playing" comes before "done", so the stream is handed over before the query reports it
		// is finished.
		assertEquals("[playing, done]", events.toString());
		awaitReset();
		// the sample's WAV: 2000 samples of 8 bits, mono
		assertEquals(2000, bytesPlayed);
		assertTrue(playing);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void anEntryWithoutSoundFailsWithNothingPlayed() {
		engine.openQuery("sample?audio&txt=cat");
		assertEquals(1, errors.size());
		assertEquals(3, ((AudioException) errors.get(0)).getCode());
		// Only "done" is recorded because onStream never ran for this entry.
		assertEquals("[done]", events.toString());
		assertEquals(0, bytesPlayed);
	}

	@Test
	public void aStreamThatIsNoWaveIsRefusedAndTheLinkReset() {
		byte[] notWave = "ID3 not a wave file".getBytes();
		// No looper idle is needed here: the progress bar is already gone once play returns false.
		assertFalse(AudioPlayer.play(context, notWave.length, new ByteArrayInputStream(notWave), link));
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(0, bytesPlayed);
	}
}
