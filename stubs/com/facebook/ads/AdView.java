// Stand-in for the Audience Network SDK (not the real library): a banner showing a plain ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * loadAd shows a plain grey "Ad" strip of the asked height and reports onAdLoaded, or reports
 * onError while {@link StandInNetwork#failLoads} is set.
 */
public class AdView extends FrameLayout implements Ad {
	private final String placementId;
	private final AdSize adSize;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public void loadAd() {
		final boolean fail = StandInNetwork.failLoads || placementId == null;
		// Unlike the SDK, which requests an ad from its servers, this stub only posts an answer to
		// the main looper.
		StandInNetwork.answer(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null)
					return;
				if (fail) {
					adListener.onError(AdView.this, AdError.NO_FILL);
					return;
				}
				removeAllViews();
				TextView ad = new TextView(getContext());
				ad.setText("Ad");
				ad.setTextColor(Color.BLACK);
				ad.setGravity(Gravity.CENTER);
				ad.setBackground(StandInNetwork.plainImage());
				int height = (int) (adSize.heightDp * getResources().getDisplayMetrics().density);
				addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
				adListener.onAdLoaded(AdView.this);
			}
		});
	}

	@Override
	public void destroy() {
		destroyed = true;
		removeAllViews();
	}
}
