package com.fenlerel.msdict.style;

/**
 * The engine's TextStyle for a dictionary's charset.
 */
public class Style extends TextStyle {
	/**
	 * A null charset is allowed; getCharset then falls back to Windows-1252.
	 */
	public Style(String charset) {
		super(charset);
	}
}
