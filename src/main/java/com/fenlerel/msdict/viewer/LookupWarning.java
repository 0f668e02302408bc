package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Warns that a lookup needs either a network connection or the downloaded dictionary data.
 */
public class LookupWarning {

    public static void show(Context context, DialogInterface.OnClickListener listener) {
        // The listener runs when OK is tapped; show() needs a context that can show windows, such
        // as an activity.
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_lookup_warning)
                .setMessage(R.string.message_lookup_warning)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
