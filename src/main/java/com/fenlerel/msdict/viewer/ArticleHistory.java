package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

/**
 * A browser-like back stack of urls, each entry keeping a position; index points at the current
 * entry and is -1 while empty.
 */
class ArticleHistory {
    ArrayList<HistoryEntry> entries;

    int index;

    ArticleHistory() {
        entries = new ArrayList<HistoryEntry>();
        index = -1;
    }

    // url of the entry at idx
    public String getUrl(int idx) {
        return (entries.get(idx)).url;
    }

    /**
     * Drops every entry after the current one, for example before a new branch of navigation.
     */
    public void truncateForward() {
        int i = index + 1;
        while (entries.size() > i)
            entries.remove(i);
    }

    /**
     * Adds the url after the current position, truncates any URLs that occur after
     * the current position.
     * <p>
     * If the new URL is the same as the current URL, nothing changes.
     */
    public void push(String url) {
        if (entries.size() > 0) { // if there is a current head
            if (url != null) {
                if (url.equals(currentUrl()))
                    return; // url to push is same as current url
            } else {
                if (currentUrl() == null)
                    return; // url is null and current url is also null: do
                            // nothing
            }
        }
        index++;
        // drop any entries at or after the new index
        while (entries.size() > index) {
            entries.remove(index);
        }
        HistoryEntry he = new HistoryEntry();
        he.url = url;
        entries.add(he);
    }

    // position of the entry at idx
    public int getPosition(int idx) {
        return (entries.get(idx)).position;
    }

    public boolean canGoBack() {
        return index > 0;
    }

    /**
     * Going back from the first entry is treated as a caller error and throws.
     */
    public void goBack() {
        if (!canGoBack())
            throw new RuntimeException("OPSS");
        index--;
    }

    // position for current head
    public void setPosition(int position) {
        (entries.get(index)).position = position;
    }

    // url for current head
    public String currentUrl() {
        return (entries.get(index)).url;
    }

    // position for current head
    public int currentPosition() {
        return (entries.get(index)).position;
    }

    // size, not index
    public int size() {
        return entries.size();
    }

    class HistoryEntry {
        String url;

        int position = 0;
    }
}
