package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.index.EntryNode;

/**
 * Index paths and folder positions in the bookmark tree, as MoveBookmarkDialog counts them: the
 * linearized folder list starts with the root, and each folder is followed by the folders under it.
 */
public class BookmarkPaths {

    /**
     * Child indexes from the root down to the node; the root itself gives an empty path.
     */
    public static int[] toPath(EntryNode node) {
        int depth = 0;
        // The levels are counted first so the path array has the exact length; it is then filled
        // from its end.
        for (EntryNode cur = node; cur.getParent() != null; cur = cur.getParent()) {
            depth++;
        }
        int[] path = new int[depth];
        EntryNode cur = node;
        // Example: a node that is child 0 of child 2 of the root gives [2, 0].
        for (int i = depth - 1; i >= 0; i--) {
            path[i] = cur.indexInParent();
            cur = cur.getParent();
        }
        return path;
    }

    /**
     * The node at the end of a path that toPath gave, from the root down.
     */
    public static EntryNode fromPath(EntryNode root, int[] path) {
        for (int index : path) {
            root = root.getChild(index);
        }
        return root;
    }

    /**
     * The number of folders in the subtree, the node itself included when it is a folder.
     */
    public static int countFolders(EntryNode node) {
        // A non-folder adds nothing, so entries before a folder do not shift its position.
        if (!node.isGroup()) {
            return 0;
        }
        int count = 1;
        for (int i = 0; i < node.childCount(); i++) {
            count += countFolders(node.getChild(i));
        }
        return count;
    }

    /**
     * The folder's position in the linearized folder list of its tree (the root is 0).
     */
    public static int folderPosition(EntryNode folder) {
        EntryNode parent = folder.getParent();
        if (parent == null) {
            return 0;
        }
        // Example: a root with folders A (holding A1) and B gives root 0, A 1, A1 2, B 3; for B, 0
        // + 1 + countFolders(A) = 3.
        int position = folderPosition(parent) + 1;
        int index = folder.indexInParent();
        for (int i = 0; i < index; i++) {
            position += countFolders(parent.getChild(i));
        }
        return position;
    }
}
