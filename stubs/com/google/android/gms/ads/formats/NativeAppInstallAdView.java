// Stand-in for the Google Mobile Ads SDK (not the real library): the view of an app-install ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
	public NativeAppInstallAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored here; the SDK keeps the view.
	 */
	public void setIconView(View view) {
	}

	public void setPriceView(View view) {
	}

	public void setStarRatingView(View view) {
	}
}
