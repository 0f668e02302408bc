package com.fenlerel.msdict.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The two stored product names DictionaryManager offers besides the current one: a custom one
 * (empty unless set) and the default one.
 */
public class DictionaryPreferences {
	private static final String KEY_CUSTOM = "custom_dictionary";
	private static final String KEY_DEFAULT = "default_dictionary";

	public static String getCustomDictionary(Context context) {
		// Null, not empty, when the key was never written.
		return prefs(context).getString(KEY_CUSTOM, null);
	}

	public static String getDefaultDictionary(Context context) {
		// Null when the key was never written.
		return prefs(context).getString(KEY_DEFAULT, null);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
