package com.fenlerel.msdict.license;

import android.util.Base64;

import com.fenlerel.LongHolder;

/**
 * Licence records as a licence store keeps them. A record of the maker's licence store is
 * authenticated with the maker's key, which this project does not hold: {@link #decode} accepts no
 * record here. {@link #encode} gives the record's text form, which stands as the licence key of a
 * store purchase.
 */
public class Codec {

    /** Region mask of the licence store the app reads. */
    public static final short STORE_KEY = 0x0001;

    /** One record, as stored. */
    public static class Data {
        /**
         * Starts empty, so a fresh record has no bytes.
         */
        byte[] bytes = new byte[0];
    }

    public static String encode(Data data) {
        // URL-safe and unwrapped, so the key is one line that fits into a form field.
        return Base64.encodeToString(data.bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Without the maker's key no record can be authenticated, so none decodes. */
    public static boolean decode(Data data, LongHolder productId, LongHolder variant,
                                 LongHolder level, LongHolder region, LongHolder flags) {
        // The holders are never written.
        return false;
    }
}
