package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.util.Log;

/** Reports an error that no retry or cache reset could handle. */
public class ErrorReporter {
	public static void report(Context context, Throwable error) {
		// Only logs the error under the tag ErrorReporter; nothing is shown to the user.
		Log.e("ErrorReporter", "Unhandled engine error", error);
	}
}
