// Stand-in for the Google Mobile Ads SDK (not the real library): a plain content ad.
package com.google.android.gms.ads.formats;

public class NativeContentAd extends NativeAd {
	public CharSequence getAdvertiser() {
		return "Advertiser";
	}

	public Image getLogo() {
		return null;
	}

	public interface OnContentAdLoadedListener {
		void onContentAdLoaded(NativeContentAd ad);
	}
}
