package com.fenlerel.msdict.engine.index.remote.http;

import java.io.IOException;

/**
 * A remote dictionary could not be reached. The article view answers it with a page linking back
 * to the url that failed, so the reader can retry.
 */
public class ConnectionException extends IOException {
}
