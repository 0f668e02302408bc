// Stand-in for the Audience Network SDK (not the real library): what every ad is.
package com.facebook.ads;

public interface Ad {
	void loadAd();

	void destroy();
}
