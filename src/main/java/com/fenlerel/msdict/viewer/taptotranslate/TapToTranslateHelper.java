package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;

/**
 * Tap-to-translate hooks of the ad screens.
 */
public class TapToTranslateHelper
{
	/**
	 * An interstitial covers the app while it shows; once it is closed the service is brought
	 * back in line with the settings.
	 */
	public static void onInterstitialClosed(Context context)
	{
		// update rather than start, so the service is also stopped when the settings no longer
		// call for it.
		TapToTranslateService.update(context);
	}
}
