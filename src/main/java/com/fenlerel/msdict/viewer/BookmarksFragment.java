/*
 * Shows one folder level of the bookmark tree in a RecyclerView, where the user can open entries
 * or subfolders, sort, rename, move, clear, and swipe bookmarks away with an undo option.
 * restoreState loads the root node from BookmarkStore and walks down it by an index path taken
 * from the arguments or saved state. onCreateView then builds the list, and onResume applies the
 * stored sort order and listens for bookmark preference changes until onStop. A swiped bookmark
 * waits in the adapter's pending list for three seconds before deleteItem removes it from the node
 * and persists the store, and onStop flushes any that are still waiting. Opening a folder hands a
 * "//bookmarks/..." path string to the activity, and parsePath turns that string back into
 * indices.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.viewer.dialogs.ClearBookmarksDialog;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.msdict.viewer.html.HtmlText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens as a NewFolderDialog listener, so creating a folder re-applies the stored sort to the
 * current level.
 */
public class BookmarksFragment extends BaseListFragment implements NewFolderDialog.FolderListener {

    /**
     * Starts as the root from BookmarkStore and is replaced by each group child that restoreState
     * descends into, so it is the folder whose children are the list rows.
     */
    private EntryNode bookmarks;
    /**
     * Child indices from the root down to the shown folder, as requested. It is saved and rebuilt
     * unchanged even when restoreState skips an index.
     */
    private ArrayList<Integer> path;

    private ImageView titleImage;

    private RecyclerView recyclerView;
    private BookmarksAdapter adapter;
    private TextView emptyText;

    /**
     * Holds the last item menu opened, so a delayed deletion, onStop and onDestroy can dismiss it.
     */
    private PopupMenu popupMenu;
    private MenuPopupHelper popupHelper;

    /**
     * Redraws the list and toggles the empty text whenever the bookmark preferences change. It is
     * registered in onResume and unregistered in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            refreshList();
        }
    };

    /**
     * Stores the path under the "path" key, which restoreState reads when there is no saved state.
     */
    public static BookmarksFragment newInstance(ArrayList<Integer> path) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("path", path);
        BookmarksFragment fragment = new BookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inverse of buildPath: "//bookmarks/2/0" gives [2, 0]. A wrong prefix throws here, and a
     * non-numeric or empty segment makes parseInt throw NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    public static ArrayList<Integer> parsePath(String path)
            throws IllegalArgumentException {
        if (!path.startsWith("//bookmarks/"))
            throw new IllegalArgumentException();
        path = path.substring("//bookmarks/".length());
        ArrayList<Integer> result = new ArrayList<Integer>();
        int index = 0;
        // Each pass peels off one segment up to the next slash. What remains after the last slash
        // is the final index.
        while ((index = path.indexOf('/')) >= 0) {
            result.add(Integer.parseInt(path.substring(0, index)));
            path = path.substring(index+1);
        }
        // The last segment has no trailing slash, so it is parsed outside the loop. For
        // "//bookmarks/7" the loop never runs and the result is [7].
        result.add(Integer.parseInt(path));
        return result;
    }

