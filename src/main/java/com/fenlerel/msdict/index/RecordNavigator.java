package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;
import com.fenlerel.util.Analytics;

//-----------------------------------------------------------------------------
//
// Navigates the records of a content tree by index or by key.
//
//-----------------------------------------------------------------------------
public class RecordNavigator {
    //-------------------------------------------------------------------------
    //
    // Creates an empty navigator.
    //
    //-------------------------------------------------------------------------
    public RecordNavigator() {
    }

    //-------------------------------------------------------------------------
    //
    // Creates a new navigator around the given root node. Note that the root
    // node *must* be the only root node.
    //
    //-------------------------------------------------------------------------
    public RecordNavigator(ContentNode root) {
        setRoot(root);
    }

    //-------------------------------------------------------------------------
    //
    // Makes a clone of a navigator with a different root offset from its
    // parent.
    //
    //-------------------------------------------------------------------------
    private RecordNavigator(ContentNode head, ContentNode root) {
        // subRecords passes (head, node), so key lookups still start at the original head
        // while indexing uses the child node.
        this.head = head;
        this.root = root;
    }

    //-------------------------------------------------------------------------
    //
    // Parses a rec:// uri from a content node. If the record has no uri,
    // returns false and does not modify either blockIndex or recordIndex.
    // Otherwise, returns true and sets the block and record indices.
    //
    // The uri looks like this:
    //
    //      rec://<block>.<record>
    //
    // Where both parts are decimal numbers.
    //
    //-------------------------------------------------------------------------
    protected static boolean parseRecordRef(
        ContentNode record, LongHolder blockIndex, LongHolder recordIndex) 
    {
        // Follows the navigation down to find the record uri. Follows the
        // expected path and returns false on failure. Note that this is noticably
        // less robust than if we just traversed the nodes looking for the
        // rec:// uri.
        Analytics.assertTrue(record != null);
        Analytics.assertTrue(record.getType() == 9);
        ContentNode content = record.getFirstChild();
        Analytics.assertTrue(content != null);
        Analytics.assertTrue(
                  (content.getType() == 1) ||
            (content.getType() == 7));
        Analytics.assertTrue(
            (content.getNextSibling() == null) ||
            (content.getNextSibling().getType() == 8));

        // Simple hypertext? No records!
        if (content.getType() != 7)
            return false;

        // Reads the reference attribute. If not, there is no record reference.
        String navigation = content.getAttribute(1);
        if (navigation == null)
            return false;

        // We have a reference. Parse out the block and record indices.
        // First, confirm that we really have the record uri.
        Analytics.assertTrue(navigation.startsWith("rec://"));

        // Parse out blockIndex and recordIndex as decimal numbers.
        int i = 6;
        blockIndex.value = 0;
        for (; 
             (navigation.charAt(i) >= '0') && 
             (navigation.charAt(i) <= '9'); ++i) {
            blockIndex.value *= 10;
            blockIndex.value += (long) (navigation.charAt(i) - '0');
        }

        // This skips the single separator character between the two numbers without checking what
        // it is.
        ++i;
        recordIndex.value = 0;
        for (; 
             (i < navigation.length()) && 
             (navigation.charAt(i) >= '0') && 
             (navigation.charAt(i) <= '9'); ++i) {
            recordIndex.value *= 10;
            recordIndex.value += (long) (navigation.charAt(i) - '0');
        }

        return true;
    }

    //-------------------------------------------------------------------------
    //
    // Reads the text value from a record node. The value is the first
    // hypertext node in a record node.
    //
    //-------------------------------------------------------------------------
    protected static String readText(ContentNode record) {
        // Follows the navigation down in an expected path.
        Analytics.assertTrue(record != null);
        Analytics.assertTrue(record.getType() == 9);

        // The first child is either a hypertext node or a node wrapping a
        // single hypertext node.
        ContentNode hypertext = record.getFirstChild();
        Analytics.assertTrue(hypertext != null);
        Analytics.assertTrue(
            (hypertext.getNextSibling() == null) ||
            (hypertext.getNextSibling().getType() == 8));
        // A node of type 7 wraps exactly one hypertext node, and the text comes from that inner
        // node.
        if (hypertext.getType() == 7) {
            hypertext = hypertext.getFirstChild();
            Analytics.assertTrue(
                (hypertext != null) && (hypertext.getNextSibling() == null));
        }

        // We now have a hypertext node or we fail.
        Analytics.assertTrue(hypertext.getType() == 1);

        return MSDEngineBase.flattenNodes(hypertext);
    }

    //-------------------------------------------------------------------------
    //
    // Reads the key value from a record node. The key is the second attribute
    // of the wrapping node if present, otherwise the text of the first
    // hypertext node in the record node.
    //
    //-------------------------------------------------------------------------
    protected static String readKey(ContentNode record) {
        Analytics.assertTrue(record != null);
        Analytics.assertTrue(record.getType() == 9);
        ContentNode hypertext = record.getFirstChild();
        Analytics.assertTrue(hypertext != null);
        Analytics.assertTrue(
            (hypertext.getNextSibling() == null) ||
            (hypertext.getNextSibling().getType() == 8));
        if (hypertext.getType() == 7) {
            // If the wrapping node has the attribute, return it.
            String nav =
                hypertext.getAttribute(2);
            // An explicit key attribute on the wrapper takes precedence over the displayed text.
            if (nav != null) return nav;

            hypertext = hypertext.getFirstChild();
        }
        Analytics.assertTrue(hypertext != null);

        // We now have a hypertext node or we fail.
        Analytics.assertTrue(hypertext.getType() == 1);

        return MSDEngineBase.flattenNodes(hypertext);
    }

