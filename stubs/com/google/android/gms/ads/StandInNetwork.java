// Stand-in for the Google Mobile Ads SDK (not the real library): its switch and its plain ad.
package com.google.android.gms.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in ad network: every request is answered on the main looper with a plain ad, or with
 * a failure while {@link #failLoads} is set (only tests set it).
 */
public final class StandInNetwork {
	/** Set by tests: every load fails with {@link #ERROR_NO_FILL}. */
	public static volatile boolean failLoads = false;

	public static final int ERROR_NO_FILL = 3;

	private StandInNetwork() {
	}

	static void answer(Runnable result) {
		new Handler(Looper.getMainLooper()).post(result);
	}

	public static Drawable plainImage() {
		return new ColorDrawable(Color.rgb(0x9e, 0x9e, 0x9e));
	}
}
