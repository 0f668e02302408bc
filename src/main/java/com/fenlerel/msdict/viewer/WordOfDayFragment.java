package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.viewer.article.ArticleItem;
import com.fenlerel.msdict.viewer.article.ArticleListener;
import com.fenlerel.msdict.viewer.article.WordDayLoader;

import java.util.Calendar;

/**
 * The article of the word of the day of a date (the drawer entry and the home card's word): the
 * word is chosen by WordDayLoader and its article opened as ArticleFragment opens a URL.
 */
public class WordOfDayFragment extends ArticleFragment
{
	/**
	 * The time is in epoch milliseconds; WordDayLoader turns it into a day number.
	 */
	public static WordOfDayFragment newInstance(long time)
	{
		WordOfDayFragment fragment = new WordOfDayFragment();
		Bundle args = new Bundle();
		args.putLong("wotd-time", time);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A recreated fragment reopens its saved article through ArticleFragment.
		if (savedInstanceState != null && savedInstanceState.containsKey("article-url"))
			return;
		Calendar date = Calendar.getInstance();
		// Only newInstance sets the arguments, so a fragment made another way has none to read
		// here.
		date.setTimeInMillis(getArguments().getLong("wotd-time"));
		WordDayLoader.load(new ArticleListener()
		{
			// Only the URL is used here; the chosen item needs no handling.
			@Override
			public void onItemChosen(ArticleItem item)
			{
			}

			@Override
			public void onUrlReady(final String url)
			{
				// Posted to the main thread, so the article is loaded there whichever thread calls
				// onUrlReady.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						loadArticle(url);
					}
				});
			}
		}, getActivity(), date);
	}
}
