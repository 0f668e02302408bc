/*
 * Flattens an entry tree into word texts in pre-order, where a node counts as a word only when it
 * has named children, and maps a list index back to its node by the same walk. countWords sizes
 * the list, collectWords fills it, and nodeAt repeats the count to skip whole subtrees.
 */
package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.viewer.WordListProvider;

import java.util.ArrayList;

public class WordList {
	public WordList(final EntryNode root, final WordListProvider word_list_provider) {
		if (root != null) {
			final int word_count = countWords(root);
			// With a null root or no words, words stays null and size() reports 0.
			if (word_count > 0) {
				words = new ArrayList<String>(word_count);
				collectWords(root);
			}
		}
		// enabled depends only on the provider having entries, not on the tree.
		enabled = (word_list_provider != null) && (word_list_provider.size() > 0);
	}

	public int size() {
		return words != null ? words.size() : 0;
	}

	public EntryNode nodeAt(final int pos, final EntryNode root) {
		if (pos < 0) {
			return null;
		}
		int cur_pos = pos;
		// Index 0 is this node when it is a word; e.g. pos 3 on a word root whose first child
		// holds 2 words drops the root (2 left), misses in that child, subtracts 2 and looks up 0
		// in the next child.
		if (root.countNamedChildren() > 0) {
			if (cur_pos == 0) {
				return root;
			}
			--cur_pos;
		}
		for (int i = 0; i < root.childCount(); ++i) {
			final EntryNode child = root.getGroupChild(i);
			if (child != null) {
				final EntryNode found = nodeAt(cur_pos, child);
				if (found != null) {
					return found;
				}
				cur_pos -= countWords(child);
			}
		}
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	private int countWords(final EntryNode root) {
		final int named_children = root.countNamedChildren();
		int result = 0;
		if (named_children > 0) {
			result++;
		}
		for (int i = 0; i < root.childCount(); ++i) {
			final EntryNode child = root.getGroupChild(i);
			if (child != null) {
				result += countWords(child);
			}
		}
		return result;
	}

	private void collectWords(final EntryNode root) {
		final int named_children = root.countNamedChildren();
		if (named_children > 0) {
			words.add(root.getText());
		}
		for (int i = 0; i < root.childCount(); ++i) {
			final EntryNode child = root.getGroupChild(i);
			if (child != null) {
				collectWords(child);
			}
		}
	}

	private ArrayList<String> words;
	private boolean enabled;
}
