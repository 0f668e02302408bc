/*
 * Turns a ContentNode tree into positioned runs and draws them. setDocument, size changes, text
 * size and pinch zoom all go through relayout, which builds a fresh DocView: layoutDocument walks
 * the nodes in document order, groups leaves into paragraphs and hands each to layoutBlock.
 * layoutBlock breaks a paragraph into lines with TextBlock and BidiLayout and records one Run per
 * piece. Drawing, hit tests, selection and scroll positions then read only that DocView, so it
 * must be rebuilt whenever the document or the width changes.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenlerel.document.ContentNode;
import com.fenlerel.document.Image;
import com.fenlerel.document.ImageLoader;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.graphics.InlineObject;
import com.fenlerel.msdict.link.ArticleLink;
import com.fenlerel.text.LayoutRect;
import com.fenlerel.text.NodeRenderer;
import com.fenlerel.text.TextBlock;
import com.fenlerel.text.TextMeasurer;
import com.fenlerel.text.bidi.BidiLayout;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows an article (a ContentNode tree): lays it out in paragraphs and lines, draws it through a
 * CanvasTextRenderer, scrolls, zooms, opens tapped links and selects the word under a long press.
 * Positions (getTopOffset, findAnchor, scrollToPosition) are character offsets in the article.
 */
public class ArticleView extends View {

	public interface ImageDrawer {
		void drawImage(Canvas canvas, Paint paint, int x, int y, Image image);
	}

	public interface OnLinkListener {
		/** Looks up link (a word) in the dictionary dest names, or the current one for null. */
		void openLink(String link, String dest);

		/** Opens a link target: an anchor "#id", a lookup, audio or article url. */
		void openLinkWithHandler(String link, String language, ArticleLink linkObj);
	}

	public interface ProgressListener {
		void onLoadStarted();

		void onLoadFinished();
	}

	/** Draws the inline objects (pictures) of the text. */
	public interface Decorator {
		void draw(Canvas canvas, Paint paint, int x, int y, InlineObject object);
	}

	/**
	 * TYPE_IMAGE nodes get a NodeRenderer in layoutBlock when an image loader is set; TYPE_BREAK
	 * nodes end the current paragraph or, between paragraphs, add one default line of height.
	 */
	static final int TYPE_IMAGE = 5;
	static final int TYPE_BREAK = 10;

	/** Paragraph-forming element types: body, info, list, item, paragraph. */
	static boolean isBlock(int type) {
		return type == ContentNode.BODY || type == ContentNode.INFO || type == ContentNode.LIST
				|| type == ContentNode.ITEM || type == 12;
	}

	/** One piece of laid-out text or one picture, in article coordinates. */
	static class Run {
		ContentNode node;
		/**
		 * Start of the run within its leaf's text, as the run iterator reports it.
		 */
		int nodeOffset;
		/**
		 * Null for an object run such as a picture, which draws through renderer and counts as one
		 * character.
		 */
		char[] text;
		int start;
		int length;
		int left;
		int top;
		int width;
		int height;
		int baseline;
		int kind;
		int fontSize;
		int fontStyle;
		int fontFlags;
		long color;
		/**
		 * color is used only when hasColor is set; an uncolored link run takes the renderer's
		 * color instead.
		 */
		boolean hasColor;
		boolean underline;
		boolean bold;
		ContentNode link;
		NodeRenderer renderer;
		/**
		 * Offset of the run's first character in DocView.text: the leaf's recorded offset plus
		 * nodeOffset.
		 */
		int docOffset;
	}

	/** The laid-out article: its runs, lines and character offsets. */
	public class DocView {
		/**
		 * Runs in the order layoutBlock emits them, paragraph by paragraph; drawing and hit tests
		 * scan this list.
		 */
		final Vector runs = new Vector();
		/**
		 * Maps each leaf node to the offset in text where its characters start.
		 */
		final Hashtable offsets = new Hashtable();
		/**
		 * Leaf text in document order, one U+FFFC per textless leaf and a newline after each
		 * paragraph; selection offsets index into it.
		 */
		final StringBuilder text = new StringBuilder();
		/**
		 * Total layout height in pixels, outer block margins included.
		 */
		int height;
		int lineCount;

