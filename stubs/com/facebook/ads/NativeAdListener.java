// Stand-in for the Audience Network SDK (not the real library): the callbacks of a native ad.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
	void onMediaDownloaded(Ad ad);
}
