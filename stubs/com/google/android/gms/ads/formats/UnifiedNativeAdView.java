// Stand-in for the Google Mobile Ads SDK (not the real library): the view of a unified native ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class UnifiedNativeAdView extends NativeAdView {
	public UnifiedNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored here; the SDK keeps it.
	 */
	public void setIconView(View view) {
	}

	public void setMediaView(MediaView view) {
		if (view != null)
			view.setBackground(com.google.android.gms.ads.StandInNetwork.plainImage());
	}

	public void setPriceView(View view) {
	}

	public void setStarRatingView(View view) {
	}

	public void setAdvertiserView(View view) {
	}
}
