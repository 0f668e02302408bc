/*
 * DictionaryManager is a process-wide singleton that wraps one ProductInfoHolder engine and passes
 * most queries straight to it. Engine work runs through a task queue: enqueueTask pushes an
 * ErrorAwareEngine onto the pendingTask stack, TaskRunner pops it on the main looper and calls
 * engine.execute with its url, and DispatchListener sends each engine callback to currentTask
 * until onDone starts the next task. Static helpers split urls of the form key?query, read the idx
 * and txt parameters, and keep a cache-dirty build code in the default shared preferences.
 * lookupWord checks the first one or two dictionaries for a word, then opens MainActivity with
 * either a locator url or a plain search intent.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.KeyComparator;
import com.fenlerel.msdict.core.index.data.RecentDictionaries;
import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.engine.index.query.UrlParser;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DatabaseVersion;
import com.fenlerel.msdict.util.DictionaryPreferences;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {

    /**
     * Holds the manager that getInstance creates on first use; the static helpers reach the engine
     * through it.
     */
    static DictionaryManager instance;

    /**
     * One object serves as both listeners the engine takes. TaskRunner puts it back whenever
     * engine.listener has been replaced, so task callbacks keep reaching currentTask.
     */
    final DispatchListener listener = new DispatchListener();

    /**
     * The engine behind nearly every query below; the manager adds little state of its own besides
     * the task queue.
     */
    ProductInfoHolder engine;

    /**
     * Bound to the main looper, so queueRunnable, and with it every engine.execute call it makes,
     * runs on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single shared instance, so removeCallbacks followed by post leaves at most one queued run
     * at a time.
     */
    Runnable queueRunnable = new TaskRunner();

    /**
     * currentTask is the task the engine is executing; pendingTask is the head of a singly linked
     * stack chained through nextTask, so the most recently enqueued task runs next.
     */
    protected ErrorAwareEngine currentTask;
    protected ErrorAwareEngine pendingTask;

    public static interface Callback {
        public void onChange();
    }

    /**
     * Package-private so that instances come only from getInstance. It keeps the application
     * context, so the singleton does not hold on to whichever activity or service first asked for
     * it.
     */
    DictionaryManager(Context context) {
        this.engine = new ProductInfoHolder(context.getApplicationContext(), listener, listener);
    }

    /**
     * Later calls ignore their context and return the existing instance. updateStorageDirectory
     * calls getInstance again, which works because instance is assigned before that call and no
     * second manager is built.
     */
    public static DictionaryManager getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryManager(context);
            instance.updateStorageDirectory(context);
        }
        return instance;
    }

    /**
     * Opens MainActivity on one dictionary at one word. For example, path "dictA" and a locator
     * string L give the data url "dictA?L". FLAG_ACTIVITY_NEW_TASK is needed because the context
     * may not be an activity.
     */
    private void launchSearch(Context context, String path, String word) {
        LocatorWriter writer = new LocatorWriter();
        writer.setText(word);
        // View 2 is written into the locator together with the word; the resulting url is the
        // dictionary key followed by "?" and the locator string.
        writer.setView((byte) 2);

        String url = path + "?" + writer.toString();
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(url), context,
                MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        context.startActivity(intent);
    }

    /**
     * Switches to the dictionary at index first when it is not the current one, clearing search
     * state so results from the old dictionary do not leak. Returns false without looking up when
     * the engine is not loaded or the index is not cached.
     */
    private boolean lookupInDictionary(int index, String word) {
        boolean found = false;

        // The switch happens only when the keys differ. selectDictionary passes no error callback,
        // so if loading has not finished by the time isLoaded is checked, the method returns false
        // without looking up.
        if (!getDictionaries()[index].getKey().equals(getCurrentDictionaryKey())) {
            // Select the dictionary we are interested in
            clearSearchState();
            selectDictionary(index);
        }
        if (isLoaded() && isIndexCached()) {
            found = lookupInEngine(word);
        }

        return found;
    }

    /**
     * Reads the index from the query part of the url and reports whether that word is
     * cached.
     */
    public static boolean isWordCached(Context context, String url) {
        // ArticleQuery.getEntry supplies the index that the engine checks.
        ArticleQuery query = ArticleQuery.parse(UrlParser.parse(url).getQuery());
        return getInstance(context).isWordCached(query.getEntry());
    }

    /**
     * Splits at the first "?": "dictA?x=1&idx=3" gives "dictA". Without a "?" the result is null,
     * not the whole url.
     */
    public static String getBasePath(String url) {
        int pos = url.indexOf("?");
        if (pos != -1) {
            return url.substring(0, pos);
        } else {
            return null;
        }
    }

    /**
     * onCurrent runs in four cases: immediately for a null url; when the url already has "&idx="
     * and isIndexCurrent reports false; later, once the engine reports a position, if the rebuilt
     * url is not current; otherwise it does not run. A null onCurrent still enqueues the resolving
     * task when the index is missing.
     */
    public static void ensureDownloaded(final Context context,
                                        final String url, final Runnable onCurrent) {
        if (url == null) {
            if (onCurrent != null) {
                onCurrent.run();
            }
            return;
        }

        // Check if we already have the index parameter in the url
        if (hasIndexParameter(url)) {
            if (onCurrent != null) {
                if (!isIndexCurrent(context, url)) {
                    onCurrent.run();
                }
            }
        } else {

            // The index is not known yet, so a task resolves it first
            final ErrorAwareEngine task = new ErrorAwareEngine(url) {
                @Override
                public void onPosition(int index) {
                    // Reached only while this task is the manager's currentTask, because
                    // DispatchListener forwards onPosition to currentTask alone.
                    updateIndex(context, url, index);
                }

                private void updateIndex(Context context, String url, int index) {

                    if (url != null) {
                        // Everything from the last "&txt=" onward is replaced by the index. For
                        // example, "dictA?v=1&txt=cat" with index 42 becomes "dictA?v=1&idx=42". A
                        // url without "&txt=" never triggers onCurrent.
                        int pos = url.lastIndexOf("&txt=");
                        if (pos != -1) {
                            url = url.substring(0, pos);

                            String newUrl = url + "&idx=" + index;
                            if (onCurrent != null && newUrl != null) {
                                if (!isIndexCurrent(context, newUrl)) {
                                    onCurrent.run();
                                }
                            }
                        }
                    }
                }

                @Override
                protected Context getTaskContext() {
                    return context;
                }
            };

            // Goes onto the shared queue; if another task is running, this one starts after that
            // task's onDone.
            DictionaryManager.getInstance(context).enqueueTask(task);
        }
    }

    // Checks whether the index named in the url is ready.
    public static boolean isIndexCurrent(Context context, String url) {
        // Parses the url the same way as isWordCached, but asks isSlotReady instead.
        ArticleQuery query = ArticleQuery.parse(UrlParser.parse(url).getQuery());
        return getInstance(context).isSlotReady(query.getEntry());
    }

    /**
     * Unlike getBasePath, the "?" is kept: "dictA?x=1" gives "?x=1". A url without "?" gives null.
     */
    public static String getQueryPart(String url) {
        int qpos = url.indexOf("?");
        if (qpos != -1) {
            url = url.substring(qpos);
        } else {
            url = null;
        }
        return url;
    }

    /**
     * Used when no dictionary reports the word. It passes the raw query through
     * SearchManager.QUERY and sets the LOOKUP_SEARCH extra that launchSearch does not set.
     */
    private void openSearchActivity(Context context, String query) {
        Intent searchIntent = new Intent(context, MainActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, query);
        searchIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        searchIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);

        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(searchIntent);
    }

    /**
     * Reads from the first "idx=" to the end of the string, so idx has to be the last parameter.
     * "k?a=1&idx=42" gives 42, while "k?idx=4&b=2" throws NumberFormatException. With no "idx=",
     * the result is -1.
     */
    public static int parseIndex(String url) {
        int result = -1;
        final String idx = "idx=";
        int pos = url.indexOf(idx);
        if (pos != -1) {
            result = Integer.valueOf(url.substring(pos + idx.length()));
        }
        return result;
    }

    /**
     * True when the stored marker version is at or above the current build code. The default of -1
     * means an app that never called markCacheDirty reports false.
     */
    public static boolean isCacheOutdated(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int dirtyCacheVersion = prefs.getInt("PREFKEY_DIRTY_CACHE_VERSION", -1);
        int buildCode = DeviceInfo.getVersionCode(ctx);
        // markCacheDirty stores the running version code, so the check stays true until a build
        // with a higher code runs. Marked at 120: running 120 gives true, running 121 gives false.
        return (dirtyCacheVersion >= buildCode);
    }

    /**
     * Clears the engine's search state and the recent-dictionaries list in its cache directory,
     * then turns the download prompt back on and recomputes the storage location from the current
     * state.
     */
    public static void resetDictionaryCache(Context ctx) {
        ProductInfoHolder holder = getInstance(ctx).engine;
        holder.clearSearchState();

        String cacheDirectory = holder.getCacheDirectory();
        if (cacheDirectory != null) {
            RecentDictionaries.clear(cacheDirectory);
        }

        if (ctx != null) {
            CommercialPopupManager.setDownloadPromptSuppressed(ctx, false);
            updateStorageDirectory(ctx);
        }
    }

    public static void markCacheDirty(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(
                "PREFKEY_DIRTY_CACHE_VERSION", DeviceInfo.getVersionCode(ctx));
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an isCacheOutdated call right after sees the new value.
        editor.apply();
    }

    private static boolean hasIndexParameter(String url) {
        return url != null && url.contains("&idx=");
    }

    /**
     * With a known storage path, the engine gets a fixed subfolder of it named after the package,
     * e.g. "/sdcard" and "com.x" give "/sdcard/Mobile Systems/com.x". Without a path, it sets
     * storage mode 0 when external storage is mounted and 1 in any other state.
     */
    private static void updateStorageDirectory(Context ctx) {
        ProductInfoHolder holder = getInstance(ctx).engine;
        String path = MSDictApp.getStoragePath();
        if (path != null) {
            holder.setStorageDirectory(path +
                    "/Mobile Systems/"
                    + ctx.getPackageName());
        } else {
            String state = Environment.getExternalStorageState();
            holder.setStorageMode(ctx, state.equals(Environment.MEDIA_MOUNTED) ? 0 : 1);
        }
    }

    /**
     * Only a pair of dictionaries gets a choice; any other count returns the first. The second is
     * picked when it can be opened and LastOpenDict is non-empty and differs from the first key.
     * With keys "a" and "b", a stored value of "c" also selects "b".
     */
    private Dictionary pickActiveDictionary(Context ctx) {
        Dictionary[] dics = getDictionaries();
        if (dics.length == 2) {
            // Check which one of the two was last opened
            int index = 0;
            if (canOpenDictionary(ctx, dics[1])) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                String k = prefs.getString("LastOpenDict", null);
                if (!TextUtils.isEmpty(k) && !k.equals(dics[0].getKey())) {
                    index = 1;
                }
            }
            return dics[index];
        }
        return dics[0];
    }

    public String getLastWord() {
        return engine.getLastWord();
    }

    public String getDictionaryLabel() {
        return engine.getDictionaryLabel();
    }

    public boolean isSyncEnabled(){
        return engine.isSyncEnabled();
    }

    public void clearSearchState() {
        engine.clearSearchState();
    }

    public void selectFirstDictionary() {
        selectDictionary(0);
    }

    public int getWordCount() {
        return engine.getWordCount();
    }

    public KeyComparator getKeyComparator() {
        return engine.getKeyComparator();
    }

    public String getLocale() {
        return engine.getLocale();
    }

    public String getCacheDirectory() {
        return engine.getCacheDirectory();
    }

    public String getCurrentDictionaryName() {
        // getInstance returns this same object once it exists; the versioned name is used whenever
        // isVersionSupported holds, otherwise the primary name.
        return getInstance(engine.context).isVersionSupported() ? engine.getVersionedName() : engine.getPrimaryName();
    }

    /** The store product of the one-time purchase. */
    public String getProductId(Context context) {
        // The context is unused; the id is just the current dictionary name as chosen by
        // getCurrentDictionaryName.
        return getCurrentDictionaryName();
    }

    public String getPublicKey() {
        return engine.getPublicKey();
    }

    public boolean isDeviceCheckEnabled() {
        // Enabled exactly when the engine reports a device-check name.
        return engine.getDeviceCheckName() != null;
    }

    public String getDeviceCheckName() {
        return engine.getDeviceCheckName();
    }

    public String getDeviceCheckValue() {
        return engine.getDeviceCheckValue();
    }

    public String getSlotK() {
        return engine.getSlotK();
    }

    public String getSlotL() {
        return engine.getSlotL();
    }

    public String getSlotM() {
        return engine.getSlotM();
    }

    public String getSlotN() {
        return engine.getSlotN();
    }

    public String getSlotO() {
        return engine.getSlotO();
    }

    public String getSlotP() {
        return engine.getSlotP();
    }

    public String getSlotQ() {
        return engine.getSlotQ();
    }

    public String getSlotR() {
        return engine.getSlotR();
    }

    public String getSlotS() {
        return engine.getSlotS();
    }

    public String getSlotT() {
        return engine.getSlotT();
    }

    public String getSlotU() {
        return engine.getSlotU();
    }

    public boolean isOfflineAvailable() {
        // Offline data counts only when isVersionSupported is false. needsNetwork is the plain
        // negation, so it is true whenever the engine has no offline data or the version check
        // holds.
        return engine.hasOfflineData() && !isVersionSupported();
    }

    public boolean needsNetwork() {
        return !isOfflineAvailable();
    }

    public boolean isVersionSupported() {
        Context context = engine.getContext();

        int version = DatabaseVersion.get(context);
        // Both conditions must hold: the app must be the WordNet build and the stored database
        // version must be at least the fixed threshold.
        return (MSDictApp.isWordNet(context) && (version >= 17980));
    }

    public String getEngineName() {
        return engine.getEngineName();
    }

    public boolean hasDictionaries() {
        return engine.hasDictionaries();
    }

    public Dictionary findDictionary(String key, String keySuffix) {
        return engine.findDictionary(key, keySuffix);
    }

    public String getWordAt(int index) {
        return engine.getWordAt(index);
    }

    public void loadDictionaryAt(int index, Runnable returnOnError) {
        Dictionary[] dictionaries = getDictionaries();
        // A null array or an index at or past the end is ignored without calling returnOnError.
        if (dictionaries != null && dictionaries.length > index) {
            engine.loadDictionary(dictionaries[index], returnOnError);
        }
    }

    public void enqueueUrl(final Context context, final String url, final Runnable returnOnError) {
        // The request runs with the caller's context and hands returnOnError to UrlRequestTask.
        UrlRequestTask task = new UrlRequestTask(url, returnOnError) {
            @Override
            protected Context getTaskContext() {
                return context;
            }
        };
        enqueueTask(task);
    }

    /**
     * Tasks run newest first. When idle, enqueuing A runs A. Enqueuing B and then C while A runs
     * leaves C at the head, so after A's onDone it is C, then B. Enqueuing the running task again
     * does nothing.
     */
    public void enqueueTask(final ErrorAwareEngine task) {
        if (task == currentTask) {
            return;
        }

        // prevent multiple insertions
        removeTask(task);
        task.nextTask = pendingTask;
        pendingTask = task;

        if (currentTask != null) {
            // Something is running; DispatchListener.onDone posts the runner once that task
            // finishes.
            return;
        }

        handler.removeCallbacks(queueRunnable);
        handler.post(queueRunnable);
    }

    /**
     * Starts the head of pendingTask. The exception enforces one task at a time: the runner must
     * be posted only while currentTask is null, which is why onDone clears it before posting.
     */
    class TaskRunner implements Runnable {

        @Override
        public void run() {
            if (currentTask != null) {
                throw new RuntimeException("OPS");
            }
            currentTask = pendingTask;
            // An empty stack leaves currentTask null and nothing runs until the next enqueueTask.
            if (currentTask != null) {
                pendingTask = currentTask.nextTask;
                Log.d("DictionaryManager", "exec: " + currentTask.getTaskUrl());
                if (engine.listener != listener) {
                    engine.listener = listener;
                }
                engine.execute(currentTask.getTaskUrl());
            }
        }
    }

    /** Whether the open dictionary's audio is for premium users only: it is a premium dictionary. */
    public boolean isAudioPremiumOnly() {
        // Checks the first dictionary whose key equals the current key; with no match, the result
        // is false.
        for (Dictionary dic : getDictionaries()) {
            if (dic.getKey().equals(getCurrentDictionaryKey())) {
                return dic.isPremium();
            }
        }
        return false;
    }

    public boolean canOpenDictionary(Context context, Dictionary dic) {
        // Any one of the three is enough: an unlocked dictionary, a premium user or a subscriber.
        return !dic.isLocked() || MSDictApp.isPremium(context) || MSDictApp.isSubscriber(context);
    }

    public boolean activateDictionary(String key) {
        return engine.activateDictionary(key);
    }

    public Dictionary[] getDictionaries() {
        return engine.getDictionaries();
    }

    public boolean hasExtraSlots() {
        // Only slots K through T are checked here; U is read by getSlotU but plays no part in this
        // check or in buildSuggestions.
        return getSlotK() != null || getSlotL() != null || getSlotM() != null || getSlotN() != null
                || getSlotO() != null || getSlotP() != null || getSlotQ() != null || getSlotR() != null
                || getSlotS() != null || getSlotT() != null;
    }

    public int getStorageMode(Context context) {
        return engine.getStorageMode(context);
    }

    /**
     * Each callback goes to the running task, if there is one, and is dropped otherwise. With no
     * task, errors are only printed. onDone is the one callback that also moves the queue forward.
     */
    class DispatchListener implements EngineListener, ProductInfoHolder.Listener {

        @Override
        public void onDone() {
            if (currentTask != null) {
                // currentTask must be null before the runner is posted again, or TaskRunner would
                // throw.
                currentTask.onDone();
                currentTask = null;
            }
            if (pendingTask != null) {
                handler.removeCallbacks(queueRunnable);
                handler.post(queueRunnable);
            }
        }

        @Override
        public void onLoadFinished() {
            if (currentTask != null) {
                currentTask.onLoadFinished();
            }
        }

        @Override
        public void onHeadword(String key) {
            if (currentTask != null) {
                currentTask.onHeadword(key);
            }
        }

        @Override
        public void onNotFound(String msg) {
            if (currentTask != null) {
                currentTask.onNotFound(msg);
            }
        }

        @Override
        public void onContent(String headWord, ContentNode headNode, String ret) {
            if (currentTask != null) {
                currentTask.onContent(headWord, headNode, ret);
            }
        }

        @Override
        public void onPosition(int number) {
            if (currentTask != null) {
                currentTask.onPosition(number);
            }
        }

        @Override
        public void onStream(String word, int index, InputStream cdIS) {
            if (currentTask != null) {
                currentTask.onStream(word, index, cdIS);
            }
        }

        @Override
        public void onDictionaryChanged() {
            if (currentTask != null) {
                currentTask.onDictionaryChanged();
            }
        }

        @Override
        public void onRefresh() {
            if (currentTask != null) {
                currentTask.onRefresh();
            }
        }

        @Override
        public void onLoadStarted() {
            if (currentTask != null) {
                currentTask.onLoadStarted();
            }
        }

        @Override
        public void onError(Throwable error) {
            if (currentTask != null) {
                currentTask.handleError(error);
            } else {
                error.printStackTrace();
            }
        }


        @Override
        public void onProgress(long total, long downloaded) {
            currentTask.onProgress(total, downloaded);
        }

        @Override
        public void onVariantsFound(long looseCount, long containCount) {
            if (currentTask != null) {
                currentTask.onVariantsFound(looseCount, containCount);
            }
        }
    }

    public String getHeadwordAt(int i) {
        return engine.getHeadwordAt(i);
    }

    public String getStatusMessage() {
        return engine.getStatusMessage();
    }

    /**
     * Order: the current name, the custom dictionary if non-empty, the default dictionary, then
     * each non-null slot K to T. Only the default entry is checked for duplicates, so the current
     * name and an equal custom name both appear.
     */
    public List<String> buildSuggestions(Context context) {
        List<String> suggestions = new ArrayList<>();

        String sAlias = getCurrentDictionaryName();
        suggestions.add(sAlias);

        String primary = DictionaryPreferences.getCustomDictionary(context);
        if (!TextUtils.isEmpty(primary)) {
            suggestions.add(primary);
        }
        String secondary = DictionaryPreferences.getDefaultDictionary(context);
        if (!suggestions.contains(secondary)) {
            suggestions.add(secondary);
        }
        if (getSlotK() != null) {
            suggestions.add(getSlotK());
        }
        if (getSlotL() != null) {
            suggestions.add(getSlotL());
        }
        if (getSlotM() != null) {
            suggestions.add(getSlotM());
        }
        if (getSlotN() != null) {
            suggestions.add(getSlotN());
        }
        if (getSlotO() != null) {
            suggestions.add(getSlotO());
        }
        if (getSlotP() != null) {
            suggestions.add(getSlotP());
        }
        if (getSlotQ() != null) {
            suggestions.add(getSlotQ());
        }
        if (getSlotR() != null) {
            suggestions.add(getSlotR());
        }
        if (getSlotS() != null) {
            suggestions.add(getSlotS());
        }
        if (getSlotT() != null) {
            suggestions.add(getSlotT());
        }
        return suggestions;
    }

    public boolean hasCaseVariants() {
        // Any one dictionary is enough. Name "oxford" with display name "Oxford" does not count,
        // but display name "Oxford Plus" does. A null display name is skipped.
        Dictionary[] dics = getDictionaries();
        for (int i = 0, n = dics.length; i < n; i++) {
            Dictionary dic = dics[i];
            if (dic.getDisplayName() != null && !(dic.getName().equalsIgnoreCase(dic.getDisplayName()))) {
                return true;
            }
        }
        return false;
    }

    public boolean lookupInEngine(String word) {
        return engine.lookup(word);
    }

    public String getDictionaryTitle(int i) {
        return engine.getDictionaryTitle(i);
    }

    public boolean isDifferentFromCurrent(String id) {
        // Throws if there is no current key, since equals is called on it directly.
        return !getCurrentDictionaryKey().equals(id);

    }

    public String getCurrentDictionaryPath() {
        return engine.getCurrentDictionaryPath();
    }

    public boolean isWordCached(int i) {
        return engine.isWordCached(i);
    }

    public String getBannerKey() {
        return engine.getBannerKey();
    }

    public boolean isSlotReady(int i) {
        return engine.isSlotReady(i);
    }

    public String getSecondBannerKey() {
        return engine.getSecondBannerKey();
    }

    public String getInterstitialKey() {
        return engine.getInterstitialKey();
    }

    public String getPremiumInterstitialKey() {
        return engine.getPremiumInterstitialKey();
    }

    public String getListAdKey() {
        return engine.getListAdKey();
    }

    public String getDownloadUrl() {
        return engine.getDownloadUrl();
    }

    public String getNativeAdKey() {
        return engine.getNativeAdKey();
    }

    public String getSecondNativeAdKey() {
        return engine.getSecondNativeAdKey();
    }

    public boolean shouldShowUpgrade(@NonNull Context context) {
        // True if any one holds: a loaded dictionary with the selection limit reached; the trial
        // is over; the app needs the network and fewer than 4 trial days remain (3 days left gives
        // true); an upgrade is pending; or a purchase is pending. A null TrialManager skips only
        // the trial checks.
        DeviceUtils util = DeviceUtils.getInstance(context);
        TrialManager tm = TrialManager.getInstance();
        return (isLoaded()
                && util.isLimitReached(getSelectedIndex(), getSelectedCount())) ||
                (tm != null && tm.isTrialOver()) ||
                (tm != null && needsNetwork() && tm.getRemainingDays() < 4) ||
                MSDictApp.isUpgradePending(context) ||
                Billing.hasPendingPurchase(context);
    }

    public boolean isIndexCached() {
        return engine.isIndexCached();
    }

    public boolean hasTableOfContents() {
        return engine.hasTableOfContents();
    }

    public boolean isEnabled() {
        return true;
    }

    public int getMaxResults() {
        if (isOfflineAvailable()) {
            // Offline use always gets this fixed cap; every other case takes the engine's own
            // limit.
            return 366;
        }
        return engine.getMaxResults();
    }

    public boolean isLoaded() {
        return engine.isLoaded();
    }

    public boolean isSyncing() {
        return engine.isSyncing();
    }

    public int getProgress() {
        return engine.getProgress();
    }

    public String getCurrentDictionaryKey() {
        return engine.getCurrentDictionaryKey();
    }

    /**
     * The key last seen by isNewDictionary; it starts null, so the first non-null key counts as
     * new.
     */
    private String checkedDictionaryKey;

    /**
     * True when the current dictionary differs from the one current at the previous call (the
     * first call counts as new); MainActivity asks on each dictionary change.
     */
    public boolean isNewDictionary() {
        String key = getCurrentDictionaryKey();
        // A null key is stored but reports false. Keys "a", "a", null, "a" give true, false,
        // false, true.
        boolean changed = key != null && !key.equals(checkedDictionaryKey);
        checkedDictionaryKey = key;
        return changed;
    }

    public int getStatusCode() {
        return engine.getStatusCode();
    }

    public int getSelectedIndex() {
        return engine.getSelectedIndex();
    }

    public int getSelectedCount() {
        return engine.getSelectedCount();
    }

    public String getCurrentTitle() {
        return engine.getCurrentTitle();
    }

    public ContentNode getIndexFile() throws DictionaryException {
        return engine.getIndexFile();
    }

    public ContentNode getDataFile() throws DictionaryException {
        return engine.getDataFile();
    }

    public ProductInfoHolder.Dimensions getState() {
        return engine.getState();
    }

    public String getPreferredDictionary(Context ctx) {
        // The current name is kept unless a promotion is active. On a promo day, a non-empty
        // AppConfig override wins, and "auto" maps to the default dictionary. On other days, any
        // non-null custom dictionary wins, even an empty one.
        String longOption = getCurrentDictionaryName();

        if (Notificator.isPromoActive(ctx)) {
            if (Notificator.isPromoDay(ctx, TrialManager.today())) {
                String override = AppConfig.getDictionaryOverride();
                if (!TextUtils.isEmpty(override)) {
                    longOption = override.equals("auto") ? DictionaryPreferences.getDefaultDictionary(ctx) : override;
                }
            }
            else {
                String pref = DictionaryPreferences.getCustomDictionary(ctx);
                if (pref != null) {
                    longOption = pref;
                }
            }
        }

        return longOption;
    }

    public void lookupWord(Context ctx, String word) {
        // Only the first two dictionaries are ever searched. With two, each lookupInDictionary may
        // switch the engine, so afterwards the second one is current whenever it differed from the
        // key in use.
        Dictionary activeDictionary = pickActiveDictionary(ctx);
        String path;
        if (activeDictionary != null) {
            path = activeDictionary.getKey();
        } else {
            Dictionary[] dicts = getDictionaries();
            // Reached only if pickActiveDictionary returns null; it then falls back to the first
            // key.
            path = dicts[0].getKey();
        }
        if (getDictionaries().length == 1) {
            if (lookupInDictionary(0, word)) {
                launchSearch(ctx, path, word);
            } else {
                openSearchActivity(ctx, word);
            }
        } else {
            Dictionary[] dics = getDictionaries();

            // swap means the preferred dictionary is the second one, so its own result decides
            // first.
            boolean swap = false;
            if (!dics[0].getKey().equals(path)) {
                swap = true;
            }
            boolean lookupFirst = lookupInDictionary(0, word);
            boolean lookupSecond = lookupInDictionary(1, word);

            boolean launch = true;
            String launchPath = null;
            // The preferred dictionary wins if it found the word; otherwise the first, then the
            // second. For example, with the second preferred and only the first finding the word,
            // the search opens on the first key.
            if ((!swap && lookupFirst) || (swap && lookupSecond)) {
                launchPath = path;
            } else if (lookupFirst) {
                launchPath = dics[0].getKey();
            } else if (lookupSecond) {
                launchPath = dics[1].getKey();
            } else {
                launch = false;
            }
            if (launch) {
                launchSearch(ctx, launchPath, word);
            } else {
                openSearchActivity(ctx, word);
            }
        }
    }

    public void selectDictionary(int i) {
        // No error callback is given, so a failed load is reported only through the engine's own
        // listener.
        loadDictionaryAt(i, null);
    }

    public void selectDictionaryThen(int index, Runnable onSuccess) {
        // Unlike selectDictionary, it goes straight to the engine by index and passes onSuccess
        // along.
        engine.selectDictionary(index, onSuccess);
    }

    public void removeTask(ErrorAwareEngine task) {
        // Dropping the running task only clears currentTask; later engine callbacks, onDone
        // included, no longer reach it.
        if (task == currentTask) {
            currentTask = null;
        } else {
            ErrorAwareEngine prev = null, tmp = pendingTask;
            while (tmp != null) {
                if (task == tmp) {
                    if (prev != null) {
                        // The removed task keeps its nextTask link; enqueueTask overwrites it
                        // before pushing the task again.
                        prev.nextTask = tmp.nextTask;
                    } else {
                        pendingTask = tmp.nextTask;
                    }
                    return;
                }
                prev = tmp;
                tmp = tmp.nextTask;
            }
        }
    }

    public void shutdownEngine() {
        // Delegates to the engine; the task queue is left as it is.
        engine.shutdown();
    }
}
