package com.fenlerel.msdict.engine;

/**
 * A dictionary could not be read: the checked base of the readers' errors.
 */
public class EngineException extends Exception {
	public EngineException() {
	}

	public EngineException(String message) {
		super(message);
	}
}
