package com.fenlerel.msdict.index;

import com.fenlerel.util.Analytics;

/**
 * Helpers for matching search text against dictionary texts.
 *
 */
public class TextMatcher {

	/**
	 * Returns the position after a group that opens at the given position,
	 * possibly preceded by a space.
	 * 
	 * @param text the text to test
	 * @param i the position of possible group opening bracket
	 * @param open the character that opens the group
	 * @param close the character that ends the group
	 * @return the initial position if no group opens there; otherwise the
	 * position after the group end character, or the text length if the group
	 * is not terminated
	 **/
	
	
	static int skipGroup(String text, int i, char open, char close) {
		// Example: in "a (b)c", i = 1 returns 5, the position after ')'. A group that is never
		// closed consumes the rest of the text.
		Analytics.assertTrue(close != '\0');
		if (i == text.length()) {
			return i;
		}
		// whitespace followed by opening paren
		if (text.length() > i + 1
				&& text.charAt(i) == ' '
				&& text.charAt(i + 1) == open
				|| text.charAt(i) == open) {
			++i;
			for (; i < text.length(); ++i) {
				if (text.charAt(i) == close) {
					return i + 1;
				}
			}
			return i;
		} else {
			return i;
		}
	}

	/**
	 * Walks a string case-insensitively and can optionally skip parenthesised or bracketed groups.
	 * '\0' marks the end.
	 */
	static class TextCursor {
		String text;
		int position;
		boolean inBracket;
		boolean skipParens;

		public TextCursor(String text, int position, boolean skipParens) {
			super();
			this.text = text;
			this.position = position;
			this.skipParens = skipParens;
			this.inBracket = false;
		}

		public TextCursor(TextCursor copy) {
			this.text = copy.text;
			this.position = copy.position;
			this.inBracket = copy.inBracket;
			this.skipParens = copy.skipParens;
		}

		public TextCursor(String text, boolean skipParens) {
			super();
			this.text = text;
			this.position = 0;
			this.skipParens = skipParens;
			this.inBracket = false;
		}

		/**
		 * When groups are not skipped, this only records whether one starts here, possibly after a
		 * space. When they are skipped, consecutive groups are passed over. For example, "(a)[b]x"
		 * at 0 returns 6.
		 */
		int skipParens(String text, int i) {
			if (!skipParens) {
				if (!inBracket && text.length() > i) {
					if (text.charAt(i) == ' ' && text.length() > i + 1) {
						inBracket = text.charAt(i + 1) == '(' || text.charAt(i + 1) == '[';
					} else {
						inBracket = text.charAt(i) == '(' || text.charAt(i) == '[';
					}
				}
				return i;
			} else {
				while (true) {
					int j = skipGroup(text, i, '(', ')');
					j = skipGroup(text, j, '[', ']');
					if (j == i) {
						return j;
					}
					i = j;
				}
			}
		}

		public boolean isBracket() {
			return inBracket;
		}

		int getPosition() {
			return position;
		}

		/**
		 * Folds ASCII and Latin-1 capitals to lower case and leaves 0xD7 unchanged. A literal '\0'
		 * in the text is indistinguishable from the end.
		 */
		char nextChar() {
			char ch;
			if (position == text.length()) {
				return '\0';
			}
			position = skipParens(text, position);
			if (position == text.length()) {
				return '\0';
			}
			ch = text.charAt(position++);
			if (ch >= 'A' && ch <= 'Z') {
				return (char) (ch - 'A' + 'a');
			} else if (ch >= 0xC0 && ch <= 0xD6) {
				return (char) (ch - 0xC0 + 0xE0);
			} else if (ch >= 0xD8 && ch <= 0xDD) {
				return (char) (ch - 0xD8 + 0xF8);
			} else {
				return ch;
			}
		}

		void reset() {
			position = 0;
			inBracket = false;
		}

