package com.fenlerel.msdict.engine.index.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The query part of an msdict: URL, as LocatorWriter writes it: '&'-separated words and
 * key=value pairs. Query type words: article (0, the default), toc (1), bin (2), audio (3),
 * related (4). View words: list (0), open (1), search (2), find (3), evict (4), counts (5).
 * txt=text (URL-encoded) gives content type 1 and view 2 by default; idx=N gives content type 2
 * and view 1 by default; dic=N names a dictionary slot and lang=code another dictionary.
 */
public class ArticleQuery {
	static final String[] TYPES = {"article", "toc", "bin", "audio", "related"};
	static final String[] VIEWS = {"list", "open", "search", "find", "evict", "counts"};

	int queryType;
	int view = -1;
	int contentType;
	String text;
	int entry = -1;
	int dictionaryIndex = -1;
	String dictionary;

	/** Reads a query; null for a null or malformed one. */
	public static ArticleQuery parse(String query) {
		ArticleQuery result = new ArticleQuery();
		return result.read(query) ? result : null;
	}

	boolean read(String query) {
		if (query == null)
			return false;
		if (query.startsWith("?"))
			query = query.substring(1);
		int fragment = query.indexOf('#');
		if (fragment >= 0)
			query = query.substring(0, fragment);
		for (String token : query.split("&")) {
			if (token.length() == 0)
				continue;
			int eq = token.indexOf('=');
			if (eq < 0) {
				int type = indexOf(TYPES, token);
				int v = indexOf(VIEWS, token);
				if (type >= 0)
					queryType = type;
				else if (v >= 0)
					view = v;
				continue;
			}
			String key = token.substring(0, eq);
			String value = token.substring(eq + 1);
			try {
				if (key.equals("txt")) {
					text = decode(value);
					contentType = 1;
				} else if (key.equals("idx")) {
					entry = Integer.parseInt(value);
					contentType = 2;
				} else if (key.equals("dic")) {
					dictionaryIndex = Integer.parseInt(value);
				} else if (key.equals("lang")) {
					dictionary = decode(value);
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (view < 0)
			view = contentType == 2 ? 1 : 2;
		return true;
	}

	static int indexOf(String[] words, String word) {
		for (int i = 0; i < words.length; i++) {
			if (words[i].equalsIgnoreCase(word))
				return i;
		}
		return -1;
	}

	static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	static ArticleQuery ofLink(String link) {
		if (link == null)
			return null;
		int q = link.indexOf('?');
		if (q < 0)
			return null;
		String scheme = UrlParser.parse(link).getScheme();
		if (scheme != null && !scheme.equalsIgnoreCase("msdict"))
			return null;
		return parse(link.substring(q + 1));
	}

	/** A link that plays a sound record. */
	public static boolean isAudioLink(String link) {
		ArticleQuery query = ofLink(link);
		return query != null && query.queryType == 3;
	}

	/** A link the engine answers itself: neither an article nor a sound. */
	public static boolean isLookupLink(String link) {
		ArticleQuery query = ofLink(link);
		return query != null && query.queryType != 0 && query.queryType != 3;
	}

	public int getQueryType() {
		return queryType;
	}

	public int getView() {
		return view;
	}

	public int getContentType() {
		return contentType;
	}

	public String getText() {
		return text;
	}

	public int getEntry() {
		return entry;
	}

	public int getDictionaryIndex() {
		return dictionaryIndex;
	}

	public String getDictionary() {
		return dictionary;
	}
}
