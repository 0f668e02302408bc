package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.index.EntryNode;

/**
 * Cards for the words of one favourites folder: the question is the word's title, the answer its
 * article.
 */
public class DictionaryCard extends FlashcardSession {
	/**
	 * The folder's named children are the cards, in folder order.
	 */
	private final EntryNode folder;

	public DictionaryCard(final int size, final boolean shuffled, final EntryNode folder) {
		super(size, shuffled);
		this.folder = folder;
	}

	@Override
	protected String getQuestion(final int index) {
		// getNamedChild counts from 1.
		return folder.getNamedChild(index + 1).getText();
	}

	@Override
	protected String getWord(final int index) {
		// The child's key is the word (article URL) that the card tests.
		return folder.getNamedChild(index + 1).getKey();
	}
}
