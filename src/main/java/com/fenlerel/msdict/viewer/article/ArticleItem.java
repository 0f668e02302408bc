package com.fenlerel.msdict.viewer.article;

/** One entry of the word-of-the-day list: the text the article is opened by, and its captions. */
public class ArticleItem {
	/**
	 * For ArticleIndex items, the headword followed by "&idx=" and its index.
	 */
	public final String path;
	public final String title;
	public final String subtitle;

	public ArticleItem(String path, String title, String subtitle) {
		this.path = path;
		this.title = title;
		this.subtitle = subtitle;
	}
}
