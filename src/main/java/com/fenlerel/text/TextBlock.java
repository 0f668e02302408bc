package com.fenlerel.text;

import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.text.bidi.RunIterator;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One paragraph of an article: the characters from a root node up to an end node, broken into
 * lines (segments) no wider than the block. Lines break after spaces; a word wider than the block
 * gets a line of its own.
 */
public class TextBlock {
	/**
	 * One line: length characters, width the used width (with the first line's indent), height
	 * the line height and baseline the distance from the line's top to its baseline.
	 */
	public static class Segment {
		public int length;
		public int width;
		public int height;
		public int baseline;
	}

	public Vector segments = new Vector();

	private final ContentNode rootNode;
	private final ContentNode endNode;
	/**
	 * Hashtable refuses null keys and values, so setRenderer needs both.
	 */
	private final Hashtable renderers = new Hashtable();
	private int left;
	private int top;
	private int width;
	private int indentStep;
	private int length;

	public TextBlock(ContentNode rootNode, ContentNode endNode) {
		this.rootNode = rootNode;
		this.endNode = endNode;
		RunIterator it = new RunIterator();
		// The length is counted once here; later changes to the nodes are not reflected.
		for (boolean more = it.init(rootNode, endNode); more; more = it.currentNode() != null) {
			int n = it.currentNode().getLength();
			length += n;
			it.advance(n);
		}
	}

	public ContentNode getRootNode() {
		return rootNode;
	}

	public ContentNode getEndNode() {
		return endNode;
	}

	public int getLength() {
		return length;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public void setBounds(int left, int top, int width) {
		this.left = left;
		this.top = top;
		this.width = width;
	}

	/** The first-line indent of an indent level. */
	public int getIndent(int indentLevel) {
		// Example: level 2 with step 12 gives an indent of 24.
		return indentLevel * indentStep;
	}

	public void setIndentStep(int indentStep) {
		this.indentStep = indentStep;
	}

	public NodeRenderer getRenderer(ContentNode node) {
		return (NodeRenderer) renderers.get(node);
	}

	public void setRenderer(ContentNode node, NodeRenderer renderer) {
		renderers.put(node, renderer);
	}

	public int getSegmentCount() {
		return segments.size();
	}

	/** The sum of the line heights. */
	public int getHeight() {
		int height = 0;
		for (int i = 0; i < segments.size(); i++)
			height += ((Segment) segments.elementAt(i)).height;
		return height;
	}

	/** Breaks the block into lines for its width, measuring in the measurer's fonts. */
	public void layout(TextMeasurer measurer) {
		// layout may run again, for instance after setBounds; the lines are rebuilt from scratch.
		segments.removeAllElements();
		NodeProperties paragraph = new NodeProperties();
		NodeRenderer.resolveProperties(rootNode, paragraph, 1048575, measurer);
		// Only the first line gets the indent; place starts every later line at 0.
		int firstIndent = getIndent(paragraph.indentLevel);

		Line line = new Line(firstIndent);
		Line word = new Line(0);
		NodeProperties props = new NodeProperties();
		RunIterator it = new RunIterator();
		it.init(rootNode, endNode);
		while (it.currentNode() != null) {
			ContentNode node = it.currentNode();
			int n = node.getLength();
			if (node.getType() == ContentNode.TEXT) {
				// props is reset for each node, so no value from the previous node survives the
				// merge.
				props.reset();
				NodeRenderer.resolveProperties(node, props, 1048575, measurer);
				measurer.setFont(props);
				int ascent = measurer.getAscent();
				int descent = measurer.getDescent();
				char[] text = node.getText();
				int start = 0;
				while (start < n) {
					// A piece runs to just after the next spaces, or to the end of the node.
					int end = start;
					while (end < n && text[end] != ' ')
						end++;
					// ink ends before the trailing spaces: for "ab  " the ink width is that of
					// "ab", while the full width includes the spaces.
					int ink = end;
					while (end < n && text[end] == ' ')
						end++;
					word.add(end - start, measurer.measureText(text, start, ink - start),
							measurer.measureText(text, start, end - start), ascent, descent);
					// A word is placed only when spaces end it. Text split across nodes without a
					// space keeps growing the same pending word, so it stays unbroken.
					if (end > ink)
						line = place(line, word);
					start = end;
				}
			} else {
				NodeRenderer renderer = getRenderer(node);
				int w = renderer == null ? 0 : renderer.getWidth();
				int h = renderer == null ? 0 : renderer.getHeight();
				// The object stands on the baseline, with its height as ascent and no descent; it
				// is placed at once and breaks like a word.
				word.add(n, w, w, h, 0);
				line = place(line, word);
			}
			it.advance(n);
		}
		// Places the last word, which had no trailing space.
		line = place(line, word);
		// An empty block still gets one line, whose height comes from the measurer's current font.
		if (line.length > 0 || segments.isEmpty())
			segments.addElement(line.toSegment(measurer));
	}

	/** Moves the pending word onto the line, first closing the line when the word does not fit. */
	private Line place(Line line, Line word) {
		if (word.length == 0)
			return line;
		// Trailing spaces do not count toward the fit: with width 100, a line of width 70 and a
		// word of ink 30 fit together. The first item of a line always stays, so an overlong word
		// gets a line of its own.
		if (line.length > 0 && line.width + word.inkWidth > width) {
			// The line is never empty here, so it needs no font height from a measurer.
			segments.addElement(line.toSegment(null));
			line = new Line(0);
		}
		line.append(word);
		word.clear();
		return line;
	}

	private static class Line {
		int length;
		int width;
		int inkWidth;
		int ascent;
		int descent;

		Line(int indent) {
			width = indent;
			inkWidth = indent;
		}

		void add(int count, int ink, int full, int a, int d) {
			// inkWidth is the right edge of the last visible character, which is the width before
			// this piece plus its ink.
			inkWidth = width + ink;
			width += full;
			length += count;
			ascent = Math.max(ascent, a);
			descent = Math.max(descent, d);
		}

		void append(Line word) {
			// Same rule as add: the width so far plus the word's ink.
			inkWidth = width + word.inkWidth;
			width += word.width;
			length += word.length;
			ascent = Math.max(ascent, word.ascent);
			descent = Math.max(descent, word.descent);
		}

		void clear() {
			length = width = inkWidth = ascent = descent = 0;
		}

		Segment toSegment(TextMeasurer measurer) {
			Segment segment = new Segment();
			if (length == 0 && measurer != null) {
				ascent = measurer.getAscent();
				descent = measurer.getDescent();
			}
			segment.length = length;
			// The segment width leaves out trailing spaces.
			segment.width = inkWidth;
			segment.height = ascent + descent;
			segment.baseline = ascent;
			return segment;
		}
	}
}
