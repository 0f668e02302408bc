package com.fenlerel.document;

/**
 * Supplies the picture an article names by its url.
 */
public interface ImageLoader {
	/**
	 * Implementations may throw any exception when the picture cannot be had.
	 */
	Image getImage(String url) throws Exception;
}
