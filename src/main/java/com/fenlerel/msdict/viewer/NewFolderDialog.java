/*
 * Collects a folder name in a single-line field and, on OK, adds it as a group under a folder,
 * saves the bookmarks and tells an optional listener. newInstance packs the parent's index path
 * and a starting name into the arguments, and onCreateDialog reads them back. The parent is
 * resolved only when OK is pressed, so the dialog holds no node between showing and confirming.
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
 * Asks for a name and adds a folder of that name to the given folder. Like MoveBookmarkDialog, the
 * folder travels as an index path and is looked up again in the live tree.
 */
public class NewFolderDialog extends DialogFragment {

    /**
     * Called only after the folder has been added and saved; an empty name or Cancel never reaches
     * it.
     */
    public interface FolderListener {
        void onFolderCreated();
    }

    /**
     * Not kept in the arguments, so after the fragment is recreated it is null until set again;
     * the folder is still created then, with no callback.
     */
    private FolderListener listener;

    public static NewFolderDialog newInstance(EntryNode parent, String name) {
        NewFolderDialog fragment = new NewFolderDialog();
        Bundle args = new Bundle();
        // A path, because a Bundle can carry an int array but not a tree node.
        args.putIntArray("folder-path", BookmarkPaths.toPath(parent));
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.folder_name_hint);
        // Prefills the suggested name; a null name leaves the field empty.
        nameEdit.setText(getArguments().getString("name"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_new_folder);
        builder.setView(nameEdit);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed first, so a name of only spaces counts as empty and the dialog closes
                // with no change.
                String name = nameEdit.getText().toString().trim();
                if (name.length() == 0)
                    return;
                EntryNode folder = BookmarkPaths.fromPath(BookmarkStore.getBookmarks(getActivity()),
                        getArguments().getIntArray("folder-path"));
                folder.addGroup(name);
                // Saved right after the change so the new folder outlasts the process; the
                // listener runs only once the save has been requested.
                BookmarkStore.persistBookmarks(getActivity());
                if (listener != null)
                    listener.onFolderCreated();
            }
        });
        return builder.create();
    }
}
