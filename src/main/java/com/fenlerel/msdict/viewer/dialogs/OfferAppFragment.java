/*
 * Builds a dialog naming another app by the package name given to newInstance. Install opens that
 * package's store details page through a market: URI, and Cancel closes the dialog. The package is
 * kept in the fragment arguments, so a recreated dialog still knows it.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Offers another app (by its package name): Install opens its store page.
 */
public class OfferAppFragment extends DialogFragment {

    public static final String TAG = "OfferAppFragment";

    private static final String ARG_APP = "app";

    public static OfferAppFragment newInstance(String app) {
        OfferAppFragment fragment = new OfferAppFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APP, app);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, app is null and both the message and the URI carry the text "null".
        final String app = getArguments() != null ? getArguments().getString(ARG_APP) : null;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.offer_app_title)
                .setMessage(getString(R.string.offer_app_message, app))
                .setPositiveButton(R.string.offer_app_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // When no app can open a market: URI, the ActivityNotFoundException is
                            // caught and the tap does nothing.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
