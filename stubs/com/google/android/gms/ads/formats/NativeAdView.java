// Stand-in for the Google Mobile Ads SDK (not the real library): the frame that holds a native ad's views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Keeps the asset views the app registers; setNativeAd binds the ad (the plain ad needs nothing more). */
public class NativeAdView extends FrameLayout {
	private View headlineView;
	private View callToActionView;
	private View imageView;
	private NativeAd nativeAd;

	public NativeAdView(Context context) {
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeadlineView(View view) {
		headlineView = view;
	}

	public View getHeadlineView() {
		return headlineView;
	}

	public void setCallToActionView(View view) {
		callToActionView = view;
	}

	public View getCallToActionView() {
		return callToActionView;
	}

	public void setImageView(View view) {
		imageView = view;
	}

	public View getImageView() {
		return imageView;
	}

	/**
	 * Only stored here; the SDK also registers the asset views for clicks and impressions.
	 */
	public void setNativeAd(NativeAd ad) {
		nativeAd = ad;
	}

	public void destroy() {
		nativeAd = null;
		removeAllViews();
	}
}
