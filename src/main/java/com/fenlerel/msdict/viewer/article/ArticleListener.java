package com.fenlerel.msdict.viewer.article;

/** Told which item was chosen for the day, then the URL of its article. */
public interface ArticleListener {
	/**
	 * Called on every pick, so each retried pick calls it again.
	 */
	void onItemChosen(ArticleItem item);

	void onUrlReady(String url);
}
