package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.buyscreen.BuyBottomSheet;

/**
 * The one-time buy screen shown from the app itself (BuyBottomSheet is the one shown from
 * notifications); it offers the same purchase.
 */
public class InAppDialogFragment extends BuyBottomSheet {
	/**
	 * The screen is shown and found under the one-time purchase type as its tag.
	 */
	public static final String TAG = BuyLog.ONE_TIME_TYPE;
}
