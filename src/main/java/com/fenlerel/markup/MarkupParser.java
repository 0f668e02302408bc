package com.fenlerel.markup;

/**
 * Reads article markup, a byte stream of operations:
 * <ul>
 * <li>1, type: an element of that node type opens;</li>
 * <li>2, id, u16 length, bytes: an attribute of the open element;</li>
 * <li>3, u16 length, bytes: text;</li>
 * <li>4, type: the open element closes.</li>
 * </ul>
 * The document is one element. Input may come in pieces: parse keeps an unfinished operation for
 * the next call.
 */
public class MarkupParser {
	public static final int OPEN = 1;
	public static final int ATTRIBUTE = 2;
	public static final int TEXT = 3;
	public static final int CLOSE = 4;

	/** Receives the elements, attributes and texts of a document. */
	public interface Handler {
		void openElement(int type);

		void addAttribute(int id, byte[] data, int offset, int length);

		void addText(byte[] data, int offset, int length);

		void closeElement(int type);
	}

	private Handler handler;
	private byte[] pending = new byte[0];
	private int[] open = new int[32];
	private int depth;
	private boolean started;
	private boolean failed;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Feeds the next piece of the document. Returns false once the document is complete, true
	 * while it is not (more input is needed, or the markup is bad).
	 */
	public boolean parse(byte[] input) {
		if (failed)
			return true;
		if (started && depth == 0)
			return false;
		if (input == null)
			input = new byte[0];
		byte[] data = new byte[pending.length + input.length];
		System.arraycopy(pending, 0, data, 0, pending.length);
		System.arraycopy(input, 0, data, pending.length, input.length);

		int pos = 0;
		while (pos < data.length && !(started && depth == 0)) {
			int op = data[pos] & 0xFF;
			int used = step(op, data, pos);
			if (used < 0) {
				failed = true;
				return true;
			}
			if (used == 0)
				break;
			pos += used;
		}
		pending = new byte[data.length - pos];
		System.arraycopy(data, pos, pending, 0, pending.length);
		return !(started && depth == 0);
	}

	/** Handles one operation at pos; returns the bytes it took, 0 if it is not all here, -1 if bad. */
	private int step(int op, byte[] data, int pos) {
		int left = data.length - pos;
		switch (op) {
			case OPEN:
				if (left < 2)
					return 0;
				if (depth == open.length)
					return -1;
				open[depth++] = data[pos + 1] & 0xFF;
				started = true;
				handler.openElement(data[pos + 1] & 0xFF);
				return 2;
			case CLOSE:
				if (left < 2)
					return 0;
				if (depth == 0 || open[depth - 1] != (data[pos + 1] & 0xFF))
					return -1;
				depth--;
				handler.closeElement(data[pos + 1] & 0xFF);
				return 2;
			case ATTRIBUTE:
			case TEXT: {
				int head = op == ATTRIBUTE ? 4 : 3;
				if (left < head)
					return 0;
				int length = ((data[pos + head - 2] & 0xFF) << 8) | (data[pos + head - 1] & 0xFF);
				if (left < head + length)
					return 0;
				if (depth == 0)
					return -1;
				if (op == ATTRIBUTE)
					handler.addAttribute(data[pos + 1] & 0xFF, data, pos + head, length);
				else
					handler.addText(data, pos + head, length);
				return head + length;
			}
			default:
				return -1;
		}
	}
}
