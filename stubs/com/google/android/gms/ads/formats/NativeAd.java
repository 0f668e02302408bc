// Stand-in for the Google Mobile Ads SDK (not the real library): base of the plain native ads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.StandInNetwork;

import java.util.Collections;
import java.util.List;

/** Texts and a solid grey image shared by the stand-in's native ads. */
public abstract class NativeAd {
	/**
	 * Fixed text here; SDK ads give their own.
	 */
	public CharSequence getHeadline() {
		return "Sample ad";
	}

	public CharSequence getCallToAction() {
		return "Open";
	}

	public Image getIcon() {
		return new Image();
	}

	public List<Image> getImages() {
		return Collections.singletonList(new Image());
	}

	public void destroy() {
	}

	public static class Image {
		public Drawable getDrawable() {
			return StandInNetwork.plainImage();
		}
	}
}
