/*
 * Steps through size items in natural order or in a random order fixed at construction, and keeps
 * flag bits per step. next() and previous() move position and return the item index, which is
 * order[position] when shuffled and position otherwise.
 */
package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.util.Analytics;

import java.util.Random;

public class MarkedCursor {
	/**
	 * position is a step index in 0..size-1, and flags are indexed by this step rather than by the
	 * item index that current() returns.
	 */
	int size = 0, position;

	// per-position bits: 1 = primary, 2 = secondary, 4 = visited
	byte[] flags;

	int[] order;

	boolean shuffled;

	// builds a random permutation of 0..size-1 (inside-out shuffle)
	private void initOrder() {
		order = new int[size];
		Random r = new Random();
		order[0] = 0;
		// Each pass puts i at a random slot j in 0..i and moves the old occupant to slot i; e.g.
		// size 3 with j=0 then j=1 gives [1,2,0].
		for (int i = 1; i < size; i++) {
			int j = r.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
	}

	public MarkedCursor(final int size, final boolean shuffled) {
		this.size = size;
		this.shuffled = shuffled;
		position = 0;

		flags = new byte[size];
		if (shuffled) {
			initOrder();
		}
	}

	public void setVisited(final boolean visited) {
		if (visited) {
			flags[position] |= 4;
		} else {
			flags[position] &= ~4;
		}
	}

	public void setOrientation(final boolean primary) {
		// Sets one bit and clears the other, so a step is never both primary and secondary; the
		// visited bit is left untouched.
		flags[position] |= primary ? 1 : 2;
		flags[position] &= ~(primary ? 2 : 1);
	}

	public boolean hasPrevious() {
		return position > 0;
	}

	public boolean hasNext() {
		return position < size - 1;
	}

	public int current() {
		return shuffled ? order[position] : position;
	}

	public int previous() {
		Analytics.assertTrue(hasPrevious());
		return (shuffled ? order[--position] : --position);
	}

	public int next() {
		Analytics.assertTrue(hasNext());
		return (shuffled ? order[++position] : ++position);
	}

	public boolean isPrimary() {
		return (flags[position] & 1) != 0;
	}

	public boolean isSecondary() {
		return (flags[position] & 2) != 0;
	}

	public boolean isVisited() {
		return (flags[position] & 4) != 0;
	}

	public int getSize() {
		return size;
	}

	public int countPrimary() {
		int count = 0;
		for (int i = 0; i < size; ++i) {
			if ((flags[i] & 1) != 0) {
				++count;
			}
		}
		return count;
	}

	public int countSecondary() {
		int count = 0;
		for (int i = 0; i < size; ++i) {
			if ((flags[i] & 2) != 0) {
				++count;
			}
		}
		return count;
	}
}
