package com.fenlerel.util;

import android.util.Log;

/**
 * Internal consistency checks. A failed check is logged with its stack and never stops the caller.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void check(boolean condition) {
		assertTrue(condition);
	}

	public static void assertTrue(boolean condition) {
		// A fresh Throwable puts the caller's stack in the log, and nothing is thrown.
		if (!condition)
			Log.w(TAG, "check failed", new Throwable());
	}
}
