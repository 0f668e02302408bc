// Stand-in for the Google Mobile Ads SDK (not the real library): native ad requests answered with a plain ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * loadAd answers with one plain native ad of a requested format (unified first, then app-install,
 * then content), or with onAdFailedToLoad while {@link StandInNetwork#failLoads} is set.
 */
public final class AdLoader {
	private final Builder builder;

	private AdLoader(Builder builder) {
		this.builder = builder;
	}

	public void loadAd(AdRequest request) {
		final boolean fail = StandInNetwork.failLoads || builder.adUnitId == null;
		StandInNetwork.answer(new Runnable() {
			@Override
			public void run() {
				// This stub picks the format by a fixed order of the listeners set, while the
				// SDK's format depends on the ad the server returns.
				if (fail) {
					if (builder.adListener != null)
						builder.adListener.onAdFailedToLoad(StandInNetwork.ERROR_NO_FILL);
				} else if (builder.unifiedListener != null) {
					builder.unifiedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
				} else if (builder.appInstallListener != null) {
					builder.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd());
				} else if (builder.contentListener != null) {
					builder.contentListener.onContentAdLoaded(new NativeContentAd());
				}
			}
		});
	}

	public static final class Builder {
		private final String adUnitId;
		private AdListener adListener;
		private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedListener;
		private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
		private NativeContentAd.OnContentAdLoadedListener contentListener;

		public Builder(Context context, String adUnitId) {
			this.adUnitId = adUnitId;
		}

		public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
			this.unifiedListener = listener;
			return this;
		}

		public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
			this.appInstallListener = listener;
			return this;
		}

		public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
			this.contentListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			this.adListener = listener;
			return this;
		}

		/**
		 * The options are ignored in this stub, unlike the SDK, which applies them to the ads it
		 * loads.
		 */
		public Builder withNativeAdOptions(NativeAdOptions options) {
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
