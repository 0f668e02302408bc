/*
 * Turns a word marked up with <b>, <i>, <sub> and <sup> tags into a Spannable whose text has those
 * tags removed and whose spans carry their styling, then gives characters listed in codePoints a
 * caller-supplied typeface. toSpannable takes the plain text from stripTags and walks a second
 * copy of the raw word with findTag, which trims that copy up to each tag. The characters trimmed
 * so far give each tag's offset in the stripped text, so both scanners must recognize the same tag
 * set.
 */
package com.fenlerel.msdict.viewer.html;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

public class HtmlSpans {
	// sorted code points that are rendered with the special typeface
	public static final int[] codePoints = { 124, 384, 387, 390, 397, 398, 411, 447, 449, 483, 487, 491, 501, 503, 541, 549,
			563, 592, 593, 594, 595, 596, 601, 603, 609, 611, 616, 618, 619, 626, 643, 650, 652, 654, 658, 660, 699,
			702, 703, 711, 712, 716, 727, 768, 769, 770, 771, 772, 773, 774, 775, 776, 777, 778, 779, 780, 781, 782,
			783, 784, 785, 786, 787, 788, 803, 807, 808, 809, 812, 813, 814, 815, 816, 817, 818, 821, 823, 824, 856,
			861, 862, 988, 989, 990, 1123, 1193, 1456, 1474, 1488, 1489, 1490, 1491, 1492, 1493, 1494, 1495, 1496, 1497,
			1498, 1499, 1500, 1501, 1502, 1503, 1504, 1505, 1506, 1507, 1508, 1509, 1510, 1511, 1512, 1513, 1514, 5803,
			5817, 7695, 7703, 7717, 7723, 7731, 7735, 7751, 7779, 7789, 7791, 8190, 8208, 8227, 8248, 8257, 8258, 8267,
			8304, 8309, 8310, 8315, 8325, 8326, 8327, 8328, 8329, 8352, 8463, 8478, 8501, 8579, 8704, 8729, 8771, 8866,
			8872, 8873, 8898, 8899, 8900, 8910, 8942, 9169, 9170, 9171, 9172, 9173, 9416, 9642, 9656, 9658, 9659, 9696,
			9697, 9737, 9746, 9755, 9800, 9801, 9802, 9803, 9804, 9805, 9806, 9807, 9808, 9809, 9810, 9811, 9830, 9838,
			10003, 10016, 10025, 10066, 10154, 10162, 11295, 11296, 11297, 119051, 119056, 119057, 119070, 119073,
			119074, 119082, 119083, 119093, 119186, 119203, 119204 };

	/**
	 * toSpannable deletes a fixed length for each kind after findTag returns it: 3 for <b> and
	 * <i>, 4 for their closers, 5 for <sub> and <sup>, 6 for their closers.
	 */
	enum TagKind {
		TAG_NOT_FOUND, TAG_BOLD_OPEN, TAG_BOLD_CLOSE, TAG_ITALIC_OPEN, TAG_ITALIC_CLOSE, TAG_SUBSCRIPT_OPEN, TAG_SUBSCRIPT_CLOSE, TAG_SUPERSCRIPT_OPEN, TAG_SUPERSCRIPT_CLOSE
	};

	static boolean shouldStrip(final StringBuffer word) {
		return false;
	}

