// Stand-in for the Google Mobile Ads SDK (not the real library): a plain app-install ad.
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd extends NativeAd {
	public CharSequence getPrice() {
		return "";
	}

	public Double getStarRating() {
		return null;
	}

	public interface OnAppInstallAdLoadedListener {
		void onAppInstallAdLoaded(NativeAppInstallAd ad);
	}
}
