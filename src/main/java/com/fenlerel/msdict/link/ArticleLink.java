package com.fenlerel.msdict.link;

import android.content.Context;
import android.view.View;

/**
 * The on-screen side of an audio link: the view that was tapped and the progress view to show
 * while its sound loads.
 */
public class ArticleLink {
	private final Context context;
	private final View view;
	private final View progress;

	private ArticleLink(Context context, View view, View progress) {
		this.context = context;
		this.view = view;
		this.progress = progress;
	}

	public static ArticleLink create(Context context, View view, View progress) {
		return new ArticleLink(context, view, progress);
	}

	/** Puts the link back to idle: its progress hidden and its view shown. */
	public void reset() {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}
}
