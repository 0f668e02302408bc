// Stand-in for the Audience Network SDK (not the real library): the view a native ad draws its icon in.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdIconView extends ImageView {
	public AdIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
