/*
 * Decides which dictionary key article URLs use, starts loading an article's dictionary, and
 * screens articles by headword. isArticleAllowed parses the URL query into an ArticleQuery, looks
 * up the headword of its entry in DictionaryManager, and checks it against FilterManager's
 * whitelist or blacklist. Each rejection adds one to the shared static skipCount.
 */
package com.fenlerel.msdict.viewer.article;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.FilterManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Locale;

public class ArticleLoader {
    // Number of articles rejected by the filters
    public static int skipCount;

    /**
     * dictionaries must hold at least one entry, since index 0 is read on every path. The first
     * dictionary's name is forced only when a second dictionary exists, it is restricted, and
     * neither the full version nor the unlock applies. Otherwise the current dictionary key is
     * used, falling back to the first name when that key is null.
     */
    public static String resolveDictionaryName(Context context,
                                               Dictionary[] dictionaries) {
        if (dictionaries.length > 1) {
            if (dictionaries[1].isRestricted()) {
                if (MSDictApp.isFullVersion(context) || MSDictApp.isUnlocked(context)) {
                    return DictionaryManager.getInstance(context).getCurrentDictionaryKey() == null ? dictionaries[0].getName()
                            : DictionaryManager.getInstance(context).getCurrentDictionaryKey();
                } else {
                    return dictionaries[0].getName();
                }
            } else {
                return DictionaryManager.getInstance(context).getCurrentDictionaryKey() == null ? dictionaries[0].getName()
                        : DictionaryManager.getInstance(context).getCurrentDictionaryKey();
            }
        } else {
            return DictionaryManager.getInstance(context).getCurrentDictionaryKey() == null ? dictionaries[0].getName()
                    : DictionaryManager.getInstance(context).getCurrentDictionaryKey();
        }
    }

    private static void countSkip() {
        skipCount++;
    }

    /**
     * The dictionary index comes from the URL's query string, and onLoadedRunnable is handed on
     * with it.
     */
    static void loadArticle(Context context, String url, Runnable onLoadedRunnable) {
        ArticleQuery query = ArticleQuery.parse(Uri.parse(url).getQuery());
        DictionaryManager.getInstance(context).selectDictionaryThen(query.getDictionaryIndex(), onLoadedRunnable);
    }

    static boolean isArticleAllowed(String url, Context context) {
        ArticleQuery query = ArticleQuery.parse(Uri.parse(url).getQuery());
        String name = DictionaryManager.getInstance(context).getHeadwordAt(query.getEntry());
        if (name != null) {
            name = name.toLowerCase(Locale.UK);
            // Text from the first "(" onward is cut only when "(" is not at index 0. "run (verb)"
            // becomes "run ", keeping its trailing space, while "(run)" stays whole.
            int stripAt = name.indexOf("(");
            if (stripAt > 0) {
                name = name.substring(0, stripAt);
            }
            FilterManager filterManager = FilterManager.getInstance(context);
            if (filterManager.isWhitelistMode()) {
                if (!filterManager.isAllowed(name)) {
                    ArticleLoader.countSkip();
                    return false;
                }
            } else {
                if (FilterManager.getBlacklist(context).isBlocked(name)) {
                    ArticleLoader.countSkip();
                    return false;
                }
            }
            return true;
        }
        // An entry with no headword rejects the article without counting a skip.
        return false;
    }
}
