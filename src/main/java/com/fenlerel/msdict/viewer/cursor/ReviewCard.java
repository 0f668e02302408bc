package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.engine.index.query.LocatorWriter;

import java.util.Random;

/**
 * Cards for entries picked at random from the open dictionary's wordCount entries. The question is
 * unknown until the article arrives, so getQuestion gives null and the loaded headword stands in.
 */
public class ReviewCard extends FlashcardSession {
	private final String dictionaryKey;
	private final int[] entries;

	public ReviewCard(final int size, final int wordCount, final String dictionaryKey) {
		// Never shuffled, as the entries are random already.
		super(size, false);
		this.dictionaryKey = dictionaryKey;
		entries = new int[size];
		Random random = new Random();
		for (int i = 0; i < size; i++) {
			// nextInt needs a positive bound, so an empty dictionary gives entry 0 for every card.
			// Entries can repeat.
			entries[i] = wordCount > 0 ? random.nextInt(wordCount) : 0;
		}
	}

	@Override
	protected String getQuestion(final int index) {
		return null;
	}

	@Override
	protected String getWord(final int index) {
		LocatorWriter locatorWriter = new LocatorWriter();
		locatorWriter.setPosition(entries[index]);
		// The URL is the dictionary key, "?", then the locator of the entry's position.
		return dictionaryKey + "?" + locatorWriter.toString();
	}
}
