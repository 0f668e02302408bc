package com.fenlerel.msdict.viewer.cursor;

/**
 * A deck of flashcards walked with a MarkedCursor, which also keeps each card's answer. A card has
 * a question (null when only the loaded article can tell it) and the word (article URL) it tests.
 */
public abstract class FlashcardSession {
	/**
	 * The cursor yields 0-based card indexes; each subclass maps an index to its own data.
	 */
	private final MarkedCursor cursor;

	protected FlashcardSession(final int size, final boolean shuffled) {
		cursor = new MarkedCursor(size, shuffled);
	}

	public MarkedCursor getCursor() {
		return cursor;
	}

	public boolean hasPrevious() {
		return cursor.hasPrevious();
	}

	public boolean hasNext() {
		return cursor.hasNext();
	}

	public int previous() {
		return cursor.previous();
	}

	public int next() {
		return cursor.next();
	}

	/**
	 * Both getters read the card at the cursor's current position, so move the cursor first.
	 */
	public String getQuestion() {
		return getQuestion(cursor.current());
	}

	public String getWord() {
		return getWord(cursor.current());
	}

	protected abstract String getQuestion(int index);

	protected abstract String getWord(int index);
}
