package com.fenlerel.msdict.viewer.dictionary;

import com.fenlerel.document.ContentNode;

import java.io.InputStream;

/**
 * What the engine reports while it opens a dictionary and answers a query: loading of the index,
 * the headword and position found, the article, a stream for binary records, and the end.
 */
public interface EngineListener {
	/**
	 * ProductInfoHolder sends this just before onDone when a sound has played or failed.
	 */
	void onLoadFinished();

	void onLoadStarted();

	void onHeadword(String text);

	void onNotFound(String text);

	void onPosition(int pos);

	void onDone();

	void onDictionaryChanged();

	void onRefresh();

	/**
	 * For sounds, ProductInfoHolder passes "?" plus the query as absURL (null without a query) and
	 * the whole sound, buffered in memory, with its byte length.
	 */
	void onStream(String absURL, int length, InputStream stream);

	void onContent(String headWord, ContentNode nodes, String baseURL);

	void onProgress(long totalBytes, long readBytes);

	/** Counts of the loose and the containing matches the variants list was built from. */
	void onVariantsFound(long looseCount, long containCount);
}
