/*
 * Turns the markup parser's callbacks into a ContentNode tree: openElement creates a node or a
 * child of the open one and makes it current, closeElement steps back to its parent, and
 * attributes and text attach to whichever node is current. Each node is styled twice, once by tag
 * when it opens and again when attribute 0 supplies a class. Every byte run is decoded with the
 * TextStyle's charset.
 */
package com.fenlerel.msdict.style;

import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.markup.MarkupParser;
import com.fenlerel.markup.StyleTable;

import java.io.UnsupportedEncodingException;

/**
 * Builds a ContentNode tree from markup. Each element is styled from the table by its tag name
 * and, once its class (attribute 0) is known, by "tag.class", the class style winning.
 */
public class DocumentWriter implements MarkupParser.Handler {
	private final StyleTable table;
	private final TextStyle style;
	private ContentNode root;
	private ContentNode current;

	public DocumentWriter(StyleTable table, TextStyle style) {
		this.table = table;
		// With no style given, text is decoded as Cp1252, the TextStyle default for a null
		// charset.
		this.style = style != null ? style : new TextStyle(null);
	}

	@Override
	public void openElement(int type) {
		if (current == null) {
			current = ContentNode.create(type);
			// root is taken only from the first top-level element; getDocument keeps returning it.
			if (root == null)
				root = current;
		} else {
			current = current.addChild(type);
		}
		applyStyle(current, null);
	}

	@Override
	public void addAttribute(int id, byte[] data, int offset, int length) {
		// Attributes and text that come before any element is open are dropped.
		if (current == null)
			return;
		String value = decode(data, offset, length);
		current.setAttribute(id, value);
		// Attribute 0 re-runs the styling with the class, so the node's properties are rebuilt
		// from both lookups, e.g. tag "p" with class "note" looks up "p" and "p.note".
		if (id == 0)
			applyStyle(current, value);
	}

	@Override
	public void addText(byte[] data, int offset, int length) {
		addText(decode(data, offset, length));
	}

	/** Adds a text node to the open element. */
	public void addText(String text) {
		if (current == null)
			return;
		current.addChild(ContentNode.TEXT).setText(text);
	}

	@Override
	public void closeElement(int type) {
		if (current != null)
			current = current.getParent();
	}

	public ContentNode getDocument() {
		return root;
	}

	private void applyStyle(ContentNode node, String className) {
		String tag = ContentNode.tagName(node.getType());
		NodeProperties tagStyle = table == null ? null : table.get(tag);
		NodeProperties classStyle = className == null || table == null ? null
				: table.get(tag + "." + className);
		// When neither lookup finds a style, the node keeps the properties it already has.
		if (tagStyle == null && classStyle == null)
			return;
		NodeProperties merged = new NodeProperties();
		merged.merge(classStyle, -1);
		merged.merge(tagStyle, -1);
		node.setProperties(merged);
	}

	private String decode(byte[] data, int offset, int length) {
		try {
			// An unknown charset name is rethrown as an unchecked IllegalArgumentException from
			// the first decode.
			return new String(data, offset, length, style.getCharset());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
