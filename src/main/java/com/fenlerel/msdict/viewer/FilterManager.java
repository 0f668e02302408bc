package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;

/**
 * Which articles may be offered on their own (word of the day): with a whitelist stored only the
 * names on it pass, otherwise every name passes except those on the blacklist.
 */
public class FilterManager {
	private static final String KEY_WHITELIST = "article_filter_whitelist";
	private static final String KEY_BLACKLIST = "article_filter_blacklist";

	private static FilterManager instance;

	private final SharedPreferences prefs;

	private FilterManager(Context context) {
		// Keeps the application context, so the shared instance holds no activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static FilterManager getInstance(Context context) {
		// Created on first use; later calls ignore their context.
		if (instance == null) {
			instance = new FilterManager(context);
		}
		return instance;
	}

	public static FilterManager getBlacklist(Context context) {
		// Returns the same instance as getInstance; both lists live in that one object.
		return getInstance(context);
	}

	public boolean isWhitelistMode() {
		return !getSet(KEY_WHITELIST).isEmpty();
	}

	public boolean isAllowed(String name) {
		// Names are trimmed before lookup, so stored names must be trimmed too; name must not be
		// null.
		return getSet(KEY_WHITELIST).contains(name.trim());
	}

	public boolean isBlocked(String name) {
		return getSet(KEY_BLACKLIST).contains(name.trim());
	}

	private Set<String> getSet(String key) {
		// A missing set reads as empty, which also turns whitelist mode off.
		return prefs.getStringSet(key, Collections.<String>emptySet());
	}
}
