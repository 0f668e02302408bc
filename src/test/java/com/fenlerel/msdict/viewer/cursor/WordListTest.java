/*
 * Checks that WordList builds one flashcard deck for each folder holding words, in pre-order from
 * the root. Here the decks are the root, then Animals, then Animals' Pets folder before the
 * sibling Birds. Each deck is fetched with nodeAt against the same root.
 */
package com.fenlerel.msdict.viewer.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fenlerel.msdict.index.EntryNode;

import org.junit.Test;

/** The flashcard decks of the favourites tree: each folder holding words, in pre-order. */
public class WordListTest {

	@Test
	public void decksFollowTheTreeInPreOrder() {
		EntryNode root = new EntryNode("Favorites", null, 0);
		root.addEntry("cat", "a?txt=cat");
		root.addGroup("Birds");
		root.addGroup("Animals");
		// Birds was added before Animals, yet child 0 is taken as Animals, so this test relies on
		// the order addGroup gives children.
		EntryNode animals = root.getChild(0);
		EntryNode birds = root.getChild(1);
		animals.addEntry("dog", "a?txt=dog");
		animals.addGroup("Pets");
		EntryNode pets = animals.getChild(0);
		pets.addEntry("fish", "a?txt=fish");
		birds.addEntry("owl", "a?txt=owl");

		WordList list = new WordList(root, null);
		// The root counts as a deck because it holds "cat" directly, so the four folders give four
		// decks.
		assertEquals(4, list.size());
		assertSame(root, list.nodeAt(0, root));
		assertSame(animals, list.nodeAt(1, root));
		assertSame(pets, list.nodeAt(2, root));
		assertSame(birds, list.nodeAt(3, root));
	}
}
