/*
 * Exercises EntryNode trees: adding entries and groups, moving an entry into another node, lookup
 * by key, and the four sort orders. Each check reads the children's texts in order through texts,
 * which shows that groups stay ahead of entries and that entries land alphabetically as they are
 * added.
 */
package com.fenlerel.msdict.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryNodeTest {
	/**
	 * Joins the child texts in child order with commas, e.g. "Folder,alpha,beta" for the root
	 * after the three additions below.
	 */
	private static String texts(EntryNode node) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < node.childCount(); i++)
			b.append(i == 0 ? "" : ",").append(node.getChildText(i));
		return b.toString();
	}

	@Test
	public void groupsStayBeforeEntriesWhenAddingAndMoving() {
		EntryNode root = new EntryNode("root", null, 0);
		root.addEntry("beta", "k-beta");
		root.addGroup("Folder");
		root.addEntry("alpha", "k-alpha");
		assertEquals("Folder,alpha,beta", texts(root));

		EntryNode folder = root.getGroupChild(0);
		folder.addEntry("gamma", "k-gamma");
		folder.addGroup("Inner");
		EntryNode alpha = root.find("k-alpha");
		// The expected 1 matches alpha's position in folder after the move, which is Inner, alpha,
		// gamma.
		assertEquals(1, alpha.moveTo(folder));
		assertEquals("Inner,alpha,gamma", texts(folder));
		assertEquals("Folder,beta", texts(root));
		assertSame(folder, alpha.getParent());
		// indexOf gives 0 although alpha now lives inside Folder, which is root's child 0.
		assertEquals(0, root.indexOf("k-alpha"));
		assertEquals(-1, root.indexOf("missing"));
		assertNull(root.find("missing"));
		// Folder now holds Inner, alpha and gamma, and countNamedChildren gives 2 for them.
		assertEquals(2, folder.countNamedChildren());
	}

	@Test
	public void sortsKeepGroupsFirst() {
		EntryNode root = new EntryNode("root", null, 0);
		root.addEntry("Cherry", "c");
		root.addEntry("apple", "a");
		root.addEntry("banana", "b");
		root.addGroup("Folder");
		root.sortAscending();
		// The ascending sort ignores case: apple, banana, Cherry, whereas plain string order would
		// put Cherry first.
		assertEquals("Folder,apple,banana,Cherry", texts(root));
		root.sortDescending();
		assertEquals("Folder,Cherry,banana,apple", texts(root));
		// sortByOrder restores the insertion order Cherry, apple, banana, and the descending form
		// reverses it; in both the group stays first.
		root.sortByOrder();
		assertEquals("Folder,Cherry,apple,banana", texts(root));
		root.sortByOrderDescending();
		assertEquals("Folder,banana,apple,Cherry", texts(root));
	}
}
