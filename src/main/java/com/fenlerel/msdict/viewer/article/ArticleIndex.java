package com.fenlerel.msdict.viewer.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;

/**
 * The words the word of the day is chosen from: the headwords of the open dictionary, in index
 * order; each path ends with the entry's "&idx=" so the article opens by its index. The offset
 * is the day the list was first used, so that day shows the first item.
 */
public class ArticleIndex {
	private static final String KEY_OFFSET = "article_index_offset";
	private static final String KEY_INFO_HIDDEN = "article_index_info_hidden";

	private static ArticleIndex instance;

	private final Context context;

	private ArticleIndex(Context context) {
		this.context = context.getApplicationContext();
	}

	public static ArticleIndex getInstance(Context context) {
		if (instance == null) {
			instance = new ArticleIndex(context);
		}
		return instance;
	}

	/**
	 * Built anew on every call by reading each headword, so the cost grows with the word count.
	 * Indexes without a headword are skipped, so list positions can differ from "&idx": if index 2
	 * has none, list position 2 holds "&idx=3".
	 */
	public ArrayList<ArticleItem> getItems() {
		DictionaryManager manager = DictionaryManager.getInstance(context);
		ArrayList<ArticleItem> items = new ArrayList<>();
		int count = manager.getWordCount();
		String label = manager.getDictionaryLabel();
		for (int i = 0; i < count; i++) {
			String word = manager.getHeadwordAt(i);
			if (word != null) {
				items.add(new ArticleItem(word + "&idx=" + i, word, label));
			}
		}
		return items;
	}

	/**
	 * The first call stores today's day number, and every later call returns that same stored day.
	 */
	public int getOffset() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(KEY_OFFSET)) {
			// apply updates the in-memory values at once, so the getInt below already sees this
			// day.
			prefs.edit().putInt(KEY_OFFSET, TrialManager.today()).apply();
		}
		return prefs.getInt(KEY_OFFSET, 0);
	}

	public boolean isInfoHidden() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INFO_HIDDEN, false);
	}
}
