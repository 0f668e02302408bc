package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.viewer.WordListProvider;

/**
 * Cards for the recent words, newest first: the question is the entry's display text, the answer
 * its article.
 */
public class WordListCard extends FlashcardSession {
	private final WordListProvider wordListProvider;

	/**
	 * size must not exceed the provider's entry count, as each card index is read from it
	 * directly.
	 */
	public WordListCard(final int size, final boolean shuffled, final WordListProvider wordListProvider) {
		super(size, shuffled);
		this.wordListProvider = wordListProvider;
	}

	@Override
	protected String getQuestion(final int index) {
		// The index goes to the provider unchanged, so card 0 is its first entry.
		return wordListProvider.get(index).getDisplayText();
	}

	@Override
	protected String getWord(final int index) {
		return wordListProvider.get(index).getUri();
	}
}
