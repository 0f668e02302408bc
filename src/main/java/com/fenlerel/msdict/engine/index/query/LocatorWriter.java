package com.fenlerel.msdict.engine.index.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Writes a query in ArticleQuery's form, leaving out what the reader takes by default: e.g. a
 * text with view 2 gives "txt=cat", an entry with view 1 "idx=42".
 */
public class LocatorWriter {
	private int queryType;
	private int view = -1;
	private String text;
	private long entry = -1;

	public void setQueryType(byte type) {
		queryType = type;
	}

	public void setView(byte value) {
		view = value;
	}

	public void setText(String value) {
		text = value;
	}

	public void setPosition(long index) {
		entry = index;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		if (queryType != 0)
			out.append(ArticleQuery.TYPES[queryType]);
		int defaultView = text != null ? 2 : 1;
		if (view >= 0 && view != defaultView)
			append(out, ArticleQuery.VIEWS[view]);
		if (text != null) {
			try {
				append(out, "txt=" + URLEncoder.encode(text, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		} else if (entry >= 0) {
			append(out, "idx=" + entry);
		}
		return out.toString();
	}

	private static void append(StringBuilder out, String token) {
		if (out.length() > 0)
			out.append('&');
		out.append(token);
	}
}
