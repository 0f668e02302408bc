package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.SearchListAdapter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The search results pane: a scope bar with one button per dictionary (when there are two or more)
 * above the list of a SearchListAdapter. A text narrows the list to the headwords beginning with
 * it; an empty text shows the whole word list.
 */
public class SearchResultsView extends LinearLayout {
	/** Filter mode of the adapter for typed text: headwords beginning with it. */
	static final int PREFIX_FILTER = 1;

	private final LinearLayout scopeBar;
	private final ListView listView;
	private SearchListAdapter adapter;
	private Activity activity;
	private String searchText;

	public SearchResultsView(Context context) {
		this(context, null);
	}

	public SearchResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		scopeBar = new LinearLayout(context);
		scopeBar.setOrientation(HORIZONTAL);
		// Hidden until setScopeBarVisible(true).
		scopeBar.setVisibility(GONE);
		addView(scopeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * May come before or after init: init hands the stored activity to the adapter it makes.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		if (adapter != null)
			adapter.setActivity(activity);
	}

	/** Makes the adapter over the open dictionary and the scope bar's buttons. */
	public void init(Context context) {
		adapter = new SearchListAdapter();
		adapter.setActivity(activity);
		adapter.setDictionaryKey(getDefaultDictionary(context));
		listView.setAdapter(adapter);

		// init may run more than once, so the old buttons go first and each dictionary keeps a
		// single button. Each run also replaces the adapter.
		scopeBar.removeAllViews();
		Dictionary[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
		if (dictionaries != null) {
			for (final Dictionary dictionary : dictionaries) {
				Button button = new Button(context);
				button.setText(dictionary.getDisplayName());
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Switching the dictionary reapplies the current text, so the list shows
						// that dictionary's matches, or its whole word list when the text is
						// empty.
						adapter.setDictionaryKey(dictionary.getKey());
						setSearchText(searchText);
					}
				});
				// Width 0 with weight 1 shares the bar's width equally among the buttons.
				scopeBar.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}

	/** The dictionary last chosen, else the open one, else the first. */
	static String getDefaultDictionary(Context context) {
		// An empty last-open key counts as unset; the current key is passed over only when null.
		// The result is null when there are no dictionaries.
		String key = MSDictApp.getLastOpenDictionary(context);
		if (!TextUtils.isEmpty(key))
			return key;
		DictionaryManager manager = DictionaryManager.getInstance(context);
		key = manager.getCurrentDictionaryKey();
		if (key != null)
			return key;
		Dictionary[] dictionaries = manager.getDictionaries();
		return dictionaries != null && dictionaries.length > 0 ? dictionaries[0].getKey() : null;
	}

	public SearchListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setScopeBarVisible(boolean visible) {
		scopeBar.setVisibility(visible ? VISIBLE : GONE);
	}

	/** True while the list is being searched: its rows are not final yet. */
	public boolean isBusy() {
		// Also true before init, when there is no adapter yet.
		return adapter == null || (adapter.getFilter() != null && adapter.getFilter().isSearching());
	}

	public void setSearchText(String text) {
		// The text is kept even before init, so a scope button pressed later reapplies it.
		searchText = text;
		if (adapter == null)
			return;
		// The adapter may have started without a dictionary; the default is tried again here.
		if (adapter.getDictionaryKey() == null)
			adapter.setDictionaryKey(getDefaultDictionary(getContext()));
		if (TextUtils.isEmpty(text)) {
			// Filter mode -1 turns filtering off, so the list shows every headword and filterBy is
			// not called.
			adapter.setFilterMode(-1);
			return;
		}
		adapter.setFilterMode(PREFIX_FILTER);
		adapter.filterBy(text);
	}
}
