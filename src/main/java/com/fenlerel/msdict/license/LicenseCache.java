/*
 * Keeps a list of license entries keyed by a (short, short, short) triple and decides whether the
 * currently selected triple is backed by an entry that decodes correctly. setKeys stores a region
 * mask and a validity window, stamps the current day, then calls the subclass refresh. selectEntry
 * picks or creates the entry for a triple and resets it through the subclass when its day stamp
 * falls outside the window. verifyKey then checks the selected entry, then each packed triple in
 * slots, and sets dirty on the first match. The public methods synchronize on the instance, which
 * guards this shared state.
 */
package com.fenlerel.msdict.license;

import com.fenlerel.LongHolder;

import java.util.Vector;

/**
 * Cache of license entries, looked up by product id, variant and level.
 */
public abstract class LicenseCache {
    /**
     * One cached record; its three shorts form the lookup key and data holds the encoded payload
     * that Codec.decode reads.
     */
    static class Entry {
        // product id
        short region;
        // variant
        short sector;
        // level
        short level;
        // day stamp, in days
        int expiryDay;

        Codec.Data data = new Codec.Data();
    }

    // region mask, matched against the decoded region of an entry
    short region;
    // number of days an entry's day stamp stays valid
    short sector;
    // day stamp in days
    int dayStamp;

    // cached entries
    Vector<Entry> entries;
    // packed product id, variant and level of further entries to check
    short[] slots;
    /**
     * Number of leading elements of slots that verifyKey reads; selectEntry resets it to zero
     * along with a fresh 17-element array.
     */
    int slotCount;

    // keys of the selected entry
    short productId;
    short variant;
    short level;
    // day stamp of the selected entry
    int expiryDay;
    // true once verifyKey found a matching entry
    boolean dirty;

    /**
     * Called by setKeys while it holds the lock, after region, sector and dayStamp are set.
     */
    abstract void refresh();

    /**
     * The arguments go into the region mask and the validity window, not into the selection fields
     * that selectEntry and verifyKey use.
     */
    public void setKeys(short productId, short variant) {
        synchronized (this) {
            region = productId;
            sector = variant;
            dayStamp = currentDay();
            refresh();
        }
    }

    public synchronized void selectEntry(short productId, short variant,
            short level) {
        this.productId = productId;
        this.variant = variant;
        this.level = level;
        dirty = false;

        int i = findEntry(productId, variant, level);
        boolean erase = i < 0;
        if (i < 0)
            i = addEntry(productId, variant, level);
        Entry e = entries.elementAt(i);
        encodeKey();
        // Example: with sector 30 and dayStamp 1000, an entry stamped 960 is reset because 960 +
        // 30 < 1000, and an entry stamped 1001 is reset because its stamp is later than today.
        if (dayStamp < e.expiryDay || e.expiryDay + sector < dayStamp) {
            // The stamp is overwritten before resetEntry runs, so the subclass sees the entry with
            // stamp 1.
            e.expiryDay = 1;
            resetEntry();
        }
        // A newly added entry is also reset through the subclass, even when its fresh stamp passed
        // the window check.
        if (erase)
            resetEntry();
        // Copied after any reset so the selection reflects the updated stamp.
        expiryDay = e.expiryDay;

        slots = new short[17];
        slotCount = 0;
    }

    abstract boolean checkFlags(int flags);

    /**
     * Linear scan returning the first index whose three keys equal the arguments, or -1 when none
     * match or the list was never created; null elements are skipped.
     */
    int findEntry(short productId, short variant, short level) {
        if (entries == null)
            return -1;

        int sz = entries.size();
        for (int i = 0; i < sz; ++i) {
            if (entries.elementAt(i) == null)
                continue;

            Entry ee = entries.elementAt(i);
            if (ee.region == productId && ee.sector == variant
                    && ee.level == level) {
                return i;
            }
        }

        return -1;
    }

    abstract void resetEntry();

    /** Returns insertion position. */
    int addEntry(short productId, short variant, short level) {
        // Stamps the new entry with today's day and appends it, creating the vector (capacity 3,
        // growing by 3) on first use; the returned index is therefore the last position.
        Entry e = new Entry();
        e.region = productId;
        e.sector = variant;
        e.level = level;
        e.expiryDay = currentDay();

        if (entries == null)
            entries = new Vector<Entry>(3, 3);
        entries.addElement(e);

        return entries.size() - 1;
    }

    public abstract String encodeKey();

    /**
     * A match needs a successful decode, equal product id and variant, a decoded level at least
     * the requested one, a nonzero overlap between the region mask and the decoded region, and
     * checkFlags accepting the decoded flags. When nothing matches, dirty is left as it was;
     * selectEntry is what clears it.
     */
    public synchronized void verifyKey() {
        LongHolder pid = new LongHolder();
        LongHolder variant = new LongHolder();
        LongHolder level = new LongHolder();
        LongHolder region = new LongHolder();
        LongHolder flags = new LongHolder();

        int i = findEntry(productId, this.variant, this.level);
        if (i != -1 && Codec.decode(entries.elementAt(i).data, pid, variant,
                level, region, flags)
                && productId == pid.value && this.variant == variant.value
                && this.level <= level.value
                && (this.region & region.value) != 0L
                && checkFlags((int) flags.value)) {
            dirty = true;
            return;
        }
        // Try the same check for the entries kept in the slots
        for (i = 0; i < slotCount; ++i) {
            short ix = slots[i];
            // Slot packing: low 8 bits product id, bits 8 to 11 level, top 4 bits variant; e.g.
            // 0x2305 gives product 5, level 3, variant 2. The shift is arithmetic, so a slot with
            // its top bit set yields a negative variant.
            short slotProductId = (short) (ix & 0xFF);
            short slotVariant = (short) (ix >> 12);
            short slotLevel = (short) ((ix >> 8) & 0xF);

            int j = findEntry(slotProductId, slotVariant, slotLevel);
            if (j == -1)
                continue;
            boolean ok = Codec.decode(entries.elementAt(j).data, pid, variant,
                    level, region, flags)
                    && slotProductId == pid.value
                    && slotVariant == variant.value
                    && slotLevel <= level.value
                    && (this.region & region.value) != 0L
                    && checkFlags((int) flags.value);
            if (ok) {
                dirty = true;
                return;
            }
        }
    }

    public boolean isVerified() {
        synchronized (this) {
            return dirty;
        }
    }

    /**
     * Returns the payload of the entry for the selected keys, or null when no entry exists for
     * them.
     */
    public Codec.Data getEntryData() {
        synchronized (this) {
            int i = findEntry(productId, variant, level);
            if (i < 0)
                return null;
            return entries.elementAt(i).data;
        }
    }

    int currentDay() {
        // Whole days since the Unix epoch in UTC, dividing by the 86,400,000 milliseconds in a
        // day.
        return (int) (System.currentTimeMillis() / 86400000L);
    }
}
