package com.fenlerel.msdict.index;

/**
 * Collates index keys. The table block holds 256 weights, one per byte value; bytes of equal
 * weight (a letter's two cases) are equal. Without a table, ASCII and Latin-1 capitals weigh as
 * their small letters. Index keys are sorted by weights, a shorter key before the longer keys it
 * begins.
 */
public class KeyComparator {
	private final int[] weights = new int[256];

	public KeyComparator() {
		for (int b = 0; b < 256; b++)
			weights[b] = fold(b);
	}

	public KeyComparator(byte[] table) throws CorruptDataException {
		if (table == null || table.length < 256)
			throw new CorruptDataException("short collation table");
		for (int b = 0; b < 256; b++)
			weights[b] = table[b] & 0xFF;
	}

	/** The default weight of a byte: capitals of Windows-1252 fold to their small letters. */
	public static int fold(int b) {
		if (b >= 'A' && b <= 'Z')
			return b - 'A' + 'a';
		if ((b >= 0xC0 && b <= 0xDE) && b != 0xD7)
			return b + 0x20;
		return b;
	}

	/**
	 * Compares key with an index key. With exact, 0 means equal weights; without, 0 means the
	 * index key begins with key. Otherwise the sign tells which sorts first.
	 */
	public int compare(byte[] key, int keyOffset, int keyLength, byte[] entry, int entryOffset,
			int entryLength, boolean exact) {
		int n = Math.min(keyLength, entryLength);
		for (int i = 0; i < n; i++) {
			int diff = weights[key[keyOffset + i] & 0xFF] - weights[entry[entryOffset + i] & 0xFF];
			if (diff != 0)
				return diff;
		}
		if (keyLength > entryLength)
			return 1;
		if (keyLength == entryLength || !exact)
			return 0;
		return -1;
	}

	public int compareKeys(byte[] key, byte[] entry, boolean exact) {
		return compare(key, 0, key.length, entry, 0, entry.length, exact);
	}

	/** True when text begins with prefix. */
	public boolean matches(byte[] text, byte[] prefix) {
		return compare(prefix, 0, prefix.length, text, 0, text.length, false) == 0;
	}
}
