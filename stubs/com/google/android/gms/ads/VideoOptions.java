// Stand-in for the Google Mobile Ads SDK (not the real library): video options (the plain ad has no video).
package com.google.android.gms.ads;

public final class VideoOptions {
	final boolean startMuted;

	private VideoOptions(boolean startMuted) {
		this.startMuted = startMuted;
	}

	public static final class Builder {
		private boolean startMuted = true;

		public Builder setStartMuted(boolean startMuted) {
			this.startMuted = startMuted;
			return this;
		}

		public VideoOptions build() {
			return new VideoOptions(startMuted);
		}
	}
}
