/*
 * Shows an indeterminate progress dialog with the loading message. It keeps no state, so a
 * recreated instance builds the same dialog again.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/**
 * An indeterminate progress dialog shown while dictionaries load.
 */
public class LoadingDialogFragment extends DialogFragment {

    public static final String TAG = "LoadingDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so it shows motion without a percentage, and nothing here updates
        // progress.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.message_loading));
        return dialog;
    }
}
