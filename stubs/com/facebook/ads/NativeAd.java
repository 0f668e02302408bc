// Stand-in for the Audience Network SDK (not the real library): a plain native ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * loadAd answers onAdLoaded with plain texts, or onError while {@link StandInNetwork#failLoads}
 * is set. registerViewForInteraction fills the icon views with a solid image.
 */
public class NativeAd implements Ad {
	private final String placementId;
	private NativeAdListener adListener;
	private View registeredView;
	private boolean destroyed;

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(NativeAdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public void loadAd() {
		final boolean fail = StandInNetwork.failLoads || placementId == null;
		StandInNetwork.answer(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null)
					return;
				if (fail)
					adListener.onError(NativeAd.this, AdError.NO_FILL);
				else
					adListener.onAdLoaded(NativeAd.this);
			}
		});
	}

	public String getAdCallToAction() {
		return "Open";
	}

	public String getAdvertiserName() {
		return "Advertiser";
	}

	public String getAdBodyText() {
		return "Sample ad";
	}

	public void registerViewForInteraction(View view, AdIconView icon, List<View> clickableViews) {
		registerViewForInteraction(view, null, icon, clickableViews);
	}

	/**
	 * This stub ignores clickableViews, unlike the SDK, which makes those views open the ad when
	 * tapped.
	 */
	public void registerViewForInteraction(View view, AdIconView media, AdIconView icon, List<View> clickableViews) {
		registeredView = view;
		if (media != null)
			media.setImageDrawable(StandInNetwork.plainImage());
		if (icon != null)
			icon.setImageDrawable(StandInNetwork.plainImage());
	}

	public void unregisterView() {
		registeredView = null;
	}

	@Override
	public void destroy() {
		destroyed = true;
		unregisterView();
	}
}
