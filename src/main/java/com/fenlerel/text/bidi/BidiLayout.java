/*
 * Lays out the lines (segments) of a TextBlock by splitting each line into alternating
 * left-to-right and right-to-left runs by character class, then passing each piece, with its
 * bounds, baseline and properties, to a RunConsumer. A single RunIterator, created in the
 * constructor, is the shared cursor: layoutRun and layoutRunReverse advance it as they place
 * pieces, while findBoundary and measureLength look ahead with their own iterators started at its
 * position. The cursor is never reset, so segments are placed in order from the block's start. The
 * paragraph style resolved once from the root node sets direction, justification, indent and line
 * height.
 */
package com.fenlerel.text.bidi;

import com.fenlerel.document.ContentNode;
import com.fenlerel.text.LayoutRect;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.text.NodeRenderer;
import com.fenlerel.text.TextBlock;
import com.fenlerel.text.TextMeasurer;
import com.fenlerel.util.Analytics;

public class BidiLayout {
    TextBlock text;
    TextMeasurer measurer;
    RunConsumer consumer;
    boolean bypassBidi;
    /**
     * Shared layout cursor over the block's content; placing runs advances it.
     */
    RunIterator runIterator;
    /**
     * One rect that layoutRun reuses for every left-to-right piece, so a consumer must copy it if
     * it keeps it.
     */
    LayoutRect cachedRect = null;
    NodeProperties scratchParams = null;

    /**
     * Paragraph style resolved from the root node; direction 0 is left-to-right and 1
     * right-to-left.
     */
    NodeProperties style;

    /**
     * Receives each placed piece. Text pieces come with their chars, start and length, other nodes
     * with null text and zero length; isLTR is false for pieces from layoutRunReverse.
     */
    public interface RunConsumer {
        void onRunReady(NodeProperties params, LayoutRect bounds,
                int baseline, char text[], int start, int len, boolean isLTR);
    }

    public BidiLayout(TextBlock text, TextMeasurer measurer,
            RunConsumer consumer, boolean bypassBidi) {
        this.text = text;
        this.measurer = measurer;
        this.consumer = consumer;
        this.bypassBidi = bypassBidi;

        runIterator = new RunIterator();
        // An iterator that fails to init is accepted only for empty text.
        boolean success =
                runIterator.init(text.getRootNode(), text.getEndNode());
        Analytics.assertTrue(success || text.getLength() == 0);

        style = new NodeProperties();

        NodeRenderer.resolveProperties(text.getRootNode(),
                style,
                133125,
                measurer);
    }

    /**
     * Sums the vertical shift of the node and each ancestor that sets a script value: 1 adds and 2
     * subtracts half of (ascent minus descent plus one) for that node's font. E.g. ascent 10 and
     * descent 3 give (10 - 3 + 1) / 2 = 4 per level, so two nested level-1 ancestors give 8. It
     * leaves the measurer on the last font it set, so callers set their own font afterwards.
     */
    public static int sumScriptOffset(ContentNode containee,
            TextMeasurer measurer) {
        int extra = 0;
        while (containee != null) {
            NodeProperties conteneeProps = containee.getProperties();
            if (conteneeProps != null && (conteneeProps.mask & NodeProperties.SCRIPT) != 0) {
                NodeProperties tempParams = new NodeProperties();
                switch (conteneeProps.script) {
                case 0:
                    break;
                case 1:
                    tempParams.reset();
                    containee.collectProperties(tempParams, 69840);
                    measurer.setFont(
                            tempParams.kind,
                            tempParams.fontSize,
                            tempParams.fontStyle,
                            tempParams.fontFlags);
                    extra += (measurer.getAscent() -
                            measurer.getDescent() + 1) / 2;
                    break;
                case 2:
                    tempParams.reset();
                    containee.collectProperties(tempParams, 69840);
                    measurer.setFont(
                            tempParams.kind,
                            tempParams.fontSize,
                            tempParams.fontStyle,
                            tempParams.fontFlags);
                    extra -= (measurer.getAscent() -
                            measurer.getDescent() + 1) / 2;
                    break;
                default:
                    Analytics.assertTrue(false);
                }
            }
            containee = containee.getParent();
        }

        return extra;
    }

    /**
     * Every char below 'A' (digits, spaces and ASCII punctuation) plus the two square brackets
     * counts as neutral; e.g. '7' is neutral and 'a' is not.
     */
    static boolean isNeutralChar(char ch) {
        return ch < 'A' || ch == '[' || ch == ']';
    }

