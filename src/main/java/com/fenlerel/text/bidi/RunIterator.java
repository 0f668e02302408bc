package com.fenlerel.text.bidi;

import com.fenlerel.document.ContentNode;

/**
 * Walks the characters of a run of nodes in document order, from a start node up to (not
 * including) an end node, or to the end of the document when the end is null. Nodes without
 * characters are stepped over; a picture counts as one character.
 */
public class RunIterator {
	private ContentNode node;
	private ContentNode end;
	private int offset;

	/** Returns false when there is no character between start and end. */
	public boolean init(ContentNode start, ContentNode end) {
		this.node = start;
		this.end = end;
		this.offset = 0;
		skipEmpty();
		return node != null;
	}

	private void skipEmpty() {
		// Stops at end before testing the length, so nodes at or after end are never looked at.
		while (node != null && node != end && node.getLength() == 0)
			node = node.getNext();
		// Landing on end means the run is used up, and callers see that as a null node.
		if (node == end)
			node = null;
	}

	public ContentNode currentNode() {
		return node;
	}

	public int offset() {
		return offset;
	}

	/** Moves count characters on; at the end of a node it moves to the next node that has some. */
	public void advance(int count) {
		while (count > 0 && node != null) {
			int rest = node.getLength() - offset;
			// Only a count short of the node's rest stays in the node, so offset never equals the
			// node length. With length 3 and offset 1, advance(2) moves to offset 0 of the next
			// node that has characters.
			if (count < rest) {
				offset += count;
				return;
			}
			count -= rest;
			node = node.getNext();
			offset = 0;
			skipEmpty();
		}
	}
}
