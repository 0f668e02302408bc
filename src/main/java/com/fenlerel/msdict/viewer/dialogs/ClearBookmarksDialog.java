/*
 * Shows a confirmation whose OK button reports result code 1 to the target fragment through its
 * onActivityResult, with the target request code and no data; Cancel only closes the dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks before clearing the favourites folder; OK answers the target fragment with result code 1.
 */
public class ClearBookmarksDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_clear_bookmarks);
        builder.setMessage(R.string.clear_bookmarks_message);
        // A null listener makes Cancel dismiss without telling anyone.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no target fragment set, OK only closes the dialog and no result is sent.
                Fragment target = getTargetFragment();
                if (target != null)
                    target.onActivityResult(getTargetRequestCode(), 1, null);
            }
        });
        return builder.create();
    }
}
