/*
 * Serves search suggestions for the system search UI from the installed dictionaries. query
 * accepts only the suggest and shortcut URIs and rejects any selection, arguments or sort order. A
 * suggest request builds a SuggestionQuery, posts it to the main looper and blocks the calling
 * thread on that query's monitor. The query visits dictionaries one at a time by index: each
 * SuggestionsOperation is queued on DictionaryManager, its callbacks add rows to the shared
 * MatrixCursor, and onDone advances the index and queues the next one. When the index passes the
 * last dictionary the query is notified and the waiting thread returns the cursor, while shortcut
 * requests always get null.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;

public class SearchSugguestionsProvider extends ContentProvider {
    /**
     * UriMatcher codes: SEARCH_SUGGEST (0) for suggest paths and SHORTCUT_REFRESH (1) for shortcut
     * paths, both registered in buildUriMatcher and switched on in getType and query.
     */
    private static final int SHORTCUT_REFRESH = 1;

    /**
     * Built in attachInfo before super.attachInfo runs, so it is set before onCreate or any query
     * call.
     */
    private UriMatcher uriMatcher;

    /**
     * addSuggestion fills values by position, so this order is relied on: row id, matched text,
     * dictionary label, then the URL used as intent data.
     */
    private static final String[] suggestionColumns = {
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    private static final int SEARCH_SUGGEST = 0;

    /**
     * One lookup against a single dictionary, chosen by the query URL computed at construction
     * from the query's current index. Its engine callbacks write into the shared SuggestionQuery,
     * and onDone chains the next dictionary.
     */
    static class SuggestionsOperation extends
            ErrorAwareEngine {
        SuggestionQuery query;
        private Context context;

        SuggestionsOperation(SuggestionQuery query, Context context) {
            // getQueryUrl reads the query's current index, so the operation is bound to the
            // dictionary selected when it is created; advance must run before the next operation
            // is built.
            super(query.getQueryUrl());
            this.query = query;
            this.context = context;
        }

        @Override
        public void onDone() {
            Log.d("MSDict","SuggestionsOperation.operationCompleted()");
            super.onDone();

            // Advancing before calling getBaseUrl makes a null base URL mean every dictionary has
            // been visited; with two dictionaries the index goes 0, 1, 2 and the check at 2 is
            // null.
            query.advance();

            if (query.getBaseUrl() == null) {
                // Wakes the thread blocked in getSuggestions; the monitor is the query object
                // itself, matching the wait there.
                synchronized (query) {
                    query.notify();
                }
                return;
            }

            // A fresh operation is queued for each dictionary, so it picks up the advanced index.
            SuggestionsOperation operation = new SuggestionsOperation(
                    query, context);
            DictionaryManager.getInstance(context)
                    .enqueueTask(operation);
        }

        @Override
        public void onContent(String s, ContentNode node,
                String searchedPhrase) {
            // Each link node becomes a row whose intent data is the current dictionary's base URL
            // followed by the node's attribute 1.
            while (node != null) {

                // type 7 nodes carry a link target
                if (node.getType() == ContentNode.LINK) {
                    String href = node.getAttribute(1);
                    String filename = query.getBaseUrl() + href;

                    // The row text comes from the nodes that follow the link, up to the boundary
                    // that buildNodeText finds.
                    String text = buildNodeText(node);
                    query.addSuggestion(text, filename);
                }

                node = node.getNext();
            }
        }

        @Override
        public void onPosition(int position) {
            // Each dictionary adds at most five rows, whatever the rows already collected.
            int maxNumberOfSuggestions = 5;
            int added = 0;

            // Stops at the word count, at five added rows, or at the first entry failing the
            // prefix test. Example: position 42, query "ab", headwords "abc", "abd", "b" at 42,
            // 43, 44 add two rows with URLs ending "?idx=42" and "?idx=43", then return.
            for (int i = position; i < DictionaryManager.getInstance(
                    getTaskContext()).getWordCount()
                    && added < maxNumberOfSuggestions; i++) {
                String entry = DictionaryManager.getInstance(
                        getTaskContext()).getHeadwordAt(i);

                // Entries are scanned in index order from position, and the first that is missing
                // or does not start with the query ends the scan. This relies on the index being
                // sorted.
                if (entry == null) {
                    return;
                }
                // Both sides are lower-cased, so matching ignores case; the lower-cased form is
                // also what is stored as the row text.
                String lowerCaseEntry = entry.toLowerCase();

                if (!lowerCaseEntry.startsWith(query.getLowerQuery())) {
                    return;
                }

                String filename = query.getBaseUrl() + "?idx="
                        + Integer.toString(i);
                // Only rows actually added count toward the limit, so duplicates rejected by
                // addSuggestion let the scan go further.
                if (query.addSuggestion(lowerCaseEntry, filename)) {
                    added++;
                }

            }
        }

        @Override
        protected Context getTaskContext() {
            return context;
        }

        @Override
        public void handleError(Throwable e) {

        }

    }

    /**
     * State of one suggestion request, shared by the thread waiting in getSuggestions and each
     * operation's callbacks: the result cursor, the lower-cased query and the index of the
     * dictionary being searched. The object is also the monitor for the wait and notify handshake.
     */
    class SuggestionQuery implements Runnable {
        String lowerQuery;
        String encodedQuery;
        MatrixCursor results;
        int index;

        public SuggestionQuery(String query) {
            results = new MatrixCursor(suggestionColumns);
            index = 0;

            lowerQuery = query.toLowerCase();

            // The query is encoded once through LocatorWriter with query type 0 and reused as the
            // query string for every dictionary.
            LocatorWriter locatorWriter = new LocatorWriter();
            locatorWriter.setQueryType((byte) 0);
            locatorWriter.setText(query);
            encodedQuery = locatorWriter.toString();
        }

        /**
         * Returns null when there are no dictionaries or the index has run past the last one; run
         * and onDone both treat null as the end of the search.
         */
        public String getBaseUrl() {
            DictionaryManager helper = DictionaryManager
                    .getInstance(getContext());
            Dictionary[] dictionaries = helper.getDictionaries();

            if (dictionaries == null) {
                return null;
            }

            if (index >= dictionaries.length) {
                return null;
            }

            return dictionaries[index].getUrl();
        }

        /**
         * Rejects a row when an existing row has the same text and the same label as the current
         * DictionaryManager label, returning false so onPosition does not count it. Every call
         * scans the whole cursor.
         */
        boolean addSuggestion(String text, String filename) {
            DictionaryManager helper = DictionaryManager
                    .getInstance(getContext());
            if (results.moveToFirst()) {
                int colText1 = results.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                int colText2 = results.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
                do {
                    String existingText1 = results.getString(colText1);

                    if (existingText1.equals(text)) {
                        String dictName = helper
                                .getDictionaryLabel();

                        String existingText2 = results.getString(colText2);

                        if (existingText2.equals(dictName)) {
                            return false;
                        }
                    }
                } while (results.moveToNext());
            }

            String[] columnValues = new String[suggestionColumns.length];

            // The id is the row count before adding, so rows are numbered 0, 1, 2 in insertion
            // order.
            columnValues[0] = java.lang.Long.toString(results.getCount());
            columnValues[1] = text;
            columnValues[2] = helper.getDictionaryLabel();
            columnValues[3] = filename;

            results.addRow(columnValues);

            return true;
        }

        public String getQueryUrl() {
            // Base URL of the current dictionary, then "?" and the encoded query; onPosition
            // builds "?idx=" URLs on the same base instead.
            return getBaseUrl() + "?" + encodedQuery;
        }

        public String getLowerQuery() {
            return lowerQuery;
        }

        Cursor getResults() {
            return results;
        }

        /**
         * Called from onDone once a dictionary's lookup has finished; getBaseUrl and getQueryUrl
         * then refer to the next dictionary.
         */
        void advance() {
            this.index++;
        }

        @Override
        public void run() {
            String baseUrl = getBaseUrl();

            if (baseUrl == null) {
                synchronized (this) {
                    this.notify();
                }
                return;
            }

            SuggestionsOperation operation = new SuggestionsOperation(
                    this, getContext());
            DictionaryManager helper = DictionaryManager
                    .getInstance(getContext());
            helper.enqueueTask(operation);

        }

    }

    /**
     * Walks forward through getNext from the node to the boundary. Text nodes are appended, type
     * 10 and 11 nodes only request a space before the next appended piece, type 13 nodes append a
     * question mark, and other types are skipped. Example: text "run", a type 10 node, text "fast"
     * give "run fast".
     */
    static String buildNodeText(ContentNode node) {
        String text = "";

        // Traversal stops at the next sibling of the nearest ancestor that has one
        ContentNode parent = node.getParent();
        while (parent != null) {
            if (parent.getNextSibling() != null) {
                parent = parent.getNextSibling();
                break;
            }
            parent = parent.getParent();
        }

        // Pending separator, consumed by the next text or type 13 node, so several type 10 or 11
        // nodes in a row still give one space.
        boolean hasSpace = false;
        while (node != parent) {
            switch (node.getType()) {
            case ContentNode.TEXT:
                if (hasSpace)
                    text += " ";
                text += node.toString();
                hasSpace = false;
                break;
            case 10:
            case 11:
                hasSpace = true;
                break;
            case 13:
                if (hasSpace)
                    text += " ";
                text += "?";
                hasSpace = false;
                break;
            default:
                break;
            }

            node = node.getNext();
        }

        return text;
    }

    /**
     * Blocks the calling thread until every dictionary has been searched. A null query returns
     * null without searching, and an interrupted wait also returns null.
     */
    private Cursor getSuggestions(String query, String[] projection) {
        Log.d("MSDict","getSuggestions");

        if (query == null) {
            Log.w("MSDict","DONE [query==null]");
            return null;
        }

        SuggestionQuery suggestionQuery = new SuggestionQuery(query);

        // Posting while holding the query's monitor keeps run and onDone out of their synchronized
        // notify blocks until wait releases it, so the notify cannot happen before the wait
        // starts.
        synchronized (suggestionQuery) {
            try {
                // The query runs on the main thread, so this method must be called from another
                // thread; waiting on the main thread would block the looper that has to run it.
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(suggestionQuery);

                Log.d("MSDict","waiting...");
                suggestionQuery.wait();
                Log.d("MSDict","query='" + query + "' DONE");
            } catch (InterruptedException e) {
                Log.w("MSDict","query='" + query + "' DONE [interupted]");
                return null;
            }
        }

        return suggestionQuery.getResults();
    }

    private Cursor getShortcuts(String shortcutId, String[] projection) {
        return null;
    }

    /**
     * Matches the bare suggest and shortcut paths and those paths followed by one segment, which
     * query reads as the search text or shortcut id.
     */
    private static UriMatcher buildUriMatcher(String authority) {
        Log.d("MSDict","buildUriMatcher(" + authority + ")");
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST);
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY
                + "/*", SEARCH_SUGGEST);
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT,
                SHORTCUT_REFRESH);
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT
                + "/*", SHORTCUT_REFRESH);

        return uriMatcher;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The package name is used as the authority, so URIs with any other authority fall to
        // NO_MATCH.
        uriMatcher = buildUriMatcher(context.getPackageName());

        super.attachInfo(context, info);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Unmatched URIs give null here, while query throws for them.
        switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case SHORTCUT_REFRESH:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // All input must come from the URI; any selection, selection argument or sort order is
        // rejected with IllegalArgumentException.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for "
                    + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException(
                    "selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for "
                    + uri);
        }

        switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            // The text is the segment after the suggest path, so ".../search_suggest_query/abc"
            // yields "abc". The bare path has one segment and gives null, for which getSuggestions
            // returns null.
            String query = uri.getPathSegments().size() > 1 ? uri
                    .getLastPathSegment() : null;

            return getSuggestions(query, projection);

        case SHORTCUT_REFRESH:
            String shortcutId = uri.getPathSegments().size() > 1 ? uri
                    .getLastPathSegment() : null;
            return getShortcuts(shortcutId, projection);

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
