// Stand-in for the Google Mobile Ads SDK (not the real library): native ad options.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
	public static final int ADCHOICES_TOP_RIGHT = 1;

	private NativeAdOptions() {
	}

	public static final class Builder {
		/**
		 * Ignored here; the SDK keeps the options.
		 */
		public Builder setVideoOptions(VideoOptions videoOptions) {
			return this;
		}

		public Builder setAdChoicesPlacement(int placement) {
			return this;
		}

		public NativeAdOptions build() {
			return new NativeAdOptions();
		}
	}
}
