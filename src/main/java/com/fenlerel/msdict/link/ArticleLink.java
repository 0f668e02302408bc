package com.fenlerel.msdict.link;

import android.content.Context;
import android.view.View;

/**
 * The on-screen side of an audio link: the view that was tapped and the progress view shown in its
 * place from the tap until its sound has played; reset() gives the view back.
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

	/** Made when the link is tapped: its sound is loading from now on. */
	public static ArticleLink create(Context context, View view, View progress) {
		ArticleLink link = new ArticleLink(context, view, progress);
		// The progress shows as soon as the link exists.
		link.show(true);
		return link;
	}

	/** The sound has played, or won't: the tapped view is back and the progress hidden. */
	public void reset() {
		show(false);
	}

	private void show(boolean loading) {
		// Without a progress view nothing changes and the tapped view stays as it is.
		if (progress != null) {
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
			if (view != null) {
				// INVISIBLE, not GONE, keeps the tapped view's space so the text around it does
				// not move.
				view.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
}
