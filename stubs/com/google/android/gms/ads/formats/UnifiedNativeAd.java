// Stand-in for the Google Mobile Ads SDK (not the real library): a plain unified native ad.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd extends NativeAd {
	public String getAdvertiser() {
		return "Advertiser";
	}

	public String getPrice() {
		return "";
	}

	public Double getStarRating() {
		return null;
	}

	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}
}
