package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Binds the home screen's dictionary actions to its root view: the "more dictionaries" list of
 * pages (setting more_dictionaries_urls), rebuilt on each refresh.
 */
public class CardBinder
{
	public interface Listener
	{
	}

	private final Listener listener;
	private final View root;
	private AlertDialog moreDictionaries;

	public CardBinder(Listener listener, View root)
	{
		this.listener = listener;
		this.root = root;
	}

	public void refresh()
	{
		// Cleared first, so with no pages getMoreDictionaries returns null and not a dialog from
		// an earlier refresh.
		moreDictionaries = null;
		final String[] urls = Urls.urls;
		if (urls == null)
			return;
		final Context context = root.getContext();
		moreDictionaries = new AlertDialog.Builder(context)
			.setTitle(R.string.more_dictionaries)
			.setItems(urls, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// The tapped row's index picks its URL from the same array the dialog
						// lists.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[which])));
					}
					catch (Exception e)
					{
						// If starting the viewer throws, the error is only logged and the tap does
						// nothing else.
						e.printStackTrace();
					}
				}
			})
			.create();
	}

	/** The list of pages with more dictionaries; null when no page is set. */
	public AlertDialog getMoreDictionaries()
	{
		return moreDictionaries;
	}
}
