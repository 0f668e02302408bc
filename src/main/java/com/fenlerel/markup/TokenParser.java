package com.fenlerel.markup;

/**
 * Reads a tagged token stream. Each item starts with a tag byte:
 * <ul>
 * <li>0xFF closes the open container;</li>
 * <li>0xFE is raw data: u16 length, then the bytes (ParseCallback.appendBuffer);</li>
 * <li>any other tag is looked up with ParseCallback.getToken: a container (kind 0) opens and
 * holds items until its 0xFF; a value (kind 1) is a u16 length and the bytes.</li>
 * </ul>
 * Lengths are unsigned big-endian.
 */
public class TokenParser {
	public static final int END = 0xFF;
	public static final int DATA = 0xFE;

	/** A tag's meaning: its element id and kind (0 container, 1 value). */
	public static class Token {
		public final int id;
		public final int kind;

		public Token(int id, int kind) {
			this.id = id;
			this.kind = kind;
		}
	}

	private ParseCallback callback;

	public void setCallback(ParseCallback callback) {
		this.callback = callback;
	}

	/**
	 * Feeds the whole stream to the callback. Returns true when the stream is invalid: an unknown
	 * tag, a length past the end, or containers left open or closed too often.
	 */
	public boolean run(byte[] data) {
		int[] open = new int[64];
		int depth = 0;
		int pos = 0;
		while (pos < data.length) {
			int tag = data[pos++] & 0xFF;
			if (tag == END) {
				if (depth == 0)
					return true;
				callback.exit(open[--depth]);
				continue;
			}
			Token token = tag == DATA ? null : callback.getToken(tag);
			if (tag != DATA && token == null)
				return true;
			if (tag == DATA || token.kind == 1) {
				if (pos + 2 > data.length)
					return true;
				int length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + length > data.length)
					return true;
				byte[] value = new byte[length];
				System.arraycopy(data, pos, value, 0, length);
				pos += length;
				if (tag == DATA)
					callback.appendBuffer(value, 0, length);
				else
					callback.onValue(token.id, value, 0, length);
			} else {
				if (depth == open.length)
					return true;
				open[depth++] = token.id;
				callback.enter(token.id);
			}
		}
		return depth != 0;
	}
}
