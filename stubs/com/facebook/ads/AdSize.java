// Stand-in for the Audience Network SDK (not the real library): the banner heights the app asks for.
package com.facebook.ads;

public final class AdSize {
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
	public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
