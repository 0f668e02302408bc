// Stand-in for the Google Mobile Ads SDK (not the real library): a full-screen ad that loads a plain ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * loadAd makes the ad ready (onAdLoaded) or fails while {@link StandInNetwork#failLoads} is set.
 * show reports the ad opened and, as the plain ad has nothing to look at, closed at once.
 */
public final class InterstitialAd {
	private final Context context;
	private AdListener adListener;
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setImmersiveMode(boolean immersive) {
	}

	public void loadAd(AdRequest request) {
		loaded = false;
		// The SDK throws IllegalStateException here when no unit ID is set; this stub reports no
		// fill.
		final boolean fail = StandInNetwork.failLoads || adUnitId == null;
		StandInNetwork.answer(new Runnable() {
			@Override
			public void run() {
				loaded = !fail;
				if (adListener == null)
					return;
				if (fail)
					adListener.onAdFailedToLoad(StandInNetwork.ERROR_NO_FILL);
				else
					adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		AdListener listener = adListener;
		if (listener != null) {
			listener.onAdOpened();
			listener.onAdClosed();
		}
	}
}
