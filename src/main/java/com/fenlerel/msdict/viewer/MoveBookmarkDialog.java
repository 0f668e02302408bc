/*
 * Shows a dialog for moving one bookmark to another folder and, on OK, moves it in the live
 * bookmark tree and saves the tree. The bookmark travels to the dialog as an index path in the
 * fragment arguments, and onCreateDialog resolves that path against the tree from BookmarkStore.
 * The spinner lists folders from a deep copy of that tree with the bookmark's own subtree removed,
 * so the bookmark and anything under it never appear as targets. The current parent's position
 * disables its row and controls whether OK is enabled, and the chosen folder is matched back to a
 * live node by its text.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.EntryNode;

public class MoveBookmarkDialog extends DialogFragment {
    private FolderAdapter folderAdapter;
    /**
     * The live node being moved, resolved from the argument path in onCreateDialog;
     * OkClickListener reads its parent and moves it.
     */
    private EntryNode bookmark = null;
    private Spinner spinner;
    /**
     * Linear position of the bookmark's current parent; it stays -1 until onCreateDialog sets it,
     * and while it is -1 isEnabled returns true for every row.
     */
    private int currentFolderPosition = -1;

    /**
     * The node is stored as an int path rather than an object, so onCreateDialog must walk the
     * same indices from the root returned by BookmarkStore.getBookmarks.
     */
    public static MoveBookmarkDialog newInstance(EntryNode bookmark) {
        MoveBookmarkDialog fragment = new MoveBookmarkDialog();

        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", BookmarkPaths.toPath(bookmark));

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns false once onDestroyView has nulled the spinner, so a late call never enables OK.
     */
    private boolean isSelectionChanged() {
        return spinner != null
                && spinner.getSelectedItemPosition() != currentFolderPosition;
    }

    /**
     * Depth-first pre-order search of cur's descendants, excluding cur itself, for the first node
     * whose text equals ent's text; if two nodes share that text, the one met first wins, and null
     * comes back when none match.
     */
    private static EntryNode findNode(EntryNode ent, EntryNode cur) {
        EntryNode ret = null;

        int i = 0;
        while (ret == null && i < cur.childCount()) {
            EntryNode node = cur.getChild(i);
            if (node.getText().equals(ent.getText())) {
                ret = node;
            }
            if (ret == null) {
                ret = findNode(ent, node);
            }
            ++i;
        }

        return ret;
    }

    /**
     * Builds the path of the folder, minus the root (similar to: Folder 1 /
     * Folder 2)
     * 
     * @param folder
     *            give me a folder, and I'll give you the path
     */
    public static String buildPathLabel(EntryNode folder) {
        EntryNode cur = folder;
        String bookmarkLabel = folder.getText();
        // Example: for Favorites > A > B, called with B, the loop prepends A to give "A / B" and
        // stops at A because its parent is Favorites; a node with no parent just returns its own
        // text.
        while (cur.getParent() != null
                && !cur.getParent().getText().equalsIgnoreCase("Favorites")) {
            cur = cur.getParent();
            bookmarkLabel = cur.getText() + " / " + bookmarkLabel;
        }
        // The leading separator is added only when the walk ended under a Favorites parent, so " /
        // A / B" is the final label in the example above.
        if (cur.getParent() != null
                && cur.getParent().getText().equalsIgnoreCase("Favorites")) {
            bookmarkLabel = " / " + bookmarkLabel;
        }
        return bookmarkLabel;
    }

    // removes the node at the given path from the tree
    private static void removeAtPath(EntryNode root, int[] path) {
        // Each entry of path is a child index taken one level deeper, starting from root.
        for (int i = 0; i < path.length; i++) {
            root = root.getChild(path[i]);
        }
        root.clearChildren();
        root.detach();
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        int[] bookmarkPath = getArguments().getIntArray("bookmark-path");

        // follow the path
        bookmark = BookmarkStore.getBookmarks(getActivity());
        // Any index in the path must be in range for the current tree; nothing here checks it.
        for (int i = 0; i < bookmarkPath.length; i++) {
            int j = bookmarkPath[i];
            bookmark = bookmark.getChild(j);
        }

        Context ctx = MSDictApp.asContext(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new OkClickListener());

        View view = View.inflate(ctx,
                R.layout.move_bookmark, null);
        folderAdapter = new FolderAdapter();
        builder.setTitle(R.string.menu_move_bookmark);

        spinner = view.findViewById(R.id.folder);
        spinner.setAdapter(folderAdapter);
        // Computed from the live tree, while the spinner's positions come from the adapter's copy.
        currentFolderPosition = BookmarkPaths.folderPosition(bookmark
                .getParent());

        spinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Nulling the spinner makes isSelectionChanged report false after the view is torn down.
        spinner = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The OK button is read only after super.onStart, which shows the dialog; AlertDialog has
        // no button to return before that.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        okButton.setEnabled(isSelectionChanged());
    }

    /**
     * Lists folders in pre-order: position 0 is the copied root, then each child followed by its
     * own subtree, with subtree sizes taken from BookmarkPaths.countFolders.
     */
    private class FolderAdapter extends ArrayAdapter {
        private EntryNode rootFolder;
        private ColorStateList textColors;

        public FolderAdapter() {
            super(MoveBookmarkDialog.this.getActivity(), 0);
            this.rootFolder = BookmarkStore.getBookmarks(
                    MoveBookmarkDialog.this.getActivity()).deepCopy();
            // Removing the moved bookmark from the copy drops it and its whole subtree from every
            // position the adapter reports.
            removeAtPath(rootFolder, getArguments().getIntArray("bookmark-path"));
        }

        /**
         * @param folderPosition
         *            the position in the linearized folder tree
         * @return the folder at the given position
         */
        public EntryNode getFolderAt(int folderPosition) {
            // Example: root with A (subtree count 2: A, A1) and B (count 1) gives positions 0
            // root, 1 A, 2 A1, 3 B; for 2 the position becomes 1, 1 < 2 selects A and leaves 0,
            // and the next pass returns A1.
            EntryNode currentFolder = rootFolder;
            if (folderPosition == 0)
                return currentFolder;

            folderPosition--;

            while (true) {
                // If a full pass over the children finds no subtree holding the position,
                // currentFolder is unchanged and null is returned instead of looping forever.
                EntryNode prevFolder = currentFolder;
                for (int i = 0; i < currentFolder.childCount(); i++) {
                    int nrFolders = BookmarkPaths.countFolders(currentFolder
                            .getChild(i));

                    if (folderPosition < nrFolders) {// we're in the right
                                                     // subtree
                        prevFolder = currentFolder;
                        currentFolder = currentFolder.getChild(i);
                        if (folderPosition == 0) {
                            return currentFolder;
                        }

                        folderPosition--;

                        break;
                    }

                    folderPosition -= nrFolders;
                }
                // we reached a dead end, could not find the sub-folder
                if (prevFolder == currentFolder) {
                    return null;
                }
            }
        }

        public EntryNode getFolder(int folderPosition) {
            return getFolderAt(folderPosition);
        }

        @Override
        public int getCount() {
            // The count includes the root at position 0.
            return BookmarkPaths.countFolders(rootFolder);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            TextView objectView = (TextView) convertView;
            if (objectView == null) {
                objectView = (TextView) View.inflate(parent.getContext(),
                        android.R.layout.simple_list_item_activated_1, null);

                objectView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The colours of the first inflated row are kept so that recycled rows can have
                // them restored after a disabled row turned them light gray.
                textColors = objectView.getTextColors();
            }

            EntryNode folder = getFolderAt(position);
            String bookmarkLabel = buildPathLabel(folder);
            // The current parent's row is greyed to match isEnabled, which keeps it from being
            // picked in the drop-down.
            if (!isEnabled(position))
                objectView.setTextColor(Color.LTGRAY);
            else
                objectView.setTextColor(textColors);
            objectView.setText(bookmarkLabel);

            // Each drop-down row is stretched to the spinner's width, since its layout params are
            // WRAP_CONTENT.
            objectView.setWidth(parent.getWidth());
            return objectView;
        }

        @Override
        public Object getItem(int position) {
            return getFolder(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView objectView = (TextView) convertView;
            if (objectView == null) {
                objectView = (TextView) View.inflate(parent.getContext(),
                        android.R.layout.simple_spinner_item, null);
                objectView.setEllipsize(null);
            }
            EntryNode folder = getFolderAt(position);

            // The closed spinner shows only the folder's own name; the full path appears only in
            // the drop-down.
            objectView.setText(folder.getText());
            return objectView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the bookmark's current parent is disabled.
            return position != currentFolderPosition;
        }
    }

    private class SpinnerSelectionListener implements
            AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> view, View objectView,
                int position, long id) {

            // getDialog can be null when the spinner reports a selection before the dialog exists;
            // OK then keeps the state onStart sets.
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                okButton.setEnabled(isSelectionChanged());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> view) {
        }
    }

    private class OkClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // changed stays false unless a live target was found, which keeps an unchanged
                // tree from being saved.
                boolean changed = false;
                int oldFolderPosition = BookmarkPaths.folderPosition(bookmark
                        .getParent());
                int newFolderPosition = spinner.getSelectedItemPosition();

                if (oldFolderPosition != newFolderPosition) {
                    EntryNode selectedFolder = folderAdapter
                            .getFolderAt(newFolderPosition);
                    // The live tree is fetched again here so the move changes the stored
                    // bookmarks, not the adapter's copy.
                    EntryNode rootNode = BookmarkStore
                            .getBookmarks(MoveBookmarkDialog.this.getActivity());
                    // The selected folder belongs to the copy, so the matching live node is found
                    // by text before moving; position 0 is the root itself.
                    EntryNode newParent = newFolderPosition == 0 ? rootNode
                            : findNode(selectedFolder, rootNode);

                    // When no live node has the selected folder's text, the bookmark stays where
                    // it is and nothing is saved.
                    if (newParent != null) {
                        bookmark.moveTo(newParent);
                        changed = true;
                    }
                }

                // The tree is saved only after an actual move.
                if (changed)
                    BookmarkStore.persistBookmarks(getActivity());
                break;
            }
        }
    }
}
