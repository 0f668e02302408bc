/*
 * Backs a list of dictionary headwords that may have ad rows mixed in. The list can be narrowed by
 * a Filter in modes 1 to 3 or replaced by Suggestions in mode 4, and mode -1 means no filtering.
 * QueryResults reads words from the shared DictionaryManager; when another dictionary is current,
 * it queues a QueryLoader and reports empty data until the load finishes and refreshes the list.
 * Each row maps through the ad-row count and the filter or suggestion index to a word index, and
 * getItem turns that index into the dictionary key, a question mark and a view-1 locator string.
 * The activity must be set before data is read or rows are bound.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.fenlerel.monetization.NativeAdCache;
import com.fenlerel.msdict.index.KeyComparator;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.util.Ads;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;
import com.fenlerel.msdict.viewer.html.HtmlSpans;

public class SearchListAdapter extends BaseListAdapter implements Ads.AdsListener {
    /**
     * Shared by every instance; while false, isHeaderPosition and headerCountBefore report no ad
     * rows, so each row number is the word index itself.
     */
    public static boolean headersEnabled = false;
    /**
     * Null until setDictionaryKey gets a non-null key; getCount then reports 0 unless noMatches is
     * set.
     */
    QueryResults query = null;
    
    Suggestions suggestions;

    Filter filter;

    /**
     * When set, the whole list is the single no-matches row of type 5; filterBy and clearFilter
     * reset it, and onFilterFinished sets it when no entries remain.
     */
    public boolean noMatches = false;

    protected Activity activity;

    /**
     * Gives the filter and the rows their words for one dictionary key, switching the manager to
     * that dictionary first when another one is current.
     */
    class QueryResults implements Filter.ResultSource {
        
        /**
         * Background task that loads the dictionary for one key and refreshes the list when it is
         * done.
         */
        class QueryLoader extends ErrorAwareEngine {

            boolean failed = false;
            QueryLoader(String query) {
                super(query);
            }
            
            @Override
            public void onDone() {
                // Cleared first so that a later switchDictionary call queues a new loader instead
                // of waiting on this finished one.
                loader = null;
                // A count still unknown from the loading period is read now that the dictionary is
                // loaded.
                if (resultCount < 0)
                    resultCount = DictionaryManager.getInstance(getTaskContext()).getWordCount();
                
                // A failed load leaves the list and filter untouched; the flag is then reset so a
                // later run of this task starts clean.
                if (!failed)
                    onRefresh();
                
                failed = false;
                
                super.onDone();
            }
            
            @Override
            public void handleError(Throwable e) {
                // Set before super.handleError so that onDone, if it runs afterwards, sees the
                // failure.
                failed = true;
                if (getFilter() != null)
                    getFilter().onSourceError();
                super.handleError(e);
            }

            @Override
            protected Context getTaskContext() {
                return getActivity();
            }

            /**
             * The task URL is the key the loader was built with; switchDictionary compares it to
             * tell whether the running loader belongs to this key.
             */
            String getQueryText() {
                return getTaskUrl();
            }
            
            @Override
            public void onDictionaryChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onRefresh() {
                // A filter takes precedence: suggestions are only updated when no filter exists.
                notifyDataSetChanged();
                Filter filter = getFilter();
                if (filter != null)
                    filter.update();
                else
                if (suggestions != null)
                    suggestions.update();
            }
        }
        /**
         * -1 means not yet known; getResultCount fills it in once the dictionary is current, and
         * onDone does so after a load.
         */
        int resultCount = -1;
        String query;
        boolean pendingReload = false;
        QueryLoader loader;
        
        public QueryResults(String query) {
            this.query = query;
        }
        
        /**
         * Returns null while the dictionary for this key is being switched in; a null headword
         * from the current dictionary forces a reload, and the caller still gets null.
         */
        @Override
        public String getEntryAt(int position) {
            if (switchDictionary(false))
                return null;
            String result = DictionaryManager.getInstance(getActivity()).getHeadwordAt(position);
            if (result == null)
                switchDictionary(true);
            return result;
        }

        @Override
        public KeyComparator getKeyComparator() {
            return DictionaryManager.getInstance(getActivity()).getKeyComparator();
        }

        @Override
        public int getResultCount() {
            // Returns 0 without caching while a load is pending, so the real count is read by a
            // later call or by onDone.
            if (resultCount < 0) {
                if (switchDictionary(false))
                    return 0;
                resultCount = DictionaryManager.getInstance(getActivity()).getWordCount();
            }
            return resultCount;
        }

        @Override
        public String getWordAt(int position) {
            if (switchDictionary(false))
                return null;
            String result = DictionaryManager.getInstance(getActivity()).getWordAt(position);
            if (result == null)
                switchDictionary(true);
            return result;
        }

        public String getDictionaryKey() {
            return query;
        }

        @Override
        public String getLocale() {
            return DictionaryManager.getInstance(getActivity()).getLocale();
        }

        /**
         * Returns true when the data is not ready and the caller must wait: either a loader for
         * this key is already running or a new one was just queued. Returns false only when not
         * forced and the manager's current dictionary matches the adapter's key. A loader for
         * another key is removed before the new one is queued, so at most one loader from this
         * object stays queued.
         */
        boolean switchDictionary(boolean force) {
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
            if (!force && SearchListAdapter.this.getDictionaryKey().equals(dictionaryManager.getCurrentDictionaryKey()))
                return false;
            
            if (loader != null) {
                if (loader.getQueryText().equals(query))
                    return true;
                else
                    dictionaryManager.removeTask(loader);
            }
            loader = new QueryLoader(query);
            dictionaryManager.enqueueTask(loader);
            return true;
        }
    }

    /**
     * Filter callbacks: a change in results re-runs update on the current filter and redraws; a
     * finished search sets noMatches from the entry count.
     */
    final Filter.Listener filterListener = new Filter.Listener() {
        @Override
        public void onResultsChanged() {
            if (filter != null)
                filter.update();

            notifyDataSetChanged();
        }

        @Override
        public void onFilterFinished() {
            noMatches = getEntryCount() == 0;
            notifyDataSetChanged();
        }
    };

    public SearchListAdapter() {
        // Registers with the shared Ads instance so that ad and content changes redraw the list.
        Ads.getInstance().addListener(this);
    }                    

    /**
     * notifyDataSetChanged runs directly on the main thread and is posted to it from other
     * threads; with no activity set, an off-thread refresh is dropped.
     */
    private void refreshOnUiThread() {
        if (DeviceInfo.isMainThread()) {
            notifyDataSetChanged();
        } else {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }

                });
            }
        }         
    }

    public Activity getActivity() {
        return activity;
    }
    
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdsChanged(Context context) {
        // Both cached native ad kinds are cleared before the redraw, and refreshOnUiThread lets
        // this work from any thread.
        NativeAdCache.getInstance().setAd((NativeAppInstallAd) null);
        NativeAdCache.getInstance().setAd((NativeContentAd) null);
        refreshOnUiThread();
    }
    @Override
    public void onContentChanged(Context context, String englishName,
            String englishDescription, Bitmap icon, int iconResId)
    {
        refreshOnUiThread();
    }

    /**
     * Any running filter belongs to the old dictionary and is cancelled. A null key leaves the list
     * empty.
     */
    public void setDictionaryKey(String dictionaryKey) {
        this.query = null;
        if (filter != null) {
            filter.cancel();
            filter = null;
        }
        if (dictionaryKey != null)
            this.query = new QueryResults(dictionaryKey);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, since progress rows can be disabled.
        return false;
    }

    public String getDictionaryKey() {
        return query == null ? null : query.getDictionaryKey();
    }

    /**
     * Only reaches an existing Filter; in suggestion mode or with no filter the text is dropped.
     */
    public void applyFilter(String filterText) {
        if (getFilter() != null)
            getFilter().setText(filterText);
    }

    // ad rows sit at position 4 and at every 30th position
    public boolean isHeaderPosition(int position) {
        if (!headersEnabled)
            return false;
        
        // Position 0 is excluded even though 0 % 30 is 0.
        return position == 4 || (position != 0 && position % 30 == 0); 
    }

    /**
     * Counts the ad rows at positions strictly below the given one: one for each multiple of 30
     * from 30 up, except the position itself, plus one for row 4 once the position is past it. For
     * example, 4 gives 0, 30 gives 1 (row 4 only) and 31 gives 2 (rows 4 and 30).
     */
    public int headerCountBefore(int position) {
        if (!headersEnabled)
            return 0;

        int headercount = position / 30;
        // A nonzero multiple of 30 is itself an ad row and not one before it, so it comes off the
        // count.
        if (position == 0 || position % 30 != 0)
            ;
        else
            --headercount;
        if (position > 4)
            ++headercount;
        return headercount;
    }

    public QueryResults getResults() {
        return query;
    }

    /**
     * Returns false when there is neither a filter nor suggestions to take the text; noMatches is
     * reset so rows show again while the new search runs.
     */
    public boolean filterBy(String filterText) {
        if (filter != null) {
            noMatches = false;
            filter.search(filterText);
            return true;
        }
        else
        if (suggestions != null) {
            noMatches = false;
            suggestions.search(filterText);
            return true;
        }
        
        return false;
    }

    protected void clearFilter() {
        // The field is emptied before cancel, so filter checks in listener callbacks made during
        // or after cancel find no filter.
        Filter filter = this.filter;
        this.filter = null;
        if (filter != null) 
            filter.cancel();
        noMatches = false;
        notifyDataSetChanged();
    }

    /**
     * Modes 1 to 3 keep or create a single Filter over the current results and only switch its
     * mode; mode 4 drops any filter for new Suggestions; -1 drops both; any other value throws.
     * Asking for the mode already set returns without a redraw.
     */
    public void setFilterMode(int filterMode) {
        if (getFilterMode() == filterMode)
            return;

        switch(filterMode) {
            case 1:
            case 2:
            case 3:
                if (suggestions != null) {
                    suggestions.cancel();
                    suggestions = null;
                }
                if (filter == null)
                    filter = new Filter(query, filterListener, filterMode);
                else
                    filter.setMode(filterMode);
                break;

            case 4:
                clearFilter();
                suggestions = new Suggestions(this);
                break;

            case -1:
                if (suggestions != null) {
                    suggestions.cancel();
                    suggestions = null;
                }
                clearFilter();
                break;
            
            default:
                throw new RuntimeException("Unknown filtering mode");
        }
        
        notifyDataSetChanged();
    }

    public int getFilterMode() {
        // Suggestions win over a filter when both exist; with neither, the mode is -1.
        if (suggestions != null)
            return 4;
        if (filter != null)
            return filter.getMode();
        return -1;
    }

    public String getFilterText() {
        return getFilter() != null ? getFilter().getText() : null;
    }

    public boolean isNoMatches() {
        return noMatches;
    }

    @Override
    public int getCount() {
        if (noMatches)
            return 1;
        
        if (query == null)
            return 0;
        
        // Suggestion mode adds one row when any suggestions exist, a header when some suggestions
        // are not matches, a progress row while searching, and the ad rows before the suggestion
        // count. For example, 10 suggestions with 3 matches, still searching, give 10+1+1+1 = 13,
        // plus headerCountBefore(10) = 1 with headers on, so 14.
        if (getFilterMode() == 4) {
            int count = suggestions.getCount();
            if (count > 0)
                ++count;
            if (suggestions.getMatchCount() > 0 && suggestions.getCount() > suggestions.getMatchCount())
                ++count; // suggestions header
            if (suggestions.isSearching())
                ++count; // extra progress "item"
            int headers = headerCountBefore(suggestions.getCount());
            count += headers;
            return count;
        }
        
        // a filter without a known count falls back to the full list
        if (filter != null) {
            int count = filter.getCount();
            if (count >= 0) {
                // The extra row is the progress row shown after the last result.
                if (filter.isSearching())
                    ++count;

                int headerCount = headerCountBefore(filter.getCount());
                count += headerCount;
                return count;
            }
        }
        // unfiltered list: the results and their ad rows; an ad row moves the results after it
        // down, so the count grows until it takes in the ad rows among them all
        int count = query.getResultCount();
        int rows = count + headerCountBefore(count);
        // For example, with headers on, 60 results give 62, then 63, and 63 holds because rows 4,
        // 30 and 60 are ads.
        while (rows < count + headerCountBefore(rows))
            rows = count + headerCountBefore(rows);
        return rows;
    }
    
    /**
     * Maps a row back to a word index and wraps it in a view-1 locator after the dictionary key.
     */
    @Override
    public Object getItem(int position) {
        if (getFilterMode() == 4) {
            // Row 0 is taken as the leading header and skipped; then the ad rows above are
            // subtracted, then the suggestions header once past the matches.
            if (position > 0)
                --position;
    
            int skipped = headerCountBefore(position);
            position -= skipped;
    
            if (suggestions.getMatchCount() > 0 && position > suggestions.getMatchCount())
                --position;

            int index = suggestions.getIndex(position);
            
            LocatorWriter locator = new LocatorWriter();
            locator.setView((byte) 1);
            locator.setPosition(index);
            return getDictionaryKey() + "?" + locator.toString();
        }
        
        // The filter is used only while its count is known; otherwise the row is mapped as in the
        // unfiltered list, matching getCount.
        if (getFilterMode() != -1 && filter.getCount() >= 0) {
            int skipped = headerCountBefore(position);
            int index = filter.getIndex(position - skipped);

            LocatorWriter locator = new LocatorWriter();
            locator.setView((byte) 1);
            locator.setPosition(index);
            return getDictionaryKey() + "?" + locator.toString();
        }

        // For example, with headers on, row 31 has rows 4 and 30 above it and maps to word 29.
        int index = position - headerCountBefore(position);

        LocatorWriter locator = new LocatorWriter();
        locator.setView((byte) 1);
        locator.setPosition(index);
        return getDictionaryKey() + "?" + locator.toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row types are 0 for a word, 1 for progress, 2 for the matches header, 3 for the suggestions
     * header, 4 for an ad and 5 for no matches; getViewTypeCount must cover all of them.
     */
    @Override
    public int getItemViewType(int position) {
        if (noMatches)
            return 5;
        
        if (suggestions != null) {
            if (suggestions.getMatchCount() > 0) {
                // With matches present, row 0 is the matches header and every later row shifts up
                // by one.
                if (position == 0)
                    return 2;
                --position;
            }
            if (suggestions.getCount() > suggestions.getMatchCount()) {
                int headers = headerCountBefore(position);
                // The suggestions header sits right after the matches and the ad rows before it,
                // unless that row is an ad.
                if (!isHeaderPosition(position) && suggestions.getMatchCount() + headers == position)
                    return 3;
                if (position > suggestions.getMatchCount() + headers)
                    --position;
            }
            // The row just past the last suggestion is the progress row.
            if (suggestions.getCount() == position)
                return 1;
        }
        if (isHeaderPosition(position))
            return 4;
        
        if (filter != null && filter.getCount() == position)
            return 1;
        
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Covers types 0 to 5 as returned by getItemViewType.
        return 6;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        int type = getItemViewType(position);
        
        // Fixed rows inflate their layout once and then reuse the recycled view of the same type.
        if (type == 5) {
            if (view == null) 
                view = View.inflate(viewGroup.getContext(), R.layout.no_matches, null);
            return view;
        }
        if (type == 1) {
            if (view == null) 
                view = View.inflate(viewGroup.getContext(), R.layout.searching, null);
            return view;
        }
        if (type == 2) {
            if (view == null) 
                view = View.inflate(viewGroup.getContext(), R.layout.header_matches, null);
            return view;
        }
        if (type == 3) {
            if (view == null) 
                view = View.inflate(viewGroup.getContext(), R.layout.header_suggestions, null);
            return view;
        }

        if (type == 4) {
            String key = Ads.getInstance().getAdViewKey(viewGroup.getContext());
            // Ad views are tagged with the current Ads key and rebuilt whenever a recycled view
            // has no tag or another key, so an ad change yields new ad views.
            if (view == null || view.getTag() == null || !view.getTag().equals(key)) {
                // The list's measured width and the listAdHeight dimension are both passed through
                // pxToDp before createAdView.
                int w = (int) DisplayUtils.pxToDp(viewGroup.getMeasuredWidth());
                int h = (int) DisplayUtils.pxToDp(getActivity().getResources().getDimension(R.dimen.listAdHeight));
                view = Ads.getInstance().createAdView(viewGroup.getContext(), w, h);
                view.setTag(key);
            }
            return view;
        }

        // Word rows use the base adapter's view, which must contain a TextView with id text.
        view = super.getView(position, view, viewGroup);

        TextView entry = view.findViewById(R.id.text);

        int adjustedPosition;
        if (getFilterMode() == 4) {
            // Suggestion mode takes off the leading row, then the suggestions header once past the
            // matches, then the ad rows, and maps the rest through the suggestion index.
            int skipped = position - 1;
            int headers = headerCountBefore(skipped);
            if (suggestions.getMatchCount() > 0 && skipped > suggestions.getMatchCount() + headers)
                --skipped;

            int index = skipped - headers;

            index = suggestions.getIndex(index);
            
            adjustedPosition = index;
        }
        else
        if (getFilterMode() != -1 && filter.getCount() >= 0) {
            int skipped = headerCountBefore(position);
            adjustedPosition = filter.getIndex(position - skipped);
        }
        else {
            adjustedPosition = position  - headerCountBefore(position);
        }        
        // getWordAt returns null while another dictionary is loading, so the row shows no text
        // until the loader refreshes the list.
        String label = query.getWordAt(adjustedPosition);
        
        if (label != null) {
            Spannable spannable = HtmlSpans.toSpannable(label, MSDictApp.getTypeface(activity));
            // In the dark theme a white colour span is laid over the whole label.
            if (ThemeActivity.isDarkTheme(getActivity()))
                spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            entry.setText(spannable);
        }
        else
            entry.setText(null);
        return view;
    }
    
    public String getCurrentText() {
        // Reports the text of the suggestions if present, else of the filter, else null.
        return suggestions != null ? suggestions.getQuery() : getFilter() != null ? getFilter().getQuery() : null;
    }

    public Filter getFilter() {
        return filter;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        int filterMode = getFilterMode();
        // With no filter every row is enabled, ad rows included.
        if (filterMode == -1)
            return true;
        else
        if (filterMode == 4) {
            // While searching, the last row is the progress row and cannot be clicked.
            return !suggestions.isSearching() || position + 1 != getCount();
        }
        else {
            return !filter.isSearching() || position + 1 != getCount();
        }
    }

    /**
     * Counts word rows plus their ad rows, leaving out header, progress and no-matches rows;
     * onFilterFinished sets noMatches when it is 0. The unfiltered case repeats the loop from
     * getCount.
     */
    public int getEntryCount() {
        int count = 0;
        if (query != null) {
            if (getFilterMode() == 4) {
                count = suggestions.getCount();
                count += headerCountBefore(count);
            }
            else if (filter != null && filter.getCount() >= 0) {
                count = filter.getCount();
                count += headerCountBefore(count);
            }
            else {
                int results = query.getResultCount();
                count = results + headerCountBefore(results);
                while (count < results + headerCountBefore(count))
                    count = results + headerCountBefore(count);
            }
        }
        return count;
    }
    
}