		/**
		 * Counts the characters left after skipping groups at the start and after each character.
		 */
		int countChars() {
			int result = 0;
			for (int i = skipParens(text, 0); i < text.length(); i = skipParens(
					text, i + 1)) {
				++result;
			}
			return result;
		}

	}

	// '?' in the variant matches any single character, '*' any sequence
	static boolean matchFrom(String text, int start, String variant, int i) {
		// Requires i < variant.length(). When i reaches the end, the variant's end marker is
		// compared with the text, so the text must also end there, apart from a skippable group.
		Analytics.assertTrue(variant.length() > i);
		while (true) {
			if (variant.length() > i) {
				if (variant.charAt(i) == '?') {
					if (start == text.length()) {
						return false;
					}
					++start;
					++i;
					continue;
				}
				if (variant.charAt(i) == '*') {
					// nothing after the '*'
					int next = i + 1;
					if (variant.length() == next) {
						return true;
					}
					// recurse...
					for (; start < text.length(); ++start) {
						if (matchFrom(text, start, variant, next)) {
							return true;
						}
					}
					return matchFrom(text, start, variant, next);
				}
			}
			// On a mismatch where the text opens a bracket, the comparison is retried with the
			// bracket group skipped.
			TextCursor compareCursor = new TextCursor(text, start, false);
			if (compareCursor.nextChar() != new TextCursor(variant, i, false).nextChar()) {
				if (!compareCursor.isBracket()) {
					return false;
				}
				compareCursor = new TextCursor(text, start, true);
				if (compareCursor.nextChar() != new TextCursor(variant, i, false).nextChar()) {
					return false;
				}
				start = compareCursor.getPosition();
			} else {
				start = compareCursor.getPosition();
			}
			if (i == variant.length()) {
				// we've found it!
				return true;
			}
			++i;
		}
	}

	/**
	 * Decides whether the text under <code>textCursor</code> matches the text
	 * under <code>prefixCursor</code> with at most a third of the latter's
	 * characters differing.
	 * 
	 * @param textCursor
	 *            a text cursor on text being tested, positioned on its begin
	 * @param prefixCursor
	 *            a text cursor on the text compared to
	 * @return true if the texts are similar enough; false otherwise
	 */
	static boolean matchLoose(TextCursor textCursor, TextCursor prefixCursor) {
		// Up to a third of the prefix may differ. For example, 9 characters allow 3 differences,
		// and fewer than 3 characters allow none.
		int allowDiffs = prefixCursor.countChars() / 3;
		char ch1, ch2;
		ch1 = textCursor.nextChar();
		ch2 = prefixCursor.nextChar();
		while (ch1 != '\0') {
			if (ch1 == ch2) {
				ch1 = textCursor.nextChar();
				ch2 = prefixCursor.nextChar();
			} else {
				if (allowDiffs == 0) {
					return false;
				}
				--allowDiffs;
				if (ch2 == '\0') {
					ch1 = textCursor.nextChar();
				} else {
					// skip either char?
					char ch1Ahead = new TextCursor(textCursor).nextChar();
					char ch2Ahead = new TextCursor(prefixCursor).nextChar();
					if (ch1Ahead == ch2) {
						ch1 = textCursor.nextChar();
					} else if (ch2Ahead == ch1) {
						ch2 = prefixCursor.nextChar();
					} else {
						ch1 = textCursor.nextChar();
						ch2 = prefixCursor.nextChar();
					}
				}
			}
		}
		// count chars missing from the first text
		while (ch2 != '\0') {
			ch2 = prefixCursor.nextChar();
			--allowDiffs;
			if (allowDiffs < 0) {
				return false;
			}
		}
		Analytics.assertTrue(allowDiffs >= 0);
		return true;
	}

	public static boolean matches(String text, String variant) {
		TextCursor varCursor = new TextCursor(variant, false);
		TextCursor testCursor = new TextCursor(text, false);
		if (matchCursors(testCursor, varCursor)) {
			return true;
		}
		// The retry that ignores groups happens only when the text opens a bracket and the variant
		// does not.
		if (!varCursor.isBracket() && testCursor.isBracket()) {
			testCursor = new TextCursor(text, true);
			varCursor.reset();
			return matchCursors(testCursor, varCursor);
		}
		return false;
	}