    /**
     * True as soon as one non-neutral char in text[start, start + length) has the other direction;
     * ranges that are empty or only neutral give false.
     */
    public static boolean containsOppositeDirection(
            boolean isLeftToRight, char text[],
            int start, int length) {
        for (int i = start; i < start + length; ++i) {
            if (!BidiLayout.isNeutralChar(text[i])) {
                if (BidiLayout.isLeftToRight(text[i]) != isLeftToRight) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the Hebrew, Arabic, Syriac, Thaana and NKo blocks count as right-to-left; every other
     * char is treated as left-to-right.
     */
    public static boolean isLeftToRight(char ch) {
        if (ch >= 0x0600 && ch <= 0x06FF)
            return false;
        if (ch >= 0x0590 && ch <= 0x05FF)
            return false;
        if (ch >= 0x07C0 && ch <= 0x07FF)
            return false;
        if (ch >= 0x0700 && ch <= 0x074F)
            return false;
        if (ch >= 0x0780 && ch <= 0x07BF)
            return false;
        return true;
    }

    /**
     * Width of the next length chars from the cursor, measured with a separate iterator so
     * runIterator doesn't move. Text pieces are measured with their node's font merged with the
     * measurer's defaults, and other nodes add their renderer's width, or nothing without a
     * renderer. Sets the measurer's font as a side effect.
     */
    int measureLength(int length) {
        RunIterator measureIterator = new RunIterator();
        measureIterator.init(runIterator.currentNode(), null);
        measureIterator.advance(runIterator.offset());

        int totalAdvance = 0;

        while (length > 0) {
            ContentNode node = measureIterator.currentNode();
            int offset = measureIterator.offset();
            int runLen = node.getLength() - offset;

            if (runLen > length)
                runLen = length;

            if (node.getType() == ContentNode.TEXT) {
                NodeProperties tempParams = new NodeProperties();
                node.collectProperties(tempParams, 1048575);
                tempParams.merge(measurer.getDefaultProperties(), 69840);
                measurer.setFont(
                        tempParams.kind,
                        tempParams.fontSize,
                        tempParams.fontStyle,
                        tempParams.fontFlags);

                totalAdvance += measurer.measureText(
                        node.getText(),
                        offset, runLen);
            } else {
                NodeRenderer renderer =
                        this.text.getRenderer(node);
                if (renderer != null)
                    totalAdvance += renderer.getWidth();
            }

            measureIterator.advance(runLen);
            length -= runLen;
        }

        return totalAdvance;
    }

    // Returns how many characters from the current position belong to a run
    // of the given direction, ignoring neutral characters.
    int findBoundary(boolean findClass, int length) {
        // With bidi bypassed, the whole remaining length is one run.
        if (bypassBidi)
            return length;

        RunIterator boundaryIterator = new RunIterator();
        boundaryIterator.init(runIterator.currentNode(), null);
        boundaryIterator.advance(runIterator.offset());

        boolean isLTR = style.direction == 0;
        int lastMatch = 0;

        for (int i = 0; i < length; ++i) {
            ContentNode node = boundaryIterator.currentNode();
            Analytics.assertTrue(node != null);

            // Non-text nodes neither match nor end a run.
            if (node.getType() == ContentNode.TEXT) {
                char ch =
                        node.getText()
                                [boundaryIterator.offset()];
                if (!BidiLayout.isNeutralChar(ch)) {
                    boolean charDir = BidiLayout.isLeftToRight(ch);
                    // Trailing neutrals go to the paragraph's direction. A search for the
                    // paragraph's own class stops at the opposing char and keeps the neutrals
                    // before it, while a search for the opposite class stops after its last
                    // matching char. E.g. in a left-to-right paragraph, "ab 12 " followed by a
                    // Hebrew letter gives 6 for a left-to-right search, and a Hebrew letter
                    // followed by " 1c" gives 1 for a right-to-left search.
                    if (charDir != findClass)
                        return findClass == isLTR ? i : lastMatch;
                    lastMatch = i + 1;
                }
            }

            boundaryIterator.advance(1);
        }

        // No char of the other class was found, so the whole length belongs to this run.
        return length;
    }

    public RunIterator getRunIterator() {
        return runIterator;
    }

    LayoutRect obtainRect(int left, int top, int width, int height) {
        if (this.cachedRect == null) {
            this.cachedRect = new LayoutRect(left, top, width, height);
        } else {
            this.cachedRect.setPosition(left, top);
            this.cachedRect.setSize(width, height);
        }

        return this.cachedRect;
    }

    public void layoutSegments(int startSegment, int numSegments) {
        Analytics.assertTrue(startSegment < text.getSegmentCount());
        Analytics.assertTrue(startSegment + numSegments <= text.getSegmentCount());

        int textLeft = text.getLeft();
        int textTop = text.getTop();

        for (int segmentIndex = 0;
                segmentIndex < startSegment + numSegments;
                ++segmentIndex) {
            TextBlock.Segment segment = (TextBlock.Segment) text.segments.elementAt(segmentIndex);
            if (segmentIndex >= startSegment)
                placeSegment(textLeft, textTop, segment, segmentIndex == 0);
            else
                runIterator.advance(segment.length);
            textTop += segment.height;
        }
    }

    /**
     * Lays out runLen chars left to right from left, splitting at node boundaries, and each piece
     * moves left by its width. Pieces get the shared scratch properties and the shared rect, which
     * the next piece overwrites. Non-text nodes are reported with a zero-width rect and null text
     * but still push later pieces right by their renderer width.
     */
    void layoutRun(int runLen, int baseline, int left, int top, int height) {
        while (runLen > 0) {
            ContentNode node = runIterator.currentNode();
            int offset = runIterator.offset();
            int curLen = node.getLength() - offset;

            if (curLen > runLen)
                curLen = runLen;

            NodeProperties runParams = getTempParams();
            node.collectProperties(runParams, 1048575);
            runParams.merge(measurer.getDefaultProperties(), 1048575);

            int width = 0;

            if (node.getType() == ContentNode.TEXT) {
                // Text is raised or lowered by its ancestors' script offsets, while non-text nodes
                // keep the line baseline.
                int runBaseline = baseline + sumScriptOffset(node, measurer);

                measurer.setFont(
                        runParams.kind,
                        runParams.fontSize,
                        runParams.fontStyle,
                        runParams.fontFlags);

                width = measurer.measureText(
                    node.getText(),
                    offset, curLen);
                this.obtainRect(left, top, width, height);
                consumer.onRunReady(runParams, cachedRect,
                        runBaseline, node.getText(),
                        offset, curLen, true);
            } else if (node.getLength() > 0) {
                NodeRenderer renderer =
                        text.getRenderer(node);
                if (renderer != null)
                    width = renderer.getWidth();

                this.obtainRect(left, top, 0, height);
                consumer.onRunReady(runParams, cachedRect,
                        baseline, null,
                        0, 0, true);
            }

            runIterator.advance(curLen);
            left += width;
            runLen -= curLen;
        }
    }

    /**
     * Places one line. left starts at the block's left edge, and usedWidth starts as the
     * segment's used width, which the justification below works from. A right-to-left paragraph
     * is then laid out from the line's right edge.
     */
    void placeSegment(int left, int top,
            TextBlock.Segment segment, boolean isFirstSegment) {
        int height = segment.height;
        int usedWidth = segment.width;

        // In left-to-right paragraphs the first line is pushed right by the indent; in
        // right-to-left ones the indent only shrinks usedWidth, which changes where justification
        // puts the line.
        if (style.direction != 1) {
            if (isFirstSegment) {
                int indent = text.getIndent(style.indentLevel);
                left += indent;
                usedWidth -= indent;
            }
        } else {
            if (isFirstSegment) {
                int indent = text.getIndent(style.indentLevel);
                usedWidth -= indent;
            }
        }

        // 1 aligns right, 2 centers, and any other value aligns right only in right-to-left
        // paragraphs. For example, block width 300 and usedWidth 200 give left += 100 for case 1
        // and += 50 for case 2.
        switch (style.justification) {
        case 0:
            break;
        case 1:
            left += text.getWidth() - usedWidth;
            break;
        case 2:
            left += (text.getWidth() - usedWidth) / 2;
            break;
        default:
            if (style.direction == 1)
                left += text.getWidth() - usedWidth;
        }
        // left becomes the line's right edge; e.g. with block width 300, usedWidth 200 and default
        // justification, left goes 0 + 100 + 200 = 300.
        if (style.direction == 1)
            left += usedWidth;

        // Height handed to runs: mode 1 gives two thirds and mode 2 half of the line height (30
        // becomes 20 or 15), and other modes keep it. A style without a height mode fails the
        // assertion and is treated as mode 1.
        if ((style.mask & NodeProperties.HEIGHT_MODE) != 0) {
            switch (style.heightMode) {
            case 1:
                height = (height << 1) / 3;
                break;
            case 2:
                height = height >> 1;
                break;
            }
        } else {
            Analytics.assertTrue(false);
            height = (height << 1) / 3;
        }

        int runLen = segment.length;
        // Left-to-right paragraph: each pass places one left-to-right run at left, then the
        // right-to-left run after it, drawn leftwards from its right edge, so left jumps over
        // both. E.g. a run 40 wide followed by one 24 wide: the first spans left to left+40, left
        // grows by 64, and the second is drawn from left+64 back to left+40.
        if (style.direction == 0) {
            while (runLen > 0) {
                int leftOffset = findBoundary(true, runLen);
                // Measured only when a right-to-left run follows. When the left-to-right run takes
                // the rest of the line, the next search gets length 0 and left no longer matters.
                int leftSize = leftOffset < runLen ?
                        measureLength(leftOffset) : 0;
                layoutRun(leftOffset, segment.baseline,
                        left, top, height);
                runLen -= leftOffset;

                int rightOffset = findBoundary(false, runLen);
                left += leftSize + measureLength(rightOffset);
                layoutRunReverse(rightOffset, segment.baseline,
                        left, top, height);
                runLen -= rightOffset;
            }
        } else {
            Analytics.assertTrue(style.direction == 1);
            // Right-to-left paragraph, the mirror case: a right-to-left run is drawn leftwards
            // from left, the line's right edge, then left moves back over both runs so the
            // following left-to-right run starts at its left edge.
            while (runLen > 0) {
                int rightOffset = findBoundary(false, runLen);
                // As in the left-to-right case, measured only when a left-to-right run follows.
                int rightSize = rightOffset < runLen ?
                        measureLength(rightOffset) : 0;
                layoutRunReverse(rightOffset, segment.baseline,
                        left, top, height);
                runLen -= rightOffset;

                int leftOffset = findBoundary(true, runLen);
                left -= rightSize + measureLength(leftOffset);
                layoutRun(leftOffset, segment.baseline,
                        left, top, height);
                runLen -= leftOffset;
            }
        }
    }

    /**
     * Hands out the one shared scratch object after a reset, so each call wipes what the previous
     * caller received.
     */
    NodeProperties getTempParams() {
        if (scratchParams == null)
            scratchParams = new NodeProperties();
        scratchParams.reset();
        return scratchParams;
    }

    /**
     * Mirror of layoutRun: each piece is placed just left of the previous one, ending at left
     * minus the total width, and gets its own new rect instead of the shared one. Pieces are
     * reported with isLTR false and in text order, so the first chars sit rightmost.
     */
    void layoutRunReverse(int runLen, int baseline, int left, int top,
            int height) {
        while (runLen > 0) {
            ContentNode node = runIterator.currentNode();
            int offset = runIterator.offset();
            int curLen = node.getLength() - offset;

            if (curLen > runLen)
                curLen = runLen;

            NodeProperties runParams = getTempParams();
            node.collectProperties(runParams, 1048575);
            runParams.merge(measurer.getDefaultProperties(), 1048575);

            if (node.getType() == ContentNode.TEXT) {
                int runBaseline = baseline + sumScriptOffset(node, measurer);
                measurer.setFont(
                        runParams.kind,
                        runParams.fontSize,
                        runParams.fontStyle,
                        runParams.fontFlags);

                int width = measurer.measureText(
                    node.getText(),
                    offset, curLen);
                left -= width;
                LayoutRect bounds = new LayoutRect(left, top, width, height);
                consumer.onRunReady(runParams, bounds,
                        runBaseline, node.getText(),
                        offset, curLen, false);
            } else if (node.getLength() > 0) {
                NodeRenderer renderer =
                        text.getRenderer(node);
                int width = 0;
                if (renderer != null)
                    width = renderer.getWidth();
                left -= width;
                LayoutRect bounds = new LayoutRect(left, top, 0, height);
                consumer.onRunReady(runParams, bounds,
                        baseline, null,
                        0, 0, false);
            }

            runIterator.advance(curLen);
            runLen -= curLen;
        }
    }
}
