package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Expands one entry of an article block. An entry is a u16 length and that many bytes; bits 0
 * stores them as they are, bits 1 deflates them (raw deflate) with the block's shared dictionary,
 * the segsize bytes from dictionaryOffset.
 */
public class Decompressor {
	private byte[] data;
	private int position;
	private int end;
	private Inflater inflater;

	public void init(byte[] dictionary, int dictionaryOffset, int segsize, byte bits, byte[] block,
			int offset) throws DictionaryException {
		if (offset + 2 > block.length || dictionaryOffset + segsize > dictionary.length)
			throw new DictionaryException("entry past the block");
		int length = ((block[offset] & 0xFF) << 8) | (block[offset + 1] & 0xFF);
		data = block;
		position = offset + 2;
		end = position + length;
		if (end > block.length)
			throw new DictionaryException("entry past the block");
		if (bits == 1) {
			inflater = new Inflater(true);
			inflater.setInput(block, position, length);
			if (segsize > 0)
				inflater.setDictionary(dictionary, dictionaryOffset, segsize);
		} else if (bits != 0) {
			throw new DictionaryException("unknown compression " + bits);
		}
	}

	/** Fills out with the next expanded bytes; returns the count, 0 at the end. */
	public int read(byte[] out) throws DictionaryException {
		if (inflater == null) {
			int count = Math.min(out.length, end - position);
			System.arraycopy(data, position, out, 0, count);
			position += count;
			return count;
		}
		try {
			int total = 0;
			while (total < out.length && !inflater.finished()) {
				int count = inflater.inflate(out, total, out.length - total);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DictionaryException("truncated entry");
				total += count;
			}
			return total;
		} catch (DataFormatException e) {
			throw new DictionaryException("bad entry: " + e.getMessage());
		}
	}
}
