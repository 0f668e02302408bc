package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.util.Analytics;

import java.io.IOException;

//
// Reads entries from a sorted index split into blocks. Only one block is
// held in the internal buffer at a time.
//
class IndexReader
{
    //-------------------------------------------------------------------------
    //
    // Internal data
    //
    //-------------------------------------------------------------------------
    private PageSource source;

    private KeyComparator comparator;
    private DictReader.Block[] blocks;

    private byte[] buffer;
    private int    bufferOffset;
    private int    bufferLength;

    //-------------------------------------------------------------------------
    //
    // Returns the total number of entries in all blocks.
    //
    //-------------------------------------------------------------------------
    protected static int totalLength(DictReader.Block[] blocks) 
    {
        int length = 0;
        for (int i = 0; i < blocks.length; ++i)
            length += blocks[i].length;
        return length;
    }

    //-------------------------------------------------------------------------
    //
    // Returns the offset of the block holding the entry at a global index and
    // stores the index of the entry within that block in relative.
    //
    //-------------------------------------------------------------------------
    protected static int findBlock(DictReader.Block[] blocks, int index, LongHolder relative)
    {
        int i;
        // Global indices are walked block by block. With block lengths 5 and 3, index 6 maps to
        // block 1 with relative index 1.
        for (i = 0; i < blocks.length; ++i) {
            if (index < blocks[i].length)
                break;
            index -= blocks[i].length;
        }

        if (i < blocks.length) {
            if (relative != null)
                relative.value = index;
            return blocks[i].offset;
        }

        else {
            // This should never happen, it means the caller asked for an entry
            // that does not exist.
            Analytics.assertTrue(false);
            // A negative offset tells the caller that the index is at or past totalLength.
            return -1;
        }
    }

    //-------------------------------------------------------------------------
    // Parses the length hint (if any). Returns offsets and lengths for the
    // key and the value of an entry. All output parameters are optional.
    //
    // If the entry starts with a zero byte, the second byte holds the key
    // length, the key follows and the value takes the rest of the entry.
    // Otherwise the whole entry is both the key and the value.
    //
    // source                    Buffer holding the entry.
    // sourceOffset/sourceLength Offset and length of the entry.
    // keyOffset/keyLength       Offset and length for the key.
    // valueOffset/valueLength   Offset and length for the value.
    //-------------------------------------------------------------------------
    protected static void parseEntry(
        byte[] source, int sourceOffset, int sourceLength,
        LongHolder keyOffset, LongHolder keyLength,
        LongHolder valueOffset, LongHolder valueLength)
    {
        int qKeyOffset, qKeyLength, qValueOffset, qValueLength;

        // Search for and skip the length hint (if any).
        if (sourceLength > 1 && 
            source[sourceOffset + 0] == 0) {
            // The hinted key length is a single unsigned byte, so a key can be 0 to 255 bytes. For
            // example, 00 03 'a' 'b' 'c' 'x' gives key "abc" and value "x".
            qKeyOffset   = sourceOffset + 2;
            qKeyLength   = source[sourceOffset + 1] & 0xFF;
            qValueOffset = qKeyOffset + qKeyLength;
            Analytics.assertTrue(
                sourceLength >= 2 + qKeyLength);
            // On a truncated entry, the key is clipped to the bytes that exist, and the value
            // becomes empty rather than reaching past the entry.
            if (sourceLength < 2 + qKeyLength) {
                qKeyLength   = sourceLength - 2;
                qValueOffset = qKeyOffset + qKeyLength;
            }
            qValueLength = sourceLength - 2 - qKeyLength;
        }
        else {
            // A one-byte entry of 0, or any entry that does not start with 0, is treated as plain
            // text used for both the key and the value.
            qKeyOffset   = sourceOffset;
            qKeyLength   = sourceLength;
            qValueOffset = sourceOffset;
            qValueLength = sourceLength;
        }
        if (keyOffset != null) keyOffset.value = qKeyOffset;
        if (keyLength != null) keyLength.value = qKeyLength;
    
        if (valueOffset != null) valueOffset.value = qValueOffset;
        if (valueLength != null) valueLength.value = qValueLength;
    }