		/** The offset of the element whose key (attribute 2) is id, or -1. */
		public int findAnchor(String id) {
			if (document == null || id == null)
				return -1;
			// Walks every node in document order; once the key matches, the first leaf at or after
			// that node with a recorded offset gives the position, since the matched element
			// itself may hold no text.
			for (ContentNode node = document; node != null; node = node.getNext()) {
				if (id.equals(node.getAttribute(2))) {
					for (ContentNode leaf = node; leaf != null; leaf = leaf.getNext()) {
						Integer offset = (Integer) offsets.get(leaf);
						if (offset != null)
							return offset.intValue();
					}
					return -1;
				}
			}
			return -1;
		}

		/** The offset of the first run at or below the top of the visible area. */
		public int getTopOffset() {
			// Runs are scanned in layout order, so the first whose bottom lies below the scroll
			// position wins; with no runs the result is 0.
			int y = getScrollY();
			for (int i = 0; i < runs.size(); i++) {
				Run run = (Run) runs.elementAt(i);
				if (run.top + run.height > y)
					return run.docOffset;
			}
			return 0;
		}

		int getLineCount() {
			return lineCount;
		}

		Run runAt(int x, int y) {
			// Linear scan in article coordinates; the first run whose box holds the point wins,
			// and gaps between runs give null.
			for (int i = 0; i < runs.size(); i++) {
				Run run = (Run) runs.elementAt(i);
				if (x >= run.left && x < run.left + run.width && y >= run.top && y < run.top + run.height)
					return run;
			}
			return null;
		}

		/** The top of the line holding the character at offset. */
		int topOf(int offset) {
			// Keeps the top of the last run starting at or before offset, stopping at the first
			// that starts after it; an offset before every run gives 0.
			int top = 0;
			for (int i = 0; i < runs.size(); i++) {
				Run run = (Run) runs.elementAt(i);
				if (run.docOffset > offset)
					break;
				top = run.top;
			}
			return top;
		}
	}

	/**
	 * Used both for measuring and drawing, so text scale and zoom set on it change both.
	 */
	private final CanvasTextRenderer renderer;
	private final TextMeasurer measurer;
	private final NodeProperties defaults = new NodeProperties();
	private final Paint paint = new Paint();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * A new DocView is made on each layout, so one obtained earlier from getDocView no longer
	 * follows the view.
	 */
	private DocView docView = new DocView();
	private ContentNode document;
	private ImageLoader imageLoader;
	private ImageDrawer imageDrawer;
	private OnLinkListener linkListener;
	private ProgressListener progressListener;
	private boolean zoomEnabled;
	private boolean linksEnabled = true;
	/**
	 * False until a layout ran with a positive width; onSizeChanged uses it to lay out once the
	 * view first gets a size.
	 */
	private boolean laidOut;
	private int layoutWidth;
	/**
	 * Selection as a half-open range of DocView.text offsets; -1 in selectionStart means nothing
	 * is selected.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;
	private ContentNode selectedNode;
	/**
	 * Where the gesture began, kept for performLongClick, which gets no coordinates; lastY holds
	 * the previous move for scroll deltas.
	 */
	private float downX;
	private float downY;
	private float lastY;
	private boolean dragging;
	private boolean longPressed;

