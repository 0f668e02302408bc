/*
 * Decodes a dictionary header from a tag-structured byte stream into plain fields, all during
 * construction. TokenParser drives the nested ParseHandler through enter, onValue, appendBuffer
 * and exit. The handler tracks nesting depth and a small state number that says which section is
 * open, and it writes straight into the outer reader's fields. Header values and block counts
 * arrive as big-endian integers, strings or byte copies, and each table-of-contents section fills
 * one Block array with one slot per block element. Once the constructor returns, the getters only
 * read what parsing stored.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.markup.ParseCallback;
import com.fenlerel.markup.TokenParser;
import com.fenlerel.markup.TokenParser.Token;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.EngineException;
import com.fenlerel.util.Analytics;

import java.io.UnsupportedEncodingException;

public class DictReader {
	/**
	 * One table-of-contents entry: offset and length are read as big-endian integers, and data is
	 * a copy of that entry's raw bytes. A field stays 0 or null when its element is missing.
	 */
	public static class Block {
		public byte[] data;
		public int offset;
		public int length;
	}

	/**
	 * Folds size bytes most significant first; for example, bytes 0x01 0x2C give (1 << 8) + 44 =
	 * 300. Masking each byte with 0xFF keeps it unsigned, so with size at most 2 the result stays
	 * within 0..65535 and a parsed position can reach but never exceed the 0xFFFF absent marker. A
	 * size of 0 returns 0.
	 */
	protected static int readBigEndian(byte[] data, int start, int size) {
		//only reads unsigned integer values
		Analytics.check(size <= 2);

		int value = 0;
		for (int i = start; i < start + size; i++) {
			value = (value << 8) + (data[i] & 0xFF);
		}

		return value;
	}

	/**
	 * Parsing runs to completion here, so the getters need no further call. A malformed stream
	 * surfaces as DictionaryException from parse.
	 */
	public DictReader(byte[] data) throws DictionaryException {
		ParseHandler parser = new ParseHandler();
		parser.parse(data);
	}

	/**
	 * Splits the value from element 24 into its last two decimal digits and the rest: 1234 gives
	 * component 34 and returns 12. A null component just skips the low part, and before element 24
	 * is seen both parts are 0.
	 */
	int splitPacked(LongHolder component) {
		if (component != null) {
			component.value = packedValue % 100;
		}

		return packedValue / 100;
	}

	private int packedValue;

	/**
	 * Masking widens the signed byte without sign extension, so a stored byte of -1 (0xFF) reads
	 * as 255; getSortFlags and getMode do the same.
	 */
	public short getStyleFlags() {
		return (short) (styleFlags & 0xFF);
	}

	boolean getContentsPosition(LongHolder block, LongHolder offset) {
		// 0xFFFF is the "not present" value, so a block at or above it is reported as
		// absent.
		if (contentsBlock >= 0xFFFF) {
			return false;
		}

		// The holders are written only on success; on false they keep whatever the caller put in
		// them.
		block.value = contentsBlock;
		offset.value = contentsOffset;
		return true;
	}

	public short getSortFlags() {
		return (short) (sortFlags & 0xFF);
	}

	/**
	 * Same absent test as getContentsPosition, applied to the pair set by elements 28 and 29.
	 */
	boolean getSuggestionsPosition(LongHolder block, LongHolder offset) {
		if (suggestionsBlock >= 0xFFFF) {
			return false;
		}

		block.value = suggestionsBlock;
		offset.value = suggestionsOffset;
		return true;
	}

	public short getMode() {
		return (short) (mode & 0xFF);
	}

	String getLanguage() {
		return language;
	}

	String getTitle() {
		return title;
	}

	String getAuthor() {
		return author;
	}

	String getCharset() {
		return charset;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes show through every later
	 * call.
	 */
	byte[] getExtraData() {
		return extraData;
	}

	/**
	 * Null until the section's count element arrives; at that point every slot is filled with an
	 * empty Block, and the same holds for the head, main and tail arrays.
	 */
	Block[] getGroupBlocks() {
		return groupBlocks;
	}

	Block[] getHeadBlocks() {
		return headBlocks;
	}

	Block[] getMainBlocks() {
		return mainBlocks;
	}

	protected Block[] getTailBlocks() {
		return tailBlocks;
	}

	/**
	 * Unlike the primary collation block, which defaults to 0, this stays 0xFFFF when element 23
	 * is absent.
	 */
	protected int getSecondaryCollationBlock() {
		return secondaryCollationBlock;
	}

	int getCollationBlock() {
		return collationBlock;
	}

	int getStyleBlock() {
		return styleBlock;
	}

	boolean isCompressed() {
		return compressed;
	}

	/**
	 * Concatenation of every chunk appended while element 2 was open, and for getIndexBlock
	 * element 3; null if that element never appeared.
	 */
	byte[] getDataBlock() {
		return dataBlock;
	}

	byte[] getIndexBlock() {
		return indexBlock;
	}

	private String title = null;
	private String author = null;
	private String language = null;
	private String charset = null;

	/**
	 * Each holds the single raw byte of a one-byte root value.
	 */
	private byte styleFlags = 0;
	private byte sortFlags = 0;
	private byte mode = 0;
	private byte extraFlags = 0;
	private byte extraMode = 0;

	private Block[] groupBlocks = null;
	private Block[] tailBlocks = null;
	private Block[] headBlocks = null;
	private Block[] mainBlocks;

	private int collationBlock = 0;
	private int secondaryCollationBlock = 0xFFFF;
	private int styleBlock = 0;

	private byte[] dataBlock = null;
	private byte[] indexBlock = null;

	/**
	 * Both positions default to 0xFFFF, which getContentsPosition and getSuggestionsPosition
	 * read as absent.
	 */
	private int contentsBlock = 0xFFFF;
	private int contentsOffset = 0xFFFF;

	private byte[] extraData = null;

	private int suggestionsBlock = 0xFFFF;
	private int suggestionsOffset = 0xFFFF;

	private boolean compressed = false;

	/**
	 * Indexed by tag. getToken returns null for tags at or beyond its length.
	 */
	protected static final Token[] tokens = {new Token(0, 0), new Token(1, 1), new Token(2, 0),
			new Token(3, 0), new Token(4, 1), new Token(5, 1), new Token(6, 1), new Token(7, 0),
			new Token(8, 1), new Token(9, 0), new Token(10, 1), new Token(11, 1), new Token(12, 1),
			new Token(13, 1), new Token(14, 1), new Token(15, 1), new Token(16, 1),
			new Token(17, 1), new Token(18, 1), new Token(19, 1), new Token(20, 1),
			new Token(21, 0), new Token(22, 0), new Token(23, 1), new Token(24, 1),
			new Token(25, 1), new Token(26, 1), new Token(27, 0), new Token(28, 1),
			new Token(29, 1), new Token(30, 1),};

	/**
	 * Callback state machine. depth counts open elements and is 1 inside the root. state records
	 * the open section: 1 root, 2 data, 3 index, 4/6/8/10 the group, head, tail or main table of
	 * contents, and 5/7/9/11 a block inside the matching table. index counts the blocks already
	 * finished in the current table and selects the Block that values go into.
	 */
	protected class ParseHandler implements ParseCallback {
		protected byte state;
		private int depth;
		private int index;
		private byte[] buffer;

		@Override
		public void enter(int elementId) {
			// depth is incremented first, so the switch sees the level of the element being
			// entered. An unknown element at depth 2 leaves state at 1, which later makes onValue
			// ignore its values.
			depth++;
			final int rootState = 1;

			switch (depth) {
				case 1:
					if (elementId != 0) {
						// WrappedException must be unchecked because enter declares no exceptions;
						// parse unwraps it and rethrows the DictionaryException.
						throw new WrappedException(new DictionaryException());
					}
					state = rootState;
					break;

				case 2:
					switch (elementId) {
						case 2:
							state = 2;
							break;
						case 3:
							state = 3;
							break;
						case 7:
							// index restarts at 0 for each table, so block numbering starts fresh.
							index = 0;
							state = 4; // collection toc
							break;
						case 21:
							index = 0;
							state = 6; // head toc
							break;
						case 22:
							index = 0;
							state = 8;
							break;
						case 27:
							index = 0;
							state = 10;
							break;
					}//switch parent elementId
					break;

				case 3:
					// A block element moves the table state one step up, from 4, 6, 8 or 10 to 5,
					// 7, 9 or 11; exit moves it back.
					if (elementId == 9) {
						switch (state) {
							case 4:
								state = 5;
								break;
							case 6:
								state = 7;
								break;
							case 8:
								state = 9;
								break;
							case 10:
								state = 11;
								break;
							default:
								//bug
								Analytics.check(false);
								break;
						}
					} else {
						// Data or index sections nested below depth 2 are rejected.
						switch (elementId) {
							case 2:
							case 3:
								throw new WrappedException(new DictionaryException());
						}
					}
					break;
			}//switch depth
		}//enter

		@Override
		public Token getToken(int tag) {
			// The second Token argument is 0 for exactly the tags that enter switches on and 1 for
			// the tags that onValue reads.
			if (tag < tokens.length) {
				return tokens[tag];
			} else {
				return null;
			}
		}

		@Override
		public void onValue(int elementId, byte[] value, int offset, int length) {
			// Values are matched by the current depth and state: root scalars come at depth 1 in
			// state 1, table counts at depth 2 in a table state, and block fields at depth 3 in a
			// block state. Values in any other combination, such as inside an unrecognized depth-2
			// element, are ignored.
			int n;

			if ((depth == 1) && (state == 1)) {
				switch (elementId) {
					case 1:
						// Each string field may be set only once; the check expects no earlier
						// value.
						Analytics.check(title == null);
						try {
							// The title is decoded as UTF-8, while language, charset and author
							// below are decoded as ASCII.
							title = new String(value, offset, length, "utf-8");
						} catch (UnsupportedEncodingException e) {
							// The checked encoding exception is rethrown unchecked because onValue
							// declares no exceptions.
							throw new IllegalArgumentException(e.toString());
						}
						break;

					case 4:
						Analytics.check(length == 1);
						styleFlags = value[offset];
						break;

					case 5:
						Analytics.check(length == 1);
						sortFlags = value[offset];
						break;

					case 6:
						Analytics.check(length == 1);
						mode = value[offset];
						break;

					case 25:
						Analytics.check(length == 1);
						extraFlags = value[offset];
						break;

					case 26:
						Analytics.check(length == 1);
						extraMode = value[offset];
						break;

					case 13:
						collationBlock = readBigEndian(value, offset, length);
						break;

					case 16:
						contentsBlock = readBigEndian(value, offset, length);
						break;

					case 17:
						contentsOffset = readBigEndian(value, offset, length);
						break;
					case 28:
						suggestionsBlock = readBigEndian(value, offset, length);
						break;

					case 29:
						suggestionsOffset = readBigEndian(value, offset, length);
						break;

					case 23:
						secondaryCollationBlock = readBigEndian(value, offset, length);
						break;
					case 14:
						styleBlock = readBigEndian(value, offset, length);
						break;
					case 20:
						// Any nonzero value, such as 0x0001, marks the data as compressed.
						compressed = (readBigEndian(value, offset, length) != 0);
						break;
					case 18:
						Analytics.check(language == null);
						try {
							language = new String(value, offset, length, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;

					case 15:
						Analytics.check(charset == null);
						try {
							charset = new String(value, offset, length, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;
					case 19:
						Analytics.check(author == null);
						try {
							author = new String(value, offset, length, "ASCII");
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e.toString());
						}
						break;

					case 30:
						Analytics.check(extraData == null);
						// Copied into a new array of exactly length bytes rather than keeping a
						// reference to value.
						extraData = new byte[length];
						System.arraycopy(value, offset, extraData, 0, length);
						break;

					case 24:
						packedValue = readBigEndian(value, offset, length);
						break;
					default:
						break;
				}
			} else if ((depth == 2) && (state == 4)) {
				//collection toc
				if (elementId == 8) {
					Analytics.check(groupBlocks == null);

					// The count must come before any block in the table, because block fields
					// index into the array created here. Slots are pre-filled so those fields can
					// be assigned directly. Filling runs from the last slot down and gives the
					// same result as the forward loops below.
					n = readBigEndian(value, offset, length);
					groupBlocks = new Block[n];
					n = groupBlocks.length;
					while (n != 0) {
						n--;
						groupBlocks[n] = new Block();
					}
				}
			} else if ((2 == depth) && (6 == state)) {
				//head toc
				if (8 == elementId) {
					Analytics.check(headBlocks == null);
					headBlocks = new Block[readBigEndian(value, offset, length)];
					for (n = 0; n < headBlocks.length; n++) {
						headBlocks[n] = new Block();
					}
				}
			} else if ((2 == depth) && (10 == state)) {
				if (8 == elementId) {
					Analytics.check(mainBlocks == null);
					mainBlocks = new Block[readBigEndian(value, offset, length)];
					for (n = 0; n < mainBlocks.length; n++) {
						mainBlocks[n] = new Block();
					}
				}
			} else if ((2 == depth) && (8 == state)) {
				if (8 == elementId) {
					Analytics.check(tailBlocks == null);
					tailBlocks = new Block[readBigEndian(value, offset, length)];
					for (n = 0; n < tailBlocks.length; n++) {
						tailBlocks[n] = new Block();
					}
				}
			} else if ((depth == 3) && (state == 5)) {
				//collection toc block
				switch (elementId) {
					case 10:
						n = readBigEndian(value, offset, length);
						// index is the number of block elements already closed in this table, so
						// the first block writes slot 0.
						groupBlocks[index].offset = n;
						break;
					case 11:
						n = readBigEndian(value, offset, length);
						groupBlocks[index].length = n;
						break;
					case 12:
						Analytics.check(groupBlocks[index].data == null);

						groupBlocks[index].data = new byte[length];
						System.arraycopy(value, offset, groupBlocks[index].data, 0, length);
						break;
				}
			} else if ((3 == depth) && (7 == state)) {
				//head toc block
				switch (elementId) {
					case 10:
						n = (readBigEndian(value, offset, length));
						headBlocks[index].offset = n;
						break;
					case 11:
						n = (readBigEndian(value, offset, length));
						headBlocks[index].length = n;
						break;
					case 12:
						headBlocks[index].data = new byte[length];
						System.arraycopy(value, offset, headBlocks[index].data, 0, length);
						break;
				}
			} else if ((3 == depth) && (11 == state)) {
				switch (elementId) {
					case 10:
						n = (readBigEndian(value, offset, length));
						mainBlocks[index].offset = n;
						break;
					case 11:
						n = (readBigEndian(value, offset, length));
						mainBlocks[index].length = n;
						break;
					case 12:
						mainBlocks[index].data = new byte[length];
						System.arraycopy(value, offset, mainBlocks[index].data, 0, length);
						break;
				}
			} else if ((3 == depth) && (9 == state)) {
				switch (elementId) {
					case 10:
						tailBlocks[index].offset = readBigEndian(value, offset, length);
						break;
					case 11:
						tailBlocks[index].length = readBigEndian(value, offset, length);
						break;
					case 12:
						tailBlocks[index].data = new byte[length];
						System.arraycopy(value, offset, tailBlocks[index].data, 0, length);
						break;
				}
			}

		}//onValue

		@Override
		public void appendBuffer(byte[] data, int offset, int length) {
			// Only data (state 2) and index (state 3) sections collect bytes; chunks in other
			// states are dropped. Each chunk reallocates and copies the whole buffer, so chunks of
			// 100 and 50 bytes give a 150-byte array with the second chunk at offset 100.
			switch (state) {
				case 2: /*data*/
				case 3: /*index*/
					int prevSize = buffer == null ? 0 : buffer.length;
					byte[] newBuf = new byte[prevSize + length];
					if (prevSize != 0) {
						System.arraycopy(buffer, 0, newBuf, 0, prevSize);
					}
					System.arraycopy(data, offset, newBuf, prevSize, length);
					buffer = newBuf;
					break;
			}
		}

		@Override
		public void exit(int elementId) {
			// depth is decremented first, so depth 1 here means a direct child of the root just
			// closed.
			depth--;

			switch (depth) {
				case 1:
					switch (state) {
						case 2: /*data*/
							Analytics.check(dataBlock == null);
							// The accumulated buffer is handed over and cleared, so the next data
							// or index section starts empty.
							dataBlock = buffer;
							buffer = null;
							break;

						case 3: /*index*/
							Analytics.check(indexBlock == null);
							indexBlock = buffer;
							buffer = null;
							break;
					}

					// Any closed depth-2 section, known or not, returns to the root state so that
					// later root values are read again.
					state = 1; //go to default state
					break;

				case 2:
					switch (state) {
						case 5:
							state = 4; //collection toc
							// Closing a block advances index to the next slot and returns to the
							// table state.
							index++;
							break;
						case 7:
							state = 6; //head toc
							index++;
							break;
						case 9:
							state = 8;
							index++;
							break;
						case 11:
							state = 10;
							index++;
							break;
					}//switch
					break;
				default:
					break;
			}//switch depth
		}//exit

		void parse(byte[] data) throws DictionaryException {
			// Resets depth, state and buffer before running. The stream is rejected if the parser
			// reports it invalid or if parsing ends in any state but 1, for example when element 0
			// never appeared and state stays 0.
			state = 0;
			depth = 0;
			buffer = null;

			TokenParser parser = new TokenParser();
			parser.setCallback(this);

			try {
				boolean invalid = parser.run(data);
				if (invalid) {
					throw new DictionaryException();
				}
				if (state != 1) {
					throw new DictionaryException();
				}
			} catch (WrappedException e) {
				//Unwrap the exception thrown from the callbacks and rethrow dictionary errors only
				try {
					// If unwrap throws DictionaryException it is rethrown to the caller; an
					// EngineException only reaches the check.
					e.unwrap();
				} catch (DictionaryException e2) {
					throw e2;
				} catch (EngineException e1) {
					Analytics.check(false);
				}
			}
			// Releases any bytes the handler still holds.
			buffer = null;
		}

	}

}//DictReader
