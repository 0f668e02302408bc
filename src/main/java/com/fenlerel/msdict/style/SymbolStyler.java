/*
 * Splits text so that each code point listed in HtmlSpans.codePoints is written inside its own
 * element of type 3 carrying a symbol style, while other text passes through unchanged. It tracks
 * the open element across openElement and closeElement, reads that element's kind and script, and
 * picks one of three shared styles by the script value. The three styles are created once per
 * StyleTable under fixed keys and reused by later instances.
 */
package com.fenlerel.msdict.style;

import com.fenlerel.document.NodeProperties;
import com.fenlerel.document.ContentNode;
import com.fenlerel.markup.StyleTable;
import com.fenlerel.msdict.viewer.html.HtmlSpans;
import com.fenlerel.msdict.viewer.html.HtmlText;

public class SymbolStyler extends DocumentWriter {
    private NodeProperties symbolStyle;
    private NodeProperties supSymbolStyle;
    private NodeProperties subSymbolStyle;
    private NodeProperties tempStyle = new NodeProperties();
    private ContentNode open;
    private final StyleHelper styleHelper = new StyleHelper();

    /** Reads the open element's style into a property set, or adds a style to the open element. */
    private class StyleHelper {
        void apply(NodeProperties target, int mask) {
            if (open != null)
                open.collectProperties(target, mask);
        }

        void apply(NodeProperties style) {
            if (open == null)
                return;
            // Builds a new set from the given style and the element's current properties and
            // assigns that, so the shared table style object is not itself attached to the
            // element.
            NodeProperties merged = new NodeProperties();
            merged.merge(style, -1);
            merged.merge(open.getProperties(), -1);
            open.setProperties(merged);
        }
    }

    public SymbolStyler(StyleTable array, TextStyle context) {
        super(array, context);
        // Reuses the table's entry if present; otherwise it creates one with kind 1, stores it and
        // reads it back, so the field holds whatever instance the table keeps.
        symbolStyle = array.get("_prvSymbolStyle_432958");
        if (symbolStyle == null) {
            symbolStyle = new NodeProperties();
            symbolStyle.kind = 1;
            symbolStyle.mask |= NodeProperties.KIND;
            array.put("_prvSymbolStyle_432958", symbolStyle);
            symbolStyle = array.get("_prvSymbolStyle_432958");
        }

        supSymbolStyle = array.get("_prvSupSymbolStyle_239488");
        if (supSymbolStyle == null) {
            supSymbolStyle = new NodeProperties();
            supSymbolStyle.kind = 1;
            supSymbolStyle.script = 2;
            supSymbolStyle.mask |= NodeProperties.KIND;
            supSymbolStyle.mask |= NodeProperties.SCRIPT;
            array.put("_prvSupSymbolStyle_239488", supSymbolStyle);
            supSymbolStyle = array.get("_prvSupSymbolStyle_239488");
        }

        subSymbolStyle = array.get("_prvSubSymbolStyle_937453");
        if (subSymbolStyle == null) {
            subSymbolStyle = new NodeProperties();
            subSymbolStyle.kind = 1;
            subSymbolStyle.script = 1;
            subSymbolStyle.mask |= NodeProperties.KIND;
            subSymbolStyle.mask |= NodeProperties.SCRIPT;
            array.put("_prvSubSymbolStyle_937453", subSymbolStyle);
            subSymbolStyle = array.get("_prvSubSymbolStyle_937453");
        }
    }

    @Override
    public void openElement(int type) {
        super.openElement(type);
        // open follows nesting: openElement replaces it and closeElement moves it to its parent. A
        // null open makes the helper do nothing.
        open = ContentNode.get(type);
    }

    @Override
    public void closeElement(int type) {
        super.closeElement(type);
        if (open != null)
            open = open.getParent();
    }

    @Override
    public void addText(String string) {
        int prevPos = 0;

        // tempStyle is a reused field, so it is reset before each read; with no open element it
        // stays at kind 0 and script 0.
        tempStyle.mask = 0;
        tempStyle.kind = 0;
        tempStyle.script = 0;
        styleHelper.apply(tempStyle, 160);

        // Kind 1 is what the three symbol styles set, so text already inside a symbol element
        // passes through unsplit, as does text of kind 2 or 3.
        if (tempStyle.kind == 2 || tempStyle.kind == 1 || tempStyle.kind == 3) {
            super.addText(string);
            return;
        }

        int pos;
        do {
            // pos is used as the index of the next listed code point at or after prevPos, or -1
            // when none remains.
            pos = HtmlText.indexOfCodePoint(string, prevPos, string.length() - prevPos, HtmlSpans.codePoints, true);
            if (pos > prevPos) {
                super.addText(string.substring(prevPos, pos));
            }

            if (pos != -1) {
                openElement(3);

                // Script 0 takes the plain symbol style, and scripts 2 and 1 take the styles with
                // the matching script; any other script opens the element unstyled.
                if (tempStyle.script == 0) {
                    styleHelper.apply(symbolStyle);
                } else if (tempStyle.script == 2) {
                    styleHelper.apply(supSymbolStyle);
                } else if (tempStyle.script == 1) {
                    styleHelper.apply(subSymbolStyle);
                }

                // charCount keeps a surrogate pair together: if the code point at pos uses two
                // chars, prevPos moves by 2.
                prevPos = HtmlText.charCount(string, pos) + pos;
                super.addText(string.substring(pos, prevPos));
                closeElement(3);
            }
        } while (prevPos < string.length() && pos >= 0);

        // Emits the tail after the last symbol: with a listed code point X, "aXb" gives "a", then
        // X in its own element, then "b" here.
        if (prevPos < string.length()) {
            super.addText(string.substring(prevPos));
        }
    }

}
