/*
 * Displays one dictionary article and lets the user follow links, play audio, copy, share and
 * bookmark it. ArticleCore turns a URL into a lookup task queued on DictionaryManager. Its
 * ArticleLoadCallback receives the parsed ContentNode tree, pushes the URL onto an ArticleHistory
 * and hands the tree to ArticleView; the core also loads and caches that view's images.
 * FragmentArticleCore adds lock and premium checks in front of link handling and sends word
 * lookups to MainActivity. The fragment owns the view and the core between onCreateView and
 * onDestroyView, saves the history in instance state, and keeps menus, action mode, favorites,
 * recent history and text size in step with the article.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.document.ContentNode;
import com.fenlerel.document.Image;
import com.fenlerel.document.ImageLoader;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.engine.index.remote.http.ConnectionException;
import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.engine.index.query.UrlParser;
import com.fenlerel.msdict.engine.index.query.UrlQuery;
import com.fenlerel.msdict.link.ArticleLink;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.sound.player.AudioPlayer;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Implements the seek bar listener so a seek bar can drive the article text size; only
 * onProgressChanged does any work.
 */
@SuppressLint("NewApi")
public class ArticleFragment extends BaseListFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Contextual action bar for text selection, or null when none is shown. It is set in
     * setupLongClick, cleared in onDestroyActionMode, and finished before a link is followed.
     */
    private ActionMode actionMode = null;

    /**
     * Stores the URL under "article-url", the same key that onCreate reads and loadArticle writes,
     * so the framework's argument bundle carries it across re-creation.
     */
    public static ArticleFragment newInstance(String url) {
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("article-url", url);
        articleFragment.setArguments(args);
        return articleFragment;
    }

    /**
     * Walks the tree depth first. Children are released inside the loop and only removed
     * afterwards with removeAllViews, so getChildAt indices stay valid while the loop runs.
     */
    private void releaseViews(View v) {
        // Detach drawables and child views so their images can be released
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ImageView) {
            ((ImageView) v).setImageBitmap(null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++){
                releaseViews(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup)v).removeAllViews();
        }
    }

    /**
     * ArticleCore bound to this fragment. It keeps the base lookup and history handling, but puts
     * lock and premium checks in front of links. Inside MainActivity it lets the activity open
     * word targets instead of loading them in this view.
     */
    protected class FragmentArticleCore extends ArticleCore {
        ArticleFragment fragment;

        public FragmentArticleCore(ArticleView view, ArticleFragment fragment, Bundle savedInstanceState) {
            super(view, savedInstanceState);
            this.fragment = fragment;
        }

        /**
         * Returns the still-encoded text after "?txt=", up to the first '#' or the end, after
         * skipping as many leading characters as dictName has. Example: "en?txt=cat#n1" with "en"
         * gives params "?txt=cat#n1", init 5, end 8, and the result "cat". Returns null if either
         * argument is null, if the URL is not longer than the name, or if the marker is absent;
         * "?a=1&txt=x" has no match because the marker starts with '?'.
         */
        private String extractTxt(String currentUrl, String dictName) {
            if ((currentUrl != null) && (dictName != null)) {
                if (currentUrl.length() > dictName.length()) {
                    String params = currentUrl.substring(dictName.length());
                    String txtUrl = "?txt=";
                    int idx = params.indexOf(txtUrl);
                    if (idx != -1) {
                        int init = idx + txtUrl.length();
                        int end = params.indexOf("#", init);
                        if (end == -1)
                            end = params.length();
                        String wordEncoded = params.substring(init, end);
                        return wordEncoded;
                    }
                }
            }
            return null;
        }

        /**
         * Parses everything after "?idx=" as an integer, which allows nothing but the number to
         * follow. "en?idx=42" gives 42. For "en?idx=42#x" the NumberFormatException is swallowed
         * and the result stays -1, as it also does for null input or a missing marker.
         */
        private int parseIndex(String currentUrl, String dictName) {
            int result = -1;

            if ((currentUrl != null) && (dictName != null)) {
                if (currentUrl.length() > dictName.length()) {
                    String params = currentUrl.substring(dictName.length());
                    String idxUrl = "?idx=";
                    int idx = params.indexOf(idxUrl);
                    if (idx != -1) {
                        int init = idx + idxUrl.length();
                        String valueEncoded = params.substring(init);
                        try {
                            result = Integer.parseInt(valueEncoded);
                        }
                        catch (NumberFormatException e) {
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Builds a locator query for title and prefixes the dictionary key when one is known. It
         * then queues a WordLookupCallback, which hands the result to MainActivity rather than
         * showing it in this view.
         */
        private void showWordInCurrentDict(String title, String dictionaryTitle) {
            LocatorWriter writer = new LocatorWriter();

            writer.setText(title);
            writer.setView((byte)2);

            String query = "?" + writer.toString();

            // a dictionary key, when given, prefixes the query
            if (dictionaryTitle != null){
                query = dictionaryTitle + query;
            }

            WordLookupCallback wordLoader = new WordLookupCallback(query, dictionaryTitle);
            DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
            dm.enqueueTask(wordLoader);
        }

        /**
         * Adds fragment updates to the base display: action mode and options menu refresh, the
         * sound URL, scroll reset and the native ad. When the fragment has no activity it returns
         * right after the document is set.
         */
        @Override
        void showDocument(ContentNode doc, boolean noCallback) {
            super.showDocument(doc, noCallback);
            // Read after setDocument. A height of zero means the view has not been laid out yet,
            // and this decides below whether the history URL is loaded again.
            boolean init = view.getHeight() == 0;

            if (actionMode != null) {
                actionMode.invalidate();
            }
            if (ArticleFragment.this.getActivity() == null) {
                return;
            }
            // Menu items depend on hasArticle and isFavorite, so they are rebuilt for the new
            // document.
            ArticleFragment.this.getActivity().invalidateOptionsMenu();

            // findDataUrl scans the new document, and setSoundUrl passes the result to the sound
            // URL listener even when it is null.
            fragment.setSoundUrl(findDataUrl(doc));
            fragment.openDetachedUrl(getTitle());
            // Inside a ScrollView the view is sized to the document's full pixel height so the
            // outer scroller can reach the end. Scrolling to 0,0 makes each new article start at
            // its top.
            if (view.getParent().getParent() instanceof ScrollView) {
                ((ScrollView) view.getParent().getParent()).scrollTo(0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, view.getDocumentHeightInPixels());
                view.setLayoutParams(layoutParams);
                view.invalidate();
                // When the view had no height yet, the current history entry is loaded again with
                // registeredEvent set, so the gate in loadUrl lets it through. getHistoryUrl is
                // null while atLatest is set, and then nothing is reloaded.
                if (init) {
                    String next = getHistoryUrl();
                    if (next != null){
                        loadUrl(next, true);
                    }
                }
            }

            // Show the in-article native ad
            if (fragment != null && fragment.getView() != null) {
                // Any previous ad is removed first so that repeated calls keep at most one ad in
                // the container. A new ad is created only when a current dictionary path is set.
                ViewGroup nativeAd = fragment.getView().findViewById(R.id.native_ad);
                DictionaryManager dm = DictionaryManager.getInstance(getContext());
                if(nativeAd != null && AppAcceptance.areAdsEnabled(getContext())){
                    nativeAd.removeAllViews();
                    if(dm.getCurrentDictionaryPath() != null){
                        // Both sizes are converted from pixels to dp before createNativeAd. The
                        // width is the container's last measured width, which is zero if the
                        // container has not been measured yet.
                        int width = (int) DisplayUtils.pxToDp(nativeAd.getMeasuredWidth());
                        int height = (int) DisplayUtils.pxToDp(ArticleFragment.this.getActivity().getResources()
                                .getDimension(R.dimen.listAdHeight));
                        View view = AppAcceptance.getInstance().createNativeAd(getContext(), width, height);
                        nativeAd.addView(view);
                    }
                }
            }
        }

        /**
         * Handles a plain word; dest is matched against dictionaries with findDictionary. The
         * lookup goes ahead only when the app is unlocked, all dictionaries are locked, or the
         * host is not MainActivity. Otherwise MainActivity shows the download-state popup and
         * nothing is looked up.
         */
        @Override
        public void openLink(String word, String dest) {
            String key = null;

            if (AppStates.isUnlocked(ArticleFragment.this.getActivity()) || MainActivity.allDictionariesLocked(ArticleFragment.this.getActivity())
                    || !(ArticleFragment.this.getActivity() instanceof MainActivity)) {
                ArticleFragment.this.getActivity();
                if (progressListener != null) {
                    progressListener.onLoadStarted();
                }
                if (actionMode != null)
                    actionMode.finish();

                // A non-empty dest chooses the dictionary whose key will prefix the query. A
                // premium dictionary, while offline use is available and the user has neither
                // premium nor a subscription, stops here with the upgrade screen. When no
                // dictionary matches, key stays null and the query gets no prefix.
                if (dest != null && !dest.equals("")) {
                    DictionaryManager dm = DictionaryManager.getInstance(view.getContext());

                    Dictionary d = dm.findDictionary(null, dest);
                    if (d != null) {
                        key = d.getKey();
                        if (d.isPremium() && dm.isOfflineAvailable()){
                            if(!MSDictApp.hasPremium(ArticleFragment.this.getActivity()) && !MSDictApp.hasSubscription(ArticleFragment.this.getActivity())){
                                if(ArticleFragment.this.getActivity() instanceof MainActivity){
                                    MainActivity mainActivity = (MainActivity) ArticleFragment.this.getActivity();
                                    mainActivity.showGoPremium("Article_Popup");
                                }
                                return;
                            }
                        }
                    }
                } else {
                    // Without a dest the word is looked up in the current dictionary.
                    DictionaryManager dm = DictionaryManager.getInstance(ArticleFragment.this.getActivity());
                    key = dm.getCurrentDictionaryKey();
                }

                // A null word still passes through the checks above, but no lookup is queued.
                if (word != null){
                    showWordInCurrentDict(word, key);
                }
            } else {
                CommercialPopupManager.PopupType popupType =
                        CommercialPopupManager.getDownloadState(ArticleFragment.this.getActivity(), true);
                MainActivity mainActivity = (MainActivity) ArticleFragment.this.getActivity();
                mainActivity.handlePopup(popupType, null);
            }
        }

        /**
         * While locked inside MainActivity no link is followed. Audio links show the fallback
         * popup tagged "Article_Audio", and all other links show the download-state popup. When
         * not locked, the routing matches the base method, except that article links go to
         * MainActivity.
         */
        @Override
        public void openLinkWithHandler(String link, String language, ArticleLink linkObj) {
            if (linkObj != null) {
                linkObj.reset();
            }
            if (!(AppStates.isUnlocked(ArticleFragment.this.getActivity()) || MainActivity.allDictionariesLocked(ArticleFragment.this.getActivity()))
                    && ArticleFragment.this.getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) ArticleFragment.this.getActivity();
                if (ArticleQuery.isAudioLink(link)) {
                    CommercialPopupManager.PopupType popupType =
                            CommercialPopupManager.getFallbackPopup(ArticleFragment.this.getActivity());
                    mainActivity.handlePopup(popupType, "Article_Audio");
                } else {
                    CommercialPopupManager.PopupType popupType =
                            CommercialPopupManager.getDownloadState(ArticleFragment.this.getActivity(), true);
                    mainActivity.handlePopup(popupType, null);
                }
            } else {
                ArticleFragment.this.getActivity();
                if (actionMode != null) {
                    actionMode.finish();
                }

                view.clearSelection();
                saveHistoryPosition();
                // Relative links resolve against the article currently in history. While atLatest
                // is set there is no such URL, so baseUrl is null and the link is resolved on its
                // own.
                UrlParser baseUrl = null;
                if (getHistoryUrl() != null) {
                    baseUrl = UrlParser.parse(getHistoryUrl());
                }
                UrlParser url = UrlParser.resolve(baseUrl, link);
                // A host other than the one compared here is handed to the system with
                // ACTION_VIEW. The progress listener is told the load finished because nothing
                // loads in this view.
                if (url.getHost() != null && !url.getHost().equalsIgnoreCase("msdict")) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url.toString())));
                    if (progressListener != null) {
                        progressListener.onLoadFinished();
                    }
                    return;
                }
                // A link to the current article (same host, dictionary and query, see matches) is
                // reduced to its "#fragment", or to "#" when it has none, so it is handled as an
                // in-page jump. Example: a link ending in "#n2" that targets the shown article
                // becomes "#n2".
                if (matches(baseUrl, url)){
                    if (url.getFragment() != null) {
                        link = link.substring(link.indexOf('#'), link.length());
                    } else {
                        link = "#";
                    }
                }
                DictionaryManager dm = DictionaryManager.getInstance(ArticleFragment.this.getActivity());
                if (link.startsWith("#")) {

                    if (linkObj != null) {
                        linkObj.reset();
                    }

                    // The anchor id is tried as written and then URL-decoded. A decode failure is
                    // ignored, and a missing anchor ends the handling without scrolling.
                    String id = link.substring(1);

                    int eltOffset = view.getDocView().findAnchor(id);
                    if (eltOffset < 0) {
                        try {
                            eltOffset = view.getDocView().findAnchor(UrlQuery.decode(id));
                        } catch (Exception e) {
                        }
                    }

                    if (eltOffset < 0){
                        return;
                    }

                    // make sure we're at the current location
                    int curPos = view.getCurrentPosition();
                    view.scrollToPosition(eltOffset);
                    // update history id
                    if (view.getCurrentPosition() != curPos && getHistoryUrl() != null) {
                        // An entry is pushed only when the jump actually moved the view and the
                        // article is in history. Back then returns to the offset that
                        // saveHistoryPosition stored above.
                        history.push(url.toString());
                    }
                } else if (ArticleQuery.isLookupLink(link)) {
                    // Lookup links run as a bare ErrorAwareEngine, which uses the base engine's
                    // callbacks. This core's previous task is removed from the queue first.
                    dm.removeTask(currentLookup);
                    currentLookup = new ErrorAwareEngine(url.toString()) {
                        @Override
                        protected Context getTaskContext() {
                            return getContext();
                        }
                    };
                    dm.enqueueTask(currentLookup);
                } else if (ArticleQuery.isAudioLink(link)) {
                    ArticleFragment.this.getActivity();
                    // The paywall applies only while offline use is available and the user has
                    // neither audio nor a subscription. Otherwise AudioLookupCallback fetches and
                    // plays the file.
                    boolean showPaywall = !(MSDictApp.hasAudio(ArticleFragment.this.getActivity()) | MSDictApp.hasSubscription(ArticleFragment.this
                            .getActivity()));
                    if (dm.isOfflineAvailable() && showPaywall){
                        if(ArticleFragment.this.getActivity() instanceof MainActivity){
                            MainActivity mainActivity = (MainActivity) ArticleFragment.this.getActivity();
                            mainActivity.showGoPremium("Article_Audio");
                        }
                        return;
                    }

                    dm.removeTask(currentLookup);
                    currentLookup = new AudioLookupCallback(url.toString(), linkObj);
                    dm.enqueueTask(currentLookup);
                } else {

                    // Any other link opens an article. Its dictionary key comes from language when
                    // given, with the same premium check as openLink, and otherwise from the
                    // current dictionary.
                    if (progressListener != null) {
                        progressListener.onLoadStarted();
                    }
                    String key = null;
                    if (language != null && !language.isEmpty()) {
                        Dictionary d = dm.findDictionary(null, language);
                        if (d != null) {
                            key = d.getKey();
                            if (d.isPremium() && dm.isOfflineAvailable()) {
                                if (!MSDictApp.hasPremium(getActivity()) && !MSDictApp.hasSubscription(getActivity())) {
                                    if (getActivity() instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        mainActivity.showGoPremium("Article_Popup");
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        key = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryKey();
                    }

                    String encodedUrl = url.toString();
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) getActivity();

                        // Inside MainActivity the activity opens the target. An "?idx=" number
                        // opens that word list position. A query of type 1 passes the full URL
                        // with no word. Otherwise the encoded text is passed, together with the
                        // key plus the URL's query part.
                        ArticleQuery qry = ArticleQuery.parse(url.getQuery());

                        int targetIdx = parseIndex(encodedUrl, key);
                        if (targetIdx != -1){
                            mainActivity.openWordInDictionary(targetIdx, key);
                        } else {
                            if ((qry != null) && (qry.getQueryType() == 1)) {
                                mainActivity.showWordInDictionary(null, key, encodedUrl);
                            } else {
                                String txtEncoded = extractTxt(encodedUrl, key);
                                String fullUrl = key + DictionaryManager.getQueryPart(encodedUrl);
                                mainActivity.showWordInDictionary(txtEncoded, key, fullUrl);
                            }
                        }
                    } else {
                        // Outside MainActivity the article loads in this view through the base
                        // loadUrl path.
                        super.openUrl(encodedUrl);
                    }
                }

            }
        }
    };

    /**
     * Told when link-driven loads start and finish. onCreateView hands the value held at that
     * moment to ArticleView, so it must be set before the view is created for the view to use it.
     */
    protected ProgressListener progressListener;

    /**
     * Adds start and finish calls to the view's progress listener; the link handlers and
     * WordLookupCallback make these calls around their lookups.
     */
    public interface ProgressListener extends ArticleView.ProgressListener {
        void onLoadStarted();

        void onLoadFinished();
    }

    public interface ArticleLinkListener {
        void onArticleLink(String link, String dest, boolean clearIndex);
    }

    public interface ActionModeStarter {
        ActionMode start(ActionMode.Callback callback);
    }

    /**
     * Supplies the ActionMode for text selection. setupLongClick calls it without a null check, so
     * it must be set before the user long-presses.
     */
    private ActionModeStarter actionModeStarter;

    protected ArticleView articleView;

    protected ArticleCore core;

    /**
     * URL this fragment was created with or given through loadArticle. Favorites and recent
     * history are keyed on it, and links followed inside the view do not change it.
     */
    protected String articleUrl;

    /**
     * Sound URL found in the shown document, or null. It is saved in instance state and followed
     * by openLinkTarget.
     */
    private String soundUrl;

    private Intent speechIntent;

    private String pendingQuery;

    /**
     * When no articleUrl is set, onCreateView shows this content with pendingQuery as its title.
     */
    private ContentNode pendingContent;

    /**
     * Receives the core's title after onCreateView's own listener has updated recent history.
     */
    protected ArticleCore.ArticleListener articleListener;

    private FontSizeListener fontSizeListener;

    public interface FontSizeListener {
        public void onFontSizeClicked();
    }

    public interface SoundUrlListener {
        void onSoundUrl(String url);
    }

    private SoundUrlListener soundUrlListener;


    /**
     * Set when addToRecentHistory ran before both a URL and a title were known; the next onTitle
     * tries the entry again.
     */
    protected boolean lookupPending;

    /**
     * Loads articles into an ArticleView and registers itself as that view's image loader, image
     * drawer and link listener. Being static it holds no fragment reference, and it reaches a
     * Context only through the view.
     */
    public static class ArticleCore implements ImageLoader,
            ArticleView.ImageDrawer, ArticleView.OnLinkListener {

        public interface ArticleListener {
            public void onTitle(String title);
            public void onLocked();
        }

        /**
         * Back stack of article URLs, each with a saved scroll offset. The atLatest flag below is
         * set by loadUrl and cleared by onContent when the loaded URL is pushed; while it is set,
         * getHistoryUrl returns null.
         */
        ArticleHistory history = new ArticleHistory();
        //上一次变化后是否最新
        private boolean atLatest = true;

        protected String title = null;

        /**
         * Name of the current dictionary when more than one dictionary exists, otherwise null. It
         * is set together with the title and appended in parentheses to bookmark and
         * recent-history labels.
         */
        public String dictionaryTitle = null;

        /**
         * Task last queued by this core; each new lookup removes it from the DictionaryManager
         * queue first. It stays set after the task ends, and getPendingIndex relies on that.
         */
        protected ErrorAwareEngine currentLookup;

        protected ArticleView view;

        /**
         * Replaced on every startLookup, so each article starts with an empty cache.
         */
        private MemoryCache imageCache;

        /**
         * True while an ImageLoadCallback is outstanding; loadImage queues no second image fetch
         * until onDone clears it.
         */
        private boolean imageLoading = false;

        private ArticleListener articleListener;

        /**
         * Registers itself on the view before anything loads. Restored history uses the keys that
         * saveState writes. A non-empty history is looked up again without saving a position, and
         * because atLatest is false, onContent treats the result as the current entry and restores
         * its offset.
         */
        public ArticleCore(ArticleView view, Bundle savedInstanceState) {
            this.view = view;
            this.view.setImageLoader(this);
            this.view.setImageDrawer(this);
            this.view.setOnLinkListener(this);

            if (savedInstanceState != null) {
                int cnt = savedInstanceState.getInt("history-size", 0);
                for (int i = 0; i < cnt; i++) {
                    // The indexed keys "article-url0", "article-url1" and so on do not collide
                    // with the fragment's own "article-url" key in the same bundle.
                    String url = savedInstanceState.getString("article-url"
                            + i);
                    history.push(url);
                    int pos = savedInstanceState.getInt("article-offset" + i);
                    history.setPosition(pos);
                }

                if (history.size() > 0) {
                    atLatest = false;
                    startLookup(history.currentUrl(), false, false);
                }
            }
        }

        /**
         * Fetches one image stream and stores the decoded bitmap in the placeholder entry that
         * drawImage keeps drawing.
         */
        class ImageLoadCallback extends
                ErrorAwareEngine {
            ImageLoadCallback(String url) {
                super(url);
            }

            @Override
            protected Context getTaskContext() {
                return getContext();
            }

            /**
             * Clearing the flag lets loadImage queue the next missing image.
             */
            @Override
            public void onDone() {
                imageLoading = false;
            }

            /**
             * Same tree release as the fragment's releaseViews, applied here to the article view
             * when decoding runs out of memory.
             */
            private void releaseViews(View v) {
                // Detach drawables and child views so their images can be released
                if (v.getBackground() != null) {
                    v.getBackground().setCallback(null);
                }
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageBitmap(null);
                }
                if (v instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++){
                        releaseViews(((ViewGroup) v).getChildAt(i));
                    }
                    ((ViewGroup)v).removeAllViews();
                }
            }

            /**
             * On an OutOfMemoryError the user is warned, the article view's images and children
             * are released, a collection is requested, and nothing is cached.
             */
            @Override
            public void onStream(String url, int offset, InputStream stream) {
                Bitmap bmp = null;
                try {
                    bmp = BitmapFactory.decodeStream(stream);
                } catch (OutOfMemoryError ex) {
                    if(bmp != null)
                        bmp.recycle();
                    Toast.makeText(view.getContext(), "Your app is low on virtual memory and might crash. Please restart app.", Toast.LENGTH_LONG).show();
                    releaseViews(view);
                    System.gc();
                    return;
                }
                // Errors while closing are ignored because the bitmap is already decoded by then.
                try {
                    stream.close();
                } catch (Exception ex) {
                } catch (OutOfMemoryError ex) {
                    if(bmp != null)
                        bmp.recycle();
                    Toast.makeText(view.getContext(), "Your app is low on virtual memory and might crash. Please restart app.", Toast.LENGTH_LONG).show();
                    releaseViews(view);
                    System.gc();
                    return;
                }
                // decodeStream returns null for data it cannot decode; the entry keeps showing the
                // missing image.
                if (bmp == null)
                    return;
                // The key is "?" plus the URL's query, the same form loadImage used for the
                // placeholder, so update fills that entry. The size is rowBytes × height: for
                // example, 400 bytes per row × 300 rows gives 120,000.
                String token = "?"
                        + UrlParser.parse(url).getQuery();
                imageCache.update(token, bmp, bmp.getWidth(), bmp.getHeight(),
                        bmp.getRowBytes() * bmp.getHeight());

                // relayout lets lines take the real image size. The top offset is read before it
                // and restored after it so the visible text does not jump.
                int pos = view.getDocView().getTopOffset();
                view.relayout();
                view.scrollToPosition(pos);
            }

        }

        /**
         * Decodes a bundled drawable into an entry that is already loaded and has no locator, so
         * drawImage never requests it again.
         */
        private CacheEntry loadBitmap(int id) {
            Bitmap bmp = BitmapFactory.decodeResource(view.getResources(), id);
            return new CacheEntry(bmp, bmp.getWidth(), bmp.getHeight(),
                    bmp.getRowBytes() * bmp.getHeight(), null);
        }

        /**
         * True when the node has no inherited attribute 3, or when that value equals the current
         * dictionary's language, ignoring case. If no dictionary has the current key, curLang
         * stays "" and any declared value fails.
         */
        private boolean matchesLanguage(ContentNode node) {
            String declaredLang = node.getInheritedAttribute(3);
            DictionaryManager dm = DictionaryManager.getInstance(getContext());
            String currentDict = dm.getCurrentDictionaryKey();

            Dictionary[] dicts = DictionaryManager.getInstance(getContext())
                    .getDictionaries();
            String curLang = "";
            for (int i = 0; i < dicts.length; i++) {
                if (dicts[i].getKey().equals(currentDict)) {
                    curLang = dicts[i].language;
                    break;
                }
            }

            if (!TextUtils.isEmpty(declaredLang)) {
                return declaredLang.equalsIgnoreCase(curLang);
            }

            return true;
        }

        /**
         * Loads the shared placeholder image only while none is set yet.
         */
        private void ensureMissingImage() {
            if (CacheEntry.getMissingImage() == null) {
                Bitmap bmp = BitmapFactory.decodeResource(view.getResources(),
                        R.drawable.missing_image);
                CacheEntry.setMissingImage(bmp, bmp.getWidth(), bmp.getHeight());
            }
        }

        /**
         * Synchronous path: loadImage may queue a fetch, and the entry returned can still be an
         * unloaded placeholder that drawImage fills later.
         */
        @Override
        public Image getImage(String url) throws Exception {
            loadImage(url, false);
            return imageCache.get(url);
        }

        public String getTitle() {
            return title;
        }

        /**
         * Follows getNext from bodyNode and returns the URL of the first type-7 node that passes
         * matchesLanguage and has a bare "data" token among its '&'-separated parameters. Example:
         * "snd?id=4&data" is returned, but "snd?data=1" is not. A candidate without '?' ends the
         * search with null.
         */
        public String findDataUrl(ContentNode bodyNode) {
            ContentNode node = bodyNode;
            while (node != null) {
                int nodeType = node.getType();
                if (nodeType == 7) {
                    boolean lang = matchesLanguage(node);

                    String url = node.getAttribute(1);
                    if (url != null && lang) {
                        int idx = url.indexOf("?");

                        if (idx < 0) {
                            return null;
                        }
                        String params = url.substring(idx + 1);

                        StringTokenizer toks = new StringTokenizer(params, "&");
                        while (toks.hasMoreTokens()) {
                            String tok = toks.nextToken();
                            if ("data".equalsIgnoreCase(tok)) {
                                return url;
                            }
                        }
                    }

                }

                node = node.getNext();
            }

            return null;
        }

        /**
         * The first time an unloaded entry with a locator is drawn, an async load is requested.
         * "?" plus the locator rebuilds the key loadImage stored the entry under. Until the load
         * finishes, whatever bitmap the entry holds, if any, is drawn.
         */
        @Override
        public void drawImage(Canvas canvas, Paint paint, int x, int y,
                                 Image image) {
            CacheEntry cacheEntry = (CacheEntry) image;
            if (!cacheEntry.isLoaded() && cacheEntry.getLocator() != null) {
                String token = "?"
                        + cacheEntry.getLocator();
                loadImage(token, true);
            }
            Bitmap bmp = (Bitmap) cacheEntry.getData();

            if (bmp != null) {
                canvas.drawBitmap(bmp, x, y, paint);
            }
        }

        /**
         * Saves the current offset and drops forward entries so only the back stack is kept. It
         * then writes each URL and offset under the indexed keys that the constructor reads.
         */
        public void saveState(Bundle state) {
            saveHistoryPosition();
            history.truncateForward();

            state.putInt("history-size", history.size());
            for (int i = 0; i < history.size(); i++) {
                state.putString("article-url" + i, history.getUrl(i));
                state.putInt("article-offset" + i, history.getPosition(i));
            }
        }

        /**
         * Links are disabled while sync is enabled.
         */
        void showDocument(ContentNode bodyNode, boolean noCallback) {
            view.setLinksEnabled(!DictionaryManager.getInstance(view.getContext()).isSyncEnabled());
            view.setDocument(bodyNode);
        }

        public Context getContext() {
            return view.getContext();
        }

        /**
         * Goes through loadUrl's gate as a user-initiated load, with registeredEvent false.
         */
        public void openUrl(String url) {
            loadUrl(url, false);
        }

        public void setArticleListener(ArticleListener listener) {
            this.articleListener = listener;
        }

        /**
         * Word list position reported by the last ArticleLoadCallback through onPosition. It is -1
         * if none was reported or if the last task was of another kind.
         */
        public int getPendingIndex(){
            if (currentLookup instanceof ArticleLoadCallback){
                return ((ArticleLoadCallback)currentLookup).getIndex();
            } else {
                return -1;
            }
        }

        /**
         * Looks up a plain word. When dest is given it is matched with findDictionary, and a
         * locked premium dictionary calls onLocked and stops. The locator query is prefixed with
         * the dictionary key and loaded through openUrl.
         */
        @Override
        public void openLink(String link, String dest) {
            view.clearSelection();

            saveHistoryPosition();

            String key = null;

            if (dest != null) {

                DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
                Dictionary d = dm.findDictionary(null, dest);
                if (d != null) {
                    key = d.getKey();
                    if (d.isPremium() && dm.isOfflineAvailable()) {
                        if (!MSDictApp.hasPremium(getContext()) && !MSDictApp.hasSubscription(getContext())) {
                            if (articleListener != null) {
                                articleListener.onLocked();
                            }
                            return;
                        }
                    }
                }
            } else {
                DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
                key = dm.getCurrentDictionaryKey();
            }

            LocatorWriter writer = new LocatorWriter();

            writer.setText(link);
            writer.setView((byte)2);

            String query = "?" + writer.toString();

            // a dictionary key, when given, prefixes the query
            if (key != null){
                query = key + query;
            }

            openUrl(query);
        }

        /**
         * Core link routing without lock checks. External hosts open through ACTION_VIEW, links to
         * the current article become anchor jumps, lookup and audio links run as tasks, and
         * anything else loads through openUrl.
         */
        @Override
        public void openLinkWithHandler(String link, String language, ArticleLink linkObj) {
            view.clearSelection();

            saveHistoryPosition();

            UrlParser baseUrl = null;
            if (getHistoryUrl() != null) {
                baseUrl = UrlParser.parse(getHistoryUrl());
            }
            UrlParser url = UrlParser.resolve(baseUrl, link);
            if (url.getHost() != null && !url.getHost().equalsIgnoreCase("msdict")) {
                view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url.toString())));
                return;
            }
            if (matches(baseUrl, url)){
                if (url.getFragment() != null) {
                    link = link.substring(link.indexOf('#'), link.length());
                } else {
                    link = "#";
                }
            }
            DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
            if (link.startsWith("#")) {
                String id = link.substring(1);

                int eltOffset = view.getDocView().findAnchor(id);
                if (eltOffset < 0) {
                    try {
                        eltOffset = view.getDocView().findAnchor(UrlQuery.decode(id));
                    } catch (Exception e) {
                    }
                }

                if (eltOffset < 0){
                    return;
                }

                // make sure we're at the current location
                int curPos = view.getCurrentPosition();
                view.scrollToPosition(eltOffset);
                // update history id
                if (view.getCurrentPosition() != curPos && getHistoryUrl() != null) {
                    history.push(url.toString());
                }
            } else if (ArticleQuery.isLookupLink(link)) {
                dm.removeTask(currentLookup);
                currentLookup = new ErrorAwareEngine(url.toString()) {
                    @Override
                    protected Context getTaskContext() {
                        return getContext();
                    }
                };
                dm.enqueueTask(currentLookup);
            } else if (ArticleQuery.isAudioLink(link)) {
                getContext();
                boolean showPaywall = !(MSDictApp.hasAudio(view.getContext()) | MSDictApp.hasSubscription(view
                        .getContext()));
                // Both operands are evaluated. The upgrade screen appears only when the view's
                // context is a MainActivity, but the return happens in either case.
                if (dm.isOfflineAvailable() & showPaywall) {
                    if(view.getContext() instanceof MainActivity){
                        MainActivity mainActivity = (MainActivity) view.getContext();
                        mainActivity.showGoPremium("Article_Audio");
                    }
                    return;
                }

                dm.removeTask(currentLookup);
                currentLookup = new AudioLookupCallback(url.toString(), linkObj);
                dm.enqueueTask(currentLookup);
            } else {
                openUrl(url.toString());
            }
        }

        /**
         * Loads only when all dictionaries are locked, when isIndexCurrent reports the URL's index
         * is not current, when the app is unlocked, or when registeredEvent is set; otherwise the
         * call does nothing. Setting atLatest makes onContent push the result as a new entry.
         */
        public void loadUrl(String url, boolean registeredEvent) {
            if (MainActivity.allDictionariesLocked(view.getContext())
                    || ! DictionaryManager.isIndexCurrent(getContext(), url)
                    || (AppStates.isUnlocked(view.getContext()) || registeredEvent)){

                atLatest = true;
                startLookup(url, true, registeredEvent);
            }
        }

        protected void startLookup(String url, boolean clearIndex,
                                   boolean registeredEvent) {
            // With clearIndex, the old entry's scroll offset is saved before the view is cleared.
            // Replays from history pass false.
            if (clearIndex) {
                saveHistoryPosition();
            }
            DictionaryManager dm = DictionaryManager.getInstance(view
                    .getContext());
            // The new task replaces the previous one. The title is reset, the view emptied and the
            // image cache rebuilt before queuing, so nothing of the old article remains.
            dm.removeTask(currentLookup);
            title = null;
            currentLookup = new ArticleLoadCallback(url, registeredEvent);
            view.clearDocument();
            setupImageCache();
            dm.enqueueTask(currentLookup);
        }

        /**
         * True when every part that test sets (host, dictionary name, query) equals orig's,
         * ignoring case. Parts that test leaves null count as equal, and the fragment is not
         * compared, so two URLs that differ only after '#' match. A null orig matches nothing.
         */
        boolean matches(UrlParser orig, UrlParser test){
            if (orig == null){
                return false;
            }
            if (test.getHost() != null && ! test.getHost().equalsIgnoreCase(orig.getHost())) return false;
            if (test.getDictionaryName() != null && ! test.getDictionaryName().equalsIgnoreCase(orig.getDictionaryName())) return false;
            if (test.getQuery() != null && ! test.getQuery().equalsIgnoreCase(orig.getQuery())) return false;

            return true;
        }

        /**
         * Resolves url2 against url1 before comparing, so a relative "#anchor" counts as the same
         * target.
         */
        boolean sameTarget(String url1, String url2){
            UrlParser test1 = UrlParser.parse(url1);
            UrlParser test2 = UrlParser.resolve(test1, url2);
            return matches(test1, test2);
        }

        /**
         * Returns early when the entry is already loaded. A "?" query of type 2 gets an unloaded
         * placeholder keyed by the full string, and a fetch is queued. Other strings name bundled
         * icons, and unknown names add nothing.
         */
        void loadImage(String url, boolean async) {
            boolean present = imageCache.containsKey(url);
            if (present) {
                CacheEntry cacheEntry = imageCache.get(url);
                if (cacheEntry != null && cacheEntry.isLoaded()) {
                    return;
                }
            }

            if (url.length() > 1 && url.charAt(0) == '?') {
                UrlQuery query = new UrlQuery();
                if (query.parse(url.substring(1))) {
                    if (query.getType() == 2) {
                        ensureMissingImage();
                        String key = url;
                        CacheEntry cacheEntry = imageCache.get(url);
                        if (cacheEntry == null) {
                            cacheEntry = new CacheEntry(url.substring(1));
                            imageCache.put(key, cacheEntry);

                        }
                        // Only one ImageLoadCallback is outstanding at a time. Synchronous
                        // requests from getImage start no fetch once the cache is full; async ones
                        // from drawImage still do.
                        if (!imageLoading && (async | !imageCache.isFull())) {
                            imageLoading = true;
                            DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
                            dm.enqueueTask(new ImageLoadCallback(url));
                        }
                        return;
                    }
                }
            }

            if (url.equals("A")) {
                CacheEntry cacheEntry = loadBitmap(R.drawable.a);
                imageCache.put(url, cacheEntry);

            } else if (url.equals("E")) {
                CacheEntry cacheEntry = loadBitmap(R.drawable.e);
                imageCache.put(url, cacheEntry);

            } else if (url.equals("I")) {
                CacheEntry cacheEntry = loadBitmap(R.drawable.i);
                imageCache.put(url, cacheEntry);

            } else if (url.equals("AUK")) {
                CacheEntry cacheEntry = loadBitmap(R.drawable.auk);
                imageCache.put(url, cacheEntry);

            } else if (url.equals("AUS")) {
                CacheEntry cacheEntry = loadBitmap(R.drawable.aus);
                imageCache.put(url, cacheEntry);

            } else if (url.equals("Play")) {
                CacheEntry cacheEntry = loadBitmap(R.drawable.dict_icons_66);
                imageCache.put(url, cacheEntry);
            }
        }

        /**
         * Budget of two screens of 4-byte pixels, in the same units as the rowBytes × height sizes
         * passed to update. Example: 1080 × 1920 gives 1920 × 1080 × 4 × 2 = 16,588,800.
         */
        void setupImageCache() {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            int cacheSize = metrics.heightPixels * metrics.widthPixels * 4 * 2;
            imageCache = new MemoryCache(cacheSize);
        }

        /**
         * Stores the view's top offset on the current history entry; it does nothing on an empty
         * history.
         */
        void saveHistoryPosition() {
            if (history.size() > 0 && view != null) {
                history.setPosition(view.getDocView().getTopOffset());
            }
        }

        /**
         * Null while atLatest is set, which lasts from loadUrl until onContent pushes the loaded
         * URL. It also stays null after a not-found result, because onNotFound pushes nothing.
         */
        public String getHistoryUrl() {
            String url = null;

            if (!atLatest) {
                url = history.currentUrl();
            }

            return url;
        }

        /**
         * With atLatest set, any entry counts, since the newest one was never shown as current.
         * Otherwise there must be an entry before the current one.
         */
        public boolean hasHistory() {
            if (atLatest) {
                return history.size() > 0;
            }

            return history.canGoBack();
        }

        /**
         * From a shown entry, it saves the offset and steps back. If the earlier entry is the same
         * article with only a different fragment, it just scrolls to that entry's offset. With
         * atLatest set, the current entry itself is reloaded, since the newer result was never
         * pushed.
         */
        public void goBack() {
            if (!atLatest) {
                saveHistoryPosition();
                if (!history.canGoBack())
                    return;
                String url = history.currentUrl();
                history.goBack();
                if (sameTarget(url, history.currentUrl())){
                    view.scrollToPosition(history.currentPosition());
                    return;
                }
            } else if (history.size() == 0) {
                return;
            }

            // Clearing atLatest makes onContent see the URL as the current history entry, so it is
            // shown without being pushed again.
            atLatest = false;
            startLookup(history.currentUrl(), false, false);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Fetches an audio stream and plays it, passing the tapped ArticleLink to the player.
         */
        class AudioLookupCallback extends ErrorAwareEngine {

            private ArticleLink link;

            AudioLookupCallback(String url, ArticleLink link) {
                super(url);
                this.link = link;
            }

            @Override
            public void onStream(String url, int length, InputStream ins) {
                // When the player rejects the stream, a dialog reports an unsupported file format.
                if (AudioPlayer.play(getTaskContext(), length, ins, link)) {
                    return;
                }
                String msg = getTaskContext().getString(R.string.msg_unsupported_file_format);
                MessageDialog.show(view.getContext(), msg, null);
            }

            @Override
            protected Context getTaskContext() {
                return getContext();
            }
        }

        /**
         * Loads one article for startLookup. onHeadword and onPosition record the word and list
         * position, and onContent, onNotFound or handleError then put a document into the view.
         */
        class ArticleLoadCallback extends
                ErrorAwareEngine {
            String word;

            boolean registeredEvent = false;
            int index = -1;

            public ArticleLoadCallback(String url, boolean registeredEvent){
                super(url);
                this.registeredEvent = registeredEvent;
            }

            @Override
            public void onHeadword(String name) {

                this.word = name;
            }

            @Override
            public void onPosition(int idx) {
                this.index = idx;
            }

            /**
             * Empty root node with fixed margins and colour, used as the container for error
             * messages.
             */
            ContentNode createErrorDocument() {
                NodeProperties rootProps = new NodeProperties();
                rootProps.marginTop = 12;
                rootProps.marginLeft = 12;
                rootProps.marginRight = 12;
                rootProps.marginBottom = 12;
                rootProps.color = 0x808080;
                rootProps.mask = 16896;
                ContentNode rootNode = ContentNode.create(0);
                rootNode.setProperties(rootProps);
                return rootNode;
            }

            @Override
            public void onNotFound(String url) {
                if (view == null) {
                    return;
                }
                // we didn't actually get any entry here
                // probably there was no entry in the index
                ContentNode rootNode = createErrorDocument();

                String fmt;
                if (word == null) {
                    // no word list, the document was not found
                    fmt = view.getResources().getString(
                            R.string.document_not_found);
                } else {
                    // no element in the word list, so the word was not found
                    fmt = view.getResources().getString(
                            R.string.word_not_found);
                }

                ContentNode pNode = rootNode.addChild(ContentNode.TEXT);
                // Only the first "%s" is replaced. Example: "No entry for %s." gives "No entry for
                // ", the word, and "."; a format without "%s" is shown unchanged.
                int pos = fmt.indexOf("%s");
                if (pos >= 0) {
                    pNode.setText(fmt.substring(0, pos));

                    // the missing word is shown in bold
                    ContentNode bnode = rootNode.addChild(3);
                    NodeProperties props = new NodeProperties();
                    props.color = 0L;
                    props.fontStyle = 2;
                    props.mask = 576;
                    bnode.setProperties(props);
                    ContentNode tnode2 = bnode
                            .addChild(ContentNode.TEXT);
                    tnode2.setText(word);

                    tnode2 = rootNode.addChild(ContentNode.TEXT);
                    tnode2.setText(fmt.substring(pos + 2));

                } else {
                    pNode.setText(fmt);
                }
                // Nothing is pushed to history, so atLatest keeps the value loadUrl gave it.
                showDocument(rootNode, registeredEvent);
            }

            @Override
            public void onContent(String bestMatch, ContentNode bodyNode,
                                 String encodedUrl) {

                // we extract the dictionary selected
                if (bestMatch != null && bestMatch.length() > 0) {
                    DictionaryManager dm = DictionaryManager
                            .getInstance(getContext());
                    String dict = null;
                    // With a single dictionary, dictionaryTitle becomes null and labels get no
                    // dictionary suffix. With several, it is the name of the dictionary whose key
                    // is current.
                    if (dm.getDictionaries().length > 1) {//more than a dictionary available
                        Dictionary[] dict1 = dm.getDictionaries();
                        for (Dictionary d : dict1) {
                            if (d.getKey().equals(dm.getCurrentDictionaryKey())) {
                                dict = d.getName();
                            }
                        }
                    }
                    dictionaryTitle = dict;
                    title = bestMatch;
                }

                // A URL equal to the current history entry comes from goBack or restored state,
                // both of which clear atLatest first. It is shown without a new entry and scrolled
                // to its saved offset when that offset is above zero. Anything else is a new
                // article: atLatest is cleared, onTitle is sent and the URL is pushed.
                if (encodedUrl.equals(getHistoryUrl())) {
                    showDocument(bodyNode, registeredEvent);
                    int historyPos = history.currentPosition();
                    if (historyPos > 0) {
                        view.scrollToPosition(historyPos);
                    }
                } else {
                    atLatest = false;

                    if (articleListener != null) {
                        articleListener.onTitle(bestMatch);
                    }

                    history.push(encodedUrl);
                    showDocument(bodyNode, registeredEvent);

                    // we need to check if the user wants to look for an inner
                    // article
                    String fragment = UrlParser.parse(encodedUrl)
                            .getFragment();
                    // The fragment is tried raw and then decoded. An offset of 0 is the top and
                    // needs no scroll.
                    if (fragment != null) {
                        int offset = view.getDocView().findAnchor(fragment);
                        if (offset < 0) {
                            try {
                                offset = view.getDocView().findAnchor(UrlQuery.decode(fragment));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (offset > 0) {
                            System.out.println("Moving to fragment offset: "
                                    + offset);
                            view.scrollToPosition(offset);
                        }
                    }
                }

            }

            @Override
            protected Context getTaskContext() {
                return getContext();
            }

            /**
             * A ConnectionException shows an error document holding a link node that has the
             * current history URL as attribute 1, so tapping it runs that lookup again. Other
             * errors show a null document. The base handler runs in both cases.
             */
            @Override
            public void handleError(Throwable exception) {
                if (view != null
                        && ConnectionException.class
                        .isInstance(exception)) {
                    // show an error document linking to the url that failed
                    ContentNode rootNode = createErrorDocument();

                    rootNode.addChild(ContentNode.TEXT);

                    ContentNode aNode = rootNode.addChild(12)
                            .addChild(ContentNode.LINK);
                    NodeProperties props = new NodeProperties();
                    props.decoration = 1;
                    props.color = 0xff0000ff;
                    props.mask = 8704;
                    aNode.setProperties(props);

                    aNode.setAttribute(1, getHistoryUrl());
                    aNode.addChild(ContentNode.TEXT);

                    showDocument(rootNode, registeredEvent);
                } else {
                    showDocument(null, false);
                }

                super.handleError(exception);
            }

            public int getIndex() {
                return index;
            }
        }
    };

    /**
     * Returns an empty string once onDestroyView has dropped the core.
     */
    public String getArticleTitle() {
        return core != null ? core.getTitle() : "";
    }

    /**
     * Each time the fragment is shown, its article is added to recent history, or marked pending
     * until a title arrives.
     */
    @Override
    public void onShown() {
        super.onShown();
        addToRecentHistory();
    }

    /**
     * Resolves a tapped word in the background and hands the outcome to MainActivity instead of
     * showing it in this fragment. Its task context is the activity, which is null once the
     * fragment is detached.
     */
    private class WordLookupCallback extends
            ErrorAwareEngine {

        String resolvedWord;

        int resultIndex;

        boolean multiple = false;

        private String dictName;


        private WordLookupCallback(String term, String dictName) {
            super(term);
            this.dictName = dictName;
        }

        @Override
        public void onHeadword(String name) {
            resolvedWord = name;
        }

        @Override
        public void onPosition(int idx) {
            this.resultIndex = idx;
        }

        /**
         * multiple becomes true when one count is exactly 1 and the other is 0. onContent then
         * opens the article by its list position in dictName.
         */
        @Override
        public void onVariantsFound(long currentIdxCount, long wordListCount) {
            multiple = (currentIdxCount == 1 && wordListCount == 0) || (currentIdxCount == 0 && wordListCount == 1);
        }

        @Override
        protected Context getTaskContext() {
            return getActivity();
        }

        /**
         * Ends the progress indicator and lets MainActivity show the query URL as a single
         * article.
         */
        @Override
        public void onNotFound(String url) {
            if (progressListener != null) {
                progressListener.onLoadFinished();
            }
            if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                ((MainActivity) ArticleFragment.this.getActivity())
                        .showSingleArticle(url);
            }
        }

        @Override
        public void onContent(String bestMatch, ContentNode bodyNode,
                             String encodedUrl) {
            super.onContent(bestMatch, bodyNode, encodedUrl);

            if (progressListener != null) {
                progressListener.onLoadFinished();
            }
            if (ArticleFragment.this.getActivity() instanceof MainActivity) {

                if (multiple){
                    ((MainActivity) ArticleFragment.this.getActivity())
                            .showArticleAtIndex(resultIndex, dictName);
                } else {
                    ((MainActivity) ArticleFragment.this.getActivity())
                            .showSingleArticle(encodedUrl);
                }
            }
        }

        /**
         * Only ends the progress indicator; the base error handling is not called.
         */
        @Override
        public void handleError(Throwable exception) {
            if (progressListener != null) {
                progressListener.onLoadFinished();
            }
        }
    };

    private void openDetachedUrl(String url) {
    }

    /**
     * Rewrites a variants URL into one that opens a single list position by replacing everything
     * from "variants" with "open&idx=N". Example: "en?variants=cat" with pending index 5 becomes
     * "en?open&idx=5". Returns null when there is no pending index or no "variants".
     */
    private String buildVariantUrl(String url){
        int index = core.getPendingIndex();
        String newUrl = null;
        int pos = url.indexOf("variants");

        if (index != -1 && pos != -1){
            String segment = "&idx=" + index + "";
            newUrl = url.substring(0, pos) + "open" + segment;
        }

        return newUrl;
    }

    /**
     * Setting a click listener makes the view clickable. The touch listener hides the soft
     * keyboard of whatever view has focus and returns false, so the view still handles the touch.
     */
    private void setupTouchListeners() {
        if (articleView != null) {
            articleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            articleView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocusedView = ArticleFragment.this.getActivity()
                            .getCurrentFocus();
                    if (currentFocusedView != null) {
                        imm.hideSoftInputFromWindow(
                                currentFocusedView.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Adds the article to the recent word list under its title, with the dictionary name appended
     * when known, and saves the list. Without both a URL and a title it only sets lookupPending,
     * so that onTitle can retry.
     */
    public void addToRecentHistory() {
        if (!TextUtils.isEmpty(articleUrl)
                && !TextUtils.isEmpty(getArticleTitle())) {
            WordListProvider history = WordListProvider.load(articleView.getContext());
            if (core != null && core.dictionaryTitle != null) {
                history.add(articleUrl,
                        getArticleTitle() + " (" + core.dictionaryTitle + ")");
            } else {
                history.add(articleUrl, getArticleTitle());
            }
            history.save(articleView.getContext());

            lookupPending = false;
        } else {
            lookupPending = true;
        }
    }

    /**
     * Colours the whole title by wrapping it in a span.
     */
    protected void tintMenuItem(MenuItem miShare, int color) {
        SpannableString s = new SpannableString(miShare.getTitle());
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        miShare.setTitle(s);
    }

    /**
     * Follows the stored sound URL through the core's link routing, using the view's selected
     * language; it does nothing while no sound URL is known.
     */
    public void openLinkTarget(ArticleLink link) {
        if (soundUrl != null) {
            core.openLinkWithHandler(soundUrl, articleView.getSelectedLanguage(), link);
        }
        getActivity();
    }

    public void setActionModeStarter(ActionModeStarter actionModeStarter) {
        this.actionModeStarter = actionModeStarter;
    }

    public void setArticleListener(
            FragmentArticleCore.ArticleListener articleListener) {
        this.articleListener = articleListener;
    }

    public void setFontSizeListener(FontSizeListener listener) {
        fontSizeListener = listener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setSoundUrlListener(SoundUrlListener soundUrlListener) {
        this.soundUrlListener = soundUrlListener;
    }

    /**
     * Shared by the context menu and the action mode. Open follows a selected link if there is
     * one; otherwise it looks up the selected text with the selected language as dest. The copy
     * actions write to the clipboard, and unknown ids return false.
     */
    public boolean onContextAction(int id) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (id == R.id.open) {
            if (actionMode != null)
                actionMode.finish();
            if (articleView.getSelectedLink() != null) {
                core.openLinkWithHandler(articleView.getSelectedLink(), articleView.getSelectedLanguage(), null);
            } else {
                core.openLink(articleView.getSelectedText(), articleView.getSelectedLanguage());
            }
            return true;
        } else if (id == R.id.copy_all) {
            clipboard.setText(articleView.getText());
            return true;
        } else if (id == R.id.copy) {
            clipboard.setText(articleView.getSelectedText());
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onContextAction(item.getItemId());
    }

    /**
     * Saved state is read first. Only when it has no URL are the arguments from newInstance or
     * loadArticle used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        speechIntent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (savedInstanceState != null
                && savedInstanceState.containsKey("article-url")) {
            articleUrl = savedInstanceState.getString("article-url");
            if (savedInstanceState.containsKey("sound-url")){
                soundUrl = savedInstanceState.getString("sound-url");
            }
        } else if (getArguments() != null
                && getArguments().containsKey("article-url")) {
            articleUrl = getArguments().getString("article-url");
        }
    }

    /**
     * With selected text, the header shows that text and Open and Copy are added; otherwise the
     * header is the article title when one is known. Copy all is offered whenever the document has
     * a height.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        ArticleView docView = (ArticleView) v;
        String selection = docView.getSelectedText();
        if (selection != null) {
            menu.setHeaderTitle(selection);
            menu.add(0, R.id.open, 0, R.string.menu_open_article);
            menu.add(0, R.id.copy, 0, R.string.menu_copy);
        } else if (core.getTitle() != null) {
            menu.setHeaderTitle(core.getTitle());
        }

        if (docView.getDocumentHeightInPixels() > 0) {
            menu.add(0, R.id.copy_all, 0, R.string.menu_copy_all);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_article, menu);
    }

    /**
     * The ad layout is chosen only when ads are enabled and a download URL exists. The core is
     * built on the new view with the saved state, so its history is restored here. The article URL
     * or the pending content is opened last, after the listeners and text size are in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = null;
        if(AppAcceptance.areAdsEnabled(getActivity()) &&
                DictionaryManager.getInstance(getActivity()).getDownloadUrl() != null){
            result = inflater.inflate(R.layout.article,
                    container, false);
        } else {
            result = inflater.inflate(R.layout.article_no_ad,
                    container, false);
        }

        articleView = (ArticleView) result
                .findViewById(R.id.article);
        articleView.setProgressListener(progressListener);

        core = new FragmentArticleCore(articleView, this, savedInstanceState);
        // onTitle is ignored once the fragment is detached. Otherwise it retries a pending
        // recent-history entry before forwarding the title.
        core.setArticleListener(new ArticleCore.ArticleListener() {
            @Override
            public void onTitle(String title) {
                if (!isAdded()) {
                    return;
                }
                if (lookupPending) {
                    addToRecentHistory();
                }

                if (articleListener != null) {
                    articleListener.onTitle(title);
                }
            }

            @Override
            public void onLocked() {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showGoPremium("Article_Popup");
            }
        });
        articleView.setZoomEnabled(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String textSize = pref.getString("TextSize", "normal");
        articleView.setTextSize(textSize);

        setupTouchListeners();

        setupLongClick();

        // Sends the restored sound URL to the listener again for the new view.
        setSoundUrl(soundUrl);

        if (articleUrl != null) {
            core.openUrl(articleUrl);
        } else if (pendingContent != null) {
            core.setTitle(pendingQuery);
            core.showDocument(pendingContent, false);
        }

        return result;
    }

    /**
     * Releases the view tree and drops the view and the core; methods such as hasArticle and
     * getArticleTitle check core for null after this.
     */
    @Override
    public void onDestroyView() {
        releaseViews(articleView);
        articleView = null;
        core = null;

        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroyView();

    }

    /**
     * Search is handled in its own if, so the chain below still runs; each item ends with the base
     * class result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuSearch) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.openSearch(true);
        }

        if (item.getItemId() == R.id.menuShare) {
            shareArticle();
        } else if (item.getItemId() == R.id.menuFavorites) {
            addFavorite();
        } else if (item.getItemId() == R.id.menuFontSize) {
            if (fontSizeListener != null) {
                fontSizeListener.onFontSizeClicked();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private MenuRefresher menuRefresher;

    /**
     * A long press opens the selection action mode, or refreshes it if it is already open. The
     * callback finishes the mode before running a menu action, and enables Open only when there is
     * a selection and sync is disabled.
     */
    void setupLongClick() {
        articleView
                .setOnLongClickListener(new View.OnLongClickListener() {
                    ActionMode.Callback callback = new ActionMode.Callback() {
                        @Override
                        public boolean onActionItemClicked(ActionMode mode,
                                                           MenuItem item) {
                            if (actionMode != null)
                                actionMode.finish();

                            return onContextAction(item.getItemId());
                        }

                        @Override
                        public boolean onCreateActionMode(ActionMode mode,
                                                          Menu menu) {
                            mode.getMenuInflater().inflate(
                                    R.menu.article_context, menu);
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            actionMode = null;

                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode,
                                                           Menu menu) {
                            if (articleView != null) {
                                String selectedText = articleView
                                        .getSelectedText();
                                MenuItem miOpen = menu.findItem(R.id.open);
                                miOpen.setEnabled(selectedText != null);
                                DictionaryManager dm = DictionaryManager.getInstance(articleView.getContext());
                                if (dm.isSyncEnabled()){
                                    miOpen.setEnabled(false);
                                }
                                MenuItem miCopy = menu.findItem(R.id.copy);
                                miCopy.setEnabled(selectedText != null);
                            }
                            return true;
                        }
                    };

                    @Override
                    public boolean onLongClick(View v) {
                        // An open mode is invalidated so onPrepareActionMode reads the selection
                        // again, instead of a second mode being started.
                        if (actionMode != null) {
                            actionMode.invalidate();
                            return true;
                        }
                        actionMode = actionModeStarter
                                .start(callback);
                        return true;
                    }

                });

        // On ACTION_DOWN while the mode is open, invalidation is posted so it runs after the view
        // has handled the touch and updated its selection. Returning false leaves the touch to the
        // view.
        articleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (actionMode != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.invalidate();
                                }
                            }
                        });
                    }
                }
                return false;
            }
        });
    }

    /**
     * Share is removed when the circle_share preference is set, which is the default. Without an
     * article, both favorites and share are removed; otherwise the star shows isFavorite. The
     * font-size icon follows ArticlePagerFragment.popupVisible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem fav;
        MenuItem fontSize;
        fav = menu.findItem(R.id.menuFavorites);
        fontSize = menu.findItem(R.id.menuFontSize);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showCircleShare = preferences.getBoolean("circle_share", true);
        if(showCircleShare){
            menu.removeItem(R.id.menuShare);
        }

        if (hasArticle()) {
            if (isFavorite()) {
                fav.setIcon(ThemeDrawables.getArticleStarActive(getActivity()));
            } else {
                fav.setIcon(ThemeDrawables.getArticleStarInactive(getActivity()));
            }
        } else {
            menu.removeItem(R.id.menuFavorites);
            menu.removeItem(R.id.menuShare);
        }
        if (ArticlePagerFragment.popupVisible) {
            fontSize.setIcon(ThemeDrawables.getArticleTextActive(getActivity()));
        } else {
            fontSize.setIcon(ThemeDrawables.getArticleTextInactive(getActivity()));
        }
    }

    /**
     * Stores the seek bar value as the text size string with a synchronous commit and applies it;
     * textSizeListener also reacts to the same change. Inside a ScrollView the height is reset and
     * the current history URL is reloaded with registeredEvent set, so loadUrl's gate lets it
     * through.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        String progressText = Integer.valueOf(progress).toString();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putString("TextSize", progressText);
        edit.commit();
        articleView.setTextSize(progressText);
        articleView.invalidate();
        if (articleView.getParent().getParent() instanceof ScrollView) {
            articleView.setMinimumHeight(articleView.getDocumentHeightInPixels());
            articleView.relayout();
            if (core.getHistoryUrl() != null){
                core.loadUrl(core.getHistoryUrl(), true);
            }
        }

    }

    /**
     * The core's history, the article URL and the sound URL are saved here; onCreate and the core
     * constructor read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (core != null) {
            core.saveState(outState);
        }
        outState.putString("article-url", articleUrl);
        outState.putString("sound-url", soundUrl);

        super.onSaveInstanceState(outState);
    }

    /**
     * Listeners are registered here and removed in onStop, so changes made while stopped are not
     * seen; the text size is read again here to catch them.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(textSizeListener);

        String textSize = preferences.getString("TextSize", "normal");
        articleView.setTextSize(textSize);

        MSDictApp.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(menuRefreshListener);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStop() {
        super.onStop();

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(textSizeListener);

        MSDictApp.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(menuRefreshListener);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies text size changes made anywhere while the fragment is started, falling back to
     * "normal".
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener textSizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("TextSize".equals(key)) {
                String textSize = sharedPreferences.getString("TextSize", "normal");
                articleView.setTextSize(textSize);
            }
        }
    };

    /**
     * Coalesces bursts of preference changes: while a posted MenuRefresher has not run yet,
     * further changes post nothing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener menuRefreshListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            if (getView() != null) {
                if (menuRefresher == null) {
                    menuRefresher = new MenuRefresher();
                    getView().post(menuRefresher);
                }
            }
        }
    };

    private class MenuRefresher implements Runnable {

        @Override
        public void run() {
            // Cleared first so that a change arriving after this run posts a new refresh.
            menuRefresher = null;
            if (getActivity() == null) {
                return;
            }
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * False without a core; otherwise hasHistory decides.
     */
    public boolean hasArticleContent() {
        if (core == null){
            return false;
        }

        return core.hasHistory();
    }

    public boolean hasArticle() {
        return core != null && !TextUtils.isEmpty(core.getTitle());
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    /**
     * The listener is told even when the URL is null.
     */
    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
        if (soundUrlListener != null) {
            soundUrlListener.onSoundUrl(soundUrl);
        }
    }

    public String getArticleUrl(){
        return articleUrl;
    }

    /**
     * Steps back with the core's goBack, which either looks up the earlier entry again or scrolls
     * within the same article.
     */
    public void reloadArticle(){
        if (core != null){
            core.goBack();
        }
    }

    /**
     * An article opened through a variants URL may be bookmarked in either form, so both the
     * rewritten open-by-index URL and the original are searched.
     */
    public boolean isFavorite(){
        boolean result = false;

        if ((core != null) && (articleUrl != null)) {
            EntryNode bookmarks = BookmarkStore.getBookmarks(getActivity());
            String newUrl = buildVariantUrl(articleUrl);
            String url1 = null, url2 = null;
            if (newUrl == null){
                url1 = articleUrl;
            } else {
                // also look up the original url
                url1 = newUrl;
                url2 = articleUrl;
            }
            EntryNode e1 = bookmarks.find(url1);
            EntryNode e2 = (url2 != null ? bookmarks.find(url2) : null);
            if ((e1 != null) || (e2 != null)){
                result = true;
            }
        }
        return result;
    }

    public boolean addFavorite(){
        return addToFavorites(articleUrl);
    }

    /**
     * Toggles the bookmark. An existing entry for url is removed and false is returned. Otherwise
     * an entry is added under the title, with the dictionary name in parentheses when known, and
     * true is returned. Without a title nothing is stored and the result is false.
     */
    protected boolean addToFavorites(String url) {

        boolean result = false;
        EntryNode bookmarks = BookmarkStore.getBookmarks(getActivity());
        EntryNode n = bookmarks.find(url);
        if (n != null) {
            n.detach();
            BookmarkStore.persistBookmarks(getActivity());
        } else {
            if (core.title != null) {
                if (core.dictionaryTitle != null) {
                    bookmarks.addEntry(
                            core.getTitle() + " (" + core.dictionaryTitle
                                    + ")", url);
                } else {
                    bookmarks.addEntry(core.getTitle(), url);
                }
                BookmarkStore.persistBookmarks(getActivity());
                result = true;
            }
        }
        return result;
    }

    /**
     * Before onCreateView, the URL is kept in articleUrl and in the arguments, and onCreateView
     * opens it; after that it is loaded at once.
     */
    public void loadArticle(String articleUrl) {
        this.articleUrl = articleUrl;
        if (core == null) {
            if (getArguments() == null) {
                setArguments(new Bundle());
            }
            getArguments().putString("article-url", articleUrl);
        } else {
            core.openUrl(articleUrl);
        }
    }

    /**
     * Shares plain text made of the title, the app-name phrases and store URL, a blank line and
     * the whole article text, through a chooser.
     */
    void shareArticle() {
        if (articleView != null) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String title = getArticleTitle();
            if (title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }

            String url = AppConfig.getStoreUrl(getActivity());

            intent.putExtra(Intent.EXTRA_TEXT, title +
                    getString(R.string.share_definition_from) +
                    getString(R.string.app_full_name) +
                    getString(R.string.share_download_from) +
                    url + " \n\n" + articleView.getText());
            startActivity(Intent.createChooser(intent, getString(R.string.share_word)));
        }
    }
}
