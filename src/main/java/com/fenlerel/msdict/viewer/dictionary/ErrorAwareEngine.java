/*
 * Subclasses provide the Android context through getTaskContext, and the query URL is fixed at
 * construction. handleError sorts a failure into one of three outcomes. Index or dictionary faults
 * reset the shared dictionary cache and start MainActivity with the cache-index action. Other
 * errors reopen taskUrl on the DictionaryManager engine while the retry budget lasts, and anything
 * after that goes to ErrorReporter.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.CorruptDataException;
import com.fenlerel.msdict.viewer.BookmarkStore;
import com.fenlerel.msdict.viewer.ErrorReporter;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;

/**
 * Listener base with no-op callbacks. handleError turns errors into a cache reset or a single
 * retry.
 */
public abstract class ErrorAwareEngine implements EngineListener {
	/**
	 * Retry budget, starting at 1, so a second non-cache failure is reported instead of reopened.
	 * It is only spent when a context exists, so a null context leaves the budget untouched.
	 */
	private int retryCount = 1;
	protected final String taskUrl;
	protected abstract Context getTaskContext();
	
	protected ErrorAwareEngine nextTask;
	
	public ErrorAwareEngine(String url) {
		taskUrl = url;
	}
	
	private void showCacheIndexDialog() {
		if (getTaskContext() != null) {
			Intent intent = new Intent(getTaskContext(),
					MainActivity.class);
			// Starts MainActivity with the custom cache-index action; without a context nothing is
			// started and only a warning is logged.
			intent
					.setAction("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG");
			getTaskContext().startActivity(intent);
		} else {
			Log.w("Operation",
					"showCacheIndexDialog().getContext() was null");
		}
	}
	
	public void handleError(Throwable error) {
		if (error instanceof CorruptDataException
				|| error instanceof DictionaryException
				|| (error instanceof RuntimeException && ("misplaced data".equals(error
						.getMessage()) || "Unexpected".equals(error
						.getMessage())))) {
			/*
			 * Reset the dictionary cache and show the cache index dialog
			 */
			
			try {
				// A failed reset is printed and swallowed, so the dirty marking and the dialog
				// below still run.
				DictionaryManager.resetDictionaryCache(getTaskContext());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// The cache is marked dirty and bookmarks are enabled again only when a context
			// exists; the dialog step logs when it doesn't.
			if (getTaskContext() != null) {
				DictionaryManager.markCacheDirty(getTaskContext());
				BookmarkStore.enableAll(getTaskContext());
			}
			
			showCacheIndexDialog();
		} else if (retryCount > 0) {
			// retryCount drops to 0 before the reopen, so if the reopened query fails again the
			// last branch reports it rather than retrying.
			if (getTaskContext() != null) {
				retryCount--;
				DictionaryManager.getInstance(getTaskContext()).engine
						.openQuery(taskUrl);
			} else {
				Log.w("Operation", "handleError().getContext() was null");
			}
		} else {
			error.printStackTrace();
			// Reached once the budget is spent; the context is passed on as it is, even when null.
			ErrorReporter.report(getTaskContext(), error);
		}
	}
	
	public String getTaskUrl() {
		return taskUrl;
	}
	
	@Override
	public void onLoadFinished() {
	}
	@Override
	public void onLoadStarted() {
	}
	@Override
	public void onHeadword(String text) {
	}
	@Override
	public void onNotFound(String text) {
	}
	@Override
	public void onPosition(int pos) {
	}
	@Override
	public void onDone() {
	}
	@Override
	public void onDictionaryChanged() {
	}
	@Override
	public void onRefresh() {
	}
	@Override
	public void onStream(String absURL, int length, InputStream stream) {
	}
	@Override
	public void onContent(String headWord, ContentNode nodes, String baseURL) {
	}
	@Override
	public void onProgress(long totalBytes, long readBytes) {
	}
	@Override
	public void onVariantsFound(long looseCount, long containCount) {
	}
}
