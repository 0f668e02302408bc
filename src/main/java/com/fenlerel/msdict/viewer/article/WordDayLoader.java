/*
 * Picks a word-of-the-day article and hands its URL to an ArticleListener. Each attempt selects an
 * ArticleIndex item either by day number or at random, builds an article URL for the resolved
 * dictionary, and reports it once the word is cached and passes ArticleLoader's filters. When
 * dictionaries are not loaded yet, a PendingOpen task is queued and reruns the attempt when it is
 * done. The static retryCount is shared by all requests and reset at the start of each one.
 */
package com.fenlerel.msdict.viewer.article;

import android.content.Context;

import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class WordDayLoader {
    /**
     * Counts filter rejections within one request. Starting at 1 and continuing only below 10
     * allows ten attempts in all.
     */
    private static int retryCount;

    private static String chooseArticleUrl(Context context, int today, boolean relative, ArticleListener listener) {
        ArrayList<ArticleItem> collection = ArticleIndex.getInstance(context).getItems();
        int index;
        // Pick the item by day offset, or a random one
        if (relative) {
            // Java's % keeps the sign of the dividend, so a negative result is wrapped. For
            // example, today 100, offset 103 and size 5 give -3 % 5 = -3, which becomes 2. An
            // empty index makes % or nextInt throw.
            index = (today - ArticleIndex.getInstance(context).getOffset()) % collection.size();
            if (index < 0) {
                index += collection.size();
            }
        } else {
            Random random = new Random();
            index = random.nextInt(collection.size());
        }
        ArticleItem item = collection.get(index);
        // The listener is told of each chosen item before filtering, so a request that retries may
        // report several items.
        listener.onItemChosen(item);
        String articleUrl = buildArticleUrl(context, DictionaryManager.getInstance(context).getDictionaries(), item.path);
        return articleUrl;
    }

    private static String buildArticleUrl(Context context, Dictionary[] dic, String articlePath) {
        String dictionaryName = ArticleLoader.resolveDictionaryName(context, dic);
        // The URL is built only when the resolved name equals the current dictionary key;
        // otherwise the empty string is returned.
        return (dictionaryName.equals(DictionaryManager.getInstance(context).getCurrentDictionaryKey())
                ? dictionaryName + "?article&open&txt=" + articlePath
                : "");
    }

    public static void load(final ArticleListener listener, final Context context) {
        TrialManager.initAsync(context, new TrialManager.Listener() {
            @Override
            public void onReady() {
                openArticleAt(listener, context, TrialManager.getInstance().today());
            }
        });
    }

    /** The word of the given date: its day number counted as TrialManager.today() counts it. */
    public static void load(final ArticleListener listener, final Context context, Calendar date) {
        // getTimeInMillis counts from the UTC epoch, so days split at UTC midnight whatever the
        // Calendar's time zone. For example, 3 × 86,400,000 ms gives day 3.
        openArticleAt(listener, context, (int) (date.getTimeInMillis() / (24L * 60L * 60L * 1000L)));
    }

    static void openArticleAt(final ArticleListener listener, final Context context, final int today) {
        openArticleWhenReady(listener, context, today, true);
    }

    static void openArticleAsync(final ArticleListener listener, final Context context, final boolean relative) {
        TrialManager.initAsync(context, new TrialManager.Listener() {
            @Override
            public void onReady() {
                openArticleWhenReady(listener, context, TrialManager.getInstance().today(), relative);
            }
        });
    }

    private static void openArticleWhenReady(final ArticleListener listener, final Context context,
                                             final int today, boolean relative) {
        retryCount = 1;
        if (DictionaryManager.getInstance(context).isLoaded()) {
            tryOpenArticle(listener, context, today, relative);
        } else {
            final DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
            String name = ArticleLoader.resolveDictionaryName(context, dictionaryManager.getDictionaries());
            PendingOpen pending = new PendingOpen(context, listener, name, today, relative);
            dictionaryManager.enqueueTask(pending);
        }
    }

    private static void tryOpenArticle(final ArticleListener listener, final Context context, final int today,
                                       final boolean relative) {
        String articleUrl = chooseArticleUrl(context, today, relative, listener);
        if (DictionaryManager.isWordCached(context, articleUrl)) {
            if (ArticleLoader.isArticleAllowed(articleUrl, context)) {
                listener.onUrlReady(articleUrl);
            } else {
                // With relative set, each retry recomputes the same index from the same day, so
                // only random mode can reach a different article. After the tenth rejection the
                // listener receives no URL.
                if (retryCount < 10) {
                    retryCount++;
                    tryOpenArticle(listener, context, today, relative);
                }
            }
        } else {
            // When the word is not cached yet, the article's dictionary is selected and the whole
            // attempt reruns afterwards. The recursion does not increment retryCount, so this path
            // itself has no retry bound.
            ArticleLoader.loadArticle(context, articleUrl, new Runnable() {
                @Override
                public void run() {
                    tryOpenArticle(listener, context, today, relative);
                }
            });
        }
    }

    /**
     * Queued on DictionaryManager while dictionaries load, it carries the request's arguments and
     * the resolved dictionary key. onDone resumes the attempt with those arguments.
     */
    private static class PendingOpen extends ErrorAwareEngine {
        private Context context;
        private ArticleListener listener;
        private int today;
        private boolean relative;

        PendingOpen(Context context, ArticleListener listener, String key, int today, boolean relative) {
            super(key);
            this.context = context;
            this.listener = listener;
            this.today = today;
            this.relative = relative;
        }

        @Override
        public void onDone() {
            tryOpenArticle(listener, context, today, relative);
        }

        @Override
        protected Context getTaskContext() {
            return context;
        }
    }
}
