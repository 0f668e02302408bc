/*
 * Shows dictionary tables of contents as a list, either the top level of every loaded dictionary
 * or the children of one record named by a URL. The first creation starts a chain of TocLoader
 * tasks. Each task fetches one dictionary's table of contents into the static entries list and
 * then queues the next. When the chain reaches the last dictionary it sets allLoaded, re-selects
 * the saved dictionary index and selects a default item. Adapters read the shared entries list;
 * refreshAdapter redraws them after each load and applies any selection requested before data was
 * ready. A click turns a row into a locator URL and hands it to the host activity, or shows the
 * commercial popup.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.index.RecordNavigator;
import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.engine.index.query.UrlParser;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;
import com.fenlerel.msdict.viewer.html.HtmlSpans;
import com.fenlerel.CommercialPopupManager;

import java.util.ArrayList;

public class TocFragment extends BaseListFragment {

    /**
     * Records that requestIndex already re-selected dictIndex; it is saved in instance state so a
     * recreated fragment does not repeat the selection.
     */
    private boolean indexRestored;
    /**
     * Dictionary index taken from the activity on first creation and re-selected through
     * requestIndex once the whole chain has loaded.
     */
    private int dictIndex;
    private BaseListAdapter adapter;
    private ListView listView;
    /**
     * Static and shared by all instances. It is filled once by the TocLoader chain and reused
     * until allLoaded is reset. A fragment created before the chain completes starts a new list
     * and chain; the older chain then stops.
     */
    static ArrayList<TocEntry> entries;
    /**
     * Set when the chain passes the last dictionary or when there are no dictionaries; while it is
     * false, each onCreate discards entries and restarts the chain.
     */
    static boolean allLoaded;
    /**
     * Name passed to selectItemByName before an adapter existed; refreshAdapter applies it and
     * clears it.
     */
    private String pendingSelection = null;

    /**
     * A null url gives the root listing of every dictionary; the bundle is attached first and
     * filled afterwards, which works because it is the same object.
     */
    public static TocFragment newInstance(String url) {
        TocFragment tocFragment = new TocFragment();
        Bundle bundle = new Bundle();
        tocFragment.setArguments(bundle);
        if (url != null) {
            bundle.putString("url", url);
        }
        return tocFragment;
    }

    /**
     * Depth-first search that returns the children of the first record with a matching key. Only
     * records that have children are tested, so a leaf with that key is never returned; null means
     * no match.
     */
    static RecordNavigator findSubtree(RecordNavigator recordNavigator, String key) {
        for (int i = 0; i < recordNavigator.size(); i++) {
            if (recordNavigator.hasChildren(i)) {
                RecordNavigator subRecords = recordNavigator.subRecords(i);
                if (key.equals(recordNavigator.getKey(i))) {
                    return subRecords;
                }
                RecordNavigator found = TocFragment.findSubtree(subRecords, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs at most once per fragment, even across recreation, thanks to the saved indexRestored
     * flag.
     */
    private void requestIndex() {
        if (!indexRestored) {
            indexRestored = true;
            DictionaryManager.getInstance(getActivity()).selectDictionary(dictIndex);
        }
    }

    /**
     * Lists the children of one record; the URL supplies the dictionary name and, through its
     * query text, the key of the record to open.
     */
    private class DictTocAdapter extends BaseListAdapter {
        String dictName;
        String indexPath;
        RecordNavigator toc;

        DictTocAdapter(String url) {
            UrlParser parser = UrlParser.parse(url);
            dictName = parser.getDictionaryName();
            indexPath = ArticleQuery.parse(parser.getQuery()).getText();
        }

        /**
         * Resolves toc lazily and keeps retrying on later refreshes while it is null. If that
         * dictionary has not loaded yet, the count stays 0 until a later TocLoader completion
         * calls refreshAdapter.
         */
        public void loadEntries() {
            if (toc == null) {
                int i = 0;
                while (i < TocFragment.entries.size()) {
                    TocEntry entry = TocFragment.entries.get(i);
                    // Dictionary names are compared case-insensitively, and only the first
                    // matching entry is searched.
                    if (entry.name.equalsIgnoreCase(dictName)) {
                        toc = TocFragment.findSubtree(entry.tree, indexPath);
                        break;
                    }
                    i++;
                }
            }
            super.notifyDataSetChanged();
        }

        public int getCount() {
            if (toc == null) {
                return 0;
            }
            return toc.size();
        }

        public boolean isEmpty() {
            return toc == null || toc.size() == 0;
        }

        /**
         * Items are locator URL strings, which selectItemByName compares against and
         * onTocItemClick delivers.
         */
        public Object getItem(int i) {
            return TocFragment.this.buildItemUrl(dictName, toc, i);
        }

        @TargetApi(11)
        public View getView(int i, View view, ViewGroup viewGroup) {
            final View super_view = super.getView(i, view, viewGroup);
            final ImageView icon = super_view.findViewById(R.id.icon);
            ((TextView) super_view.findViewById(R.id.text)).setText(HtmlSpans.toSpannable(toc.getText(i), MSDictApp.getTypeface(getActivity())));
            if (toc.hasChildren(i)) {
                ImageView arrowIcon = super_view.findViewById(R.id.menu_icon);
                // Rows with children get a visible arrow, white on dark backgrounds or the dark
                // theme and black otherwise.
                if (hasDarkBackground() || ThemeActivity.isDarkTheme(getActivity())) {
                    arrowIcon.setImageResource(R.drawable.arrow_full_right);
                } else {
                    arrowIcon.setImageResource(R.drawable.arrow_full_right_black);
                }
                arrowIcon.setVisibility(View.VISIBLE);
            }
            // The leading icon is blanked so rows align without showing an image.
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.color.transparent));
            return super_view;
        }
    }

    // Lists all loaded dictionaries; with more than one, each gets a header row.
    private class RootTocAdapter extends BaseListAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            // Header rows are disabled, so the list must be told that not every item is enabled.
            return false;
        }

        boolean hasRootHeader() {
            return TocFragment.entries.size() > 1;
        }

        public int getCount() {
            int count = 0;
            for (int entryIndex = 0; entryIndex < TocFragment.entries.size(); entryIndex++) {
                if (hasRootHeader()) {
                    count++;
                }
                count += TocFragment.entries.get(entryIndex).tree.size();
            }
            return count;
        }

        public boolean isEmpty() {
            // Also tolerates a null list, unlike getCount and getItem, which dereference it.
            return TocFragment.entries == null || TocFragment.entries.size() == 0;
        }

        /**
         * Walks the same layout as getCount: for i = 5 with 3 and 2 records, position becomes 4,
         * then 1 after A, then 0 after B's header, giving record 0 of B. Headers and out-of-range
         * positions return null.
         */
        public Object getItem(int i) {
            int position = i;
            for (int entryIndex = 0; entryIndex < TocFragment.entries.size(); entryIndex++) {
                if (hasRootHeader()) {
                    if (position == 0) {
                        return null;
                    }
                    position--;
                }
                // The parameter i is reused to hold the current dictionary's record count.
                i = TocFragment.entries.get(entryIndex).tree.size();
                if (position < i) {
                    return TocFragment.this.buildItemUrl(TocFragment.entries.get(entryIndex).name, TocFragment.entries.get(entryIndex).tree, position);
                }
                position -= i;
            }
            return null;
        }

        /**
         * Only header rows (type 2) are disabled.
         */
        public boolean isEnabled(int i) {
            return getItemViewType(i) != 2;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Returns 2 for a header, 1 for a record with children, 0 for a leaf, and -1 past the end.
         */
        public int getItemViewType(int i) {
            int position = i;
            for (int entryIndex = 0; entryIndex < TocFragment.entries.size(); entryIndex++) {
                if (hasRootHeader()) {
                    if (position == 0) {
                        return 2;
                    }
                    position--;
                }

                int size = TocFragment.entries.get(entryIndex).tree.size();
                if (position < size) {
                    if (TocFragment.entries.get(entryIndex).tree.hasChildren(position)) {
                        return 1;
                    }
                    return 0;
                }
                position -= size;
            }
            return -1;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            String title = null;
            final View superView = super.getView(i, view, viewGroup);
            final ImageView icon = superView.findViewById(R.id.icon);
            final TextView textView = superView.findViewById(R.id.text);
            // Same walk as getItem, also styling the row: headers are bold with a shaded
            // background, and records with children get an arrow. A position past the end leaves
            // title null.
            int position = i;
            for (int entryIndex = 0; entryIndex < TocFragment.entries.size(); entryIndex++) {
                if (hasRootHeader()) {
                    if (position == 0) {
                        title = TocFragment.entries.get(entryIndex).title;
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        if (ThemeActivity.isDarkTheme(getActivity())) {
                            superView.setBackgroundColor(getResources().getColor(R.color.color_grey_17));
                        } else {
                            superView.setBackgroundColor(Color.argb(48, 0, 0, 0));
                        }
                        break;
                    }
                    position--;
                }

                int size = TocFragment.entries.get(entryIndex).tree.size();

                if (position < size) {
                    title = TocFragment.entries.get(entryIndex).tree.getText(position);
                    if (TocFragment.entries.get(entryIndex).tree.hasChildren(position)) {
                        ImageView arrow = superView.findViewById(R.id.menu_icon);
                        if (hasDarkBackground() || ThemeActivity.isDarkTheme(getActivity())) {
                            arrow.setImageResource(R.drawable.arrow_full_right);
                        } else {
                            arrow.setImageResource(R.drawable.arrow_full_right_black);
                        }
                        arrow.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                position -= size;
            }
            textView.setText(HtmlSpans.toSpannable(title, MSDictApp.getTypeface(getActivity())));
            icon.setImageResource(android.R.color.transparent);
            return superView;
        }
    }

    // Loads the contents of each dictionary in turn, chaining to the next one when done.
    private class TocLoader extends ErrorAwareEngine {
        /**
         * Set by handleError; a failed loader ends the chain with allLoaded still false, so the
         * next onCreate restarts from the first dictionary.
         */
        boolean failed = false;
        int index;
        /** The list this chain fills; once onCreate has started another, this chain stops. */
        final ArrayList<TocEntry> list = TocFragment.entries;

        TocLoader(Context context, int i) {
            // Requests the dictionary's table of contents as a list.
            super(DictionaryManager.getInstance(context).getDictionaries()[i].getUrl() + "?toc&list");
            index = i;
        }

        @Override
        public void onDone() {
            // Refreshes the visible adapter after every loader, including failed or outdated ones,
            // so partial results appear as they arrive.
            refreshAdapter();
            if (!failed && list == TocFragment.entries) {
                index++;
                DictionaryManager manager = DictionaryManager.getInstance(getActivity());
                // Past the last dictionary: mark everything loaded, re-select the saved dictionary
                // and pick the default row.
                if (index >= manager.getDictionaries().length) {
                    TocFragment.allLoaded = true;
                    requestIndex();
                    selectDefaultItem();
                    return;
                }
                manager.enqueueTask(new TocLoader(getTaskContext(), index));
            }
        }

        @Override
        protected Context getTaskContext() {
            return TocFragment.this.getActivity();
        }

        @Override
        public void onContent(String str, ContentNode contentNode, String extra) {
            DictionaryManager manager = DictionaryManager.getInstance(getActivity());
            // The entry is named and labelled from the manager's current dictionary at the moment
            // content arrives.
            list.add(new TocEntry(manager.getCurrentDictionaryKey(), manager.getDictionaryLabel(), contentNode));
        }

        @Override
        public void handleError(Throwable th) {
            failed = true;
            super.handleError(th);
        }
    }

    /**
     * One loaded dictionary: name matches DictTocAdapter's URL, title labels the root header row,
     * and tree navigates its records.
     */
    private static class TocEntry {
        String name;
        String title;
        RecordNavigator tree;

        TocEntry(String name, String label, ContentNode contentNode) {
            this.name = name;
            title = label;
            tree = new RecordNavigator(contentNode);
        }
    }

    /**
     * Matches by exact URL string from getItem with a linear scan; a null name or no match clears
     * the selection to -1.
     */
    public void selectItemByName(String name) {
        if (adapter == null) {
            pendingSelection = name;
        } else if (name == null) {
            adapter.setSelectedPosition(-1);
        } else {
            int i = 0;
            while (i < adapter.getCount()) {
                if (!name.equals(adapter.getItem(i))) {
                    i++;
                } else {
                    adapter.setSelectedPosition(i);
                    return;
                }
            }
            adapter.setSelectedPosition(-1);
        }
    }

    /**
     * Builds "dictionaryName?locator" with query type 1 and the record key as text. The view byte
     * is 0 for records with children and 1 for leaves.
     */
    String buildItemUrl(String dictionaryName, RecordNavigator recordNavigator, int i) {
        LocatorWriter locatorWriter = new LocatorWriter();
        locatorWriter.setQueryType((byte) 1);
        locatorWriter.setText(recordNavigator.getKey(i));
        if (recordNavigator.hasChildren(i)) {
            locatorWriter.setView((byte) 0);
        } else {
            locatorWriter.setView((byte) 1);
        }
        return dictionaryName + "?" + locatorWriter.toString();
    }

    void selectDefaultItem() {
        // Skipped when there is no view yet, when the host declines, or when the list is empty.
        if (getView() == null || !(((ListHost) getActivity()).shouldSelectDefault(this)) || adapter.getCount() == 0) {
            return;
        }
        // With a root header the first real record is at position 1, so the header itself is never
        // chosen.
        onTocItemClick(adapter instanceof RootTocAdapter && ((RootTocAdapter) adapter).hasRootHeader() ? 1 : 0);
    }

    @Override
    protected void onListReady() {
        selectDefaultItem();
    }

    @Override
    protected void configureToolbar() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setBackButtonVisible(true);
        ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(72.0f));
        ((MainActivity) getActivity()).setTitle(R.string.drawer_contents);
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On a fresh start the index comes from the activity; on restore, missing keys leave the
        // defaults of 0 and false.
        if (bundle == null) {
            dictIndex = ((MainActivity) getActivity()).getSelectedLanguageIndex();
            indexRestored = false;
        } else {
            if (bundle.containsKey("dictIndex")) {
                dictIndex = bundle.getInt("dictIndex");
            }
            if (bundle.containsKey("indexRestored")) {
                indexRestored = bundle.getBoolean("indexRestored");
            }
        }

        // Only one chain runs per load: an unfinished load is restarted with a new list, and the
        // previous chain sees its list replaced and stops.
        if (!allLoaded) {
            entries = new ArrayList<>();
            DictionaryManager manager = DictionaryManager.getInstance(getActivity());
            // No dictionaries means nothing to load, so the listing is complete and empty at once.
            if (manager.getDictionaries() == null || manager.getDictionaries().length == 0) {
                allLoaded = true;
            } else {
                manager.enqueueTask(new TocLoader(getActivity(), 0));
            }
        }
        String url = null;
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        if (url == null) {
            adapter = new RootTocAdapter();
        } else {
            adapter = new DictTocAdapter(url);
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.toc, viewGroup, false);
        listView = inflate.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                onTocItemClick(i);
            }
        });
        listView.setAdapter(adapter);
        // The empty placeholder is hidden so no empty message flashes while loaders are still
        // running.
        inflate.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).clearToolbarMenu();
        return inflate;
    }

    void onTocItemClick(int i) {
        // The row is highlighted before its item is inspected, so clicking a header highlights it
        // even though its null item does nothing.
        adapter.setSelectedPosition(i);
        Object item = adapter.getItem(i);
        if (String.class.isInstance(item)) {
            String url = (String) item;
            // The URL goes to the host when the app is the full version, when all dictionaries are
            // locked, or when the host is not MainActivity; otherwise the commercial popup
            // appears.
            if (AppStates.isFullVersion(getActivity()) || MainActivity.allDictionariesLocked(getActivity()) || !(getActivity() instanceof MainActivity)) {
                ((MSDictApp.FragmentCallback) getActivity()).onFragmentResult(this, url);
            } else {
                ((MainActivity) getActivity()).handlePopup(CommercialPopupManager.getDownloadState(getActivity(), true), null);
            }
        }
    }

    void refreshAdapter() {
        // Does nothing until the view exists, which is why onStart and onResume call it again once
        // the list is attached.
        if (getView() != null && listView != null) {
            if (listView.getAdapter() instanceof DictTocAdapter) {
                ((DictTocAdapter) listView.getAdapter()).loadEntries();
            }
            ((BaseListAdapter) listView.getAdapter()).notifyDataSetChanged();
            if (pendingSelection != null) {
                // A selection requested before the adapter existed is applied here, after the data
                // has been refreshed.
                selectItemByName(pendingSelection);
                pendingSelection = null;
            }
        }
    }

    public void onResume() {
        super.onResume();
        refreshAdapter();
        configureToolbar();
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Saves the dictionary index and the once-only flag that onCreate restores.
        bundle.putInt("dictIndex", dictIndex);
        bundle.putBoolean("indexRestored", indexRestored);
        super.onSaveInstanceState(bundle);
    }

    public void onStart() {
        super.onStart();
        // Refreshes on start as well as on resume, so loads that finished while the fragment was
        // stopped are shown.
        refreshAdapter();
    }
}
