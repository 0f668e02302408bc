package com.fenlerel.msdict.license;

import android.content.Context;
import android.util.Pair;

import com.fenlerel.LongHolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The licence store on the device's storage: a file that a licence store leaves in one of the
 * storage folders, holding the serial it was made for and its licence records. The app only reads
 * it; it is available only while it holds a record that decodes.
 * <p>
 * File layout: the serial (UTF), the number of entries (int), then per entry product id, variant
 * and level (short each), its day stamp (int) and its record (short length and bytes, see
 * {@link Codec}).
 */
public class LicenseStore extends LicenseCache {

    private static final String STORE_FILE = ".msLicenseStore";

    // bit of a record's flags that keeps it in force
    private static final int FLAG_ACTIVE = 0x1;

    private final Context context;
    private String serial;

    public LicenseStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the serial of the store found on the device (null when there is none) and its file.
     */
    public static Pair<String, File> loadStored(Context context) {
        // Only the primary shared storage is searched.
        for (String dir : StorageDirs.getDirs(context, false)) {
            File file = new File(dir, STORE_FILE);
            if (file.exists()) {
                try {
                    DataInputStream dis = new DataInputStream(new FileInputStream(file));
                    try {
                        // The first folder whose file yields a serial wins.
                        return new Pair<String, File>(dis.readUTF(), file);
                    } finally {
                        dis.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return new Pair<String, File>(null, null);
    }

    /** True when the store holds a record that decodes (see {@link Codec}). */
    public boolean isAvailable() {
        synchronized (this) {
            if (serial != null && entries != null) {
                for (Entry e : entries) {
                    // The holders are thrown away; only whether the record decodes counts.
                    if (Codec.decode(e.data, new LongHolder(), new LongHolder(), new LongHolder(),
                            new LongHolder(), new LongHolder())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public String getSerial() {
        synchronized (this) {
            return serial;
        }
    }

    public void close() {
        synchronized (this) {
            serial = null;
            entries = null;
        }
    }

    @Override
    void refresh() {
        // Cleared first, so a failed read leaves no serial and no entries.
        serial = null;
        entries = null;
        File file = loadStored(context).second;
        if (file == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            try {
                String storeSerial = dis.readUTF();
                int count = dis.readInt();
                // The count comes from the file and sizes the vector in advance.
                Vector<Entry> list = new Vector<Entry>(count);
                for (int i = 0; i < count; ++i) {
                    Entry e = new Entry();
                    e.region = dis.readShort();
                    e.sector = dis.readShort();
                    e.level = dis.readShort();
                    e.expiryDay = dis.readInt();
                    // The record length is read unsigned, 0 to 65535 bytes.
                    e.data.bytes = new byte[dis.readShort() & 0xFFFF];
                    dis.readFully(e.data.bytes);
                    list.addElement(e);
                }
                // Serial and entries are set together only after every entry has been read, so a
                // cut-off file leaves neither.
                serial = storeSerial;
                entries = list;
            } finally {
                dis.close();
            }
        } catch (IOException e) {
            serial = null;
            entries = null;
        }
    }

    @Override
    boolean checkFlags(int flags) {
        // Only the lowest bit matters; other flag bits are ignored.
        return (flags & FLAG_ACTIVE) != 0;
    }

    @Override
    void resetEntry() {
        // The entry for the current product id, variant and level; nothing happens when there is
        // none.
        int i = findEntry(productId, variant, level);
        if (i >= 0) {
            // The entry stays in the list with an empty record, which no longer decodes.
            entries.elementAt(i).data = new Codec.Data();
        }
    }

    @Override
    public String encodeKey() {
        int i = findEntry(productId, variant, level);
        // Null when there is no matching entry.
        return i < 0 ? null : Codec.encode(entries.elementAt(i).data);
    }
}