    //-------------------------------------------------------------------------
    //
    // Accessor: size
    //
    //-------------------------------------------------------------------------
    public int size() 
    {
        if (root == null)
            return 0;

        Analytics.assertTrue(
            (root.getType() == 0) ||
            (root.getType() == 9));

        // The last child of root should be a table heading with a record for
        // every row.
        ContentNode tableDef = root.getLastChild();
        Analytics.assertTrue(tableDef != null);

        // A valid dictionary index should have a table with at least one entry,
        // and a non-empty list of children. But being defensive, we allow for 
        // no children.
        int count = 0;
        // Only a type-8 table node counts as rows. Any other last child gives a size of 0.
        if (tableDef.getType() == 8) {
            // Simple linear search to the end.
            ContentNode row = tableDef.getFirstChild();
            while (row != null) {
                Analytics.assertTrue(row.getType() == 9);
                ++count;
                row = row.getNextSibling();
            }
        }

        return count;
    }

    //-------------------------------------------------------------------------
    //
    // Gets the text of the ith record.
    // 
    //-------------------------------------------------------------------------
    public String getText(int i) {
        return readText(nodeAt(i));
    }

    //-------------------------------------------------------------------------
    //
    // Gets the string value associated with a given key.
    // 
    //-------------------------------------------------------------------------
    public String findText(String key) {
        if (key == null)
            return null;
        // The lookup walks every node after head in document order, not just the rows counted by
        // size. That makes it a linear scan that can reach records in nested tables.
        for (ContentNode index = head;
             index != null;
             index = index.getNext()) {
            // Finds only records and ignores the rest (there should only
            // be records).
            if (index.getType() != 9)
                continue;
            String qKey = readKey(index);
            // Keys are matched exactly and case-sensitively. The first matching record in
            // traversal order wins.
            if ((qKey != null) &&
                (qKey.compareTo(key) == 0))
                return readText(index);
        }

        return null;
    }

    //-------------------------------------------------------------------------
    //
    // Sets the root of the tree to search for text. Optional. Note that the
    // root node must have only one child.
    //
    //-------------------------------------------------------------------------
    public void setRoot(ContentNode root) {
        // Both fields are cleared first, so a null root leaves an empty navigator.
        this.head = this.root  = null;
        if (root != null) {
            Analytics.assertTrue(
                (root.getType() == 0) &&
                (root.getLastChild() != null));
            Analytics.assertTrue(root.getLastChild() == root.getFirstChild());
            Analytics.assertTrue(
                root.getLastChild().getType() == 8);
            this.head = this.root = root;
        }
    }

    //-------------------------------------------------------------------------
    //
    // Finds the block index and record index for a given key. Returns
    // false if it couldn't be found or the record has no reference.
    // 
    //-------------------------------------------------------------------------
    public boolean findRef(String key, LongHolder blockIndex, LongHolder recordIndex) {
        if (key == null)
            return false;
        for (ContentNode index = head;
             index != null;
             index = index.getNext()) {
            // Finds only records and ignores the rest (there should only
            // be records).
            if (index.getType() != 9)
                continue;
            String qKey = readKey(index);
            if ((qKey != null) &&
                (qKey.compareTo(key) == 0))
                return parseRecordRef(index, blockIndex, recordIndex);
        }

        return false;
    }

    //-------------------------------------------------------------------------
    //
    // Accessor: getKey
    //
    //-------------------------------------------------------------------------
    public String getKey(int i) {
        return readKey(nodeAt(i));
    }

    //-------------------------------------------------------------------------
    //
    // Returns a navigator for children of the node at index i. The node
    // must have children.
    //
    //-------------------------------------------------------------------------
    public RecordNavigator subRecords(int i) {
        Analytics.assertTrue(hasChildren(i));
        ContentNode nodeAt = nodeAt(i);
        return new RecordNavigator(this.head, nodeAt);
    }

    //-------------------------------------------------------------------------
    //
    // Returns true if the ith node of this navigator has children.
    //
    //-------------------------------------------------------------------------
    public boolean hasChildren(int i) {
        ContentNode nodeAt = nodeAt(i);
        // A node has children when its last child is a type-8 table. nodeAt(i) must also be inside
        // the range, or the row walk fails on null.
        return (nodeAt.getLastChild().getType() == 8);
    }

    //-------------------------------------------------------------------------
    //
    // The root of the navigable tree. There may be other roots, but they are
    // irrelevant. If root is null, then this navigator is empty. Key lookups
    // walk the tree starting at head.
    //
    //-------------------------------------------------------------------------
    ContentNode root;
    ContentNode head;

    //-------------------------------------------------------------------------
    //
    // Returns the ith record under the last child of root.
    //
    //-------------------------------------------------------------------------
    protected ContentNode nodeAt(int index) {
        // The last child of root should be a table heading with a record for
        // every row.
        int size = size();
        Analytics.assertTrue(index < size);

        Analytics.assertTrue(
            (root.getType() == 0) ||
            (root.getType() == 9));

        ContentNode row = root.getLastChild().getFirstChild();
        // Each call walks the siblings from the first row, so access by index costs time
        // proportional to i. size() is also recounted every time.
        while (index > 0) {
            row = row.getNextSibling();
            --index;
        }

        return row;
    }
}
