package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

import java.io.IOException;

/**
 * Reads a binary record (e.g. a sound): at its block and offset a u32 length, then the bytes,
 * running on at the start of the next blocks when a block ends.
 */
public class RecordReader implements DictionaryReader.BlockReader {
	/**
	 * Blocks are looked up by number through the source; a record may start in one block and run
	 * into the blocks after it.
	 */
	private PageSource source;
	private int block;
	private int offset;
	/**
	 * -1 means the u32 length header has not been read yet.
	 */
	private int length = -1;
	private int left;

	public RecordReader(PageSource source, int block, int offset) {
		this.source = source;
		this.block = block;
		this.offset = offset;
	}

	private void ensure(int id) throws IOException, CorruptDataException {
		if (!source.hasBlock(id))
			source.load(id);
	}

	private void start() throws IOException, CorruptDataException, DictionaryException {
		// Runs only once; later calls keep the block and offset already reached.
		if (length >= 0)
			return;
		ensure(block);
		byte[] head = new byte[4];
		// The 4-byte header must lie wholly in the start block; only the record's bytes may run on
		// into the next block.
		if (source.read(block, offset, head) < 4)
			throw new DictionaryException("record past the block");
		// Big-endian: bytes 00 00 01 02 give 258.
		length = ((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8)
				| (head[3] & 0xFF);
		// A length with the top bit set turns negative as an int, so records of 2^31 bytes or more
		// are refused.
		if (length < 0)
			throw new DictionaryException("bad record length");
		left = length;
		offset += 4;
	}

	@Override
	public int size() throws IOException, NotLoadedException, CorruptDataException,
			DictionaryException {
		start();
		return length;
	}

	/**
	 * Copies the record's next bytes into buffer from offset on, as many as fit; returns the count,
	 * 0 at the record's end.
	 */
	@Override
	public int readInto(byte[] buffer, int bufferOffset) throws IOException, NotLoadedException,
			CorruptDataException, DictionaryException {
		start();
		// Room left in the buffer; when bufferOffset equals buffer.length this is 0 and nothing is
		// read.
		int count = buffer.length - bufferOffset;
		int total = 0;
		while (total < count && left > 0) {
			// At the end of a block, reading goes on at offset 0 of the next one.
			if (offset >= source.getSize(block)) {
				block++;
				offset = 0;
			}
			ensure(block);
			// Never asks for more than the buffer's room or the record's remaining bytes.
			byte[] chunk = new byte[Math.min(count - total, left)];
			int got = source.read(block, offset, chunk);
			if (got == 0)
				continue;
			System.arraycopy(chunk, 0, buffer, bufferOffset + total, got);
			offset += got;
			total += got;
			left -= got;
		}
		return total;
	}

	@Override
	public void close() throws IOException {
		// Drops the reference only; the page source itself is not closed here.
		source = null;
	}
}
