/*
 * Keeps a single process-wide, most-recent-first history of at most 50 entries, each a URI with a
 * display label. load fills it once from the history preferences, and save writes it back under
 * "size", "<i>URI" and "<i>displayText", with index 0 the newest. add moves a URI to the front
 * under a label made unique. selectedIndex marks the entry being viewed, and adding that entry
 * again leaves the order alone.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class WordListProvider {
	public class Entry {
		protected String uri;
		protected String displayText;
		
		public Entry(String uri, String displayText) {
			this.uri = uri;
			this.displayText = displayText;
		}
		
		public String getUri() {
			return uri;
		}
		public String getDisplayText() {
			return displayText;
		}
	}
	
	
	List<Entry> items = new ArrayList<Entry>();
	
	protected static WordListProvider instance;
	
	/**
	 * Later calls return the cached instance without reading again. Keys are read from size-1 down
	 * to 0, and since add inserts at the front, index 0 ends up first again. Reading stops at the
	 * first missing key and keeps what was read.
	 */
	public static WordListProvider load(Context context) {
		if (instance != null)
			return instance;
		
		instance = new WordListProvider();	
		
		SharedPreferences prefs = MSDictApp.getHistoryPrefs(context);
		int size = prefs.getInt("size", 0);
		
		int index = size;
		while (index-- > 0) {
			String uri = prefs.getString(Integer.toString(index) + "URI", null);                            
			
			if (uri == null) return instance;
			
			String displayText = prefs.getString(Integer.toString(index) + "displayText", null);        
			
			if (displayText == null) return instance;
			
			instance.add(uri, displayText);
		}
		
		return instance;
	}
	
	/**
	 * Appends "(n)" with n rising from 1: with "cat" and "cat(1)" present, "cat" becomes "cat(2)".
	 */
	private String uniqueDisplayText(String displayText) {
		String result = displayText;
		
		int extra = 1;
		
		while (hasDisplayText(result)) {
			result = displayText + "(" + extra + ")";
			++extra;
		}
		
		return result;
	}
	
	private boolean hasDisplayText(String displayText) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).getDisplayText().equals(displayText))
				return true;
		}
		
		return false;
	}

	public int size()
	{
		return items.size();
	}
	
	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (items.get(i).getUri().equals(uri))
				return i;
		}
		
		return -1;
	}
	
	int selectedIndex = -1;

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * An existing URI is removed before the uniqueness check, so it keeps its own label; if it is
	 * the selected entry nothing changes at all. The selection is then cleared because positions
	 * shift, and entries beyond 50 are dropped from the oldest end.
	 */
	public void add(String uri, String displayText)
	{
		int index = indexOfUri(uri);
		if (index >= 0) {
			if (index == selectedIndex)
			{
				return;
			}
			items.remove(index);
		}
		selectedIndex = -1;
		
		displayText = uniqueDisplayText(displayText);
		
		Entry newEntry = new Entry(uri, displayText);
		items.add(0, newEntry);
		
		while (items.size() > 50)
		{
			items.remove(items.size() - 1);
		}
	}
	
	public Entry get(int index) {
		return items.get(index);
	}

	public void clear() {
		items.clear();
	}
	
	/**
	 * commit() writes synchronously. load reads only up to the stored size, so keys left over from
	 * a longer earlier list are ignored.
	 */
	public void save(Context context) {		
		SharedPreferences.Editor ed = MSDictApp.getHistoryPrefs(context).edit();
		
		int size = items.size();
		ed.putInt("size", items.size());
		
		int index = size;
		while (index-- > 0)
		{           
			Entry entry = get(index);
			ed.putString(Integer.toString(index) + "URI", entry.getUri());
			ed.putString(Integer.toString(index) + "displayText", entry.getDisplayText());
		}
		
		ed.commit();
	}

	public void remove(int index) {
		items.remove(index);
		// The selection keeps pointing at its entry: one before it moves it up, and removing the
		// selected entry itself clears it.
		if (index < selectedIndex)
			--selectedIndex;
		else if (index == selectedIndex)
			selectedIndex = -1;
	}
}
