// Stand-in for the Audience Network SDK (not the real library): the small "ad choices" mark of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdChoicesView extends TextView {
	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
		// In this stub the mark is the text "i" and both arguments are ignored, unlike the SDK,
		// which draws its own ad choices icon.
		setText("i");
	}
}
