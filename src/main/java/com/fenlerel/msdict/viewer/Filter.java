package com.fenlerel.msdict.viewer;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.index.KeyComparator;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Narrows a result list to the entries that match a text, compared by the dictionary's collation.
 * Mode 1 keeps the entries that begin with the text, mode 2 those that contain it, mode 3 those
 * equal to it. The search runs on the main thread after the call that starts it; while the source
 * is still loading (no entries, or an entry not at hand) it waits for update().
 */
public class Filter {

    /** The entries a filter searches. */
    public interface ResultSource {
        String getEntryAt(int position);

        KeyComparator getKeyComparator();

        int getResultCount();

        String getWordAt(int position);

        String getLocale();
    }

    public interface Listener {
        void onResultsChanged();

        void onFilterFinished();
    }

    /**
     * Keys are compared as single bytes in this charset; characters it cannot represent become its
     * replacement byte.
     */
    static final Charset KEY_CHARSET = Charset.forName("windows-1252");

    private final ResultSource source;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int mode;
    private String text;
    private ArrayList<Integer> matches;
    private boolean searching;

    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            runSearch();
        }
    };

    public Filter(ResultSource source, Listener listener, int mode) {
        this.source = source;
        this.listener = listener;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** A new mode searches the current text again. */
    public void setMode(int mode) {
        this.mode = mode;
        // Without a text there is nothing to repeat; the mode applies to the next search.
        if (text != null)
            search(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        search(text);
    }

    /** The text of the current search. */
    public String getQuery() {
        return text;
    }

    public void search(String text) {
        this.text = text;
        // Null until the search finishes, so meanwhile getCount gives -1 and getIndex passes rows
        // through.
        matches = null;
        searching = true;
        // A pending search is dropped first, so quickly typed texts run only the last one.
        handler.removeCallbacks(searchRunnable);
        handler.post(searchRunnable);
    }

    /** The source has changed (its dictionary loaded): the search runs again. */
    public void update() {
        if (text != null)
            search(text);
    }

    public void cancel() {
        handler.removeCallbacks(searchRunnable);
        // Matches are left as they are; after cancelling a new search getCount stays at -1.
        searching = false;
    }

    /** The source failed to load: the search ends with what it has. */
    public void onSourceError() {
        handler.removeCallbacks(searchRunnable);
        if (searching) {
            searching = false;
            // With nothing found yet, the listener sees an empty result instead of -1.
            if (matches == null)
                matches = new ArrayList<>();
            listener.onFilterFinished();
        }
    }

    public boolean isSearching() {
        return searching;
    }

    /** The number of matches, or -1 while none are known yet. */
    public int getCount() {
        return matches == null ? -1 : matches.size();
    }

    /** The source position of the match at a row; while no matches are known, the row itself. */
    public int getIndex(int position) {
        return matches == null ? position : matches.get(position);
    }

    void runSearch() {
        int count = source.getResultCount();
        KeyComparator comparator = source.getKeyComparator();
        // the source is still loading its dictionary: update() starts the search again
        if (count == 0)
            return;
        // the collation table loads with the first index search; until then the default weights
        if (comparator == null)
            comparator = new KeyComparator();
        ArrayList<Integer> found = new ArrayList<>();
        // An empty or null text finishes at once with no matches.
        if (text != null && text.length() > 0) {
            byte[] key = text.getBytes(KEY_CHARSET);
            int start = 0;
            // Prefix and exact matches form one run in collation order, so the scan starts at a
            // binary search; containment has to scan every entry.
            if (mode != 2)
                start = firstNotBefore(comparator, key, count);
            for (int i = start; i < count; i++) {
                String entry = source.getEntryAt(i);
                // An entry not yet at hand leaves the search pending (searching stays true) until
                // update() runs it again.
                if (entry == null)
                    return;
                byte[] entryKey = entry.getBytes(KEY_CHARSET);
                if (mode == 2) {
                    if (contains(comparator, entryKey, key))
                        found.add(i);
                } else if (comparator.compareKeys(key, entryKey, mode == 3) == 0) {
                    found.add(i);
                } else {
                    // The first entry past the run ends the scan, since later entries sort further
                    // from the key.
                    break;
                }
            }
        }
        matches = found;
        searching = false;
        listener.onFilterFinished();
    }

    /** Binary search for the first entry that does not sort before the key. */
    static int firstNotBefore(KeyComparator comparator, byte[] key, int count, ResultSource source) {
        int low = 0;
        int high = count;
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            String entry = source.getEntryAt(middle);
            // An entry not at hand ends the search with the current lower bound.
            if (entry == null)
                return low;
            // Invariant: every entry before low sorts before the key, and no entry from high on
            // does.
            if (comparator.compareKeys(key, entry.getBytes(KEY_CHARSET), false) > 0)
                low = middle + 1;
            else
                high = middle;
        }
        return low;
    }

    private int firstNotBefore(KeyComparator comparator, byte[] key, int count) {
        return firstNotBefore(comparator, key, count, source);
    }

    static boolean contains(KeyComparator comparator, byte[] entry, byte[] key) {
        // Tries the key at each offset where it fits whole: a 3-byte key in a 5-byte entry is
        // tried at offsets 0, 1 and 2.
        for (int i = 0; i + key.length <= entry.length; i++) {
            if (comparator.compare(key, 0, key.length, entry, i, key.length, true) == 0)
                return true;
        }
        return false;
    }
}
