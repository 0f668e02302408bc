package com.fenlerel.text;

import com.fenlerel.document.NodeProperties;
import com.fenlerel.graphics.GraphicsContext;

/**
 * Measures text for the layout in the fonts of a GraphicsContext. The default properties fill in
 * whatever a node's style leaves unset.
 */
public class TextMeasurer {
	/** Font names and the font cookies GraphicsContext.setFont takes for them. */
	static final String[] FONT_NAMES = { null, "symbol", "symbol2", "symbol3", "serif", "sans-serif",
			"cursive", "fantasy", "monospace" };

	private final GraphicsContext graphics;
	private final NodeProperties defaults;

	public TextMeasurer(GraphicsContext graphics, NodeProperties defaults) {
		this.graphics = graphics;
		this.defaults = defaults;
	}

	public GraphicsContext getGraphics() {
		return graphics;
	}

	public NodeProperties getDefaultProperties() {
		return defaults;
	}

	/** An unknown or missing name gives the default font (cookie 0). */
	public static int getFontCookie(String fontName) {
		if (fontName != null) {
			for (int i = 1; i < FONT_NAMES.length; i++) {
				if (FONT_NAMES[i].equalsIgnoreCase(fontName))
					return i;
			}
		}
		return 0;
	}

	public void setFont(String fontName, int fontSize, int fontStyle, int fontFlags) {
		graphics.setFont(getFontCookie(fontName), fontSize, fontStyle, fontFlags);
	}

	/** Sets the font a node's collected properties name. */
	public void setFont(NodeProperties properties) {
		setFont(properties.fontName, properties.fontSize, properties.fontStyle, properties.fontFlags);
	}

	public int getAscent() {
		return graphics.getLineHeight() - graphics.getDescent();
	}

	public int getDescent() {
		return graphics.getDescent();
	}

	public int getLineHeight() {
		return graphics.getLineHeight();
	}

	public int measureText(char[] text, int start, int length) {
		return graphics.getTextWidth(text, start, length);
	}
}
