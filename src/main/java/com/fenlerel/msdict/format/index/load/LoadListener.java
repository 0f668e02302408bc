package com.fenlerel.msdict.format.index.load;

import com.fenlerel.msdict.index.PageSource;

/**
 * Told when a block the source loads in the background has arrived, or failed with error.
 */
public interface LoadListener {
	void onLoadDone(PageSource source, Throwable error);
}
