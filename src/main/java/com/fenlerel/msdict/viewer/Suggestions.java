package com.fenlerel.msdict.viewer;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.index.KeyComparator;

import java.util.ArrayList;

/**
 * The entries that begin with a text (the matches), followed by suggestions: the headwords that
 * sort nearest to the text, for when it matches few or none. Runs on the main thread after the
 * call that starts it, and again on update() while the adapter's dictionary was still loading.
 */
public class Suggestions {
    /** How many neighbouring headwords are suggested. */
    static final int SUGGESTION_COUNT = 10;

    private final SearchListAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String query;
    /**
     * Dictionary positions: the matches in order, then the suggestions nearest first.
     */
    private final ArrayList<Integer> indexes = new ArrayList<>();
    private int matchCount;
    private boolean searching;

    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            runSearch();
        }
    };

    public Suggestions(SearchListAdapter adapter) {
        this.adapter = adapter;
    }

    public void search(String text) {
        query = text;
        indexes.clear();
        matchCount = 0;
        searching = true;
        // Only the latest text runs; a pending search for older text is dropped.
        handler.removeCallbacks(searchRunnable);
        // Posted rather than run, so the search happens on the main thread after the caller
        // returns.
        handler.post(searchRunnable);
    }

    public void update() {
        if (query != null)
            search(query);
    }

    public void cancel() {
        handler.removeCallbacks(searchRunnable);
        searching = false;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSearching() {
        return searching;
    }

    /** Matches and suggestions together. */
    public int getCount() {
        return indexes.size();
    }

    public int getMatchCount() {
        return matchCount;
    }

    /** The dictionary position of a match or suggestion. */
    public int getIndex(int position) {
        return indexes.get(position);
    }

    void runSearch() {
        Filter.ResultSource source = adapter.getResults();
        if (source == null || query == null) {
            searching = false;
            return;
        }
        int count = source.getResultCount();
        KeyComparator comparator = source.getKeyComparator();
        // An empty source returns with searching still true, so update() can run the search again
        // once entries load.
        if (count == 0)
            return;
        // the collation table loads with the first index search; until then the default weights
        if (comparator == null)
            comparator = new KeyComparator();
        byte[] key = query.getBytes(Filter.KEY_CHARSET);
        int start = Filter.firstNotBefore(comparator, key, count, source);
        ArrayList<Integer> found = new ArrayList<>();
        int end = start;
        while (end < count) {
            String entry = source.getEntryAt(end);
            // An entry that is not yet available stops the pass, keeping the old results and
            // leaving searching true.
            if (entry == null)
                return;
            // The first entry that compares unequal ends the run, so the matches are contiguous
            // from start.
            if (comparator.compareKeys(key, entry.getBytes(Filter.KEY_CHARSET), false) != 0)
                break;
            found.add(end++);
        }
        int matches = found.size();
        // the neighbours on both sides of the matches, nearest first
        int before = start - 1;
        int after = end;
        // Each round takes the next entry after, then the next before. For example, matches 5 and
        // 6 (end 7) give 7, 4, 8, 3, 9, 2, 10, 1, 11, 0.
        while (found.size() - matches < SUGGESTION_COUNT && (before >= 0 || after < count)) {
            if (after < count)
                found.add(after++);
            if (before >= 0 && found.size() - matches < SUGGESTION_COUNT)
                found.add(before--);
        }
        // The results are filled only after a full pass.
        indexes.clear();
        indexes.addAll(found);
        matchCount = matches;
        searching = false;
        adapter.notifyDataSetChanged();
    }
}