	// finds the next known tag, drops everything before it and returns its kind
	static TagKind findTag(final StringBuffer buf) {
		int tag_ind = buf.indexOf("<");
		TagKind res = TagKind.TAG_NOT_FOUND;
		while (tag_ind != -1) {
			// The shortest tag is 3 characters, so a '<' with fewer left after it cannot start
			// one, and neither can any later '<'.
			if (buf.length() < tag_ind + 3) {
				break;
			}
			if (buf.substring(tag_ind, tag_ind + 3).equalsIgnoreCase("<b>")) {
				res = TagKind.TAG_BOLD_OPEN;
			} else if (buf.substring(tag_ind, tag_ind + 3).equalsIgnoreCase("<i>")) {
				res = TagKind.TAG_ITALIC_OPEN;
			} else if (buf.length() >= tag_ind + 5 && buf.substring(tag_ind, tag_ind + 5).equalsIgnoreCase("<sub>")) {
				res = TagKind.TAG_SUBSCRIPT_OPEN;
			} else if (buf.length() >= tag_ind + 5 && buf.substring(tag_ind, tag_ind + 5).equalsIgnoreCase("<sup>")) {
				res = TagKind.TAG_SUPERSCRIPT_OPEN;
			} else if (buf.length() >= tag_ind + 4 && buf.substring(tag_ind, tag_ind + 4).equalsIgnoreCase("</b>")) {
				res = TagKind.TAG_BOLD_CLOSE;
			} else if (buf.length() >= tag_ind + 4 && buf.substring(tag_ind, tag_ind + 4).equalsIgnoreCase("</i>")) {
				res = TagKind.TAG_ITALIC_CLOSE;
			} else if (buf.length() >= tag_ind + 6 && buf.substring(tag_ind, tag_ind + 6).equalsIgnoreCase("</sub>")) {
				res = TagKind.TAG_SUBSCRIPT_CLOSE;
			} else if (buf.length() >= tag_ind + 6 && buf.substring(tag_ind, tag_ind + 6).equalsIgnoreCase("</sup>")) {
				res = TagKind.TAG_SUPERSCRIPT_CLOSE;
			}
			// On a match only the text before the tag is removed, leaving the tag at index 0 for
			// the caller to delete; when nothing matches the buffer is unchanged.
			if (res != TagKind.TAG_NOT_FOUND) {
				buf.delete(0, tag_ind);
				break;
			}
			tag_ind = buf.indexOf("<", tag_ind + 1);
		}
		return res;
	}

	public static String stripTags(final String word) {
		// Only text containing "</" is rewritten. Matching ignores case, and unknown tags such as
		// <u> stay, so e.g. "x<B>y</b>" becomes "xy".
		if (word != null && word.contains("</")) {
			final StringBuilder buf = new StringBuilder(word);
			int tag_ind = buf.indexOf("<");
			while (tag_ind != -1) {
				int tag_len = -1;
				if ((buf.length() >= tag_ind + 3) && (buf.substring(tag_ind, tag_ind + 3).equalsIgnoreCase("<b>") || buf.substring(tag_ind, tag_ind + 3).equalsIgnoreCase("<i>"))) {
					tag_len = 3;
				} else if ((buf.length() >= tag_ind + 4) && (buf.substring(tag_ind, tag_ind + 4).equalsIgnoreCase("</b>") || buf.substring(tag_ind, tag_ind + 4).equalsIgnoreCase("</i>"))) {
					tag_len = 4;
				} else if ((buf.length() >= tag_ind + 5) && (buf.substring(tag_ind, tag_ind + 5).equalsIgnoreCase("<sub>") || buf.substring(tag_ind, tag_ind + 5).equalsIgnoreCase("<sup>"))) {
					tag_len = 5;
				} else if ((buf.length() >= tag_ind + 6) && (buf.substring(tag_ind, tag_ind + 6).equalsIgnoreCase("</sub>") || buf.substring(tag_ind, tag_ind + 6).equalsIgnoreCase("</sup>"))) {
					tag_len = 6;
				}
				// After a deletion the search resumes at the same index, because later text has
				// shifted into it; an unrecognized '<' is stepped over so it is not found again.
				if (tag_len != -1) {
					buf.delete(tag_ind, tag_ind + tag_len);
				} else {
					++tag_ind;
				}

				tag_ind = buf.indexOf("<", tag_ind);
			}

			return buf.toString();
		} else if (word == null) {
			return "";
		} else {
			return word;
		}
	}

