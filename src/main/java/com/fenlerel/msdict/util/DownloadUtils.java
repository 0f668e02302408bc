package com.fenlerel.msdict.util;

import android.content.Context;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Download checks for the popups.
 */
public class DownloadUtils {

    /**
     * True when the dictionary has a download for its offline data and that data is not here yet.
     */
    public static boolean canDownload(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        // A null or empty URL means there is nothing to download.
        return !TextUtils.isEmpty(dm.getDownloadUrl()) && !dm.isOfflineAvailable();
    }
}
