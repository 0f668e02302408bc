/*
 * Sends the user to the store URL from the settings, with a toast instead when there is no URL, no
 * network, or no app that can open it.
 */
package com.fenlerel.msdict.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.R;

/**
 * "Check for updates": opens the app's store page, where the store offers a newer version.
 */
public class UpdateChecker {

    public static void checkForUpdates(Activity activity) {
        String url = AppConfig.getStoreUrl(activity);
        // A missing URL gets the same no-internet toast as a missing connection.
        if (url == null || !DeviceInfo.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.notice_no_internet_text, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.notice_no_store, Toast.LENGTH_LONG).show();
        }
    }
}
