package com.fenlerel.msdict.license;

import android.util.Base64;

import com.fenlerel.LongHolder;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Licence records as a licence store keeps them: product id, variant, level, region mask and
 * flags, followed by a CRC-32 of these fields. {@link #decode} reads the fields of a record and
 * rejects a record of the wrong size or with a wrong checksum; {@link #encode} gives the record's
 * text form, which stands as the licence key of a store purchase.
 */
public class Codec {

    /** Region mask of the licence store the app reads. */
    public static final short STORE_KEY = 0x0001;

    // product id, variant, level (short each), region, flags, checksum (int each)
    private static final int RECORD_SIZE = 3 * 2 + 3 * 4;

    /** One record, as stored. */
    public static class Data {
        byte[] bytes = new byte[0];
    }

    public static String encode(Data data) {
        return Base64.encodeToString(data.bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static boolean decode(Data data, LongHolder productId, LongHolder variant,
                                 LongHolder level, LongHolder region, LongHolder flags) {
        if (data == null || data.bytes == null || data.bytes.length != RECORD_SIZE) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data.bytes);
        CRC32 crc = new CRC32();
        crc.update(data.bytes, 0, RECORD_SIZE - 4);
        short pid = buffer.getShort();
        short var = buffer.getShort();
        short lvl = buffer.getShort();
        int reg = buffer.getInt();
        int flg = buffer.getInt();
        if (buffer.getInt() != (int) crc.getValue()) {
            return false;
        }
        productId.value = pid;
        variant.value = var;
        level.value = lvl;
        region.value = reg;
        flags.value = flg;
        return true;
    }
}
