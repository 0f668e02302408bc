/*
 * Packs a title and three counts into the arguments so the result survives recreation, then shows
 * them in one formatted message. OK finishes the host activity, ending the test.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The end of a flashcard test: how many of the cards were answered yes and no. OK closes the test.
 */
public class ResultDialog extends DialogFragment {

    public static ResultDialog newInstance(String title, int size, int correct, int wrong) {
        ResultDialog dialog = new ResultDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("size", size);
        args.putInt("correct", correct);
        args.putInt("wrong", wrong);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title falls back to the generic result title.
        builder.setTitle(title != null ? title : getString(R.string.result_title));
        // Arguments go in the order correct, size, wrong, which result_score's placeholders must
        // follow; a 10-card test with 7 yes and 3 no passes 7, 10, 3.
        builder.setMessage(getString(R.string.result_score, args.getInt("correct"),
                args.getInt("size"), args.getInt("wrong")));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
