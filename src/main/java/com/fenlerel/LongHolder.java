package com.fenlerel;

/**
 * A long passed by reference: methods store their results in value.
 */
public class LongHolder {
	/**
	 * Holds the result after the call; the no-argument constructor leaves it 0.
	 */
	public long value;

	public LongHolder() {
	}

	public LongHolder(long value) {
		this.value = value;
	}
}
