// Stand-in for the Audience Network SDK (not the real library): a full-screen ad that loads a plain ad.
package com.facebook.ads;

import android.content.Context;

/**
 * loadAd makes the ad ready (onAdLoaded) or fails while {@link StandInNetwork#failLoads} is set.
 * show reports the ad displayed and, as the plain ad has nothing to look at, dismissed at once.
 */
public class InterstitialAd implements Ad {
	private final String placementId;
	private InterstitialAdListener adListener;
	private boolean loaded;
	private boolean destroyed;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public void loadAd() {
		loaded = false;
		final boolean fail = StandInNetwork.failLoads || placementId == null;
		StandInNetwork.answer(new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;
				loaded = !fail;
				if (adListener == null)
					return;
				if (fail)
					adListener.onError(InterstitialAd.this, AdError.NO_FILL);
				else
					adListener.onAdLoaded(InterstitialAd.this);
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean show() {
		if (!loaded || destroyed)
			return false;
		loaded = false;
		InterstitialAdListener listener = adListener;
		if (listener != null) {
			// Nothing appears on screen here, unlike the SDK, which opens its own full-screen view
			// for the ad.
			listener.onInterstitialDisplayed(this);
			listener.onInterstitialDismissed(this);
		}
		return true;
	}

	@Override
	public void destroy() {
		destroyed = true;
		loaded = false;
	}
}
