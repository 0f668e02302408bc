package com.fenlerel.msdict.style;

/**
 * What an article is decoded with: the charset of its texts and attributes.
 */
public class TextStyle {
	private final String charset;

	public TextStyle(String charset) {
		this.charset = charset;
	}

	/** The charset; Windows-1252 when none is named. */
	public String getCharset() {
		// Cp1252 is the Java charset name for Windows-1252.
		return charset != null ? charset : "Cp1252";
	}
}
