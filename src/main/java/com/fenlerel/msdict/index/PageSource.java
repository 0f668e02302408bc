package com.fenlerel.msdict.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * A dictionary file of numbered blocks, read from local storage. The file starts with u16 block
 * count N and N entries of (u32 file offset, u16 size, u32 CRC-32 of the block's bytes), all
 * big-endian; a block is at most 65535 bytes. load reads a block into memory and checks it
 * against its CRC.
 */
public class PageSource {
	private RandomAccessFile file;
	private final long[] offsets;
	private final int[] sizes;
	private final long[] checksums;
	private final HashMap<Integer, byte[]> loaded = new HashMap<Integer, byte[]>();

	public PageSource(File path) throws IOException, CorruptDataException {
		file = new RandomAccessFile(path, "r");
		try {
			int count = file.readUnsignedShort();
			if (count * 10L + 2 > file.length())
				throw new CorruptDataException("block table past the end");
			offsets = new long[count];
			sizes = new int[count];
			checksums = new long[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = file.readInt() & 0xFFFFFFFFL;
				sizes[i] = file.readUnsignedShort();
				checksums[i] = file.readInt() & 0xFFFFFFFFL;
				if (offsets[i] + sizes[i] > file.length())
					throw new CorruptDataException("block " + i + " past the end");
			}
		} catch (IOException | CorruptDataException | RuntimeException e) {
			file.close();
			throw e;
		}
	}

	public int getBlockCount() {
		return sizes.length;
	}

	public boolean hasBlock(int block) {
		return loaded.containsKey(block);
	}

	/** A local file is read at once, never in the background. */
	public boolean isAsync() {
		return false;
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isLocal() {
		return true;
	}

	/** Reads a block into memory; a block whose bytes fail their CRC is reported as corrupt. */
	public synchronized void load(int block) throws IOException, CorruptDataException {
		if (loaded.containsKey(block))
			return;
		if (block < 0 || block >= sizes.length)
			throw new CorruptDataException("no block " + block);
		byte[] data = new byte[sizes[block]];
		file.seek(offsets[block]);
		file.readFully(data);
		CRC32 crc = new CRC32();
		crc.update(data);
		if (crc.getValue() != checksums[block])
			throw new CorruptDataException("block " + block + " is damaged");
		loaded.put(block, data);
	}

	/** Loads the block and then runs done. */
	public void loadAsync(int block, Runnable done) throws IOException, CorruptDataException {
		load(block);
		if (done != null)
			done.run();
	}

	public int getSize(int block) {
		return block >= 0 && block < sizes.length ? sizes[block] : 0;
	}

	/**
	 * Copies the loaded block's bytes from offset into buffer, as many as fit. Returns the count,
	 * 0 at or past the block's end.
	 */
	public int read(int block, int offset, byte[] buffer) throws IOException {
		byte[] data = loaded.get(block);
		if (data == null)
			throw new IOException("block " + block + " is not loaded");
		int count = Math.max(0, Math.min(buffer.length, data.length - offset));
		if (count > 0)
			System.arraycopy(data, offset, buffer, 0, count);
		return count;
	}

	public synchronized void close() throws IOException {
		loaded.clear();
		if (file != null)
			file.close();
		file = null;
	}
}
