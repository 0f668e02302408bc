package com.fenlerel.msdict.core.index.data;

import java.io.IOException;

/**
 * Errors of the app's network transfers.
 */
public class NetworkErrors {

	/** A download that could not reach or read from its server. */
	public static class DownloadFailedException extends IOException {
		public DownloadFailedException(String message) {
			super(message);
		}
	}
}
