/*
 * Holds an in-memory tree of labelled nodes, in which a node with a key is an entry and one
 * without is a group. Each child keeps only a weak reference to its parent, set by insertChild,
 * which every adding method goes through. insertChild also stamps an order number that sortByOrder
 * and sortByOrderDescending later sort on. find searches depth-first by key, and the sort methods
 * reorder one level of children in place.
 */
package com.fenlerel.msdict.index;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Tree node for the index. A null key marks a group. Group children are kept before keyed entries
 * by addGroup, addEntry, moveTo and all the sort methods.
 */
public class EntryNode {
	//ArrayList objects are used as containers.
	private ArrayList<EntryNode> children = null;
	/**
	 * Weak, so a child does not keep its parent alive; getParent returns null once the parent is
	 * collected.
	 */
	private WeakReference<EntryNode> parentRef = null;
	private boolean checked;
	private String text;

	private String key; // Is null for group entries

	private int order;

	/**
	 * A positive expectedChildCount preallocates the list; otherwise the list is created on the
	 * first insert.
	 */
	public EntryNode(String text, String key, int expectedChildCount) {
		super();
		this.text = text;
		this.key = key;
		if (expectedChildCount > 0)
			children = new ArrayList<EntryNode>(expectedChildCount);
	}

	private void ensureChildren() {
		if (this.children == null)
			this.children = new ArrayList<EntryNode>(1);
	}

	/**
	 * Requires a current parent. Removes this node from that parent, then inserts it into entry
	 * just after entry's leading groups and returns that index: for children [group, group, entry]
	 * it goes in at 2. The scan stops at the first keyed child, so it relies on groups coming
	 * first.
	 */
	public int moveTo(EntryNode entry) {
        EntryNode parent = getParent();
        parent.removeChild(indexInParent());

        int i;
        EntryNode child;
        for (i = 0; i < entry.childCount(); i++) {
            child = entry.getGroupChild(i);
            if (child == null)
                break;
        }

        entry.insertChild(this, i);
        return i;
    }

	public EntryNode deepCopy() {
		// Copies text, key and the whole subtree. checked is not copied, order is restamped by
		// insertChild, and the copy has no parent.
		EntryNode copy = new EntryNode(getText(), getKey(), childCount());
		if (this.children != null)
			for (EntryNode child : this.children) {
				copy.insertChild(child.deepCopy(), -1);
			}
		return copy;
	}

	/**
	 * Callers must check childCount first, because the list is null until the first child is
	 * added.
	 */
	public EntryNode getChild(int index) {
		return this.children.get(index);
	}

	public void insertChild(EntryNode node, int index) {
		ensureChildren();
		if (index >= 0)
			this.children.add(index, node);
		else
			this.children.add(node);
		// order is the list size after adding minus one, not the insert position: inserting at 0
		// into a node with two children stamps order 2. It records the sequence of arrival, which
		// sortByOrder restores.
		node.setOrder(this.children.size() - 1);
		node.parentRef = new WeakReference<EntryNode>(this);
	}

	public void addGroup(String text) {
		EntryNode node = new EntryNode(text, null, 0);
		// Inserting at 0 puts each new group ahead of earlier groups, so the newest group comes
		// first.
		insertChild(node, 0);
	}

