package com.fenlerel.msdict.engine.index.query;

/**
 * The engine's reader of a query (see ArticleQuery for the form).
 */
public class QueryParser extends ArticleQuery {
	/** Reads the query into this object; false when it is missing or malformed. */
	public boolean parseQuery(String query) {
		return read(query);
	}
}
