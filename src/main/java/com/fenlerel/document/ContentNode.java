package com.fenlerel.document;

/**
 * One node of a decoded article: an element of a type (see TAGS) with attributes and children, or
 * a text node (type 1). Attribute 0 is the class, 1 the link target, 2 the key, 3 the language.
 */
public class ContentNode {
	public static final int BODY = 0;
	public static final int TEXT = 1;
	public static final int HEAD = 2;
	public static final int INFO = 4;
	public static final int LINK = 7;
	public static final int LIST = 8;
	public static final int ITEM = 9;

	/** Tag names by type; the style table keys are "tag" or "tag.class". */
	public static final String[] TAGS = {"body", "#text", "head", "b", "info", "img", "span", "a",
			"ul", "li", "br", "sp", "p", "sym", "i"};

	private static final int ATTRIBUTES = 8;
	/**
	 * One slot per type for each thread. A recorded node stays reachable until the next node of
	 * that type replaces it.
	 */
	private static final ThreadLocal<ContentNode[]> lastCreated = new ThreadLocal<ContentNode[]>() {
		@Override
		protected ContentNode[] initialValue() {
			return new ContentNode[TAGS.length];
		}
	};

	private final int type;
	private ContentNode parent;
	private ContentNode firstChild;
	private ContentNode lastChild;
	private ContentNode nextSibling;
	private ContentNode previousSibling;
	private char[] text;
	private String[] attributes;
	private NodeProperties properties;

	protected ContentNode(int type) {
		this.type = type;
	}

	/** Makes a detached node of the given type. */
	public static ContentNode create(int type) {
		ContentNode node = new ContentNode(type);
		// Types outside TAGS still make a node but are not recorded.
		if (type >= 0 && type < TAGS.length)
			lastCreated.get()[type] = node;
		return node;
	}

	/** The node of the given type this thread made last, e.g. the element a writer just opened. */
	public static ContentNode get(int type) {
		// Null when this thread has made no node of the type yet; a type outside TAGS throws
		// ArrayIndexOutOfBoundsException.
		return lastCreated.get()[type];
	}

	public static String tagName(int type) {
		// An unknown type gets a made-up name, e.g. 20 gives "x20".
		return type >= 0 && type < TAGS.length ? TAGS[type] : "x" + type;
	}

	public int getType() {
		return type;
	}

	public ContentNode getParent() {
		return parent;
	}

	public ContentNode getFirstChild() {
		return firstChild;
	}

	public ContentNode getLastChild() {
		return lastChild;
	}

	public ContentNode getNextSibling() {
		return nextSibling;
	}

	/** Appends a new child of the given type and returns it. */
	public ContentNode addChild(int childType) {
		// The child is recorded in lastCreated like any created node. lastChild makes appending
		// constant-time.
		ContentNode child = create(childType);
		child.parent = this;
		child.previousSibling = lastChild;
		if (lastChild != null)
			lastChild.nextSibling = child;
		else
			firstChild = child;
		lastChild = child;
		return child;
	}

	/** Detaches this node (with its children) from its parent. */
	public void remove() {
		// The node keeps its children. On a node that is already detached, every link is null and
		// nothing changes.
		if (previousSibling != null)
			previousSibling.nextSibling = nextSibling;
		else if (parent != null)
			parent.firstChild = nextSibling;
		if (nextSibling != null)
			nextSibling.previousSibling = previousSibling;
		else if (parent != null)
			parent.lastChild = previousSibling;
		parent = nextSibling = previousSibling = null;
	}

	/** The next node in document order: first child, else the next sibling of this or an ancestor. */
	public ContentNode getNext() {
		if (firstChild != null)
			return firstChild;
		// Climbs past the node's own subtree, so a walk from here runs to the end of the whole
		// tree and only then returns null.
		for (ContentNode node = this; node != null; node = node.parent) {
			if (node.nextSibling != null)
				return node.nextSibling;
		}
		return null;
	}

	/** The previous node in document order: the last descendant of the previous sibling, or the parent. */
	public ContentNode getPrevious() {
		// The inverse of getNext; at the root it returns null.
		if (previousSibling == null)
			return parent;
		ContentNode node = previousSibling;
		while (node.lastChild != null)
			node = node.lastChild;
		return node;
	}

	public char[] getText() {
		return text;
	}

	public void setText(String value) {
		text = value == null ? null : value.toCharArray();
	}

	/** Characters of a text node; an image counts as one. */
	public int getLength() {
		if (text != null)
			return text.length;
		// Type 5 is "img" in TAGS; every other element counts as 0.
		return type == 5 ? 1 : 0;
	}

	public String getAttribute(int id) {
		// An id outside the array, or a node with no attributes, gives null.
		if (attributes == null || id < 0 || id >= attributes.length)
			return null;
		return attributes[id];
	}

	/** The attribute of this node or of the nearest ancestor that has it. */
	public String getInheritedAttribute(int id) {
		for (ContentNode node = this; node != null; node = node.parent) {
			String value = node.getAttribute(id);
			if (value != null)
				return value;
		}
		return null;
	}

	public void setAttribute(int id, String value) {
		// The array is made on the first set; an id outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		if (attributes == null)
			attributes = new String[ATTRIBUTES];
		attributes[id] = value;
	}

	public NodeProperties getProperties() {
		return properties;
	}

	public void setProperties(NodeProperties properties) {
		this.properties = properties;
	}

	/** Fills target from this node's style, then its ancestors', for the groups in mask. */
	public void collectProperties(NodeProperties target, int mask) {
		// Because merge never overwrites a set group, the nearest style wins. Reset target first,
		// because groups it already has block the ancestors' values.
		for (ContentNode node = this; node != null; node = node.parent)
			target.merge(node.properties, mask);
	}

	/** The document's head element, a child of the root. */
	public ContentNode getHeadNode() {
		// Looks only at direct children, so call it on the root.
		for (ContentNode node = firstChild; node != null; node = node.nextSibling) {
			if (node.type == HEAD)
				return node;
		}
		return null;
	}

	/** The first info element inside this node. */
	public ContentNode getInfoNode() {
		// Depth-first in document order; this node itself is not tested.
		for (ContentNode node = firstChild; node != null; node = node.nextSibling) {
			if (node.type == INFO)
				return node;
			ContentNode found = node.getInfoNode();
			if (found != null)
				return found;
		}
		return null;
	}

	/** A text node gives its text; an element its children as tags, e.g. "<b>word</b>". */
	@Override
	public String toString() {
		if (type == TEXT)
			return text == null ? "" : new String(text);
		StringBuilder out = new StringBuilder();
		appendTo(out);
		return out.toString();
	}

	private void appendTo(StringBuilder out) {
		if (type == TEXT) {
			if (text != null)
				out.append(text);
			return;
		}
		String tag = tagName(type);
		out.append('<').append(tag);
		// Only the link target is written, and text and href appear as they are, without escaping.
		String href = getAttribute(1);
		if (href != null)
			out.append(" href=\"").append(href).append('"');
		out.append('>');
		for (ContentNode child = firstChild; child != null; child = child.nextSibling)
			child.appendTo(out);
		out.append("</").append(tag).append('>');
	}
}
