/*
 * Applies one fixed typeface to spanned text for both measuring and drawing, so widths match what
 * is drawn; any bold or italic the paint's old typeface had but the new one lacks is faked.
 */
package com.fenlerel.msdict.viewer.html;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in the given typeface, keeping the paint's style.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public CustomTypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		Typeface old = paint.getTypeface();
		int oldStyle = old == null ? 0 : old.getStyle();
		// Old bold-italic (3) over a plain typeface (0) leaves 3, so both fakes apply.
		int missing = oldStyle & ~typeface.getStyle();
		if ((missing & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((missing & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
