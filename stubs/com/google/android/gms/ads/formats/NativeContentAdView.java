// Stand-in for the Google Mobile Ads SDK (not the real library): the view of a content ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
	private View logoView;
	private View advertiserView;

	public NativeContentAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLogoView(View view) {
		logoView = view;
	}

	public View getLogoView() {
		return logoView;
	}

	public void setAdvertiserView(View view) {
		advertiserView = view;
	}

	public View getAdvertiserView() {
		return advertiserView;
	}
}
