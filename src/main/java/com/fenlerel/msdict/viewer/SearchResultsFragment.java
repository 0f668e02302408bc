/*
 * Shows the dictionary search results list and opens a chosen entry by passing the adapter's URL
 * to the activity's FragmentCallback. The search text and a left padding come from the creation
 * arguments, survive recreation through the saved state, and are pushed to the results view and
 * the toolbar search field once the view exists and again on resume. A submitted search opens row
 * 1 at once or, if results are not in yet, registers a single DataSetObserver that opens it when
 * the data changes; onStop removes that observer. The host activity is cast to both MainActivity
 * and MSDictApp.FragmentCallback, so it must be both.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.OfferStore;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

public class SearchResultsFragment extends BaseListFragment {
    
    private SearchResultsView resultsView;
    
    private String searchText;
    
    private DataSetObserver adapterObserver;

    private HomeFragment.NoAdsListener listener;
    
    private boolean scopeBarVisible = false;

    private int paddingLeft;

    /**
     * The argument keys written here are the ones onCreate reads on first creation.
     */
    public static SearchResultsFragment newInstance(String searchText, int paddingLeft) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("searchText", searchText);
        args.putInt("paddingLeft", paddingLeft);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    protected void onSearchSubmit() {
        if (openFirstSuggestion())
            return;
        
        // Only one observer is pending at a time; a repeat submit while waiting adds nothing.
        if (adapterObserver != null)
            return;
        
        // wait until the results arrive, then open the first one
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Keeps listening through changes until one leaves at least two rows and the first
                // suggestion is opened.
                if (!openFirstSuggestion())
                    return;
                
                if (getListAdapter() != null) {
                    getListAdapter().unregisterDataSetObserver(this);
                    adapterObserver = null;
                }
            }
            
            @Override
            public void onInvalidated() {
                // Unregistering and dropping the reference allows a later submit to register
                // again, with only its own observer.
                if (getListAdapter() != null)
                    getListAdapter().unregisterDataSetObserver(this);
                adapterObserver = null;
            }
        };
        getListAdapter().registerDataSetObserver(adapterObserver);
    }

    private void openResult(int position) {
        // Clicks are ignored while the results view reports it is busy.
        if (resultsView.isBusy()) {
        }
        else {
            String url = (String) resultsView.getAdapter().getItem(position);
            ((MSDictApp.FragmentCallback)getActivity()).onFragmentResult(this, url);
        }
    }

    /**
     * Row 1 is opened, not row 0, so the list needs at least two rows; with the search adapter in
     * suggestion mode, getItem maps row 1 to the first suggestion.
     */
    private boolean openFirstSuggestion() {        
        BaseListAdapter listAdapter = getListAdapter();
        if (listAdapter == null || listAdapter.getCount() <= 1)
            return false;
        
        String url = (String) listAdapter.getItem(1);
        ((MSDictApp.FragmentCallback)getActivity()).onFragmentResult(this, url);
        return true;
    }


    public void setSearchText(String query) {
        // The text is always stored but reaches the view only once it exists; onResume applies a
        // stored text that differs from the adapter's.
        searchText = query;

        if (getView() == null)
            return;

        if (resultsView != null)
            resultsView.setSearchText(query);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        
        if (isAdded())
            getActivity().invalidateOptionsMenu();
    }

    public void setDictionaryKey(String dictionaryKey) {
        if (resultsView != null && resultsView.getAdapter() != null) {
            // A new key builds fresh results, so the current search text is applied to them again.
            resultsView.getAdapter().setDictionaryKey(dictionaryKey);
            setSearchText(searchText);
        }
    }

    public void setScopeBarShown(boolean visible) {
        // The flag is kept for onCreateView, but with a view present the bar is shown only when
        // more than one dictionary exists, whatever the argument.
        scopeBarVisible = visible;
        
        if (getView() == null)
            return;

        Dictionary dictionaries[] = DictionaryManager.getInstance(getActivity()).getDictionaries();
        resultsView.setScopeBarVisible(dictionaries.length > 1);
    }
    
    public BaseListAdapter getListAdapter() {
        // Null before onCreateView and after the view is destroyed, so callers must check the
        // result.
        if (getView() == null)
            return null;
        return resultsView.getAdapter();
    }

    /**
     * Unlike getListAdapter, this does not check getView, so it answers whenever resultsView has
     * been set.
     */
    public BaseListAdapter getAdapterIfAttached() {
        if (resultsView != null)
            return resultsView.getAdapter();
        
        return null;
    }

    public void refreshAdapter() {
        // Needs the view to exist, since getListAdapter returns null without it.
        getListAdapter().notifyDataSetChanged();
    }

    @Override
    protected void configureToolbar() {
        ((MainActivity) getActivity()).showOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showLanguageBar();
        ((MainActivity) getActivity()).setToolbarInset((int) DisplayUtils.dpToPx(16.0F));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        getActivity().setTitle(MSDictApp.getDictionaryTitle(getActivity()));
        SearchView searchView = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setupSearchView(searchView);
        // The toolbar search field shows the stored text without submitting it.
        searchView.setQuery(searchText, false);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 64 is used when neither the arguments nor the saved state give a padding.
        paddingLeft = 64;
        // Arguments are read only on first creation; after recreation the saved state is used, and
        // searchText stays null if it lacks the key.
        if (savedInstanceState == null) {
            searchText = "";
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("searchText"))
                    searchText = args.getString("searchText");
                if (args.containsKey("paddingLeft"))
                    paddingLeft = args.getInt("paddingLeft", 64);
            }
        }
        else {
            if (savedInstanceState.containsKey("searchText"))
                searchText = savedInstanceState.getString("searchText");
            if (savedInstanceState.containsKey("paddingLeft"))
                paddingLeft = savedInstanceState.getInt("paddingLeft", 64);
        }

        // For other activities the listener stays null, and the no-ads menu item then falls
        // through to the default handling.
        if (getActivity() instanceof HomeFragment.NoAdsListener)
            listener = (HomeFragment.NoAdsListener) getActivity();
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        
        if (AppConfig.hasHomeMenu())
            menuInflater.inflate(R.menu.toolbar_home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment, container, false);
        
        resultsView = view.findViewById(R.id.search_results);
        resultsView.setActivity(getActivity());
        resultsView.init(getActivity());
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openResult(position);
            }

        });
        // Uses the stored flag directly, unlike setScopeBarShown, which checks the dictionary
        // count.
        resultsView.setScopeBarVisible(scopeBarVisible);

        setHasOptionsMenu(true);
        ((MainActivity)getActivity()).clearToolbarMenu();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openUrlList();
            }
            return true;
        }
        else
        if (item.getItemId() == R.id.menuNoAds && listener != null) {
            listener.onNoAdsClicked();
            
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Hides the soft keyboard of whatever view has focus when the fragment pauses.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);        
        // The no-ads item remains only when OfferStore.isCurrentInstalled returns true.
        if (!OfferStore.isCurrentInstalled(getActivity()))
            menu.removeItem(R.id.menuNoAds);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        configureToolbar();

        String currentText = resultsView.getAdapter().getCurrentText();
        // The check is null-safe both ways and passes when exactly one side is null or the texts
        // differ. Two-pane layouts hand the search to the activity; otherwise the scope bar is
        // requested and the text is set here.
        if ((currentText != null && !currentText.equals(searchText)) || (searchText != null && !searchText.equals(currentText))) {
            if (DisplayUtils.isTwoPane(getActivity()))
                ((MainActivity) getActivity()).searchFor(searchText);
            else {
                setScopeBarShown(true);
                setSearchText(searchText);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("searchText", searchText);
        outState.putInt("paddingLeft", paddingLeft);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
		// A submit still waiting for results is dropped, so the observer cannot open an entry
		// after the fragment stops.
		if (adapterObserver != null) {
			getListAdapter().unregisterDataSetObserver(adapterObserver);
			adapterObserver = null;
		}
		
		super.onStop();
    }

}
