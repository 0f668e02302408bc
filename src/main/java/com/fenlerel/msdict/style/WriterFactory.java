package com.fenlerel.msdict.style;

import com.fenlerel.markup.StyleTable;

/**
 * Makes the DocumentWriter an article is decoded into.
 */
public class WriterFactory {
	/**
	 * Either argument may be null: the writer then skips styling, or decodes as Windows-1252.
	 */
	public DocumentWriter createWriter(StyleTable table, TextStyle style) {
		return new DocumentWriter(table, style);
	}
}
