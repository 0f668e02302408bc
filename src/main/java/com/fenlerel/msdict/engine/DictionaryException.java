package com.fenlerel.msdict.engine;

/**
 * The dictionary file holds data the readers reject.
 */
public class DictionaryException extends EngineException {
	public DictionaryException() {
	}

	public DictionaryException(String message) {
		super(message);
	}
}