    //-------------------------------------------------------------------------
    // Returns the offset of the block holding the entry at a global index.
    //-------------------------------------------------------------------------
    private int findBlockOffset(int index)
    {
        LongHolder relativeIndex = new LongHolder();
        int blockOffset = findBlock(blocks, index, relativeIndex);
        Analytics.assertTrue(blockOffset >= 0);
        return blockOffset;
    }

    //-------------------------------------------------------------------------
    protected void loadBlock(int offset)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException
    {
        // Loading is only started when the source is idle. If another load is running, or the load
        // does not complete synchronously, the caller gets NotLoadedException and must retry.
        if (!source.hasBlock(offset)) {
            if (!source.isBusy())
                source.load(offset);
            if (!source.hasBlock(offset))
                throw new NotLoadedException();
        }
    }

    //-------------------------------------------------------------------------
    //
    // Reads the header of an entry within a block, loading the block into
    // the internal buffer if needed.
    //
    // WARNING: This method must be robust against dirty or otherwise bad
    // data.
    //
    //-------------------------------------------------------------------------
    protected void readEntry(
        int blockOffset, int entryIndex,
        LongHolder keyOffset, LongHolder keyLength, LongHolder valueOffset, LongHolder valueLength)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException
    {
        // Resets the internal buffer if asked to load a new block
        if (blockOffset != bufferOffset) {
            loadBlock(blockOffset);
            if (buffer == null)
                buffer = new byte[0xffff];

            // Every block is read into the same 0xffff-byte array, so the block format limits a
            // block to 65535 bytes. All header offsets are 16-bit, so no larger offset can be
            // addressed.
            // The offset is invalid while the read runs and is recorded only after it finishes,
            // so a read that throws leaves no block taken as loaded.
            bufferOffset = 0xffff;
            bufferLength = source.read(blockOffset, 0, buffer);
            bufferOffset = blockOffset;
        }

        // Makes sure to fail gracefully in the event of bad data:
        if (bufferLength < 2)
            throw new DictionaryException();

        // The entry count appears before the first entry and takes up the first
        // two bytes of the page.
        final int entryCount = ((buffer[0] & 0xFF) << 8) |
                                (buffer[1] & 0xFF);

        // Makes sure to fail gracefully in the event of bad data:
        if (entryCount <= entryIndex || entryIndex < 0)
            throw new DictionaryException();

        // Makes sure to fail gracefully in the event of bad data:
        if (2 + entryCount * 6 > bufferLength)
            throw new DictionaryException();

        // The table of 6-byte entry headers begins at byte 2. Seek to the item
        // at index and read it.
        int headerIndex = 2 + entryIndex * 6;
        // This is always true here, because the earlier check guarantees 2 + entryCount * 6 <=
        // bufferLength.
        Analytics.assertTrue(headerIndex < bufferLength);
        if (keyOffset != null)
            keyOffset.value =
                ((buffer[headerIndex + 0] & 0xFF) << 8) |
                (buffer[headerIndex + 1] & 0xFF);

        if (keyLength != null)
            keyLength.value =
                ((buffer[headerIndex + 2] & 0xFF) << 8) |
                (buffer[headerIndex + 3] & 0xFF);

        // Locates the entry value.
        int dataOffset = 
            ((buffer[headerIndex + 4] & 0xFF) << 8) |
            (buffer[headerIndex + 5] & 0xFF);
        // Header data offsets are relative to the end of the header table. With 3 entries and a
        // stored offset of 10, the value starts at byte 2 + 18 + 10 = 30.
        dataOffset += entryCount * 6 + 2;
        Analytics.assertTrue(dataOffset <= bufferLength);
        if (dataOffset > bufferLength)
            throw new DictionaryException();
        if (valueOffset != null)
            valueOffset.value = dataOffset;

        // Finds the length of the entry data by using the offset of the next entry
        // or buffer size if entryIndex is the last item.
        if (entryIndex + 1 == entryCount) {
            if (valueLength != null)
                valueLength.value = bufferLength - dataOffset;
        }
        else {
            // The next header starts 6 bytes later, so bytes 10 and 11 hold the next entry's data
            // offset. The entryCount check keeps this read inside the table.
            int nextDataOffset = 
                ((buffer[headerIndex + 10] & 0xFF) << 8) |       
                (buffer[headerIndex + 11] & 0xFF);
            nextDataOffset += entryCount * 6 + 2;
            // Data offsets must not decrease from one entry to the next. A smaller next offset
            // would give a negative length, so it is rejected as bad data.
            if (nextDataOffset < dataOffset || nextDataOffset > bufferLength)
                throw new DictionaryException();
            if (valueLength != null)
                valueLength.value = nextDataOffset - dataOffset;
        }
    }

