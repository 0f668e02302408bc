/*
 * Offers ad removal in a dialog whose Go button starts the one-time purchase on the host activity.
 * isProVersion is static, so callers can check the version with only a Context and no dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

/**
 * The remove-ads offer (MainActivity.showRemoveAds), and the check whether this install is the
 * pro version, which shows no ads.
 */
public class ProVersionCheck extends DialogFragment {

    public static final String TAG = "ProVersionCheck";

    /**
     * The full (bought) or activated version is the pro version.
     */
    public static boolean isProVersion(Context context) {
        // Either flag is enough on its own: a bought full version and an activated one both count
        // as pro.
        return MSDictApp.isFullVersion(context) || MSDictApp.isActivated(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel passes a null listener, so it only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.card_remove_ads_title)
                .setMessage(R.string.remove_ads_message)
                .setPositiveButton(R.string.card_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a BillingActivity host can start the purchase; under any other
                        // activity, Go just closes the dialog.
                        if (getActivity() instanceof BillingActivity) {
                            ((BillingActivity) getActivity()).purchaseOneTime();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
