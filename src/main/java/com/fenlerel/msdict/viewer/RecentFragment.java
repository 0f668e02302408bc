/*
 * Lists the recent words from WordListProvider in a RecyclerView, loaded again each time the view
 * is made, with a message when there are none. A tap, or a valid position argument on resume,
 * builds the URI list of all recent words. It marks the chosen entry selected in the history and
 * hands the list and index to the host's Listener. The options menu adds a flashcards item that
 * starts FlashcardActivity.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.viewer.cursor.WordList;

import java.util.ArrayList;

/**
 * The recent words from WordListProvider, newest first. A tap opens the whole list in the article
 * pager at that word; the "position" argument (the home card's word, -1 for none) opens one at once.
 */
public class RecentFragment extends Fragment {

    /**
     * Implemented by the host activity; openItem checks with instanceof, so under another host a
     * tap only selects the entry.
     */
    public interface Listener {
        void openArticleList(ArrayList<String> words, int position);
    }

    private WordListProvider history;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_list, container, false);
        history = WordListProvider.load(getActivity());
        setHasOptionsMenu(true);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecentAdapter());

        TextView emptyText = view.findViewById(R.id.textNoItems);
        emptyText.setText(R.string.no_items_in_recent);
        // Set only here, so it reflects the history as loaded with this view.
        emptyText.setVisibility(history.size() == 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The requested word opens once; the argument is spent so back returns to the list.
        int position = getArguments() != null ? getArguments().getInt("position", -1) : -1;
        // The bounds check keeps a stale position from opening; position 5 with 3 words is ignored
        // and stays in the arguments.
        if (position >= 0 && position < history.size()) {
            getArguments().putInt("position", -1);
            openItem(position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to the default handling, which returns false.
        if (item.getItemId() != R.id.flashcards)
            return super.onOptionsItemSelected(item);
        // The recent words follow the lists of favourites in the flashcards' sources
        WordList sources = new WordList(BookmarkStore.getBookmarks(getActivity()), history);
        startActivity(new Intent(getActivity(), FlashcardActivity.class)
                .putExtra("TITLE", getString(R.string.drawer_recent)).putExtra("SOURCE", sources.size()));
        return true;
    }

    private void openItem(int position) {
        ArrayList<String> words = new ArrayList<String>();
        for (int i = 0; i < history.size(); i++) {
            // URIs, not display text, go to the pager; index i here is row i in the adapter, so
            // position picks the tapped word.
            words.add(history.get(i).getUri());
        }
        // Reopening the selected entry leaves the order as it is, so the pager's positions hold.
        history.setSelectedIndex(position);
        if (getActivity() instanceof Listener)
            ((Listener) getActivity()).openArticleList(words, position);
    }

    private class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(
                    android.R.layout.simple_list_item_1, parent, false);
            // Empty anonymous subclass because ViewHolder is abstract; the row is the TextView
            // filled in onBindViewHolder.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(history.get(position).getDisplayText());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current position is read at tap time rather than captured at
                    // bind time.
                    openItem(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return history.size();
        }
    }
}
