package com.fenlerel.msdict.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.R;

/**
 * Notices about network data: the size of the dictionary data to download, and that there is no
 * internet connection.
 */
public class NetworkNotices {

    /**
     * Tells the size of the dictionary data DownloadService found on the server, e.g. "Offline
     * data: 12 MB"; OK starts the download. Nothing when the activity is going away.
     */
    public static void showDbSize(Activity activity, Fragment detailFragment, long size) {
        // Showing a dialog for a finishing activity can fail on its dead window, so nothing is
        // shown.
        if (activity.isFinishing())
            return;
        String text = activity.getString(R.string.notice_db_size, Formatter.formatShortFileSize(activity, size));
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DownloadService is started explicitly, with the RESUME action.
                        activity.startService(new Intent("com.fenlerel.msdict.RESUME", null, activity, DownloadService.class));
                    }
                })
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