	public void addEntry(String entryText, String key) {
		EntryNode node = new EntryNode(entryText, key, 0); //second parameter makes this an entry node

		// Finds the first keyed child and inserts there, so the new entry lands right after the
		// groups and before older entries: [group, e1] becomes [group, new, e1]. With no keyed
		// child, -1 appends.
		int index = 0;
		if (this.children != null) {
			while (index < this.children.size()) {
				if (this.children.get(index).key != null)
					break;
				index++;
			}
			if (index == this.children.size())
				index = -1;
		} else
			index = -1;

		insertChild(node, index);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final String getText() {
		return this.text;
	}

	public void removeChild(int index) {
		this.children.remove(index);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public final String getKey() {
		return this.key;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return deepCopy();
	}

	public final int childCount() {
		return this.children != null ? this.children.size() : 0;
	}

	public EntryNode getGroupChild(int index) {
		EntryNode child = this.children.get(index);
		if (child.key != null)
			return null;
		return child;
	}//getGroupChild

	public EntryNode find(String key) {
		// Groups never match because their key is null. The search then recurses through the
		// children in list order and returns the first match. key must be non-null.
		if (getKey() == null || !key.equals(getKey())) {
			int count = childCount();
			for (int i = 0; i < count; i++) {
				EntryNode child = getChild(i).find(key);
				if (child != null)
					return child;
			}//for
			return null;
		}
		return this;
	}//find

	/**
	 * Returns the position of the direct child whose subtree contains key, not the position of the
	 * match itself.
	 */
	public int indexOf(String key) {
		int index = -1;
		if (key != null) {
			int count = childCount();
			for (int i = 0; i < count; i++) {
				EntryNode child = getChild(i).find(key);
				if (child != null)
					return i;
			}
		}
		return index;
	}

	public String getChildText(int childNum) {
		return children.get(childNum).text;
	}

	public boolean isChecked() {
		return checked;
	}

	public final EntryNode getParent() {
		if (parentRef == null)
			return null;
		return parentRef.get();
	}

	public String getChildKey(int childNum) {
		return children.get(childNum).key;
	}

	public EntryNode getNamedChild(int index) {
		// Counts only children with a non-empty key, starting at 1: with [group, e1],
		// getNamedChild(1) returns e1.
		int pos = 0;
		int count = 0;
		while (pos < childCount()) {
			EntryNode node = getChild(pos);
			if (node.getKey() != null && node.getKey().length() > 0)
				count++;
			if (count == index)
				return node;
			pos++;

		}//while
		return null;
	}//getNamedChild

	public boolean isGroup() {
		return (key == null);
	}

	public void detach() {
		getParent().children.remove(this);
	}

	public void clearChildren() {
		if (children != null)
			children.clear();
	}

	public void sortAscending() {
		if (children != null) {
			Collections.sort(children, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					return compareEntries((EntryNode) arg0, (EntryNode) arg1);
				}

				public int compareEntries(EntryNode entry1, EntryNode entry2) {
					int res = 0;

					// Groups sort before entries. An empty text sorts as "", before every other.
					if (entry1.isGroup() && !entry2.isGroup())
						res = -1;
					else if (!entry1.isGroup() && entry2.isGroup())
						res = 1;

					else
						res = (TextUtils.isEmpty(entry1.text) ? "" : entry1.text).toLowerCase()
								.compareTo((TextUtils.isEmpty(entry2.text) ? "" : entry2.text).toLowerCase());

					return res;
				}
			});
		}
	}//sortAscending

	public void sortDescending() {
		if (children != null) {
			Collections.sort(children, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					return compareEntries((EntryNode) arg0, (EntryNode) arg1);
				}

				public int compareEntries(EntryNode entry1, EntryNode entry2) {
					int res = 0;

					// Only the text order is negated, so groups still come before entries.
					if (entry1.isGroup() && !entry2.isGroup())
						res = -1;
					else if (!entry1.isGroup() && entry2.isGroup())
						res = 1;

					else
						res = -(TextUtils.isEmpty(entry1.text) ? "" : entry1.text).toLowerCase()
								.compareTo((TextUtils.isEmpty(entry2.text) ? "" : entry2.text).toLowerCase());

					return res;
				}
			});
		}
	}//sortDescending

	public void sortByOrder() {
		if (children != null) {
			Collections.sort(children, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					return compareEntries((EntryNode) arg0, (EntryNode) arg1);
				}

				public int compareEntries(EntryNode entry1, EntryNode entry2) {
					int res = 0;

					// Within the groups and within the entries, lower order comes first, which
					// restores insertion sequence.
					if (entry1.isGroup() && !entry2.isGroup())
						res = -1;
					else if (!entry1.isGroup() && entry2.isGroup())
						res = 1;
					else
						res = entry1.order - entry2.order;

					return res;
				}//compareEntries
			});
		}
	}//sortByOrder

	public void sortByOrderDescending() {
		if (children != null) {
			Collections.sort(children, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					return compareEntries((EntryNode) arg0, (EntryNode) arg1);
				}

				public int compareEntries(EntryNode entry1, EntryNode entry2) {
					int res = 0;

					if (entry1.isGroup() && !entry2.isGroup())
						res = -1;
					else if (!entry1.isGroup() && entry2.isGroup())
						res = 1;
					else
						res = entry2.order - entry1.order;

					return res;
				}//compareEntries
			});
		}
	}//sortByOrderDescending

	public int indexInParent() {
		if (parentRef == null)
			return -1;
		// Compares by identity, so an equal-looking sibling never matches.
		for (int i = 0; i < getParent().childCount(); i++)
			if (getParent().getChild(i) == this)
				return i;
		return -1;
	}//indexInParent

	public int countNamedChildren() {
		// Counts children with a non-null key, empty keys included.
		int res = childCount();
		for (int i = res - 1; i >= 0; i--) {
			if (getGroupChild(i) != null)
				res--;
		}
		return res;
	}//countNamedChildren

}//EntryNode
