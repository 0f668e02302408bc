// Stand-in for the Google Mobile Ads SDK (not the real library): a banner showing a plain ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. loadAd shows a plain grey "Ad" strip and reports onAdLoaded, or reports
 * onAdFailedToLoad while {@link StandInNetwork#failLoads} is set.
 */
public class AdView extends FrameLayout {
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// A missing unit ID gives no fill here; the SDK throws IllegalStateException when the ad
		// size or unit ID is unset.
		final boolean fail = StandInNetwork.failLoads || adUnitId == null;
		StandInNetwork.answer(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null)
					return;
				if (fail) {
					adListener.onAdFailedToLoad(StandInNetwork.ERROR_NO_FILL);
					return;
				}
				removeAllViews();
				TextView ad = new TextView(getContext());
				ad.setText("Ad");
				ad.setTextColor(Color.BLACK);
				ad.setGravity(Gravity.CENTER);
				ad.setBackground(StandInNetwork.plainImage());
				float density = getResources().getDisplayMetrics().density;
				int height = (int) ((adSize != null ? adSize.heightDp : 50) * density);
				addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
				adListener.onAdLoaded();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
		removeAllViews();
	}
}
