package com.fenlerel.msdict.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.Formatter;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Notices about network data: the size of the downloaded dictionary data, and that there is no
 * internet connection.
 */
public class NetworkNotices {

    /**
     * Tells the size of the dictionary data on the device, e.g. "Offline data: 12 MB"; nothing
     * when the activity is going away.
     */
    public static void showDbSize(Activity activity, Fragment detailFragment, long size) {
        if (activity.isFinishing())
            return;
        String text = activity.getString(R.string.notice_db_size, Formatter.formatShortFileSize(activity, size));
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showNoInternetDialog(Activity activity) {
        if (activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice_no_internet_title)
                .setMessage(R.string.notice_no_internet_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
