package com.fenlerel.document;

/**
 * The style of a content node. mask tells which groups of fields are set; merge copies only the
 * groups this object lacks, so the nearest style wins when a node collects from its ancestors.
 */
public class NodeProperties {
	public static final int DIRECTION = 0x1;
	public static final int DISPLAY = 0x2;
	public static final int INDENT_LEVEL = 0x4;
	public static final int JUSTIFICATION = 0x8;
	public static final int PADDING = 0x10;
	public static final int SCRIPT = 0x20;
	public static final int CHAR_STYLE = 0x40;
	public static final int FONT_SIZE = 0x80;
	public static final int KIND = 0x100;
	public static final int COLOR = 0x200;
	public static final int FLAGS = 0x400;
	public static final int HEIGHT_MODE = 0x800;
	public static final int FONT_FLAGS = 0x1000;
	public static final int DECORATION = 0x2000;
	public static final int MARGIN = 0x4000;
	public static final int FONT = 0x10000;

	public int mask;

	public int direction;
	public int containerDirection;
	public int display;
	public int indentLevel;
	public int justification;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	public int script;
	public int charStyle;
	public int fontSize;
	public int kind;
	public long color;
	public int flags;
	public int heightMode;
	public int fontFlags;
	public int decoration;
	public int underline;
	public int bold;
	public int margin;
	public int indent;
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;
	public String fontName;
	public int fontStyle;

	public void reset() {
		mask = 0;
		direction = containerDirection = display = indentLevel = justification = 0;
		paddingLeft = paddingRight = paddingTop = paddingBottom = 0;
		script = charStyle = fontSize = kind = flags = heightMode = fontFlags = 0;
		color = 0;
		decoration = underline = bold = 0;
		margin = indent = marginLeft = marginRight = marginTop = marginBottom = 0;
		fontName = null;
		fontStyle = 0;
	}

	/** Copies the groups in groups that other has set and this object has not. */
	public void merge(NodeProperties other, int groups) {
		if (other == null)
			return;
		int take = groups & other.mask & ~mask;
		if ((take & DIRECTION) != 0) {
			direction = other.direction;
			containerDirection = other.containerDirection;
		}
		if ((take & DISPLAY) != 0)
			display = other.display;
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
		if ((take & CHAR_STYLE) != 0)
			charStyle = other.charStyle;
		if ((take & FONT_SIZE) != 0)
			fontSize = other.fontSize;
		if ((take & KIND) != 0)
			kind = other.kind;
		if ((take & COLOR) != 0)
			color = other.color;
		if ((take & FLAGS) != 0)
			flags = other.flags;
		if ((take & HEIGHT_MODE) != 0)
			heightMode = other.heightMode;
		if ((take & FONT_FLAGS) != 0)
			fontFlags = other.fontFlags;
		if ((take & DECORATION) != 0) {
			decoration = other.decoration;
			underline = other.underline;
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
		if ((take & FONT) != 0) {
			fontName = other.fontName;
			fontStyle = other.fontStyle;
		}
		mask |= take;
	}
}
