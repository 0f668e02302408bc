/*
 * Builds a two-button alert: Rate now sends an ACTION_VIEW intent for the store address from
 * AppConfig, and the later button only closes the dialog.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.config.AppConfig;

/**
 * Asks the user to rate the app; Rate now opens the app's store page.
 */
public class RateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When no installed app can open the address, startActivity throws
                        // ActivityNotFoundException, which is caught so that the tap just closes
                        // the dialog.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getStoreUrl(getActivity()))));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }
}
