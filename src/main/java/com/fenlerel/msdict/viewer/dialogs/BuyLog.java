package com.fenlerel.msdict.viewer.dialogs;

import android.util.Log;

/**
 * Logs where a buy screen was opened from, when a purchase starts from it and when it closes
 * without one.
 */
public class BuyLog {

	/** The one-time purchase type; also the tag of the one-time buy screen. */
	public static final String ONE_TIME_TYPE = "one-time";

	private static final String TAG = "BuyLog";

	/**
	 * Message is a fixed prefix plus the source, for example Buy_Start_menu when comesFrom is
	 * "menu".
	 */
	public static void logStart(String comesFrom) {
		Log.i(TAG, "Buy_Start_" + comesFrom);
	}

	public static void logEnd(String comesFrom) {
		Log.i(TAG, "Buy_End_" + comesFrom);
	}
}