    //-------------------------------------------------------------------------
    //
    // Reads the header of the entry at a global index.
    //
    // WARNING: This method must be robust against dirty or otherwise bad
    // data.
    //
    //-------------------------------------------------------------------------
    protected void readEntryAt(
        int index,
        LongHolder keyOffset, LongHolder keyLength, LongHolder valueOffset, LongHolder valueLength)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException
    {
        LongHolder relativeIndex = new LongHolder();
        int blockOffset =
            findBlock(blocks, index, relativeIndex);
        Analytics.assertTrue(blockOffset >= 0);

        // At this point we have an index to the right block and an index to the
        // right entry within that block. Forward the call to readEntry.
        readEntry(
            blockOffset, (int)relativeIndex.value, keyOffset, keyLength,
            valueOffset, valueLength);
    }

    //-------------------------------------------------------------------------
    //
    // Starts loading the block of an entry in the background.
    //
    //-------------------------------------------------------------------------
    public void loadAsync(int index, Runnable under)
        throws DictionaryException, CorruptDataException, IOException
    {
        // Looks up the block holding the entry and, unless the source is
        // busy, starts loading it in the background.
        int blockOffset   = findBlockOffset(index);
        if (!source.isBusy())
            source.loadAsync(blockOffset, under);
    }

    //-------------------------------------------------------------------------
    // Gets the key of an entry as a string. Note that this will explicitly
    // parse out the length hint and return the key text.
    //
    // index ......................... Index of the record to read.
    // encoding ...................... Character encoding of the text.
    //-------------------------------------------------------------------------
    public String getString(int index, String encoding)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException 
    {
        LongHolder keyOffset = new LongHolder();
        LongHolder keyLength = new LongHolder();
        // The read passes its output through the value slots, so the whole entry bytes are parsed.
        // The key is then cut out of the entry's length hint.
        readEntryAt(
            index, null, null, keyOffset, keyLength);
        parseEntry(
            buffer,          (int)keyOffset.value,  (int)keyLength.value,
            keyOffset, keyLength,                  null,             null);

        // The key and value positions stay valid only until the next readEntry loads a different
        // block into the shared buffer.
        return new String(
            buffer, (int)keyOffset.value, (int)keyLength.value, encoding);
    }

    //-------------------------------------------------------------------------
    // This is a convenience method. It's the same as calling read and then
    // parseEntry and then create a string.
    //-------------------------------------------------------------------------
    public String getValue(int index, String encoding)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException
    {
        // Gets the net value.
        LongHolder valueOffset = new LongHolder();
        LongHolder valueLength = new LongHolder();
        readEntryAt(
            index, null, null, valueOffset, valueLength);
        // When an entry has no length hint, the value is the same bytes as the key.
        parseEntry(
            buffer,       (int)valueOffset.value,
            (int)valueLength.value, null, null,
            valueOffset, valueLength);

        // Decodes that value into a string.
        return new String(
            buffer, 
            (int)valueOffset.value, (int)valueLength.value,
            encoding);
    }

    //-------------------------------------------------------------------------
    // Returns true if the block holding the entry of interest is already
    // loaded.
    //-------------------------------------------------------------------------
    public boolean isEntryLoaded(int index)
    {
        // Looks the entry up in the index.
        int blockOffset   = findBlockOffset(index);
        return source.hasBlock(blockOffset);
    }

