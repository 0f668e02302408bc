package com.fenlerel.markup;

import com.fenlerel.document.NodeProperties;

import java.util.HashMap;

/**
 * Styles by selector: a tag name ("a") or a tag with a class ("a.x-variants").
 */
public class StyleTable {
	private final HashMap<String, NodeProperties> styles = new HashMap<String, NodeProperties>();

	public void put(String selector, NodeProperties style) {
		styles.put(selector, style);
	}

	public NodeProperties get(String selector) {
		return styles.get(selector);
	}
}