    /**
     * Must run before setupList, because the adapter reads the bookmarks field for its counts and
     * rows.
     */
    private void restoreState(Bundle savedInstanceState) {
        bookmarks = BookmarkStore.getBookmarks(getActivity());
        // Saved state wins over the arguments, so a recreated fragment returns to the folder it
        // had, even if its arguments differ.
        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("path"))
                path = getArguments().getIntegerArrayList("path");
        } else {
            if (savedInstanceState.containsKey("path"))
                path = savedInstanceState.getIntegerArrayList("path");
        }
        if (path != null) {
            for (int i : path) {
                // An index past the end of the current level, or one at a plain bookmark, is skipped
                // rather than failing, so a stale path leaves the fragment on the deepest folder it
                // could reach.
                if (i < bookmarks.childCount() && bookmarks.getGroupChild(i) != null)
                    bookmarks = bookmarks.getGroupChild(i);
            }
        }

        // When BookmarkStore reports a result for this folder, every bookmark is re-enabled and
        // the activity's cache index dialog is shown.
        if (BookmarkStore.processBookmarks(bookmarks, 2, getActivity())) {
            BookmarkStore.enableAll(getActivity());
            ((MainActivity) getActivity()).showCacheIndexDialog();
        }
    }


    /**
     * Colours the whole title by wrapping it in a span from index 0 to its length. The dark theme
     * uses this to force white menu text.
     */
    private void tintTitle(MenuItem menuItem, int color) {
        SpannableString s = new SpannableString(menuItem.getTitle());
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        menuItem.setTitle(s);
    }

    /**
     * With path [2, 0] and position 5 the result is "//bookmarks/2/0/5". With a null path it is
     * "//bookmarks/5". This is the format parsePath reads back.
     */
    private String buildPath(int position) {
        String s = "//bookmarks/";
        for (int i = 0; path != null && i < path.size(); ++i) {
            s += String.valueOf(path.get(i));
            s += "/";
        }
        s += position;
        return s;
    }

    /**
     * Implemented by the host activity. openWord calls it only when the activity implements it,
     * and otherwise does nothing for a word row.
     */
    public interface WordListCallback {
        void openWordList(ArrayList<String> words, int index);
    }

    /**
     * Hands the chosen child node to the move dialog, which does the relocation itself.
     */
    private void showMoveDialog(int position) {
        MoveBookmarkDialog dialog = MoveBookmarkDialog.newInstance(bookmarks.getChild(position));
        dialog.show(getFragmentManager(), null);
    }

    /**
     * True when this fragment sits in the details pane, or when the details pane holds no
     * BookmarksFragment. Only then does this instance own the options menu, which keeps two panes
     * from both adding it.
     */
    private boolean isInMainPane() {
        if (getId() == R.id.details_pane)
            return true;
        if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof BookmarksFragment))
            return true;
        return false;
    }

    /**
     * Swiping is only to the left and only deletes. Dragging to reorder is turned off, because
     * onMove always returns false.
     */
    private void attachSwipeToDelete() {
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
                // Rows with no position, rows already awaiting deletion, and folders all return 0
                // so they cannot be swiped. Only plain bookmarks reach the default left swipe.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return 0;
                if (adapter.isPending(position))
                    return 0;
                if (adapter.isFolder(position))
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // Fades the row to half opacity while it is pulled left and restores it otherwise.
                // Rows that are being removed (NO_POSITION) are not drawn.
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    if (dX < 0) {
                        viewHolder.itemView.setAlpha(0.5f);
                    } else {
                        viewHolder.itemView.setAlpha(1.0f);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Does not delete at once: scheduleDelete marks the row and starts the undo timer.
                int position = viewHolder.getAdapterPosition();
                adapter.scheduleDelete(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void showFolderMoveDialog(int position) {
        MoveBookmarkDialog dialog = MoveBookmarkDialog.newInstance(bookmarks.getChild(position));
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Small screens get a single column. Large screens get a grid of 3 columns in landscape and 2
     * in portrait.
     */
    private void setupList() {
        RecyclerView.LayoutManager layoutManager;
        if (!DisplayUtils.isLargeScreen(getActivity())) {
            layoutManager = new LinearLayoutManager(getActivity());
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(getActivity(), 3);
        }
        else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookmarksAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The cast holds for both choices because GridLayoutManager extends LinearLayoutManager.
        // The divider follows the manager's orientation.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), ((LinearLayoutManager)layoutManager).getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recent_list_spacer));
        recyclerView.addItemDecoration(dividerItemDecoration);
        attachSwipeToDelete();
    }

    private void showRenameDialog(int position) {
        RenameBookmarkDialog dialog = RenameBookmarkDialog.newInstance(bookmarks.getChild(position));
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Request code 101 ties the dialog's answer back to onActivityResult. The commit allows state
     * loss so the dialog can still be added after the state has been saved.
     */
    private void showClearDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ClearBookmarksDialog clearBookmarksDialog = new ClearBookmarksDialog();
        clearBookmarksDialog.setTargetFragment(BookmarksFragment.this, 101);
        ft.add(clearBookmarksDialog, ClearBookmarksDialog.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Rows map to children of the current folder by position. A pending delete is tracked by the
     * child's key rather than its position, because positions shift when other rows are removed or
     * re-sorted.
     */
    private class BookmarksAdapter extends RecyclerView.Adapter {

        /**
         * Maps each pending key to its timer runnable, so an undo can cancel that one timer.
         */
        private HashMap<String, Runnable> pendingRemovals;
        /**
         * Created with the thread that builds the adapter, which is the UI thread via
         * onCreateView, so deletion runnables post back to it.
         */
        private Handler handler;
        /**
         * Keys that were swiped but not yet removed. onBindViewHolder shows the undo button for
         * these, and the swipe callback refuses them.
         */
        private List<String> pendingDeletes;

        public BookmarksAdapter() {
            pendingRemovals = new HashMap<String, Runnable>();
            handler = new Handler();
            pendingDeletes = new ArrayList<String>();
        }

        @SuppressLint("RestrictedApi")
        private void showItemMenu(final int position, final View v) {
            // The dark theme turns all three titles white. The light theme only colours delete
            // pink. MenuPopupHelper is used instead of popupMenu.show() so that icons are forced
            // visible.
            popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.inflate(R.menu.bookmarks_context);
            if (ThemeActivity.isDarkTheme(getActivity())) {
                tintTitle(popupMenu.getMenu().findItem(R.id.moveBookmarksItem), Color.WHITE);
                tintTitle(popupMenu.getMenu().findItem(R.id.renameBookmarksItem), Color.WHITE);
                tintTitle(popupMenu.getMenu().findItem(R.id.deleteBookmarksItem), Color.WHITE);
            }
            else
                tintTitle(popupMenu.getMenu().findItem(R.id.deleteBookmarksItem),
                        getResources().getColor(R.color.color_pink_1));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.deleteBookmarksItem) {
                        deleteItem(position);
                        return true;
                    }
                    else if (item.getItemId() == R.id.renameBookmarksItem) {
                        showRenameDialog(position);
                        return true;
                    }
                    else if (item.getItemId() == R.id.moveBookmarksItem) {
                        if (isFolder(position))
                            showFolderMoveDialog(position);
                        else
                            showMoveDialog(position);
                        return true;
                    }
                    return false;
                }
            });
            // Both fields are kept, so scheduled deletions, onStop and onDestroy can close
            // whichever popup is open.
            MenuBuilder menuBuilder = (MenuBuilder) popupMenu.getMenu();
            popupHelper = new MenuPopupHelper(getContext(), menuBuilder, v);
            popupHelper.setForceShowIcon(true);
            popupHelper.show();
        }

        /**
         * Each click reads getAdapterPosition at click time rather than the bound position, so the
         * click hits the right child after earlier rows have moved. These listeners are attached
         * again on every bind.
         */
        private void bindActions(final FavoriteViewHolder holder) {
            holder.folderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWord(holder.getAdapterPosition());
                }
            });
            holder.rowContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWord(holder.getAdapterPosition());
                }
            });
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(holder.getAdapterPosition(), view);
                }
            });
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo cancels this key's timer if it is still queued, drops the key from
                    // pendingDeletes, and rebinds the row, which then shows its content again.
                    String item = bookmarks.getChild(holder.getAdapterPosition()).getKey();
                    Runnable pendingRemovalRunnable = pendingRemovals.get(item);
                    if (pendingRemovalRunnable != null) {
                        pendingRemovals.remove(item);
                        handler.removeCallbacks(pendingRemovalRunnable);
                    }
                    pendingDeletes.remove(item);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        /**
         * A child is a folder exactly when getGroupChild returns a node for it. Folders have no
         * key, and openWord relies on that.
         */
        private boolean isFolder(int position) {
            return bookmarks.getGroupChild(position) != null;
        }

        /**
         * Drops every queued timer and forgets pending keys without deleting them.
         * onActivityResult calls it before clearing all children, so no timer fires against
         * entries that are gone.
         */
        public void cancelPending() {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            if (pendingDeletes != null)
                pendingDeletes.clear();
        }

        public boolean isPending(int position) {
            String key = bookmarks.getChildKey(position);
            return pendingDeletes.contains(key);
        }

        /**
         * Unlike cancelPending, this commits every pending delete at once. Each key is found again
         * by indexOf, since earlier deletes shift positions.
         */
        public void flushPending() {
            if (pendingDeletes == null)
                return;
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            // The loop ends because deleteItem removes the key it deletes from pendingDeletes.
            // Each pass therefore shrinks the list by one.
            while (pendingDeletes.size() > 0) {
                String key = pendingDeletes.get(0);
                deleteItem(bookmarks.indexOf(key));
            }
        }

        /**
         * A second swipe on a key that is already pending is ignored, so only one timer exists per
         * key.
         */
        public void scheduleDelete(int position) {
            String key = bookmarks.getChildKey(position);
            if (!pendingDeletes.contains(key)) {
                pendingDeletes.add(key);
                // The item is removed for good after a delay unless the user taps undo
                final Runnable pendingRemovalRunnable = new Runnable() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void run() {
                        // The position is looked up again when the timer fires, because the row
                        // may have moved during the delay. The open item menu is dismissed, since
                        // its position may now point at another child.
                        int current = bookmarks.indexOf(key);
                        deleteItem(current);
                        if (popupMenu != null)
                            popupMenu.dismiss();
                        if (popupHelper != null)
                            popupHelper.dismiss();
                    }
                };
                // The delay is 3000 ms. The row is rebound so it switches to the undo button at
                // once.
                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRemovals.put(key, pendingRemovalRunnable);
                notifyItemChanged(position);
            }
        }

        /**
         * Removes the child, saves the whole store, and then refreshes. The refresh both animates
         * the removal and shows the empty text when the last row goes.
         */
        public void deleteItem(int position) {
            String key = bookmarks.getChildKey(position);
            if (pendingDeletes.contains(key))
                pendingDeletes.remove(key);
            bookmarks.removeChild(position);
            BookmarkStore.persistBookmarks(getActivity());
            notifyItemRemoved(position);
            refreshList();
        }

        @Override
        public int getItemCount() {
            // There are no rows before restoreState has loaded a node.
            if (bookmarks == null)
                return 0;
            return bookmarks.childCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Folder rows always show their content and icon and never the undo button. Bookmark
            // rows show the undo button in place of their content while their key is pending.
            FavoriteViewHolder favoriteHolder = (FavoriteViewHolder) holder;
            String title = bookmarks.getChildText(position);
            favoriteHolder.titleView.setVisibility(View.VISIBLE);
            favoriteHolder.titleView.setText(Html.fromHtml(title));
            favoriteHolder.rowContent.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
            favoriteHolder.menuButton.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
            if (isFolder(position)) {
                favoriteHolder.rowContent.setVisibility(View.VISIBLE);
                favoriteHolder.undoButton.setVisibility(View.GONE);
                favoriteHolder.folderIcon.setVisibility(View.VISIBLE);
                favoriteHolder.menuButton.setVisibility(View.VISIBLE);
                favoriteHolder.titleView.setTextColor(ThemeDrawables.getRecentTextColor(getActivity()));
            }
            else {
                favoriteHolder.folderIcon.setVisibility(View.GONE);
                // For bookmarks, the title is set a second time through HtmlText at the smaller
                // size, replacing the plain Html.fromHtml text set above.
                String key = bookmarks.getChildKey(holder.getAdapterPosition());
                if (pendingDeletes.contains(key)) {
                    favoriteHolder.rowContent.setVisibility(View.GONE);
                    favoriteHolder.undoButton.setVisibility(View.VISIBLE);
                }
                else {
                    favoriteHolder.undoButton.setVisibility(View.GONE);
                    // Clearing the listener here is harmless, because bindActions sets every
                    // listener again at the end of this method.
                    favoriteHolder.undoButton.setOnClickListener(null);
                    favoriteHolder.rowContent.setVisibility(View.VISIBLE);
                    HtmlText.setHtmlText(favoriteHolder.titleView, title, HtmlText.SizeMode.Smaller);
                    favoriteHolder.titleView.setTextColor(ThemeActivity.resolveAttrData(getActivity(), R.attr.color_text_favorites));
                }
            }
            bindActions(favoriteHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return new FavoriteViewHolder(parent);
        }

    }

    /**
     * These constant names are the values stored under "favorites-sort", so renaming one would
     * leave saved choices unmatched.
     */
    public enum SortOrder {AZ, ZA, First, Last};
    /**
     * Sorts only the current level in place. A missing preference leaves the node's order as it
     * is, while the menu shows "last added" as checked in that case.
     */
    private void applySortPreference() {
        String s = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("favorites-sort", null);
        if (s != null && bookmarks != null) {
            if (s.equals(SortOrder.AZ.name()))
                bookmarks.sortAscending();
            else if (s.equals(SortOrder.ZA.name()))
                bookmarks.sortDescending();
            else if (s.equals(SortOrder.First.name()))
                bookmarks.sortByOrder();
            else if (s.equals(SortOrder.Last.name()))
                bookmarks.sortByOrderDescending();
        }
    }

    /**
     * The adapter is fetched from the RecyclerView, so this needs setupList to have run first.
     */
    private void refreshList() {
        if (isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Looks up all row views once, when the holder is created from list_item_favorites.
     */
    private static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView folderIcon;
        public ImageView menuButton;
        public RelativeLayout rowContent;
        public Button undoButton;

        public FavoriteViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_favorites, parent, false));
            rowContent = itemView.findViewById(R.id.relativeRowContent);
            titleView = itemView.findViewById(R.id.textWordTitle);
            folderIcon = itemView.findViewById(R.id.imageFolder);
            menuButton = itemView.findViewById(R.id.imageMenu);
            undoButton = itemView.findViewById(R.id.buttonUndo);
        }
    }

    @Override
    public void onFolderCreated() {
        applySortPreference();
    }

    /**
     * A null key marks a folder. The activity then gets that folder's path string and opens it as
     * a nested list.
     */
    protected void openWord(int position) {
        MSDictApp.FragmentCallback fragmentCallback = (MSDictApp.FragmentCallback) getActivity();
        String key = bookmarks.getChildKey(position);
        if (key == null)
            fragmentCallback.onFragmentResult(this, buildPath(position));
        else {
            // Pass the neighbouring entries (up to 35 on each side) so the viewer can page through them
            ArrayList<String> entries = new ArrayList<String>();
            int index = 0;
            // The window spans at most 35 children on each side. At position 40 of 100 children, i
            // runs from 5 to 75. Folders are skipped, so index is counted among word entries only.
            for (int i = Math.max(0, position - 35);
                    i <= Math.min(bookmarks.childCount()-1, position + 35); ++i) {
                String entryKey = bookmarks.getChildKey(i);
                if (entryKey != null) {
                    entries.add(entryKey);
                    if (entryKey.equals(key))
                        index = entries.size() - 1;
                }
            }
            if (getActivity() instanceof WordListCallback)
                ((WordListCallback) getActivity()).openWordList(entries, index);
        }
    }

    /**
     * True when no folder is loaded or the loaded folder has no children. refreshList uses it to
     * choose between the list and the empty text.
     */
    public boolean isEmpty() {
        return bookmarks == null || bookmarks.childCount() == 0;
    }

    @Override
    protected void configureToolbar() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).selectDrawerItem(0);
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        // The toolbar shows the current folder's text as its title.
        if (bookmarks != null)
            ((MainActivity) getActivity()).setTitle(bookmarks.getText());
        titleImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the children of the shown folder only, and only when the clear dialog returns
        // result code 1.
        if (requestCode == 101 && resultCode == 1) {
            if (adapter != null)
                adapter.cancelPending();
            bookmarks.clearChildren();
            BookmarkStore.persistBookmarks(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the fragment that owns the menu inflates it. If new_folder is already present,
        // another instance has added the menu, so it is not added twice.
        if (!isInMainPane())
            return;
        if (menu.findItem(R.id.new_folder) != null)
            return;
        inflater.inflate(R.menu.bookmarks, menu);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sort = sharedPreferences.getString("favorites-sort", null);
        MenuItem azItem = menu.findItem(R.id.menu_az);
        MenuItem zaItem = menu.findItem(R.id.menu_za);
        MenuItem firstItem = menu.findItem(R.id.menu_first_added);
        MenuItem lastItem = menu.findItem(R.id.menu_last_added);
        MenuItem relinkMenuItem = menu.findItem(R.id.relink);
        // The relink item appears only when BookmarkStore reports an enabled bookmark. Tapping it
        // reopens the cache index dialog.
        relinkMenuItem.setVisible(BookmarkStore.
                hasEnabledBookmark(getActivity()));
        relinkMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ((MainActivity) getActivity()).showCacheIndexDialog();
                return false;
            }
        });

        if (ThemeActivity.isDarkTheme(getActivity())) {
            tintTitle(azItem, Color.WHITE);
            tintTitle(zaItem, Color.WHITE);
            tintTitle(firstItem, Color.WHITE);
            tintTitle(lastItem, Color.WHITE);
            tintTitle(relinkMenuItem, Color.WHITE);
        }

        // The checked sort item mirrors the stored preference, and "last added" is checked when
        // none is stored.
        if (sort != null)  {
            if (sort.equals(SortOrder.AZ.name()))
                azItem.setChecked(true);
            else if (sort.equals(SortOrder.ZA.name()))
                zaItem.setChecked(true);
            else if (sort.equals(SortOrder.First.name()))
                firstItem.setChecked(true);
            else if (sort.equals(SortOrder.Last.name()))
                lastItem.setChecked(true);
        } else
            lastItem.setChecked(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_swipe_list,
                container, false);
        titleImage = ((MainActivity) getActivity()).getTitleImageView();
        recyclerView = view.findViewById(R.id.recycler_view);

        emptyText = view.findViewById(R.id.textNoItems);
        emptyText.setText(getString(R.string.no_items_in_bookmarks));

        // restoreState must come before setupList, because the adapter counts and binds the
        // bookmarks node it sets.
        restoreState(savedInstanceState);
        setupList();

        // Assumes the activity layout has a search_view. On large screens onResume shows it again.
        View search = getActivity().findViewById(R.id.search_view);
        search.clearFocus();
        search.setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).clearToolbarMenu();
        setHasOptionsMenu(true);
        return view;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes only the helper-based menu, since that is the one the item menu actually shows.
        if (popupHelper != null && popupHelper.isShowing())
            popupHelper.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isInMainPane())
            return false;
        if (item.getItemId() == R.id.new_folder) {
            // The new folder goes into the shown folder. The listener is set so onFolderCreated
            // re-sorts afterwards.
            NewFolderDialog dialog = NewFolderDialog.newInstance(bookmarks, null);
            dialog.show(getFragmentManager(), null);
            dialog.setListener(this);
            return true;
        }
        if (item.getItemId() == R.id.clear_bookmarks) {
            showClearDialog();
            return true;
        }
        if (item.getItemId() == R.id.flashcards) {
            // Source 0 is the first list of favourites that holds words
            startActivity(new Intent(getActivity(), FlashcardActivity.class)
                    .putExtra("TITLE", getString(R.string.bookmarks_title)).putExtra("SOURCE", 0));
            return true;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (item.getItemId() == R.id.menu_az) {
            // Each sort option checks itself, sorts the current level in place, saves its name as
            // the preference, and redraws all rows.
            item.setChecked(true);
            if (bookmarks != null)
                bookmarks.sortAscending();
            sharedPreferences.edit().putString("favorites-sort", SortOrder.AZ.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        if (item.getItemId() == R.id.menu_za) {
            item.setChecked(true);
            if (bookmarks != null)
                bookmarks.sortDescending();
            sharedPreferences.edit().putString("favorites-sort", SortOrder.ZA.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        if (item.getItemId() == R.id.menu_first_added) {
            item.setChecked(true);
            if (bookmarks != null)
                bookmarks.sortByOrder();
            sharedPreferences.edit().putString("favorites-sort", SortOrder.First.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        if (item.getItemId() == R.id.menu_last_added) {
            item.setChecked(true);
            if (bookmarks != null)
                bookmarks.sortByOrderDescending();
            sharedPreferences.edit().putString("favorites-sort", SortOrder.Last.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isInMainPane()) {
            // New folder is offered only from the details pane, or when this fragment's container
            // is visible.
            boolean inTree = getId() == R.id.details_pane || getActivity().findViewById(getId()).getVisibility() == View.VISIBLE;
            menu.findItem(R.id.new_folder).setVisible(inTree);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first, so the list and empty text reflect any changes made while the fragment
        // was stopped.
        refreshList();
        if (DisplayUtils.isLargeScreen(getActivity())) {
            View search = getActivity().findViewById(R.id.search_view);
            if (search != null) {
                search.setVisibility(View.VISIBLE);
            }
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).hideKeyboardAndClear();
            }
        }
        else {
            View search = getActivity().findViewById(R.id.search_view);
            if (search != null) {
                search.setVisibility(View.GONE);
            }
        }
        configureToolbar();
        // The listener watches the bookmark preferences rather than the default ones. A change to
        // the sort preference alone does not trigger it.
        SharedPreferences sharedPreferences = MSDictApp.getBookmarkPrefs(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefListener);
        applySortPreference();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before super so it is in the bundle that restoreState reads back.
        outState.putIntegerArrayList("path", path);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        SharedPreferences sharedPreferences = MSDictApp.getBookmarkPrefs(getActivity());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        // Flushing before the fragment stops commits swiped rows now, instead of leaving timers to
        // fire after the view is gone.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (adapter != null) {
            adapter.flushPending();
        }
        titleImage.setVisibility(View.GONE);
        super.onStop();
    }

}