    //-------------------------------------------------------------------------
    //
    // Locates the first entry that matches the given key and stores its index
    // in indexStart, then scans forward one index at a time counting the
    // matching entries. The number of matching entries is stored in
    // matchCount; it is 0 if no match is found.
    //
    // WARNING: This assumes that the index data is clean and that the key
    // comparator is compatible with the index ordering.
    //
    //-------------------------------------------------------------------------
    protected void scan(
        byte[] key, boolean caseSensitive,
        LongHolder indexStart, LongHolder matchCount)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException
    {
        // Start by seeking to find a block that contains the key.
        if (!seekBlock(key, caseSensitive, indexStart)) {
            matchCount.value = 0;
            return;
        }

        // indexStart now points to the index where the match occurs. Now just
        // scan forward to see all matches.
        int maxIndex       = totalLength(blocks);
        LongHolder relativeIndex   = new LongHolder(),
                qKeyLength      = new LongHolder();
        int index = (int)indexStart.value;
        // A match may run past the end of a block. findBlock is called again on every step, so
        // readEntry can switch blocks partway through the scan.
        for (; index < maxIndex; ++index) {
            // Forwards to the right entry (and its block) and reads the key.
            int blockOffset = findBlock(blocks, index, relativeIndex);
            Analytics.assertTrue(blockOffset >= 0);
            readEntry(
                blockOffset, (int)relativeIndex.value, null, null, 
                relativeIndex, qKeyLength);
            parseEntry(
                buffer,      (int)relativeIndex.value, (int)qKeyLength.value, 
                relativeIndex, qKeyLength,     null,                   null);

            // Compares the key for matching and breaks out of the loop on fail.
            if (comparator.compare(
                    key,                0, key.length,
                    buffer,    (int)relativeIndex.value, (int)qKeyLength.value, 
                    caseSensitive) != 0)
                break;
        }
        // If every remaining entry matches, the loop ends at maxIndex and the count runs to the
        // end of the index.
        matchCount.value = index - indexStart.value;
    }

