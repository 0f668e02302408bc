/*
 * Tests ProductInfoHolder, the engine over the shipped sample dictionary, by sending it query URLs
 * of the form "dictionary?command&args". Every result reaches a Recorder that logs the callbacks
 * in order. Throwables go to the errors list through the third constructor argument, and most
 * tests require that list to be empty. The tests cover prefix lists, opening entries, the
 * not-found path, the table of contents, binary records, suggestions, and dictionary files copied
 * into the cache folder.
 */
package com.fenlerel.msdict.viewer.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.viewer.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The app's engine over the shipped sample dictionary, queried by msdict: URLs. */
@RunWith(RobolectricTestRunner.class)
public class ProductInfoHolderTest {
	/**
	 * Stores the last value from each callback. events keeps the order of content, stream,
	 * notFound and done calls.
	 */
	static class Recorder implements EngineListener {
		final List<String> events = new ArrayList<>();
		final List<Integer> positions = new ArrayList<>();
		String headword;
		String notFound;
		ContentNode content;
		int done;
		int changes;
		/**
		 * Stays -1 until onStream runs.
		 */
		int streamLength = -1;
		InputStream stream;

		public void onLoadFinished() {}
		public void onLoadStarted() {}
		public void onHeadword(String text) { headword = text; }
		public void onNotFound(String text) { notFound = text; events.add("notFound"); }
		public void onPosition(int pos) { positions.add(pos); }
		public void onDone() { done++; events.add("done"); }
		public void onDictionaryChanged() { changes++; }
		public void onRefresh() {}
		public void onStream(String absURL, int length, InputStream stream) {
			streamLength = length;
			this.stream = stream;
			events.add("stream");
		}
		public void onContent(String headWord, ContentNode nodes, String baseURL) {
			content = nodes;
			events.add("content");
		}
		public void onProgress(long totalBytes, long readBytes) {}
		public void onVariantsFound(long looseCount, long containCount) {}
	}

	private static final String PREFIX = "b";
	private static final List<String> PREFIX_WORDS = java.util.Arrays.asList("banana", "bat", "bird", "book", "bread");
	private static final String WORD = "cat";
	private static final String WORD_TEXT = "A small animal with soft fur, kept as a pet.";
	private static final String TOC_TEXT = "Everyday words";

	private Context context;
	private Recorder recorder;
	private final List<Throwable> errors = new ArrayList<>();
	private ProductInfoHolder engine;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		recorder = new Recorder();
		// errors::add gathers every Throwable the engine reports, and the assertions print that
		// list when it is not empty.
		engine = new ProductInfoHolder(context, recorder, errors::add);
	}

	private static String text(ContentNode node) {
		StringBuilder out = new StringBuilder();
		for (ContentNode n = node; n != null; n = n.getNext()) {
			if (n.getType() == ContentNode.TEXT)
				out.append(n.getText());
		}
		return out.toString();
	}

	@Test
	public void prefixSearchGivesTheHeadwordsInOrder() {
		engine.openQuery("sample?list&txt=" + PREFIX);
		assertTrue(errors.toString(), errors.isEmpty());
		int first = recorder.positions.get(0);
		List<String> words = new ArrayList<>();
		for (int i = first; i < engine.getWordCount(); i++) {
			String word = engine.getHeadwordAt(i);
			// The word is lower-cased before the prefix check, so capitalised headwords inside the
			// block do not end the walk early.
			if (!word.toLowerCase().startsWith(PREFIX))
				break;
			words.add(word);
		}
		assertEquals(PREFIX_WORDS, words);
	}

	@Test
	public void openingAnEntryDeliversItsArticle() {
		engine.openQuery("sample?open&txt=" + WORD);
		assertTrue(errors.toString(), errors.isEmpty());
		assertEquals(WORD, recorder.headword);
		assertNotNull(recorder.content);
		assertTrue(text(recorder.content), text(recorder.content).contains(WORD_TEXT));
		assertEquals("[content, done]", recorder.events.toString());
	}

	@Test
	public void suggestionsAreReadOnceWithEveryItem() {
		engine.openQuery("sample?open&txt=" + WORD);
		// A second query on the same dictionary leaves the change count where the first query put
		// it, so onDictionaryChanged did not fire again.
		int changes = recorder.changes;
		engine.openQuery("sample?open&txt=dog");
		assertEquals(changes, recorder.changes);
		List<String> suggestions = new ArrayList<>();
		for (int i = 0; i < engine.getSuggestionCount(); i++)
			suggestions.add(engine.getSuggestion(i));
		// The suggestion list read after opening "dog" holds these three words, in this order.
		assertEquals(java.util.Arrays.asList("cat", "tree", "water"), suggestions);
	}

	@Test
	public void aMissingWordTakesTheNotFoundPath() {
		engine.openQuery("sample?open&txt=zzzqx");
		assertTrue(errors.toString(), errors.isEmpty());
		assertNull(recorder.content);
		assertEquals("[notFound, done]", recorder.events.toString());
	}

	@Test
	public void tableOfContentsIsAList() {
		engine.openQuery("sample?toc&list");
		assertTrue(errors.toString(), errors.isEmpty());
		assertNotNull(recorder.content);
		assertTrue(text(recorder.content), text(recorder.content).contains(TOC_TEXT));
	}

	@Test
	public void aBinaryRecordArrivesAsAStreamOfItsLength() throws Exception {
		// Asks for binary record 0. The answer arrives as a stream with a stated length, not as
		// content.
		engine.openQuery("sample?bin&idx=0");
		assertTrue(errors.toString(), errors.isEmpty());
		assertEquals("[stream, done]", recorder.events.toString());
		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		int b;
		// Reads one byte at a time until read returns -1, and then checks that the total matches
		// the length onStream gave.
		while ((b = recorder.stream.read()) >= 0)
			data.write(b);
		assertEquals(recorder.streamLength, data.size());
		// The record's first four bytes spell RIFF.
		assertEquals("RIFF", new String(data.toByteArray(), 0, 4, "US-ASCII"));
	}

	@Test
	public void aDownloadedFileIsListedAndOpens() throws Exception {
		File dir = new File(engine.getCacheDirectory());
		dir.mkdirs();
		// Copies the sample asset into the cache directory under the name "extra".
		try (InputStream in = context.getAssets().open(ProductInfoHolder.SAMPLE_ASSET);
				OutputStream out = new FileOutputStream(new File(dir, "extra"))) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		// An empty ".part" file is not listed: the dictionary count stays at 2, the built-in one
		// plus "extra".
		new FileOutputStream(new File(dir, "half.part")).close();
		Dictionary[] dicts = engine.getDictionaries();
		assertEquals(2, dicts.length);
		assertEquals("extra", dicts[1].getName());

		// The file name acts as the dictionary key in the query URL, and becomes the current key
		// once the query is opened.
		engine.openQuery("extra?open&txt=" + WORD);
		assertEquals(WORD, recorder.headword);
		assertEquals("extra", engine.getCurrentDictionaryKey());
	}
}
