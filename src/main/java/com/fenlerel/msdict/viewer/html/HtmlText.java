/*
 * Prepares HTML for a TextView and scans text by code point. setHtmlText optionally nests <small>
 * inside sub- and superscript tags before parsing with Html.fromHtml. charCount, codePointAt and
 * indexOfCodePoint let HtmlSpans find listed code points in text that may hold surrogate pairs.
 */
package com.fenlerel.msdict.viewer.html;

import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.fenlerel.util.Analytics;

import java.util.Arrays;

public class HtmlText {
	public enum SizeMode {
		Small, Smaller, Unchanged
	};

	public static void setHtmlText(final TextView tv, String text, final SizeMode size_mode) {
		if (tv != null) {
			switch (size_mode) {
			case Small:
				text = wrapSmallSub(text);
				break;
			case Smaller:
				text = wrapSmaller(text);
				break;
			case Unchanged:
				break;
			}

			tv.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		}
	}

	public static String wrapSmallSub(String text) {
		if (!TextUtils.isEmpty(text)) {
			// The "<sub><small>" check stops text already wrapped, by this method or wrapSmaller,
			// from being wrapped again; replacement is case-sensitive, so "<SUB>" is left alone.
			text = text.indexOf("<sub>") >= 0 && text.indexOf("<sub><small>") < 0 ? text.replace("<sub>", "<sub><small>").replace("</sub>", "</small></sub>") : text;
			text = text.indexOf("<sup>") >= 0 && text.indexOf("<sup><small>") < 0 ? text.replace("<sup>", "<sup><small>").replace("</sup>", "</small></sup>") : text;
		}
		return text;
	}

	public static String wrapSmaller(String text) {
		if (!TextUtils.isEmpty(text)) {
			// Two nested <small> tags shrink sub- and superscripts one step more than wrapSmallSub
			// does.
			text = text.indexOf("<sub>") >= 0 && text.indexOf("<sub><small>") < 0 ? text.replace("<sub>", "<sub><small><small>").replace("</sub>", "</small></small></sub>") : text;
			text = text.indexOf("<sup>") >= 0 && text.indexOf("<sup><small>") < 0 ? text.replace("<sup>", "<sup><small><small>").replace("</sup>", "</small></small></sup>") : text;
		}
		return text;
	}

	public static int charCount(final CharSequence w, final int pos) {
		final char c = w.charAt(pos);
		// Either surrogate half counts as 2, so the result is right only when pos is at a pair's
		// first char.
		if (c >= 0xd800 && c <= 0xdfff) {
			return 2;
		} else {
			return 1;
		}
	}

	// decodes a surrogate pair starting at pos into a code point
	public static int codePointAt(final CharSequence w, final int pos) {
		final char c = w.charAt(pos);
		if (c < 0xd800 || c > 0xdfff) {
			return c;
		} else {
			Analytics.assertTrue(pos < w.length() - 1);
			// Joins ten bits from each half and adds 0x10000; e.g. 0xD83D, 0xDE00 gives (0x3D<<10
			// | 0x200) + 0x10000 = 0x1F600.
			final int cp = c & 0x3ff;
			final char c1 = w.charAt(pos + 1);
			Analytics.assertTrue(c1 >= 0xdc00 && c1 <= 0xdfff);
			return (cp << 10 | (c1 & 0x3ff)) + 0x10000;
		}
	}

	public static int indexOfCodePoint(final CharSequence w, int pos, final int length, final int[] code_points, final boolean skipDiacritics) {
		for (int p = pos, end = pos + length; p < end;) {
			final int cp = codePointAt(w, p);
			// binarySearch needs code_points sorted ascending, or matches are missed.
			final int pos_found = Arrays.binarySearch(code_points, cp);
			if (pos_found >= 0) {
				// combining diacritical marks are skipped when requested
				if (skipDiacritics && cp >= 768 && cp <= 879) {
				} else {
					return p;
				}
			}
			// Supplementary code points take two chars, so the step follows the decoded value.
			if (cp > 0xFFFF) {
				p += 2;
			} else {
				p++;
			}
		}

		return -1;
	}
}
