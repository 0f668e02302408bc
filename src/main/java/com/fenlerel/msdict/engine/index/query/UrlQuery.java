package com.fenlerel.msdict.engine.index.query;

/**
 * A query read for its type alone (ArticleQuery's form), and the decoding of its texts.
 */
public class UrlQuery {
	private ArticleQuery query;

	public boolean parse(String text) {
		query = ArticleQuery.parse(text);
		return query != null;
	}

	public int getType() {
		return query == null ? -1 : query.getQueryType();
	}

	/** Undoes the URL encoding LocatorWriter applies to texts. */
	public static String decode(String text) {
		return ArticleQuery.decode(text);
	}
}
