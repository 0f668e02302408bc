/*
 * Reads a paged dictionary whose block 0 is a header, parsed into a DictReader by open(), which
 * must run before nearly every other call. Collation blocks are turned lazily into KeyComparators,
 * and the style block into a StyleTable; all are cached until close(). A single IndexReader is
 * shared by all lookups and is re-initialised with a comparator and one block list (group, tail,
 * head or main) before each use. Searches scan the main or exact-match index, map entry numbers to
 * a block and offset, then decompress that block and parse its markup through a DocumentWriter
 * into a ContentNode.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.document.ContentNode;
import com.fenlerel.markup.MarkupParser;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.markup.StyleTable;
import com.fenlerel.markup.StyleTableReader;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.EngineException;
import com.fenlerel.msdict.style.DocumentWriter;
import com.fenlerel.msdict.style.TextStyle;
import com.fenlerel.msdict.style.WriterFactory;
import com.fenlerel.msdict.viewer.dictionary.EngineListener;
import com.fenlerel.util.Analytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Encapsulates all the knowledge about the lowest level of the dictionary
 * storage layer.
 *
 */

public class DictionaryReader {
	/**
	 * Byte reader over a stored record, as returned by readRecord; reading can fail with
	 * NotLoadedException while the record's blocks are absent.
	 */
	public interface BlockReader {
		int size() throws IOException, NotLoadedException, CorruptDataException, DictionaryException;
		
		int readInto(byte[] buffer, int offset) throws IOException, NotLoadedException, CorruptDataException, DictionaryException;
		
		void close() throws IOException;
	}
	
	/**
	 * Supplies a fresh Decompressor for each entry that readEntry unpacks.
	 */
	public interface BlockSource {
		Decompressor newDecoder();
	}
	
	/**
	 * Used only to obtain decoders in readEntry; kept across close().
	 */
	private BlockSource source;
	/** the dictionary header */
	private DictReader header = null;
	/** source of the dictionary blocks */
	private PageSource blocks = null;
	/** comparator of the main index keys */
	private KeyComparator index = null;
	/**
	 * Comparator of the exact-match (tail) index, loaded by findVariantRange. lookupOffset passes
	 * it as it stands, so it holds a value only once findVariantRange has run.
	 */
	private KeyComparator secondaryIndex = null;
	/**
	 * Null until readEntry or readVariants loads it; loadStyleTable always replaces it with a new
	 * table.
	 */
	private StyleTable styleTable = null;
	/** reads entries of the index streams */
	private IndexReader decoder = null;

	/**
	 * Nothing is read here; open must be called before the lookup methods.
	 */
	public DictionaryReader(BlockSource source) {
		this.source = source;
	}

	/**
	 * Translates an entry of the exact-match index into an entry number of
	 * the main index.
	 */
	public int lookupOffset(int idx) throws NotLoadedException, DictionaryException,
			CorruptDataException, IOException {
		// The entry number must lie below the total length of the tail blocks.
		Analytics.assertTrue(header != null);
		Analytics.assertTrue(idx < IndexReader.totalLength(header
				.getTailBlocks()));

		// The decoder is created on first use by whichever method needs it and is shared; each
		// user calls init again, so no earlier init carries over.
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}

		// prepare for retrieving the variant's index number
		decoder.init(secondaryIndex, header.getTailBlocks());
		LongHolder offset = new LongHolder(), len = new LongHolder();
		decoder.readEntryAt(idx, offset, len, null, null);

