package com.fenlerel.text;

import com.fenlerel.document.NodeProperties;
import com.fenlerel.graphics.GraphicsContext;

/**
 * Measures text for the layout in the fonts of a GraphicsContext. The default properties fill in
 * whatever a node's style leaves unset.
 */
public class TextMeasurer {
	private final GraphicsContext graphics;
	private final NodeProperties defaults;

	/**
	 * Both are kept as given, so the measurer always reports the current state of the shared
	 * context.
	 */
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

	/** kind is the font cookie (0 the default font, 1-3 the symbol fonts). */
	public void setFont(int kind, int fontSize, int fontStyle, int fontFlags) {
		graphics.setFont(kind, fontSize, fontStyle, fontFlags);
	}

	/** Sets the font a node's collected properties name. */
	public void setFont(NodeProperties properties) {
		// The four values go to the graphics context unchanged, so the properties must already be
		// filled in from the defaults.
		setFont(properties.kind, properties.fontSize, properties.fontStyle, properties.fontFlags);
	}

	/**
	 * Ascent is whatever the line height leaves above the descent: a line height of 20 with a
	 * descent of 5 gives 15.
	 */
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