	static boolean matchCursors(TextCursor textCursor, TextCursor variantCursor) {
		// This is a substring match. After a mismatch the variant restarts, and matching resumes
		// only after a word delimiter in the text.
		char[] cSubwordDelimiters = {' ', '-', ',', '.', '\u00A0'};			
		char ch1, ch2;
		ch1 = textCursor.nextChar();
		ch2 = variantCursor.nextChar();
		if (ch2 == '\0') {
			return true;
		}
		boolean needWordStart = false;
		while (ch1 != '\0') {
			if (needWordStart) {
				boolean isDelimiter = false;
				for (int i = 0; i < cSubwordDelimiters.length; ++i) {
					if (cSubwordDelimiters[i] == ch1) {
						isDelimiter = true;
						break;
					}
				}
				if (isDelimiter) {
					needWordStart = false;
				}
				ch1 = textCursor.nextChar();
				continue;
			}
			if (ch1 == ch2) {
				ch1 = textCursor.nextChar();
				ch2 = variantCursor.nextChar();
			} else {
				if (ch2 == '\0') {
					return true;
				}
				ch1 = textCursor.nextChar();
				variantCursor.reset();
				ch2 = variantCursor.nextChar();
				needWordStart = true;
			}
		}
		return ch2 == '\0';
	}

	public static boolean startsWith(String text, String prefix) {
		return TextMatcher.matchFrom(text, 0, prefix, 0);
	}

	public static boolean matchesLoose(String text, String comparePrefix) {
		TextCursor varCursor = new TextCursor(text, false);
		TextCursor testCursor = new TextCursor(comparePrefix, false);
		if (TextMatcher.matchLoose(varCursor, testCursor)) {
			return true;
		}
		if (varCursor.isBracket()) {
			varCursor = new TextCursor(text, true);
			testCursor.reset();
			return TextMatcher.matchLoose(varCursor, testCursor);
		}
		return false;
	}

	public static boolean matchesWithDictionary(String atext,
			String comparePrefix, KeyComparator matcher, String charset) {
		if (matcher == null || charset == null) {
			return matches(atext, comparePrefix);
		}
		boolean result = false;
		try {
			// The possessive ++ treats a run of delimiters as one split. The '|' inside the class
			// also counts as a delimiter.
			String[] subels = atext.split("[ |\\-|,|\\.|\u00A0]++");
			byte[][] baelements = new byte[subels.length][];
			for (int i = 0; i < subels.length; ++i) {
				baelements[i] = subels[i].getBytes(charset);
			}
			byte[] bprefix = comparePrefix.getBytes(charset);
			boolean found = false;
			for (byte[] bElement : baelements) {
				if (matcher.matches(bElement, bprefix)) {
					found = true;
				}
			}
			// For multi-word input, each prefix word must match some word of the text.
			if (!found && baelements.length > 1) {
				String[] prefixSubels = comparePrefix.split("[ |\\-|,|\\.|\u00A0]++");
				if (prefixSubels.length > 1) {
					byte[][] baPrefixElements = new byte[prefixSubels.length][];
					for (int i = 0; i < prefixSubels.length; ++i) {						
						baPrefixElements[i] = prefixSubels[i].getBytes(charset);
					}
					for (byte[] bPrefixElement : baPrefixElements) {
						boolean foundPrefix = false;
						for (byte[] bElement : baelements) {
							if (matcher.matches(bElement,	bPrefixElement)) {
								foundPrefix = true;
								break;
							}
						}
						if (!foundPrefix) {
	                        found = false;
	                        break;						
						}
						found = true;
					}
				}
			}
			result = found;
		} catch (java.io.UnsupportedEncodingException e) {
			// a charset the platform lacks is matched as if none were given
			return matches(atext, comparePrefix);
		}
		return result;
	}
}