	static public Spannable toSpannable(String word, final Typeface typeface) {
		final StringBuffer word_buf = new StringBuffer(word);
		if (shouldStrip(word_buf)) {
			word = word_buf.toString();
		}

		SpannableString word_ss;
		// Text without "</" skips tag parsing and is used as given.
		if (word.contains("</")) {
			word = stripTags(word);

			word_ss = new SpannableString(word);
			TagKind tag = TagKind.TAG_NOT_FOUND;

			int bold_depth = 0;
			int italic_depth = 0;
			int subscript_depth = 0;
			int superscript_depth = 0;

			int prev_tag_pos = 0;
			int tag_pos = 0;

			int word_len = word_buf.length();
			tag = findTag(word_buf);
			while (tag != TagKind.TAG_NOT_FOUND) {
				// findTag deleted exactly the text between the previous tag and this one, so the
				// length drop is that text's length. For example, "a<b>bc</b>d" gives tag_pos 1
				// for <b> and 3 for </b>, so bold covers [1,3), which is "bc" in "abcd".
				tag_pos += word_len - word_buf.length();

				// Spans cover the stretch since the previous tag, using the depths in force before
				// this tag changes them; adjacent tags leave an empty stretch that gets no span.
				if (tag_pos > prev_tag_pos) {
					if (bold_depth > 0) {
						word_ss.setSpan(new StyleSpan(Typeface.BOLD), prev_tag_pos, tag_pos, 0);
					}

					if (italic_depth > 0) {
						word_ss.setSpan(new StyleSpan(Typeface.ITALIC), prev_tag_pos, tag_pos, 0);
					}

					// Bold and italic get one span at any depth, but sub- and superscript add one
					// span per open level, so nested levels stack their shift.
					for (int i = 0; i < subscript_depth; ++i) {
						word_ss.setSpan(new SubscriptSpan(), prev_tag_pos, tag_pos, 0);
					}

					for (int i = 0; i < superscript_depth; ++i) {
						word_ss.setSpan(new SuperscriptSpan(), prev_tag_pos, tag_pos, 0);
					}
				}

				// Deleting the tag itself does not advance tag_pos, because tags are absent from
				// the stripped text the offsets refer to.
				switch (tag) {
				case TAG_BOLD_OPEN:
					++bold_depth;
					word_buf.delete(0, 3);
					break;
				case TAG_BOLD_CLOSE:
					--bold_depth;
					word_buf.delete(0, 4);
					break;
				case TAG_ITALIC_OPEN:
					++italic_depth;
					word_buf.delete(0, 3);
					break;
				case TAG_ITALIC_CLOSE:
					--italic_depth;
					word_buf.delete(0, 4);
					break;
				case TAG_SUBSCRIPT_OPEN:
					++subscript_depth;
					word_buf.delete(0, 5);
					break;
				case TAG_SUBSCRIPT_CLOSE:
					--subscript_depth;
					word_buf.delete(0, 6);
					break;
				case TAG_SUPERSCRIPT_OPEN:
					++superscript_depth;
					word_buf.delete(0, 5);
					break;
				case TAG_SUPERSCRIPT_CLOSE:
					--superscript_depth;
					word_buf.delete(0, 6);
					break;
				default:
					break;
				}

				prev_tag_pos = tag_pos;
				word_len = word_buf.length();
				tag = findTag(word_buf);
			}
		} else {
			word_ss = new SpannableString(word);
		}

		applyTypefaceSpans(word_ss, typeface);

		return word_ss;
	}

	static Spannable applyTypefaceSpans(final SpannableString word_ss, final Typeface typeface) {
		if (typeface != null) {
			// The loop ends at the end of the text or when no listed code point remains, since pos
			// then becomes -1.
			for (int pos = 0; pos != -1 && pos < word_ss.length();) {
				// The search runs from pos to the end, and the true argument keeps combining marks
				// 768..879 from counting as matches.
				final int special_char_pos = HtmlText.indexOfCodePoint(word_ss, pos, word_ss.length() - pos, codePoints, true);
				if (special_char_pos != -1) {
					// A surrogate pair gets one span over both chars, and the scan resumes after
					// it.
					final int special_char_len = HtmlText.charCount(word_ss, special_char_pos);
					word_ss.setSpan(new CustomTypefaceSpan(typeface), special_char_pos, special_char_pos + special_char_len, 0);

					pos = special_char_pos + special_char_len;
				} else {
					pos = special_char_pos;
				}
			}
		}
		return word_ss;
	}
}
