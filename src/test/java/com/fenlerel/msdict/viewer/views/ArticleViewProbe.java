package com.fenlerel.msdict.viewer.views;

/** For tests outside this package: where a piece of text is drawn in a laid-out ArticleView. */
public final class ArticleViewProbe {
	private ArticleViewProbe() {
	}

	/** The view coordinates of the middle of the first run holding text, or null. */
	public static float[] centreOf(ArticleView view, String text) {
		for (Object o : view.getDocView().runs) {
			ArticleView.Run run = (ArticleView.Run) o;
			if (run.text != null && new String(run.text, run.start, run.length).contains(text)) {
				// Runs are placed inside the padding and in document coordinates, so the padding
				// is added and the scroll is taken off the top.
				return new float[] {run.left + run.width / 2f + view.getPaddingLeft(),
						run.top + run.height / 2f + view.getPaddingTop() - view.getScrollY()};
			}
		}
		return null;
	}
}