		// Packs the decoded pair with offset in the high 16 bits and len in the low 16, e.g.
		// offset 3 and len 5 give (3 << 16) + 5 = 196613, the main-index entry number.
		return ((int) offset.value << 16) + (int) len.value;
	}

	public boolean hasBlock(int i) {
		return blocks.hasBlock(i);
	}

	public int findIndex(LongHolder value) {
		return header.splitPacked(value);
	}

	/**
	 * Parses the element at the given offset into a node.
	 * 
	 * @param block the id of the compressed data block
	 * @param offset the offset of the entry within the block
	 */
	public ContentNode readEntry(int block, int offset, TextStyle initialStyle,
			WriterFactory styleProvider) throws DictionaryException, NotLoadedException,
			CorruptDataException, IOException {
		// The style table is built only once. Its block is ensured first because
		// loadStyleTable asserts that the block is already present.
		if (styleTable == null) {
			ensureBlock(header.getStyleBlock());
			loadStyleTable();
		}

		ensureBlock(block);

		// The whole compressed block is read; decompress starts at the entry's offset within it.
		byte[] data = new byte[blocks.getSize(block)];
		blocks.read(block, 0, data);
		// A new decoder per call keeps decoder state from passing between entries.
		byte[] decompressed = decompress(source.newDecoder(), data, offset);

		DocumentWriter writer = styleProvider
				.createWriter(styleTable, initialStyle);
		MarkupParser expander = new MarkupParser();
		expander.setHandler(writer);
		// A true result from parse means the parser wanted more input (as loadStyleTable uses it);
		// the entry was given whole, so this is reported as a DictionaryException.
		if (expander.parse(decompressed)) {
			throw new DictionaryException();
		}
		return writer.getDocument();
	}

	public ContentNode lookupDefault(TextStyle initialStyle)
			throws DictionaryException {
		// Renders the header's data block with an empty style table and a plain DocumentWriter; an
		// empty block yields null.
		if (header.getDataBlock().length == 0) {
			return null;
		}
		StyleTable table = new StyleTable();
		DocumentWriter writer = new DocumentWriter(
				table, initialStyle);
		MarkupParser expander = new MarkupParser();
		expander.setHandler(writer);
		if (expander.parse(header.getDataBlock())) {
			throw new DictionaryException();
		}
		return writer.getDocument();
	}

	public ContentNode lookupWithTable(TextStyle initialStyle, StyleTable table)
			throws DictionaryException {
		if (header.getIndexBlock().length == 0) {
			return null;
		}
		// With no table given, a default one styles only "a" elements, with color 0xFF, decoration
		// 1 and mask 0x2200.
		if (table == null) {
			table = new StyleTable();
			NodeProperties style = new NodeProperties();
			style.color = 0xFF;
			style.decoration = 1;
			style.mask = 0x2200;
			table.put("a", style);
		}
		DocumentWriter writer = new DocumentWriter(
				table, initialStyle);
		MarkupParser expander = new MarkupParser();
		expander.setHandler(writer);
		if (expander.parse(header.getIndexBlock())) {
			throw new DictionaryException();
		}
		return writer.getDocument();
	}

	public ContentNode readVariants(byte[] keyword,
			boolean replaceExactMatch, TextStyle initialStyle, WriterFactory styleProvider,
			EngineListener listener, LongHolder mapping) throws EngineException,
			IOException {
		Analytics.assertTrue(header != null);
		// make sure the style block is loaded
		ensureBlock(header.getStyleBlock());
		if (styleTable == null) {
			loadStyleTable();
		}

		LongHolder loose = new LongHolder();
		LongHolder looseCount = new LongHolder();

		// Non-exact scan of the main index: loose receives the first matching entry number and
		// looseCount the run length.
		decodeVariants(keyword, false, loose, looseCount);
		LongHolder contain = new LongHolder();
		LongHolder containCount = new LongHolder();

		findVariantRange(keyword, contain, containCount);
		// No hit in either index returns null without notifying the listener.
		if (0 == looseCount.value && 0 == containCount.value) {
			return null;
		}
		// collect all records and lay them out in a tree
		LongHolder block = new LongHolder(), offset = new LongHolder();

		// The listener hears both counts before any entry is read.
		listener.onVariantsFound(looseCount.value, containCount.value);

		
		// optimise the exact match
		if (replaceExactMatch) {
			if (1 == looseCount.value && 0 == containCount.value) {
				// one loose variant
				locate((int) loose.value, block, offset);
				mapping.value = loose.value;
				return readEntry((int) block.value, (int) offset.value,
						initialStyle, styleProvider);
			}
			// An exact-match entry number must first be translated into a main-index number by
			// lookupOffset before locate can use it.
			if (1 == containCount.value && 0 == looseCount.value) {
				// one exact match only
				loose.value = lookupOffset((int) contain.value);
				mapping.value = loose.value;
				locate((int) loose.value, block, offset);
				return readEntry((int) block.value, (int) offset.value,
						initialStyle, styleProvider);
			}
		}
		
		// list of links to all the variants
		DocumentWriter writer = styleProvider.createWriter(
				styleTable, initialStyle);
		// Otherwise a link list is built: element 0 tagged "x-variants", holding one writeVariant
		// item per hit.
		writer.openElement(0);

		String VARIANTS = "x-variants";
		writer.addAttribute(0, VARIANTS.getBytes(), 0, VARIANTS.length());

		// Applies the "body.x-variants" style that loadStyleTable adds after parsing the style
		// block.
		ContentNode.get(0).setProperties(styleTable.get("body.x-variants"));

		// loose variants
		for (long j = loose.value, jlimit = loose.value
				+ looseCount.value; j < jlimit; ++j) {
			writeVariant((int) j, initialStyle, writer);
		}

		// exact-match variants
		for (long j = contain.value, jlimit = contain.value
				+ containCount.value; j < jlimit; ++j) {
			// Each exact-match hit is translated into a main-index number, with loose reused as
			// scratch.
			loose.value = lookupOffset((int) j);
			writeVariant((int) loose.value, initialStyle, writer);
		}

		writer.closeElement(0);
		return writer.getDocument();
	}

	/**
	 * Reads entry idx of the group blocks: block receives the data block id and inblock the offset
	 * within it, as readEntry expects.
	 */
	public void locate(int idx, LongHolder block, LongHolder inblock)
			throws NotLoadedException, CorruptDataException, DictionaryException, IOException {
		Analytics.assertTrue(header != null);
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());
		decoder.readEntryAt(idx, block, inblock, null, null);
	}
	
	/**
	 * The header is the whole of block 0; with an async page source that lacks it, this fails with
	 * NotLoadedException and header stays null.
	 */
	public void open(PageSource pages)
			throws NotLoadedException, DictionaryException, CorruptDataException, IOException {
		blocks = pages;
		
		// read header
		ensureBlock(0);
		byte[] data = new byte[blocks.getSize(0)];
		blocks.read(0, 0, data);
		header = new DictReader(data);
	}

	/**
	 * Writes element 9 wrapping element 7, both tagged "x-variants"; element 7 gets attribute 1
	 * "?idx=N" in the dictionary charset (idx 42 gives "?idx=42") and the headword as text.
	 * decoder is used without a null check, so a method that creates it must have run first, as
	 * readVariants does.
	 */
	protected void writeVariant(int idx, TextStyle initialStyle,
			DocumentWriter writer) throws EngineException, IOException {
		
		writer.openElement(9);

		String VARIANT = "x-variants";
        byte[] varbytes = VARIANT.getBytes();
		writer.addAttribute(0, varbytes, 0, varbytes.length);

		writer.openElement(7);

		writer.addAttribute(0, varbytes, 0, varbytes.length);

		String href = "?idx=" + String.valueOf(idx);
		varbytes = href.getBytes(getCharset());

		writer.addAttribute(1, varbytes, 0, varbytes.length);

		// retrieve the variant body
		decoder.init(index, header.getGroupBlocks());
		String value = decoder.getString(idx, getCharset());
		writer.addText(value);

		writer.closeElement(7);
		writer.closeElement(9);
	}

	/**
	 * Hands entry i and job to IndexReader.loadAsync over the group blocks.
	 */
	public void prefetch(int i, Runnable job) throws DictionaryException, CorruptDataException, IOException {
		Analytics.assertTrue(header != null);
        if (decoder == null) {
            decoder = new IndexReader();
            decoder.setSource(blocks);
        }
        decoder.init(index, header.getGroupBlocks());
        decoder.loadAsync(i, job);
	}

	public void findVariantRange(byte[] keyword, LongHolder range, LongHolder count)
			throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		// Without tail blocks there is no exact-match index, so the range is empty.
		if (header.getTailBlocks() == null) {
			// no exact match index
			count.value = 0;
			range.value = 0;
			return;
		}
		
		// init the secondary (exact match) index, if not yet read
		if (secondaryIndex == null) {
			// The secondary comparator is loaded lazily from the block numbered
			// header.getSecondaryCollationBlock() and kept until close().
			int id = header.getSecondaryCollationBlock();
			ensureBlock(id);
			byte[] data = new byte[blocks.getSize(id)];
			blocks.read(id, 0, data);
			secondaryIndex = new KeyComparator(data);
		}
		
		// prepare for decoding the exact-match key stream
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(secondaryIndex, header.getTailBlocks());

		// Exact scan: range receives the first tail-index entry and count the number of matches.
		decoder.scan(keyword, true, range, count);
	}

	/**
	 * Reads entry index of the main blocks, decoded without a comparator, into a block id and
	 * blk_length.
	 */
	public void seekBlock(int index, LongHolder block, LongHolder blk_length) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		// prepare for decoding the main key stream
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(null, header.getMainBlocks());
		decoder.readEntryAt(index, block, blk_length, null, null);
	}
	
	public void decodeVariants(byte[] keyword, boolean exact,
			LongHolder block, LongHolder count) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		// The main comparator is built once from the collation block; matchesVariant and
		// getTableIndex load it the same way.
		if (index == null) {
			int id = header.getCollationBlock();
			ensureBlock(id);
			byte[] data = new byte[blocks.getSize(id)];
			blocks.read(id, 0, data);
			index = new KeyComparator(data);
		}

		// prepare for decoding the main key stream
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());

		decoder.scan(keyword, exact, block, count);
	}

	public boolean seekContents(LongHolder block, LongHolder offset) {
		return header.getContentsPosition(block, offset);
	}

	public boolean matchesVariant(byte[] keywordStart, boolean keywordIsFullWord,
			LongHolder offset) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		if (index == null) {
			int id = header.getCollationBlock();
			ensureBlock(id);
			byte[] data = new byte[blocks.getSize(id)];
			blocks.read(id, 0, data);
			index = new KeyComparator(data);
		}

		// prepare for decoding the main key stream
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());

		// The result and offset come from IndexReader.seekBlock over the group blocks.
		return decoder.seekBlock(keywordStart, keywordIsFullWord, offset);
	}

	/**
	 * Finds the record (e.g. a sound) filed under a key in the head index; its entry number, for
	 * readRecord, goes to idx. False when the dictionary has no records or none under the key.
	 */
	public boolean findRecord(byte[] keyword, LongHolder idx) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		if (header.getHeadBlocks() == null)
			return false;
		// Called only to load the main comparator and create decoder; its return value is ignored.
		getTableIndex();
		decoder.init(index, header.getHeadBlocks());
		LongHolder count = new LongHolder();
		decoder.scan(keyword, true, idx, count);
		return count.value > 0;
	}

	public boolean matchesAny(byte[] keyword, LongHolder offset) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		// A default-constructed comparator is used here instead of the dictionary's collation.
		KeyComparator comparator = new KeyComparator();

		// prepare for decoding the main key stream
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(comparator, header.getMainBlocks());

		return decoder.seekBlock(keyword, true, offset);
	}

	protected byte[] decompress(Decompressor expander, byte[] block,
			int offset) throws DictionaryException {
		// Block layout: byte 0 holds flags whose top three bits give bits, bytes 1 and 2 hold a
		// big-endian segment size, and the compressed data starts at byte 3. The entry offset must
		// fall in [4, length).
		Analytics.assertTrue(offset >= 4
				&& offset < block.length);
	    ByteArrayInputStream stream = new ByteArrayInputStream(block);

		int flags = stream.read();
		byte bits = (byte) (flags >> 5);

		Analytics.assertTrue(bits != -1);
		// E.g. bytes 0x01 and 0x20 give segsize (1 << 8) | 0x20 = 288.
		int segsize = (stream.read() & 0xFF) << 8
				| stream.read() & 0xFF;
		expander.init(block, 3,
				segsize, bits, block, offset);
		// compute the total size
		Vector<byte[]> segments = new Vector<byte[]>();
		int result;
		// Output is gathered in 256-byte segments until a read returns fewer than 256; e.g. reads
		// of 256, 256 and 100 give three segments and 2 * 256 + 100 = 612 bytes.
		do {
			byte[] segment = new byte[256];
			result = expander.read(segment);
			segments.addElement(segment);
		} while (result >= 256);
		// a negative count means nothing more was read
		if (result < 0) {
			result = 0;
		}
		int uncompressed = (segments.size() - 1) * 256
				+ result;
		// An entry that decompresses to nothing yields null.
		if (uncompressed == 0) {
			return null;
		}
		byte[] data = new byte[uncompressed];
		int dataOffset = 0;
		for (int i = 0; i < segments.size() - 1; ++i) {
			System.arraycopy(segments.elementAt(i), 0, data,
					dataOffset, 256);
			dataOffset += 256;
		}
		System.arraycopy(segments.elementAt(segments.size() - 1), 0, data,
				dataOffset, result);
		// Closing a ByteArrayInputStream has no effect, so the exception is ignored.
		try {
			stream.close();
		} catch (IOException err) {
		}
		return data;
	}

	/**
	 * Null until a method that loads the collation block has run.
	 */
	public KeyComparator getKeyComparator() {
		return index;
	}

	public String readHeadword(int idx) throws NotLoadedException, CorruptDataException,
			DictionaryException, IOException {
		Analytics.assertTrue(header != null);
		// prepare for retrieving the variant body
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());
		String value = decoder.getString(idx, getCharset());

		// remove the long prefix
		if (header.getExtraData() != null) {
			String prefixStr = new String(header.getExtraData(),
					getCharset());
			int pos = value.indexOf(prefixStr);
			if (0 <= pos) {
				value = value.substring(pos + prefixStr.length());
			}
		}

		return value;
	}

	/**
	 * Drops the header, caches and page source; the asserting methods then fail until open is
	 * called again.
	 */
	public void close() {
		header = null;
		decoder = null;
		index = null;
		secondaryIndex = null;
		styleTable = null;
		blocks = null;
	}

	public boolean seekSuggestions(LongHolder block, LongHolder offset) {
		return header.getSuggestionsPosition(block, offset);
	}

	/**
	 * Falls back to Windows-1252 when the header names no charset.
	 */
	public String getCharset() {
		String charset = header.getCharset();
		if (null == charset) {
			charset = WINDOWS1252; // fallback
		}
		return charset;
	}
	private static final String WINDOWS1252 = "Cp1252";

	public String readText(int idx)
			throws NotLoadedException, CorruptDataException, DictionaryException,
			IOException {
		Analytics.assertTrue(header != null);
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());
		// Returns the value part of group entry idx rather than its headword string.
		return decoder.getValue(idx, getCharset());
	}

	/**
	 * Entry idx of the head blocks, as found by findRecord, gives the block and offset where the
	 * RecordReader starts.
	 */
	public BlockReader readRecord(int idx)
			throws IOException, DictionaryException, NotLoadedException, CorruptDataException {
		Analytics.assertTrue(header != null);
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}

		decoder.init(index, header.getHeadBlocks());
		LongHolder block = new LongHolder(), inblock = new LongHolder();
		decoder.readEntryAt(idx, block, inblock, null, null);
	    RecordReader reader =
	    	new RecordReader(blocks, (int) block.value, (int) inblock.value);
	    return reader;
	}

	public boolean isBlockLoaded(int idx) {
		return blocks.hasBlock(idx);
	}
	
	protected void loadStyleTable() throws DictionaryException, IOException {
		styleTable = new StyleTable();
		// A style block number of 0 (the header's own block) means there are no styles; the table
		// is then left empty, without the variant styles added below.
		if (header.getStyleBlock() == 0) {
			return;
		}
		
		if (!blocks.hasBlock(header.getStyleBlock())) {
			// Callers must ensure the style block first, as readEntry and readVariants do.
			Analytics.assertTrue(false); // block must be already loaded
		}

		// The style block is fed to the parser in windows of 1000 bytes. A true result asks for
		// more, and the read offset advances by the count read; a short read ends the block.
		byte[] data = new byte[1000];
		int offset = 0;
		int read;
		MarkupParser expander = new MarkupParser();
		expander.setHandler(new StyleTableReader(styleTable));
		while (true) {
			read = blocks.read(header.getStyleBlock(), offset, data);
			// copyOf trims each window to the bytes actually read; a 2500-byte block is read as
			// 1000, 1000 and 500, and the short read ends the loop.
			if (!expander.parse(java.util.Arrays.copyOf(data, read)) || read < data.length) {
				break; // done 
			}
			offset += read;
		}
		
		// Styles for the variant list written by readVariants and writeVariant are added after the
		// parsed ones.
		NodeProperties style = new NodeProperties();
		// link style of the variants
		style.paddingLeft = 2;
		style.paddingRight = 2;
		style.decoration = 1;
		style.color = 0x365F91L;
		style.mask = 0x2250;
		styleTable.put("a.x-variants", style);

		// list item style of the variants
		style = new NodeProperties();
		style.marginLeft = 2;
		style.marginRight = 2;
		style.mask = NodeProperties.MARGIN;
		styleTable.put("li.x-variants", style);

		// body style around the variants
		style = new NodeProperties();
		style.marginLeft = 2;
		style.marginRight = 2;
		style.marginTop = 2;
		style.marginBottom = 2;
		style.mask = NodeProperties.MARGIN;
		styleTable.put("body.x-variants", style);
	}

	/**
	 * getFlags, getFormat and getVersion return the header's mode, sort flags and style flags
	 * respectively.
	 */
	public short getFlags() {
		return header.getMode();
	}

	public short getFormat() {
		return header.getSortFlags();
	}

	public short getVersion() {
		return header.getStyleFlags();
	}

	public boolean isCompressed() {
		return header.isCompressed();
	}

	/**
	 * A synchronous source loads a missing block on demand; an async one is never asked to load
	 * here, so the call fails with NotLoadedException until the block is present.
	 */
	public void ensureBlock(int ibin) throws NotLoadedException, CorruptDataException, DictionaryException, IOException {
		if (!blocks.hasBlock(ibin)) {
			if (!blocks.isAsync()) {
				blocks.load(ibin);
			}
			if (!blocks.hasBlock(ibin)) {
				throw new NotLoadedException();
			}
		}
	}

	/**
	 * getName, getDescription and getLanguage return the header's title, language and author
	 * respectively.
	 */
	public String getName() {
		return header.getTitle();
	}

	public String getDescription() {
		return header.getLanguage();
	}

	public String getLanguage() {
		return header.getAuthor();
	}

	/**
	 * Total number of entries across the group blocks of the main index.
	 */
	public int countEntries() {
		Analytics.assertTrue(header != null);
		return IndexReader.totalLength(header
				.getGroupBlocks());
	}

	public boolean isEntryLoaded(int idx) {
		Analytics.assertTrue(header != null);
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());
		// Checks whether the data for entry idx is present, without loading anything.
		return decoder.isEntryLoaded(idx);
	}

	/**
	 * Returns the text before the extra-data marker: "ab#cd" with marker "#" gives "ab". It
	 * returns null when the header has no marker, the text lacks it, or the marker is at position
	 * 0.
	 */
	public String readPrefix(int idx) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		if (header.getExtraData() == null) {
			return null;
		}
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		decoder.init(index, header.getGroupBlocks());
		String value = decoder.getString(idx, getCharset());
		String prefixStr = new String(header.getExtraData(),
				getCharset());
		int pos = value.indexOf(prefixStr);
		if (0 < pos) {
			return value.substring(0, pos);
		} else {
			return null;
		}
	}

	public String readSuffix(int idx) throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		// Decoded from the main blocks without a comparator, in the header charset.
		decoder.init(null, header.getMainBlocks());
		return decoder.getString(idx, getCharset());
	}

	/**
	 * Loads the main comparator and creates decoder as side effects, then returns the group block
	 * list; findRecord relies only on the side effects.
	 */
	public DictReader.Block[] getTableIndex() throws EngineException, IOException {
		Analytics.assertTrue(header != null);
		// make sure the index is loaded
		if (index == null) {
			int id = header.getCollationBlock();
			ensureBlock(id);
			byte[] data = new byte[blocks.getSize(id)];
			blocks.read(id, 0, data);
			index = new KeyComparator(data);
		}
		// prepare the index decoder
		if (decoder == null) {
			decoder = new IndexReader();
			decoder.setSource(blocks);
		}
		return header.getGroupBlocks();
	}

	/**
	 * Renders the header's index block with the default table that styles only "a" elements.
	 */
	public ContentNode lookupSimple(TextStyle initialStyle)
			throws DictionaryException {
		return lookupWithTable(initialStyle, null);
	}
}
