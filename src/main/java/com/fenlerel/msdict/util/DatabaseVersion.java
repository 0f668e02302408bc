package com.fenlerel.msdict.util;

import android.content.Context;
import android.preference.PreferenceManager;

/** The version of the installed dictionary data, as recorded when the data was installed. */
public class DatabaseVersion {
	private static final String KEY = "database_version";

	public static int get(Context context) {
		// 0 when nothing has been recorded yet.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 0);
	}

	public static void set(Context context, int version) {
		// apply writes to disk later, but a get right after already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, version).apply();
	}
}
