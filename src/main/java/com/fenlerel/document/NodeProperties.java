package com.fenlerel.document;

/**
 * The style of a content node. mask tells which groups of fields are set; merge copies only the
 * groups this object lacks, so the nearest style wins when a node collects from its ancestors.
 * The bits are those the code writes as numbers: e.g. 133125 resolves a paragraph
 * (direction, indent level, height mode, justification) and 69840 a font (padding, font style,
 * kind, font flags, font size).
 */
public class NodeProperties {
	/**
	 * For example, 133125 is 0x20805 = JUSTIFICATION | HEIGHT_MODE | INDENT_LEVEL | DIRECTION.
	 */
	public static final int DIRECTION = 0x1;
	public static final int INDENT_LEVEL = 0x4;
	public static final int PADDING = 0x10;
	public static final int SCRIPT = 0x20;
	public static final int FONT_STYLE = 0x40;
	public static final int KIND = 0x80;
	public static final int COLOR = 0x200;
	public static final int HEIGHT_MODE = 0x800;
	public static final int FONT_FLAGS = 0x1000;
	public static final int DECORATION = 0x2000;
	public static final int MARGIN = 0x4000;
	public static final int FONT_SIZE = 0x10000;
	public static final int JUSTIFICATION = 0x20000;

	public int mask;

	public int direction;
	public int indentLevel;
	public int justification;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	/** 0 normal, 1 subscript, 2 superscript. */
	public int script;
	/** Bits of GraphicsContext.setFont's style: 2 bold, 4 italic. */
	public int fontStyle;
	public int fontSize;
	/** The font cookie GraphicsContext.setFont takes: 1-3 the symbol fonts. */
	public int kind;
	public long color;
	public int heightMode;
	public int fontFlags;
	public int decoration;
	public int bold;
	public int margin;
	public int indent;
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;

	/**
	 * Clears mask too, so a reused object takes every group again on the next merge.
	 */
	public void reset() {
		mask = 0;
		direction = indentLevel = justification = 0;
		paddingLeft = paddingRight = paddingTop = paddingBottom = 0;
		script = fontStyle = fontSize = kind = heightMode = fontFlags = 0;
		color = 0;
		decoration = bold = 0;
		margin = indent = marginLeft = marginRight = marginTop = marginBottom = 0;
	}

	/** Copies the groups in groups that other has set and this object has not. */
	public void merge(NodeProperties other, int groups) {
		if (other == null)
			return;
		// For example, if this has FONT_SIZE and other has FONT_SIZE | COLOR, only the color is
		// copied.
		int take = groups & other.mask & ~mask;
		if ((take & DIRECTION) != 0)
			direction = other.direction;
		if ((take & INDENT_LEVEL) != 0)
			indentLevel = other.indentLevel;
		if ((take & JUSTIFICATION) != 0)
			justification = other.justification;
		if ((take & PADDING) != 0) {
			paddingLeft = other.paddingLeft;
			paddingRight = other.paddingRight;
			paddingTop = other.paddingTop;
			paddingBottom = other.paddingBottom;
		}
		if ((take & SCRIPT) != 0)
			script = other.script;
		if ((take & FONT_STYLE) != 0)
			fontStyle = other.fontStyle;
		if ((take & FONT_SIZE) != 0)
			fontSize = other.fontSize;
		if ((take & KIND) != 0)
			kind = other.kind;
		if ((take & COLOR) != 0)
			color = other.color;
		if ((take & HEIGHT_MODE) != 0)
			heightMode = other.heightMode;
		if ((take & FONT_FLAGS) != 0)
			fontFlags = other.fontFlags;
		// DECORATION carries bold as well, and MARGIN carries indent and all four margins; each
		// group is copied whole.
		if ((take & DECORATION) != 0) {
			decoration = other.decoration;
			bold = other.bold;
		}
		if ((take & MARGIN) != 0) {
			margin = other.margin;
			indent = other.indent;
			marginLeft = other.marginLeft;
			marginRight = other.marginRight;
			marginTop = other.marginTop;
			marginBottom = other.marginBottom;
		}
		// Copied groups now count as set, so farther ancestors cannot override them.
		mask |= take;
	}
}
