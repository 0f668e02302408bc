/*
 * Builds a small document through SymbolStyler and checks how symbol characters are split out into
 * their own nodes. A style table maps "i" to a script value and "span" to a kind value. The text
 * is fed through paired openElement, addText and closeElement calls, and the test then walks the
 * siblings of the resulting tree. It checks which characters end up in a type-3 symbol node and
 * which kind and script properties each node collects.
 */
package com.fenlerel.msdict.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.markup.StyleTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SymbolStylerTest {

	/**
	 * Collects only the KIND and SCRIPT properties of a node into a fresh NodeProperties, so the
	 * assertions read only those two fields.
	 */
	private static NodeProperties style(ContentNode node) {
		NodeProperties properties = new NodeProperties();
		node.collectProperties(properties, NodeProperties.KIND | NodeProperties.SCRIPT);
		return properties;
	}

	@Test
	public void symbolsGetASpanOfTheSymbolKindKeepingTheScript() {
		StyleTable table = new StyleTable();
		NodeProperties superscript = new NodeProperties();
		// The script value 2 is the one later expected on the symbol inside the nested element.
		superscript.script = 2;
		superscript.mask = NodeProperties.SCRIPT;
		table.put("i", superscript);
		NodeProperties symbolFont = new NodeProperties();
		// The kind value 2 differs from the kind 1 that the test expects on split-out symbols, so
		// the two can be told apart.
		symbolFont.kind = 2;
		symbolFont.mask = NodeProperties.KIND;
		table.put("span", symbolFont);

		SymbolStyler writer = new SymbolStyler(table, new TextStyle(null));
		// Every openElement is matched by a closeElement with the same number before getDocument
		// is called.
		writer.openElement(0);
		writer.addText("k\u00e6t \u0259b");
		writer.openElement(14);
		writer.addText("x\u0259");
		writer.closeElement(14);
		writer.openElement(6);
		writer.addText("\u0259");
		writer.closeElement(6);
		writer.closeElement(0);
		ContentNode body = writer.getDocument();

		ContentNode text = body.getFirstChild();
		// The ə inside "kæt əb" splits the text, so the first text node ends at the space.
		assertEquals("k\u00e6t ", text.toString());
		ContentNode symbol = text.getNextSibling();
		assertEquals(3, symbol.getType());
		assertEquals("\u0259", symbol.getFirstChild().toString());
		// The split-out symbol carries kind 1 and script 0.
		assertEquals(1, style(symbol.getFirstChild()).kind);
		assertEquals(0, style(symbol.getFirstChild()).script);
		assertEquals("b", symbol.getNextSibling().toString());

		// inside a superscript the symbol takes the superscript symbol style
		ContentNode italic = symbol.getNextSibling().getNextSibling();
		assertEquals("x", italic.getFirstChild().toString());
		ContentNode supSymbol = italic.getFirstChild().getNextSibling();
		assertEquals(1, style(supSymbol).kind);
		assertEquals(2, style(supSymbol).script);

		// text already in a symbol font is written as it is
		ContentNode span = italic.getNextSibling();
		assertEquals("\u0259", span.getFirstChild().toString());
		// The ə inside the third element has no sibling after it, so it was not wrapped a second
		// time.
		assertNull(span.getFirstChild().getNextSibling());
	}
}
