/*
 * Keeps the bookmark tree in one static EntryNode that is loaded lazily from bookmark preferences
 * and written back as flat keys. Each node's title, url, child count and order are stored under a
 * prefix made of the child indexes on its path: the root uses "title", and the second child of the
 * first child uses "01title". processBookmarks walks the tree and applies one of three actions to
 * each node below the root: check all leaves, relink checked leaves by queueing a search task for
 * each, or detect bookmarks in opus dictionaries. When a relink task reports a position, it
 * rewrites that bookmark's idx, unchecks it, saves the whole tree and runs the change listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;

public class BookmarkStore {

    /**
     * Null until getBookmarks first loads it, and while it is null persistBookmarks writes
     * nothing.
     */
    private static EntryNode bookmarks = null;
    /**
     * Replaced by each refreshBookmarks call, so relink tasks notify only the latest caller.
     */
    private static Runnable onChangeListener = null;

    // Calculate the number of items checked
    public static int countBookmarkTree(EntryNode entry, Context context) {
        int sum = 0;
        if (entry != null) {
            for (int i = 0; i < entry.childCount(); i++) {
                EntryNode node = entry.getChild(i);
                if (node != null) {
                    if (node.isChecked())
                        sum += 1;
                    sum += countBookmarkTree(node, context);
                }
            }
        }
        return sum;
    }

    public static EntryNode getBookmarks(Context context) {
        if (bookmarks == null) {
            bookmarks = loadBookmarks(MSDictApp.getBookmarkPreferences(context));
            // A root with no title, as when nothing was saved yet, gets the localized bookmarks
            // title in memory only.
            if (bookmarks.getText().length() == 0) {
                bookmarks.setText(context.getResources().getString(R.string.bookmarks_title));
            }
        }

        return bookmarks;
    }

    public static EntryNode loadBookmarks(SharedPreferences prefs) {
        return loadBookmarkNode(prefs, "");
    }

    private static EntryNode loadBookmarkNode(SharedPreferences prefs, String root) {
        String text = prefs.getString(root + "title", "");
        String key = prefs.getString(root + "url", null);
        // An empty stored url becomes null, so a node without a key reads the same either way.
        if (key != null && key.length() == 0) {
            key = null;
        }
        // A missing count gives a leaf. The count also bounds the recursion over the prefixed
        // children.
        int numChilds = prefs.getInt(root + "numChilds", 0);

        EntryNode node = new EntryNode(text, key, numChilds);

        for (int i = 0; i < numChilds; i++) {
            EntryNode child = loadBookmarkNode(prefs, root + i);
            node.insertChild(child, -1);
            // insertChild numbers the child by its place; the saved order keeps the adding sequence.
            child.setOrder(prefs.getInt(root + i + "order", i));
        }

        return node;
    }

    public static void refreshBookmarks(Context context, Runnable onChange) {
        // The listener is stored before processing so that relink tasks queued below can call it.
        onChangeListener = onChange;

        processBookmarks(getBookmarks(context), 1, context);
    }

    private static void saveBookmarkNode(SharedPreferences.Editor editor, EntryNode node,
                                         String root) {
        editor.putString(root + "title", node.getText());
        editor.putString(root + "url", node.getKey());
        editor.putInt(root + "numChilds", node.childCount());
        // Order is saved per node because loadBookmarkNode has to restore it after insertChild
        // renumbers children.
        editor.putInt(root + "order", node.getOrder());

        for (int i = 0; i < node.childCount(); i++) {
            saveBookmarkNode(editor, node.getChild(i), root + i);
        }
    }

    public static boolean isOpusDictionary(Context context, String key) {
        // Keys that already contain "opus" return false, so rewriteOpusUrl never rewrites a key
        // twice.
        if (key == null || key.contains("opus")) return false;

        Dictionary[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
        // Only the part before the first '?' is compared. For example, "d1?idx=3" gives "d1",
        // which matches a dictionary whose name contains opus and whose path is "opus.d1".
        String keyLeft = key.split("[?]")[0];

        for (Dictionary dictionary : dictionaries) {
            String dictName = dictionary.getName();
            if (dictName.contains("opus") && dictionary.getPath().replace("opus.", "").equals(keyLeft)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasOpusBookmark(Context context) {
        return processBookmarks(getBookmarks(context), 2, context);
    }

    public static boolean saveBookmarks(SharedPreferences prefs, EntryNode bookmarks) {
        // Every key is cleared first, so children removed since the last save leave no stale
        // prefixed entries. commit writes synchronously and returns whether it succeeded.
        SharedPreferences.Editor editor = prefs.edit().clear();

        saveBookmarkNode(editor, bookmarks, "");

        return editor.commit();
    }

    /**
     * Children are handled before their parent, and results are OR-ed without short-circuit, so
     * every node is visited. For action 2, the result is true if any descendant is an opus
     * bookmark.
     */
    public static boolean processBookmarks(EntryNode entry, int action, Context context) {
        if (entry == null) return false;

        boolean result = false;

        for (int i = 0; i < entry.childCount(); i++) {
            EntryNode node = entry.getChild(i);
            if (node != null) {
                result |= processBookmarks(node, action, context);
                result |= applyBookmarkAction(node, action, context);
            }
        }

        return result;
    }

    public static int countBookmarks(Context context) {
        return countBookmarkTree(getBookmarks(context), context);
    }

    private static String rewriteOpusUrl(Context context, String key) {
        // With prefix P, "P.name?…" becomes "P.opus.name?…". Every occurrence of "P." in the key
        // is replaced.
        return isOpusDictionary(context, key) ? key.replace(MSDictApp.getDictionaryPrefix(context) + ".",
                MSDictApp.getDictionaryPrefix(context) + ".opus.") : key;
    }

    private static boolean applyBookmarkAction(EntryNode node, int action, Context context) {
        switch (action) {
            case 0:
                // Groups are left unchanged, and only leaves become checked.
                if (!node.isGroup()) {
                    node.setChecked(true);
                }
                break;

            case 1:
                // process
                if (node.isChecked() && !node.isGroup()) {
                    // The key is made opus-aware first, so the base path and the task use the
                    // rewritten dictionary.
                    node.setKey(rewriteOpusUrl(context, node.getKey()));
                    String dictId = DictionaryManager.getBasePath(node.getKey());
                    String name = node.getText();
                    // When several dictionaries exist, text from the last " (" on is dropped, e.g.
                    // "apple (X)" searches for "apple".
                    if (hasMultipleDictionaries(context)) {
                        int start = node.getText().lastIndexOf(" (");
                        if (start != -1) {
                            name = name.substring(0, start);
                        }
                    }

                    // Without a base path no task is queued, and the node stays checked.
                    if (dictId != null) {
                        BookmarkRelinker relinkTask = new BookmarkRelinker(context, node,
                                dictId, name);
                        DictionaryManager.getInstance(context).enqueueTask(relinkTask);
                    }
                }
                break;

            case 2:
                return isOpusDictionary(context, node.getKey()); // result true if opus
        }
        return false;
    }

    public static boolean isAnyEnabled(EntryNode entry, Context context) {
        boolean any = false;
        if (entry != null) {
            // The loop stops at the first checked node found at any depth.
            for (int i = 0; !any && i < entry.childCount(); i++) {
                EntryNode node = entry.getChild(i);
                if (node != null) {
                    any = node.isChecked() || isAnyEnabled(node, context);
                }
            }
        }
        return any;
    }

    public static void enableAll(Context context) {
        processBookmarks(getBookmarks(context), 0, context);
    }

    public static void persistBookmarks(Context context) {
        if (bookmarks != null) {
            saveBookmarks(MSDictApp.getBookmarkPreferences(context), bookmarks);
        }
    }

    public static boolean hasEnabledBookmark(Context context) {
        return isAnyEnabled(getBookmarks(context), context);
    }

    private static boolean hasMultipleDictionaries(Context context) {
        Dictionary[] dicts = DictionaryManager.getInstance(context).getDictionaries();
        return dicts.length > 1;
    }

    /**
     * Searches for the bookmark's text in its dictionary and uses the reported position as the
     * bookmark's new index.
     */
    private static class BookmarkRelinker extends ErrorAwareEngine {
        private EntryNode bookmark;
        private Context context;

        public BookmarkRelinker(Context context, EntryNode bookmark, String dictId, String query) {
            super(buildQueryUrl(dictId, query));
            this.context = context;
            this.bookmark = bookmark;
        }

        @Override
        protected Context getTaskContext() {
            return context;
        }

        private static String buildQueryUrl(String dictId, String query) {
            LocatorWriter locatorWriter = new LocatorWriter();
            locatorWriter.setView((byte) (0 << 1 ^ 2));
            locatorWriter.setText(query);

            // The URL is the dictionary id, then '?', then the locator carrying the view value and
            // the query text.
            return dictId + "?" + locatorWriter.toString();
        }

        private static void applyIndex(EntryNode node, Context context, int currentIdx) {
            String url = node.getKey();
            if (url != null) {
                // Only the last "&idx=" and everything after it are replaced. For example,
                // "d?q&idx=7&x" with index 9 becomes "d?q&idx=9". Without "&idx=", the key and
                // order stay as they are, but the node is still unchecked and saved.
                int start = url.lastIndexOf("&idx=");
                if (start != -1) {
                    node.setKey(url.substring(0, start) + "&idx=" + currentIdx);
                    node.setOrder(currentIdx);
                }
                node.setChecked(false);
                // persist node data
                persistBookmarks(context);

                if (onChangeListener != null) {
                    onChangeListener.run();
                }
            }
        }

        @Override
        public void onPosition(int index) {
            applyIndex(bookmark, context, index);
        }
    }
}
