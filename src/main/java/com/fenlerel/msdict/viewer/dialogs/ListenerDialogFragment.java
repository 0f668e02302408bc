package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Tells the user that the dictionary data was found damaged and has been reset, and hands its
 * dismissal on to the listener set (MainActivity goes on to the cache index dialog).
 */
public class ListenerDialogFragment extends DialogFragment {

    /**
     * Kept only in this instance: a fragment the system recreates has none until
     * setDismissListener is called again.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Subclasses override this to show another message with the same dismissal handling.
     */
    protected int getMessage() {
        return R.string.message_dictionary_reset;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getMessage());
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told after the fragment's own dismissal handling has run.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
