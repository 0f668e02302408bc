package com.fenlerel.msdict.viewer.dictionary;

/**
 * A task that sends one URL to the engine; when the engine reports an error, the given runnable
 * runs after the usual handling.
 */
public abstract class UrlRequestTask extends ErrorAwareEngine {
	private final Runnable onError;

	public UrlRequestTask(String url, Runnable onError) {
		super(url);
		this.onError = onError;
	}

	@Override
	public void handleError(Throwable error) {
		// The usual handling runs first; onError may be null, and then nothing more happens.
		super.handleError(error);
		if (onError != null) {
			onError.run();
		}
	}
}
