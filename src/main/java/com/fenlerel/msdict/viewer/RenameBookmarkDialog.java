/*
 * Shows a single-line field holding the node's current text and, on OK, sets the trimmed text as
 * its new name and saves the bookmarks. Unlike NewFolderDialog, the node is resolved from the path
 * when the dialog is built, and the OK listener keeps that node.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.EntryNode;

/**
 * Renames a bookmark or folder. The node travels as an index path and is looked up again in the
 * live tree, as in MoveBookmarkDialog.
 */
public class RenameBookmarkDialog extends DialogFragment {

    public static RenameBookmarkDialog newInstance(EntryNode bookmark) {
        RenameBookmarkDialog fragment = new RenameBookmarkDialog();
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", BookmarkPaths.toPath(bookmark));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs on every creation, recreation included, so the path is read against the tree as it
        // is at that moment.
        final EntryNode bookmark = BookmarkPaths.fromPath(BookmarkStore.getBookmarks(getActivity()),
                getArguments().getIntArray("bookmark-path"));

        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine(true);
        nameEdit.setText(bookmark.getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_rename_bookmark);
        builder.setView(nameEdit);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEdit.getText().toString().trim();
                // A blank or all-space name is dropped: the dialog closes and the old text stays.
                if (name.length() == 0)
                    return;
                bookmark.setText(name);
                // Saved at once so the new name outlasts the process.
                BookmarkStore.persistBookmarks(getActivity());
            }
        });
        return builder.create();
    }
}
