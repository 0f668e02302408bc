/*
 * Runs the search list's Filter over the sample dictionary's headwords, through a ResultSource
 * that forwards every call to a ProductInfoHolder engine. search builds a new Filter for each
 * query. The filter works asynchronously until the main looper is drained, and its matches are
 * then mapped back to headwords through getIndex. Mode 1 keeps words that start with the text,
 * ignoring case; mode 2 keeps words containing it; mode 3 keeps exact matches.
 */
package com.fenlerel.msdict.viewer.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.msdict.index.KeyComparator;
import com.fenlerel.msdict.viewer.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search list's filter over the sample's headwords (through the engine), in the dictionary's collation. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	private ProductInfoHolder engine;
	/**
	 * Counts onFilterFinished calls across all searches in a test.
	 */
	private int finished;

	private final Filter.ResultSource source = new Filter.ResultSource() {
		@Override
		public String getEntryAt(int position) {
			return engine.getHeadwordAt(position);
		}

		@Override
		public KeyComparator getKeyComparator() {
			return engine.getKeyComparator();
		}

		@Override
		public int getResultCount() {
			return engine.getWordCount();
		}

		@Override
		public String getWordAt(int position) {
			return engine.getWordAt(position);
		}

		@Override
		public String getLocale() {
			return engine.getLocale();
		}
	};

	private final Filter.Listener listener = new Filter.Listener() {
		@Override
		public void onResultsChanged() {
		}

		@Override
		public void onFilterFinished() {
			finished++;
		}
	};

	@Before
	public void setUp() {
		// The engine reports to a Recorder from ProductInfoHolderTest that nothing here reads, and
		// it gets null as its third argument.
		engine = new ProductInfoHolder(RuntimeEnvironment.getApplication(), new ProductInfoHolderTest.Recorder(), null);
		// Opens the sample dictionary so the source's counts and words come from it.
		engine.openQuery("sample");
	}

	private List<String> search(int mode, String text) {
		Filter filter = new Filter(source, listener, mode);
		filter.search(text);
		// The search is still in progress right after search returns; it ends only when the main
		// looper runs.
		assertTrue(filter.isSearching());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(filter.isSearching());
		List<String> words = new ArrayList<>();
		for (int i = 0; i < filter.getCount(); i++)
			words.add(engine.getHeadwordAt(filter.getIndex(i)));
		return words;
	}

	@Test
	public void prefixKeepsTheHeadwordsBeginningWithTheTextInOrderIgnoringCase() {
		assertEquals(Arrays.asList("café", "cat"), search(1, "Ca"));
		// Upper-case "CAFÉ" still matches "café", so case folding covers the accented letter too.
		assertEquals(Arrays.asList("café"), search(1, "CAFÉ"));
		assertEquals(Arrays.asList(), search(1, "zzzq"));
		// One finished callback per search, including the one that found nothing.
		assertEquals(3, finished);
	}

	@Test
	public void containsAndExactModes() {
		assertEquals(Arrays.asList("cheese", "tree"), search(2, "ee"));
		assertEquals(Arrays.asList("go"), search(3, "go"));
	}
}
