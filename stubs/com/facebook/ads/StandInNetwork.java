// Stand-in for the Audience Network SDK (not the real library): its switch and its plain ad.
package com.facebook.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in ad network: every request is answered on the main looper with a plain ad, or with
 * {@link AdError#NO_FILL} while {@link #failLoads} is set (only tests set it).
 */
public final class StandInNetwork {
	/** Set by tests: every load fails. */
	public static volatile boolean failLoads = false;

	private StandInNetwork() {
	}

	static void answer(Runnable result) {
		new Handler(Looper.getMainLooper()).post(result);
	}

	static Drawable plainImage() {
		return new ColorDrawable(Color.rgb(0x90, 0xa4, 0xae));
	}
}
