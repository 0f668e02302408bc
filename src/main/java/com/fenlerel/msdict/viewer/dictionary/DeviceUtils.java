package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;

/** Limits on what this device's free use may select. */
public class DeviceUtils {
	private static DeviceUtils instance;

	public static DeviceUtils getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceUtils();
		}
		return instance;
	}

	/**
	 * True when the selected dictionary lies past the first selectedCount, the ones open to free
	 * use.
	 */
	public boolean isLimitReached(int selectedIndex, int selectedCount) {
		return selectedIndex >= selectedCount;
	}
}
