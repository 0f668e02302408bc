package com.fenlerel.markup;

import com.fenlerel.document.NodeProperties;

import java.io.UnsupportedEncodingException;

/**
 * Reads the style block into a StyleTable. Each child element of the document is one rule: its
 * attribute 0 is the selector, its text the declarations, e.g. "color:#365F91;decoration:1".
 * Names are NodeProperties' fields; colours are hex with '#', other values decimal.
 */
public class StyleTableReader implements MarkupParser.Handler {
	private final StyleTable table;
	private int depth;
	private String selector;
	private StringBuilder declarations = new StringBuilder();

	public StyleTableReader(StyleTable table) {
		this.table = table;
	}

	@Override
	public void openElement(int type) {
		depth++;
		if (depth == 2) {
			selector = null;
			declarations.setLength(0);
		}
	}

	@Override
	public void addAttribute(int id, byte[] data, int offset, int length) {
		if (depth == 2 && id == 0)
			selector = ascii(data, offset, length);
	}

	@Override
	public void addText(byte[] data, int offset, int length) {
		if (depth == 2)
			declarations.append(ascii(data, offset, length));
	}

	@Override
	public void closeElement(int type) {
		if (depth == 2 && selector != null)
			table.put(selector, parseDeclarations(declarations.toString()));
		depth--;
	}

	private static String ascii(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static NodeProperties parseDeclarations(String text) {
		NodeProperties style = new NodeProperties();
		for (String declaration : text.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon < 0)
				continue;
			String name = declaration.substring(0, colon).trim();
			String value = declaration.substring(colon + 1).trim();
			try {
				set(style, name, value);
			} catch (NumberFormatException e) {
				// a value that does not read leaves the field unset
			}
		}
		return style;
	}

	private static void set(NodeProperties style, String name, String value) {
		if (name.equals("color")) {
			style.color = Long.parseLong(value.startsWith("#") ? value.substring(1) : value, 16);
			style.mask |= NodeProperties.COLOR;
			return;
		}
		int number = Integer.parseInt(value);
		switch (name) {
			case "bold": style.bold = number; style.mask |= NodeProperties.DECORATION; break;
			case "decoration": style.decoration = number; style.mask |= NodeProperties.DECORATION; break;
			case "kind": style.kind = number; style.mask |= NodeProperties.KIND; break;
			case "fontSize": style.fontSize = number; style.mask |= NodeProperties.FONT_SIZE; break;
			case "fontStyle": style.fontStyle = number; style.mask |= NodeProperties.FONT_STYLE; break;
			case "script": style.script = number; style.mask |= NodeProperties.SCRIPT; break;
			case "justification": style.justification = number; style.mask |= NodeProperties.JUSTIFICATION; break;
			case "direction": style.direction = number; style.mask |= NodeProperties.DIRECTION; break;
			case "indentLevel": style.indentLevel = number; style.mask |= NodeProperties.INDENT_LEVEL; break;
			case "margin": style.margin = number; style.mask |= NodeProperties.MARGIN; break;
			case "indent": style.indent = number; style.mask |= NodeProperties.MARGIN; break;
			case "marginLeft": style.marginLeft = number; style.mask |= NodeProperties.MARGIN; break;
			case "marginRight": style.marginRight = number; style.mask |= NodeProperties.MARGIN; break;
			case "marginTop": style.marginTop = number; style.mask |= NodeProperties.MARGIN; break;
			case "marginBottom": style.marginBottom = number; style.mask |= NodeProperties.MARGIN; break;
			case "paddingLeft": style.paddingLeft = number; style.mask |= NodeProperties.PADDING; break;
			case "paddingRight": style.paddingRight = number; style.mask |= NodeProperties.PADDING; break;
			default: break;
		}
	}
}