	public ArticleView(Context context) {
		this(context, null);
	}

	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		renderer = new CanvasTextRenderer(context);
		// Inline objects reach the drawer as Image; without an ImageDrawer they are not drawn.
		renderer.setDecorator(new Decorator() {
			@Override
			public void draw(Canvas canvas, Paint paint, int x, int y, InlineObject object) {
				if (imageDrawer != null)
					imageDrawer.drawImage(canvas, paint, x, y, (Image) object);
			}
		});
		defaults.mask = 1048575;
		defaults.fontSize = 1;
		measurer = new TextMeasurer(renderer, defaults);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps zoom to 0.5-3: at 2.5 a factor of 1.5 would give 3.75 and stays at 3, and
				// once at a limit no relayout happens.
				float zoom = Math.max(0.5f, Math.min(3f, renderer.getZoom() * detector.getScaleFactor()));
				if (zoom != renderer.getZoom()) {
					// The top offset is read before relayout replaces docView, then used to scroll
					// back to the same text.
					int top = docView.getTopOffset();
					renderer.setZoom(zoom);
					relayout();
					scrollToPosition(top);
				}
				return true;
			}
		});
		setLongClickable(true);
		setClickable(true);
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setImageDrawer(ImageDrawer imageDrawer) {
		this.imageDrawer = imageDrawer;
	}

	public void setOnLinkListener(OnLinkListener listener) {
		this.linkListener = listener;
	}

	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	public void setZoomEnabled(boolean enabled) {
		this.zoomEnabled = enabled;
	}

	/**
	 * Takes the "TextSize" setting: a step 0-6 of the font size seek bar, 3 being normal size;
	 * anything else (such as "normal") is step 3.
	 */
	public void setTextSize(String textSize) {
		// A failed parse leaves step at 3, so steps 0, 3 and 6 give scales of about 0.7, 1.0 and
		// 1.3; relayout runs only when the scale changes.
		int step = 3;
		try {
			step = Integer.parseInt(textSize);
		} catch (Exception ignored) {
		}
		float scale = 0.7f + 0.1f * step;
		if (scale != renderer.textScale) {
			renderer.setTextScale(scale);
			relayout();
		}
	}

	public void setLinksEnabled(boolean enabled) {
		this.linksEnabled = enabled;
		renderer.disabled = !enabled;
		invalidate();
	}

	public void setDocument(ContentNode document) {
		this.document = document;
		// Old selection offsets point into the old text, so they are dropped before the new
		// layout.
		clearSelection();
		scrollTo(0, 0);
		relayout();
	}

	public void clearDocument() {
		document = null;
		clearSelection();
		scrollTo(0, 0);
		relayout();
	}

	public DocView getDocView() {
		return docView;
	}

	public int getCurrentPosition() {
		return docView.getTopOffset();
	}

	public void scrollToPosition(int position) {
		scrollTo(0, clampScroll(docView.topOf(position)));
	}

	public int getDocumentHeightInPixels() {
		return docView.height;
	}

	public void clearSelection() {
		selectionStart = selectionEnd = -1;
		selectedNode = null;
		invalidate();
	}

	public String getSelectedText() {
		if (selectionStart < 0)
			return null;
		return docView.text.substring(selectionStart, selectionEnd);
	}

	/** The target of the link holding the selection, or null. */
	public String getSelectedLink() {
		// Climbs from the selected leaf to its nearest LINK ancestor; attribute 1 of that node is
		// the target.
		ContentNode link = linkOf(selectedNode);
		return link == null ? null : link.getAttribute(1);
	}

	public String getSelectedLanguage() {
		return selectedNode == null ? null : selectedNode.getInheritedAttribute(3);
	}

	/** The article's text, one line per paragraph. */
	public String getText() {
		// Drops the U+FFFC placeholders of textless leaves, leaving text and paragraph newlines.
		return docView.text.toString().replace("\uFFFC", "");
	}

	/** Lays the article out again for the current width, text size and zoom. */
	public void relayout() {
		laidOut = false;
		// A view not yet sized gets no runs and laidOut stays false; onSizeChanged retries once a
		// width arrives.
		layoutWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (layoutWidth > 0) {
			if (progressListener != null)
				progressListener.onLoadStarted();
			layoutDocument();
			laidOut = true;
			if (progressListener != null)
				progressListener.onLoadFinished();
		}
		// The measured height depends on docView.height when unbounded, so a new measure pass is
		// requested.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// In a parent that leaves the height unbounded, such as a scroll container, the view asks
		// for the whole article height plus padding.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			height = Math.max(docView.height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the width affects line breaks, so height-only changes keep the layout.
		if (w != oldw || !laidOut)
			relayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		renderer.setCanvas(canvas);
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// The visible band in article coordinates; runs wholly above or below it are skipped.
		int top = getScrollY() - getPaddingTop();
		int bottom = top + getHeight();
		for (int i = 0; i < docView.runs.size(); i++) {
			Run run = (Run) docView.runs.elementAt(i);
			if (run.top + run.height < top || run.top > bottom)
				continue;
			drawRun(run);
		}
		canvas.restore();
		renderer.detachCanvas();
	}

	private void drawRun(Run run) {
		int runEnd = run.docOffset + run.length;
		// The highlight is drawn first so text lands over it; with a selection of 10-14 and a run
		// at offset 8 of length 10, from and to are 2 and 6, and x1, x2 are those prefix widths.
		if (selectionStart >= 0 && selectionStart < runEnd && selectionEnd > run.docOffset && run.text != null) {
			renderer.setFont(run.kind, run.fontSize, run.fontStyle, run.fontFlags);
			int from = Math.max(selectionStart, run.docOffset) - run.docOffset;
			int to = Math.min(selectionEnd, runEnd) - run.docOffset;
			int x1 = run.left + renderer.getTextWidth(run.text, run.start, from);
			int x2 = run.left + renderer.getTextWidth(run.text, run.start, to);
			renderer.setFillColor(0xb0d0f0);
			renderer.fillRect(x1, run.top, x2, run.top + run.height);
		}
		// Object runs draw through their NodeRenderer at the baseline and get no color or
		// underline.
		if (run.renderer != null) {
			run.renderer.draw(renderer, run.left, run.baseline);
			return;
		}
		if (run.text == null)
			return;
		renderer.setFont(run.kind, run.fontSize, run.fontStyle, run.fontFlags);
		// Link runs without their own color take renderer.getColor(0, 0), and links are always
		// underlined one pixel below the baseline.
		long color = run.link != null && !run.hasColor ? renderer.getColor(0, 0) : run.color;
		renderer.setTextColor(color);
		renderer.drawText(run.text, run.start, run.length, run.left, run.baseline);
		// bold (a decoration) is drawn over again a pixel to the right, keeping the measured widths
		if (run.bold)
			renderer.drawText(run.text, run.start, run.length, run.left + 1, run.baseline);
		if (run.underline || run.link != null) {
			renderer.setStrokeColor(color);
			renderer.drawLine(run.left, run.baseline + 1, run.left + run.width, run.baseline + 1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first; isInProgress then keeps a pinch from also
		// scrolling.
		if (zoomEnabled)
			scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			longPressed = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only after vertical movement beyond the touch slop; each later move
			// scrolls by its delta and cancels the pending long press, so a scroll never selects.
			if (!dragging && Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				dragging = true;
			if (dragging && !scaleDetector.isInProgress()) {
				scrollTo(0, clampScroll(getScrollY() + (int) (lastY - event.getY())));
				cancelLongPress();
			}
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A tap opens a link only when the gesture was neither a drag nor a long press.
			if (!dragging && !longPressed)
				openLinkAt(event.getX(), event.getY());
			break;
		}
		// super keeps View's click and long-press timing, which calls performLongClick; returning
		// true keeps the rest of the gesture coming here.
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean performLongClick() {
		// longPressed stops the following ACTION_UP from also opening a link.
		selectWordAt(downX, downY);
		longPressed = true;
		return super.performLongClick();
	}

	private int clampScroll(int y) {
		// With a 1000-pixel article, no padding and a 400-pixel view, scroll stays within 0-600; a
		// short article gives a maximum of 0.
		int max = Math.max(0, docView.height + getPaddingTop() + getPaddingBottom() - getHeight());
		return Math.max(0, Math.min(y, max));
	}

	private Run hit(float x, float y) {
		// Converts view coordinates to article coordinates by removing padding and adding the
		// scroll.
		return docView.runAt((int) x - getPaddingLeft(), (int) y + getScrollY() - getPaddingTop());
	}

	private static ContentNode linkOf(ContentNode node) {
		for (; node != null; node = node.getParent()) {
			if (node.getType() == ContentNode.LINK)
				return node;
		}
		return null;
	}

	/** A tap on a link opens its target, or looks up its text when it has none. */
	private void openLinkAt(float x, float y) {
		Run run = hit(x, y);
		if (run == null || run.link == null || !linksEnabled || linkListener == null)
			return;
		String language = run.node.getInheritedAttribute(3);
		String href = run.link.getAttribute(1);
		if (href != null) {
			linkListener.openLinkWithHandler(href, language, null);
		} else {
			StringBuilder text = new StringBuilder();
			// Gathers the link's text by walking nodes in document order from its first child
			// until its next sibling; the language comes from the tapped leaf.
			for (ContentNode node = run.link.getFirstChild(); node != null && node != run.link.getNextSibling(); node = node.getNext()) {
				if (node.getText() != null)
					text.append(node.getText());
			}
			linkListener.openLink(text.toString(), language);
		}
	}

	/** Selects the word under the point: letters and digits around the character touched. */
	void selectWordAt(float x, float y) {
		clearSelection();
		Run run = hit(x, y);
		if (run == null || run.text == null)
			return;
		// The run's font must be set for widths to agree with the layout.
		renderer.setFont(run.kind, run.fontSize, run.fontStyle, run.fontFlags);
		int px = (int) x - getPaddingLeft() - run.left;
		int index = 0;
		// Grows the prefix until its width passes the touch x; a touch past the end lands on the
		// last character.
		while (index < run.length - 1 && renderer.getTextWidth(run.text, run.start, index + 1) <= px)
			index++;
		char[] text = run.text;
		int at = run.start + index;
		// A touch on a space or punctuation selects nothing, the earlier selection already
		// cleared.
		if (!Character.isLetterOrDigit(text[at]))
			return;
		int from = at;
		int to = at + 1;
		while (from > 0 && Character.isLetterOrDigit(text[from - 1]))
			from--;
		while (to < run.node.getLength() && Character.isLetterOrDigit(text[to]))
			to++;
		// Array indices become article offsets by removing run.start and adding docOffset.
		int nodeStart = run.docOffset - run.start;
		selectionStart = nodeStart + from;
		selectionEnd = nodeStart + to;
		selectedNode = run.node;
		invalidate();
	}

	/** Splits the article into paragraphs, breaks them into lines and records the runs. */
	private void layoutDocument() {
		// A fresh DocView each time, so a null document leaves zero runs and zero height.
		docView = new DocView();
		if (document == null)
			return;
		final DocView doc = docView;
		float density = getResources().getDisplayMetrics().density;
		int indentStep = (int) (16 * density);
		int y = 0;
		ContentNode first = null;
		ContentNode last = null;
		ContentNode block = null;
		NodeProperties props = new NodeProperties();
		// The loop takes one extra step with node null, which flushes the last paragraph.
		for (ContentNode node = document; ; node = node.getNext()) {
			boolean isLeaf = node != null && node.getLength() > 0;
			ContentNode nodeBlock = isLeaf ? blockOf(node) : null;
			// A paragraph ends at the end, at a break node, or at a leaf whose nearest block
			// differs from the paragraph's.
			boolean breaks = node == null || node.getType() == TYPE_BREAK || (isLeaf && first != null && nodeBlock != block);
			if (breaks && first != null) {
				y = layoutBlock(doc, first, last.getNext(), y, indentStep);
				first = null;
				doc.text.append('\n');
			} else if (node != null && node.getType() == TYPE_BREAK) {
				// A break with no pending paragraph adds one line of the default font as blank
				// space.
				measurer.setFont(defaults);
				y += measurer.getLineHeight();
			}
			if (node == null)
				break;
			if (isLeaf) {
				if (first == null) {
					first = node;
					// The margin between the previous paragraph's block and this one goes before
					// the paragraph; the final bottom margins are added after the loop.
					y += blockMargin(block, nodeBlock, props, density);
					block = nodeBlock;
				}
				last = node;
				// Each leaf's start is recorded before its text is appended; a textless leaf takes
				// one placeholder character, matching its one-character run.
				doc.offsets.put(node, Integer.valueOf(doc.text.length()));
				if (node.getText() != null)
					doc.text.append(node.getText());
				else
					doc.text.append('\uFFFC');
			}
		}
		doc.height = y + blockMargin(block, null, props, density);
	}

	private ContentNode blockOf(ContentNode node) {
		for (ContentNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
			if (isBlock(parent.getType()))
				return parent;
		}
		return null;
	}

	/** The bottom margins of the blocks left and the top margins of the blocks entered. */
	private static int blockMargin(ContentNode from, ContentNode to, NodeProperties props, float density) {
		// Bottom margins count only for blocks left, top margins only for blocks entered; moving
		// between two items of one list adds the first item's bottom and the second's top margin,
		// not the list's.
		int margin = 0;
		for (ContentNode node = from; node != null; node = node.getParent()) {
			if (isBlock(node.getType()) && !isAncestor(node, to) && node.getProperties() != null
					&& (node.getProperties().mask & NodeProperties.MARGIN) != 0)
				margin += node.getProperties().marginBottom;
		}
		for (ContentNode node = to; node != null; node = node.getParent()) {
			if (isBlock(node.getType()) && !isAncestor(node, from) && node.getProperties() != null
					&& (node.getProperties().mask & NodeProperties.MARGIN) != 0)
				margin += node.getProperties().marginTop;
		}
		return (int) (margin * density);
	}

	private static boolean isAncestor(ContentNode ancestor, ContentNode node) {
		for (; node != null; node = node.getParent()) {
			if (node == ancestor)
				return true;
		}
		return false;
	}

	/** The left and right margins and list levels of the node's blocks. */
	private int insets(ContentNode node, boolean right, float density) {
		// The left inset adds marginLeft plus 8 per margin step and 8 for each enclosing LIST; two
		// nested lists without margins give 16 before density scaling.
		int inset = 0;
		for (ContentNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
			NodeProperties p = parent.getProperties();
			if (p != null && (p.mask & NodeProperties.MARGIN) != 0)
				inset += right ? p.marginRight : p.marginLeft + p.margin * 8;
			if (!right && parent.getType() == ContentNode.LIST)
				inset += 8;
		}
		return (int) (inset * density);
	}

	private int layoutBlock(final DocView doc, ContentNode first, ContentNode end, int y, int indentStep) {
		float density = getResources().getDisplayMetrics().density;
		final TextBlock block = new TextBlock(first, end);
		int left = insets(first, false, density);
		// Width never drops below 1, even when the insets exceed the view.
		int width = Math.max(1, layoutWidth - left - insets(first, true, density));
		block.setBounds(left, y, width);
		block.setIndentStep(indentStep);
		for (ContentNode node = first; node != null && node != end; node = node.getNext()) {
			// A failed or missing image leaves the node without a renderer and layout goes on.
			if (node.getType() == TYPE_IMAGE && imageLoader != null) {
				try {
					Image image = imageLoader.getImage(node.getAttribute(1));
					if (image != null)
						block.setRenderer(node, new NodeRenderer(image));
				} catch (Exception e) {
				}
			}
		}
		block.layout(measurer);
		// An empty paragraph adds its height but no runs or lines.
		if (block.getSegmentCount() == 0 || block.getLength() == 0)
			return y + block.getHeight();
		final int[] lineTops = new int[block.getSegmentCount()];
		final int[] lineHeights = new int[lineTops.length];
		int top = y;
		// Line tops stack segment heights from y; top ends at the paragraph's bottom, which is
		// returned.
		for (int i = 0; i < lineTops.length; i++) {
			lineTops[i] = top;
			lineHeights[i] = ((TextBlock.Segment) block.segments.elementAt(i)).height;
			top += lineHeights[i];
		}
		// A one-element holder lets the consumer reach the layout object while it is being built.
		final BidiLayout[] bidi = new BidiLayout[1];
		bidi[0] = new BidiLayout(block, measurer, new BidiLayout.RunConsumer() {
			@Override
			public void onRunReady(NodeProperties params, LayoutRect bounds, int extraWidth,
					char[] text, int start, int len, boolean isLTR) {
				Run run = new Run();
				run.node = bidi[0].getRunIterator().currentNode();
				run.nodeOffset = bidi[0].getRunIterator().offset();
				run.text = text;
				run.start = start;
				run.length = text == null ? 1 : len;
				run.left = bounds.left;
				run.top = bounds.top;
				run.height = bounds.height;
				// A run starting at a line top takes the whole line height, so highlights and hit
				// tests cover the line.
				for (int i = 0; i < lineTops.length; i++) {
					if (lineTops[i] == bounds.top)
						run.height = lineHeights[i];
				}
				run.baseline = bounds.top + extraWidth;
				run.width = bounds.width;
				run.renderer = text == null ? block.getRenderer(run.node) : null;
				if (run.renderer != null)
					run.width = run.renderer.getWidth();
				run.kind = params.kind;
				run.fontSize = params.fontSize;
				run.fontStyle = params.fontStyle;
				run.fontFlags = params.fontFlags;
				run.hasColor = (params.mask & NodeProperties.COLOR) != 0;
				run.color = run.hasColor ? params.color : 0;
				boolean decorated = (params.mask & NodeProperties.DECORATION) != 0;
				run.underline = decorated && params.decoration != 0;
				run.bold = decorated && params.bold != 0;
				run.link = linkOf(run.node);
				// Every leaf of the paragraph is in offsets already, since layoutDocument records
				// it while collecting the paragraph.
				run.docOffset = ((Integer) doc.offsets.get(run.node)).intValue() + run.nodeOffset;
				doc.runs.addElement(run);
			}
		}, false);
		bidi[0].layoutSegments(0, block.getSegmentCount());
		doc.lineCount += block.getSegmentCount();
		return top;
	}
}
