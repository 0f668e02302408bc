package com.fenlerel.text;

import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.graphics.GraphicsContext;
import com.fenlerel.graphics.InlineObject;

/**
 * Places a node that is not text, such as a picture, in a line: it has the object's width and
 * height and draws the object with its bottom on the baseline.
 */
public class NodeRenderer {
	private final InlineObject object;

	public NodeRenderer(InlineObject object) {
		this.object = object;
	}

	public InlineObject getObject() {
		return object;
	}

	public int getWidth() {
		// A null object takes no space and draws nothing.
		return object == null ? 0 : object.getWidth();
	}

	public int getHeight() {
		return object == null ? 0 : object.getHeight();
	}

	/** Draws the object with its left edge at x and its bottom at baseline. */
	public void draw(GraphicsContext graphics, int x, int baseline) {
		if (object != null)
			graphics.drawObject(x, baseline - getHeight(), object, 1f);
	}

	/**
	 * Fills target with the groups in mask from the node's style and its ancestors', then from the
	 * measurer's defaults for what they leave unset.
	 */
	public static void resolveProperties(ContentNode node, NodeProperties target, int mask,
			TextMeasurer measurer) {
		// The node's own values go in first; merge then fills only what they left unset, so the
		// order decides which wins.
		node.collectProperties(target, mask);
		target.merge(measurer.getDefaultProperties(), mask);
	}
}