    //-------------------------------------------------------------------------
    //
    // Returns true if it was possible to find a block that contains a match
    // and false otherwise. In the later case, index is set to the position
    // where the key would be inserted if it were present.
    //
    // WARNING: This assumes that the index data is clean and that the key
    // comparator is compatible with the index ordering.
    //
    //-------------------------------------------------------------------------
    protected boolean seekBlock(
        byte[] key, boolean caseSensitive, LongHolder index)
        throws NotLoadedException, CorruptDataException, DictionaryException, IOException
    {
        // Walks the block table. The first block whose data is not less than
        // the key is the block that holds the entry, if it is present.
        index.value = 0;
        int blockOffset = -1,
            blockLength = 0;
        for (int i = 0; i < blocks.length; ++i) {

            // Compares the key with the block data.
            int match = comparator.compareKeys(key, blocks[i].data, caseSensitive);
            if (match > 0) {
                index.value += blocks[i].length;
                continue;
            }

            // If the key is smaller or matches then the entry we're looking for
            // is contained in the block represented by this offset and length.
            // Breaks out of the search loop.
            blockOffset = blocks[i].offset;
            blockLength = blocks[i].length;
                loadBlock(blockOffset);
            break;
        }

        // Not found. Returns index to where the entry would be if it were
        // present.
        if (blockOffset == -1)
            return false;

        // At this point we know which block to look in to find an occurrence
        // of the match. Do a binary search on the entry header table.
        int qKeyOffset = 0,
            qKeyLength = 0;
        LongHolder qKeyOffsetCursor = new LongHolder(),
                qKeyLengthCursor = new LongHolder();
            
        // We need at least one entry for this to work.
        Analytics.assertTrue(blockLength > 0);
        // This binary search finds the insertion point within the block, including when there is
        // no exact match.
        int lastBlockIndex  = blockLength - 1;
        int firstBlockIndex = 0;

        int match = -1;
        while (true) {
            int headerIndex = (lastBlockIndex + firstBlockIndex) / 2;

            // Reads the block header offset and length.
            readEntry(
                blockOffset, headerIndex, null, null, 
                qKeyOffsetCursor, qKeyLengthCursor);

            // Parses out the entry header to find the key and compare it
            // against the input expression.
            LongHolder qKeyOffsetCursorCopy = new LongHolder();
            parseEntry(
                buffer, 
                (int)qKeyOffsetCursor.value,    (int)qKeyLengthCursor.value,
                qKeyOffsetCursorCopy, qKeyLengthCursor,
                null,                           null);
            qKeyOffset = (int) qKeyOffsetCursorCopy.value;
            qKeyLength = (int) qKeyLengthCursor.value;

            // Compares the key to the entry from the block. For this to work, we
            // need to know that there were no errors in reading and parsing the
            // block *and* that the text is properly formatted.
            match = comparator.compare(
                        key,          0,         key.length, 
                        buffer, qKeyOffset, qKeyLength, 
                        caseSensitive);

            // Found, break
            if (match == 0) {
                // The search stops at any equal entry, not necessarily the first one. The backward
                // walk below moves to the first match.
                lastBlockIndex = headerIndex;
                break;
            }

            // Not found. If the range is down to one entry, we're done, the
            // input expression is not in the index (block offset is globally
            // correct as we looked it up in the block table). Otherwise search
            // the items that fall below or above this partition.
            if (firstBlockIndex == lastBlockIndex) {
                Analytics.assertTrue(headerIndex == firstBlockIndex);
                break;
            }
            else if (match > 0) {
                firstBlockIndex = headerIndex + 1;
                Analytics.assertTrue(lastBlockIndex >= firstBlockIndex);
            }
            else {
                // headerIndex stays in the upper range because the entry at headerIndex may itself
                // be the insertion point. Since the midpoint rounds down, the range still shrinks
                // on every pass.
                lastBlockIndex = headerIndex;
            }
        }

        // At this point we know it either found something, or could not
        // find anything but where the input expression should appear.
        index.value += lastBlockIndex;

        // Searches for the beginning of the match by going backward one entry
        // at a time and comparing.
        if (match == 0) {
            while (lastBlockIndex != 0) {
                --lastBlockIndex;
                readEntry(
                    blockOffset, lastBlockIndex, null, null,
                    qKeyOffsetCursor,  qKeyLengthCursor);

                // Parses out the entry header to find the key and compare it
                // against the search key.
                LongHolder qKeyOffsetCursorCopy = new LongHolder();
                parseEntry(
                    buffer,     
                    (int)qKeyOffsetCursor.value,    (int)qKeyLengthCursor.value,
                    qKeyOffsetCursorCopy, qKeyLengthCursor,
                    null,                           null);
                qKeyOffset = (int) qKeyOffsetCursorCopy.value;
                qKeyLength = (int) qKeyLengthCursor.value;

                // Compares the key to the entry. Only fails if for either
                // a search mismatch or malformed data.
                if (comparator.compare(
                        key,          0,          key.length, 
                        buffer, qKeyOffset, qKeyLength,
                        caseSensitive) != 0)
                    break;
                // index.value counts back to the first equal entry. The walk never leaves the
                // block, because an earlier block's last key is already known to be smaller.
                --index.value;
            }
        }

        // Located a block that contains the text or should contain the search
        // key if it were present.
        //
        if ((match == 0) || (!caseSensitive)) {
            return (match == 0);
        }
        else {
            // No exact match: searches again without case sensitivity so that
            // index points to where a case-insensitive match would be.
            seekBlock(key, false, index);
            return false;
        }
    }

    //-------------------------------------------------------------------------
    //
    // Sets the source of the blocks and forgets the current block table.
    //
    //-------------------------------------------------------------------------
    void setSource(PageSource source) 
    {
        this.source = source;
        blocks      = null;
        // 0xffff cannot be a real block offset, so the next readEntry is forced to reload the
        // buffer even if it asks for offset 0.
        bufferOffset = 0xffff;   // Invalid offset, forces reload
    }

    void init(KeyComparator comparator, DictReader.Block[] blocks)
    {
        this.comparator = comparator;
        this.blocks     = blocks;
    }
}
