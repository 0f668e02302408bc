package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain message box with an OK button, such as the unsupported sound format notice.
 */
public class MessageDialog {

    /**
     * Shows message, under title when one is given.
     */
    public static void show(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Without a title the box shows the message alone.
        if (title != null) {
            builder.setTitle(title);
        }
        // A null listener: OK only closes the box.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
