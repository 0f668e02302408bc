package com.fenlerel.markup;

/**
 * Receives the tagged token stream of TokenParser.
 */
public interface ParseCallback {
	/** A container element opens. */
	void enter(int elementId);

	/** The container element opens last closes. */
	void exit(int elementId);

	/** A value element; the bytes are value[offset .. offset + length). */
	void onValue(int elementId, byte[] value, int offset, int length);

	/** A chunk of raw data inside the open container. */
	void appendBuffer(byte[] data, int offset, int length);

	/** What a tag stands for, or null for a tag the stream may not hold. */
	TokenParser.Token getToken(int tag);
}
